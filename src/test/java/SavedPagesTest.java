/*
 * Saves two pages through Инструменты→Сохр. сайт, one under a typed name and one with none. It
 * then opens a saved copy offline on the same PageCanvas and compares its title, text, style,
 * colour and links with the live page. Last, it deletes one entry and then all of them. savedList
 * goes through the menu each time, so every count is read again from the store rather than from an
 * old List.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 10: save pages under a name, list them in Функции→Локальная память, open one offline, delete one, delete all. */
public class SavedPagesTest {
	@Test
	public void savesListsOpensOfflineAndDeletes() throws Exception {
		PageCanvas page = TestSite.startAndOpen("index.html");
		TextItem red = redWords(page);
		// Taken from the live page before leaving it, for comparison with the copy opened from the
		// store.
		int style = red.style, colour = red.color;
		save("Home copy");
		TestSite.menu("Перейти", "Адрес");
		TestSite.open("second.html");
		// An empty name, so the listing shows the page title instead.
		save("");

		List saved = savedList();
		assertEquals(3, saved.size());
		// The test does not fix the order of the two saved rows, so the home row is located first;
		// the space summary is expected last.
		int home = saved.getString(0).equals("Home copy") ? 0 : 1;
		assertEquals("Home copy", saved.getString(home));
		assertEquals("Second page", saved.getString(1 - home)); // an empty name falls back to the title
		assertTrue(saved.getString(2).startsWith("Всего места:"));

		Emulator.select(home);
		Emulator.waitUntil("saved page shown", () -> Emulator.current() == page);
		assertEquals("Home page", page.pageName);
		StringBuilder text = new StringBuilder();
		for (Object o : page.items) if (o instanceof TextItem) text.append(((Widget) o).getCaption());
		assertTrue(text.toString(), text.toString().contains("bold words"));
		assertEquals(style, redWords(page).style);
		assertEquals(colour, redWords(page).color);
		assertFalse("links kept", ((java.util.Vector<?>) Emulator.field(page, PageCanvas.class, "links")).isEmpty());

		saved = savedList();
		saved.setSelectedIndex(home, true);
		// Acts on the selected row; the List already on screen must shrink at once, before the
		// store is read again.
		Emulator.command("Удалено");
		assertEquals(2, saved.size());
		saved = savedList();
		assertEquals("Second page", saved.getString(0));
		Emulator.command("Удалить всё");
		// Удалить всё leaves only the space summary row, which the fresh read confirms.
		assertEquals(1, saved.size());
		assertEquals(1, savedList().size());
	}

	private static void save(String name) {
		TestSite.menu("Инструменты", "Сохр. сайт");
		TextBox box = Emulator.waitFor(TextBox.class);
		box.setString(name);
		Emulator.command("ОК");
		// Saving answers with an alert; dismissing it returns to the page, and waitForPage waits
		// out any loader.
		assertEquals("Сохранить", Emulator.waitFor(Alert.class).getString());
		Emulator.command("OK");
		TestSite.waitForPage();
	}

	private static TextItem redWords(PageCanvas page) {
		for (Object o : page.items) if (o instanceof TextItem && ((TextItem) o).getCaption().contains("red words")) return (TextItem) o;
		throw new AssertionError("no red words");
	}

	/** Функции→Локальная память, read again from the store. */
	private static List savedList() {
		TestSite.menu("Перейти", "Функции");
		Emulator.waitFor(AddressSource.class);
		// Row 3 of the functions list opens local memory, titled Моя память.
		Emulator.select(3);
		Emulator.waitUntil("saved list", () -> "Моя память".equals(Emulator.current().getTitle()));
		return (List) Emulator.current();
	}
}
