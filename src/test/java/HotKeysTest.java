import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 20: hot keys (Настройки→ХотКей) and the soft-button order (Настройки→Клавиши): the keys and
 *  buttons run the items their labels name, at once and after the next start. */
public class HotKeysTest {
	@Test
	public void boundKeysAndReorderedButtonsRunTheirItems() throws Exception {
		PageCanvas page = TestSite.startAndOpen("index.html");
		TestSite.menu("Перейти", "Адрес");
		TestSite.open("second.html");

		// key 3 to "Время": the row that had key 3 (СМС) takes the old code of Время
		TestSite.menu("Настройки", "ХотКей");
		KeyBindingScreen keys = Emulator.waitFor(KeyBindingScreen.class);
		Emulator.gameKey(Canvas.UP);
		Emulator.gameKey(Canvas.UP); // wraps from the first row to the last but one: Время
		Emulator.key(Canvas.KEY_NUM3);
		String[][] rows = (String[][]) Emulator.field(keys, KeyBindingScreen.class, "menuItems");
		assertEquals("Время", rows[16][1]);
		assertEquals("51", rows[16][0]);
		assertEquals("-1005", rows[3][0]);
		Emulator.command("Сохранить");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		Emulator.key(Canvas.KEY_NUM3);
		assertTimeShown();
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);

		// soft buttons: the first (Адрес) moves down, so the first button is now Отступить (back)
		TestSite.menu("Настройки", "Клавиши");
		List buttons = Emulator.waitFor(KeyMappingList.class);
		assertEquals("1-Адрес", buttons.getString(0));
		Emulator.command("Вниз");
		assertTrue(buttons.getString(0).endsWith("-Отступить"));
		assertTrue(buttons.getString(1).endsWith("-Адрес"));
		Emulator.command("Сохранить");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		tapButton(page, 0);
		assertEquals("Home page", page.pageName);
		tapButton(page, 1);
		Emulator.waitFor(UrlForm.class);

		// both are stored and apply after the next start
		Emulator.restart();
		Emulator.waitFor(MainMenu.class);
		Emulator.select(0);
		PageCanvas again = TestSite.open("second.html");
		Emulator.key(Canvas.KEY_NUM3);
		assertTimeShown();
		Emulator.waitUntil("back on the page", () -> Emulator.current() == again);
		tapButton(again, 1);
		Emulator.waitFor(UrlForm.class);
	}

	static void assertTimeShown() {
		Alert alert = Emulator.waitFor(Alert.class);
		assertTrue(alert.getString(), alert.getString().matches("\\d{4}-\\d+-\\d+ \\d+:\\d+"));
	}

	static void tapButton(PageCanvas page, int slot) {
		int size = (Integer) Emulator.field(page.pager, Pager.class, "itemHeight");
		Emulator.tap(page.pager.x + slot * size + 5, page.pager.y + 5);
	}
}
