/*
 * Walks the clipboard through one test. It copies the whole page and the message form's text, then
 * pastes that clip back into the form. It then views and deletes clips in the clipboard list
 * reached from the Функции menu. The clipboard helper reopens that list each time, so sizes and
 * rows are checked on a freshly built screen rather than on one kept in hand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 11: copy link text, the screen, the whole page and a form's text, paste into a form, view, delete and delete all in Функции→Буфер обмена. */
public class ClipboardTest {
	@Test
	public void copiesPastesViewsAndDeletes() throws Exception {
		PageCanvas page = TestSite.startAndOpen("index.html");
		TestSite.menu("Инструменты", "Копировать");
		Emulator.waitFor(List.class);
		Emulator.select(2); // Вся страница
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		assertEquals("Second page", page.getCopySelection(0)); // the focused link's text
		String screen = (String) page.getCopySelection(1);
		// The screen text covers only what is visible, so the page's closing words are absent.
		assertTrue(screen, screen.startsWith("Plain text") && !screen.contains("Last words"));

		TestSite.menu("Инструменты", "Сообщение");
		Form form = Emulator.waitFor(Form.class);
		// The message text is the form's last item.
		TextField text = (TextField) form.get(form.size() - 1);
		text.setString("Hello friend");
		Emulator.command("Копировать");
		assertEquals("Копировать текст", Emulator.waitFor(Alert.class).getString());
		Emulator.command("OK");
		Emulator.waitUntil("back on the message form", () -> Emulator.current() == form);
		text.setString("Say: ");
		Emulator.command("Вставить");
		CopyTableScreen paste = Emulator.waitFor(CopyTableScreen.class);
		assertEquals(2, paste.size());
		// The order of the two clips is not fixed here, so the row holding the form's text is
		// found first, and the whole-page clip is then 1 - hello.
		int hello = paste.getString(0).equals("Язык:Hello friend") ? 0 : 1;
		Emulator.select(hello);
		Emulator.waitUntil("pasted", () -> Emulator.current() == form);
		// Pasting appends the clip to the text already in the field.
		assertEquals("Say: Hello friend", text.getString());
		Emulator.command("Отменено");

		CopyTableScreen clips = clipboard();
		// 1 - hello is the whole-page clip.
		clips.setSelectedIndex(1 - hello, true);
		Emulator.command("Проверка");
		String whole = Emulator.waitFor(TextBox.class).getString();
		// The whole-page copy flattens list items into lines starting with * and separates blocks
		// with newlines.
		assertTrue(whole, whole.startsWith("Plain text, bold words, italic words and red words.\n*First item\n*Second item"));
		assertTrue(whole, whole.endsWith("Bottom anchor\nLast words"));
		Emulator.command("Назад");

		Emulator.waitFor(CopyTableScreen.class);
		clips.setSelectedIndex(1 - hello, true);
		Emulator.command("Удалить");
		// One clip is left; clipboard() reopens the list to show the deletion was kept.
		assertEquals(1, clips.size());
		assertEquals("Язык:Hello friend", clipboard().getString(0));
		Emulator.command("Удалить всё");
		assertEquals(0, clipboard().size());
	}

	/** Функции→Буфер обмена, read again from the store. */
	private static CopyTableScreen clipboard() {
		TestSite.menu("Перейти", "Функции");
		Emulator.waitFor(AddressSource.class);
		// Row 4 of Функции opens the clipboard.
		Emulator.select(4);
		return Emulator.waitFor(CopyTableScreen.class);
	}
}
