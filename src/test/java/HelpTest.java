import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 22: main menu Справка lists the help, recommend, advise and disclaimer pages; each row asks the
 *  gateway for its page, and Назад→Меню returns to the list. */
public class HelpTest {
	@Test
	public void opensEachHelpPageAndReturnsToTheList() throws Exception {
		TestSite.startProgram();
		Emulator.select(5);
		Emulator.waitUntil("help list", () -> !(Emulator.current() instanceof MainMenu));
		List help = (List) Emulator.current();
		String[] pages = {"http://server.example:8080/help/wh40.htm", "nemo://server.example:8080/ucutil3/login_util.php?command=recommend",
				"nemo://server.example:8080/ucutil3/login_util.php?command=advice", "http://server.example:8080/help/wm40.htm"};
		for (int row = 0; row < pages.length; row++) {
			Emulator.select(row);
			TestSite.waitForPage();
			assertEquals(pages[row], TestSite.sent("uri"));
			TestSite.menu("Назад", "Меню");
			Emulator.waitUntil("back on the help list", () -> Emulator.current() == help);
		}
	}
}
