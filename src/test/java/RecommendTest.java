import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 8: the recommended sites catalogue, fetched from the gateway (custom_update → meta citem, kept
 *  as S41 "REWEB"), browsed by folders, its entries and its search entry opened through the gateway. */
public class RecommendTest {
	@Test
	public void fetchesBrowsesOpensAndSearchesTheCatalogue() throws Exception {
		TestSite.startProgram();
		// Main menu entry 1 has no stored catalogue yet, so it asks the gateway for one
		// (custom_update).
		Emulator.select(1); // no catalogue yet: the browser asks the gateway for it
		TestSite.waitForPage();
		assertEquals("custom_update", TestSite.sent("command"));
		TestSite.menu("Перейти", "Рекомендованые");
		List root = list("Рекомендовать сайт");
		// The search entry comes first, then the folders in order.
		assertEquals("Поиск по каталогу, Новости, Развлечения, Справка браузера", rows(root));

		Emulator.select(2);
		assertEquals("Музыка, Игры", rows(list("Развлечения")));
		// Вверх goes up to the parent folder.
		Emulator.command("Вверх");
		list("Рекомендовать сайт");
		Emulator.select(1);
		list("Новости");
		// Entry 1 of Новости opens through the gateway as news.about.
		Emulator.select(1);
		TestSite.waitForPage();
		assertEquals("news.about", TestSite.sent("command"));

		// The catalogue reopens on the folder that was left last.
		TestSite.menu("Перейти", "Рекомендованые"); // back on the folder left last
		list("Новости");
		Emulator.command("Вверх");
		list("Рекомендовать сайт");
		Emulator.select(0);
		Form search = Emulator.waitFor(Form.class);
		Emulator.command("Вопросы");
		// An empty search field is refused.
		assertEquals("Заполните поле ввода!", Emulator.waitFor(Alert.class).getString());
		Emulator.waitUntil("back on the search form", () -> Emulator.current() == search);
		((TextField) search.get(0)).setString("игры");
		Emulator.command("Вопросы");
		TestSite.waitForPage();
		assertEquals("top.google", TestSite.sent("command"));
		assertEquals("игры", TestSite.sent("keyword"));

		// After the restart the root list must show its four rows from the stored catalogue.
		Emulator.restart(); // the stored catalogue shows at once
		Emulator.waitFor(MainMenu.class);
		Emulator.select(1);
		assertEquals(4, Emulator.waitFor(RecommendScreen.class).size());
	}

	/** Waits until the list with this title is on screen. */
	private static List list(String title) {
		Emulator.waitUntil("list " + title, () -> Emulator.current() instanceof List && title.equals(Emulator.current().getTitle()));
		return (List) Emulator.current();
	}

	private static String rows(List list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? ", " : "").append(list.getString(i));
		return sb.toString();
	}
}
