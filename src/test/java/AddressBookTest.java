/*
 * Drives the emulated phone through the address book. The test opens the book from the Функции
 * menu, adds two contacts and checks three refused entries. It then edits one contact, deletes the
 * other, and picks the remaining one as a recipient on the message form. The helpers chain: add
 * presses Создать and calls save, and save fills the contact form and answers the alert through
 * alert. On a refusal, save also waits until the form is back on screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 12: add, edit and delete contacts in Функции→Адресная книга (empty name, bad e-mail and a taken
 *  name refused) and pick a recipient for the message form. */
public class AddressBookTest {
	@Test
	public void addsEditsDeletesAndPicksARecipient() throws Exception {
		TestSite.startAndOpen("index.html");
		TestSite.menu("Перейти", "Функции");
		Emulator.waitFor(AddressSource.class);
		// Row 5 of the Функции list opens the address book.
		Emulator.select(5);
		AddressListScreen book = Emulator.waitFor(AddressListScreen.class);

		add("Ann", "ann@example.org", "+71110001111", "Сохранено!");
		add("Bob", "bob@example.org", "+72220002222", "Сохранено!");
		add("", "", "", "Имя пустое!");
		// Uses save rather than add: after the refusal above, the contact form is still on screen,
		// so no Создать is pressed.
		save("Cid", "cid.example.org", "", "Неправильный формат почтового адреса!");
		save("Ann", "", "", "Ошибка:Уже есть такое имя!");
		Emulator.command("Назад");
		Emulator.waitUntil("back on the book", () -> Emulator.current() == book);
		// Only Ann and Bob were stored; the three refused entries added nothing.
		assertEquals(2, book.size());

		// Rows show the e-mail followed directly by the name with no separator, so row looks them
		// up by that joined text.
		book.setSelectedIndex(row(book, "bob@example.orgBob"), true);
		Emulator.command("Редактор");
		Form edit = Emulator.waitFor(ContactEditForm.class);
		assertEquals("+72220002222", ((TextField) edit.get(2)).getString());
		((TextField) edit.get(1)).setString("robert@example.org");
		Emulator.command("Сохранить");
		alert("Сохранено!");
		assertEquals(2, book.size());
		book.setSelectedIndex(row(book, "ann@example.orgAnn"), true);
		Emulator.command("Удалить");
		assertEquals(1, book.size());
		// A newly built AddressListScreen is expected to hold only Bob, carrying the edited
		// e-mail.
		assertEquals("robert@example.orgBob", new AddressListScreen(MainMenu.display, null).getString(0));

		TestSite.menu("Инструменты", "Сообщение");
		Form message = Emulator.waitFor(Form.class);
		Emulator.command("Адресная книга");
		Emulator.waitFor(AddressListScreen.class);
		Emulator.select(0);
		Emulator.waitUntil("back on the message form", () -> Emulator.current() == message);
		// Picking row 0 fills field 1 of the message form with Bob's phone number, not his e-mail.
		assertEquals("+72220002222", ((TextField) message.get(1)).getString());
	}

	/** Создать, then save. */
	private static void add(String name, String email, String phone, String answer) {
		Emulator.command("Создать");
		save(name, email, phone, answer);
	}

	/** Fill the contact form on screen, Сохранить, and read the alert that answers; a refusal stays on the form. */
	private static void save(String name, String email, String phone, String answer) {
		Form form = Emulator.waitFor(ContactEditForm.class);
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(email);
		((TextField) form.get(2)).setString(phone);
		Emulator.command("Сохранить");
		alert(answer);
		// Only refusals wait for the form again; after Сохранено! the caller waits for whatever
		// screen follows.
		if (!answer.equals("Сохранено!")) Emulator.waitUntil("back on the form", () -> Emulator.current() == form);
	}

	private static void alert(String text) {
		assertEquals(text, Emulator.waitFor(Alert.class).getString());
		Emulator.command("OK");
		Emulator.waitUntil("alert gone", () -> !(Emulator.current() instanceof Alert));
	}

	private static int row(AddressListScreen list, String text) {
		// Throws instead of returning -1, so a missing row fails with its text.
		for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(text)) return i;
		throw new AssertionError("no row " + text);
	}
}
