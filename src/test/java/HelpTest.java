import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 22: main menu Справка lists the help, recommend, advise and disclaimer pages; each row opens its
 *  page through the gateway, Назад→Меню returns to the list, and the recommend form sends. */
public class HelpTest {
	@Test
	public void opensEachHelpPageAndSendsARecommendation() throws Exception {
		TestSite.startProgram();
		Emulator.select(5);
		Emulator.waitUntil("help list", () -> !(Emulator.current() instanceof MainMenu));
		List help = (List) Emulator.current();
		String[] titles = {"Справка", "Рекомендовать друзьям", "Советовать", "Отказ от ответственности"};
		for (int row = 0; row < titles.length; row++) {
			Emulator.select(row);
			assertEquals(titles[row], TestSite.waitForPage().pageName);
			TestSite.menu("Назад", "Меню");
			Emulator.waitUntil("back on the help list", () -> Emulator.current() == help);
		}

		Emulator.select(1);
		TestSite.waitForPage();
		TestSite.type("+79007654321"); // the friend's number
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE); // Отправить
		PageCanvas sent = TestSite.waitForPage();
		assertEquals("Спасибо!", sent.pageName);
		String text = (String) sent.getCopySelection(2);
		assertTrue(text, text.startsWith("Получено (recommend)") && text.contains("Кому: +79007654321"));
	}
}
