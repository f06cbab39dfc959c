import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 14: Инструменты→Сообщение and a sendwp: link send a picture, page or link to phone numbers
 *  through the gateway (command=sendwp); a bad number or nothing to send is refused. */
public class SendToPhoneTest {
	/** The numbers, text and address of the last request to the gateway. */
	static String sent() throws Exception {
		return TestSite.sent("to") + "|" + TestSite.sent("text") + "|" + TestSite.sent("url");
	}

	/** Runs the send command on the message form and returns the alert it shows. */
	static String refused(Form form) {
		Emulator.command("Сообщение");
		// The cast holds only when the command shows its alert at once.
		String message = ((Alert) Emulator.current()).getString();
		Emulator.waitUntil("back on the message form", () -> Emulator.current() == form);
		return message;
	}

	@Test
	public void sendsPictureOrPresetLinkAndRefusesBadInput() throws Exception {
		TestSite.startAndOpen("tools.html"); // its first link, a picture, has the focus
		TestSite.menu("Инструменты", "Сообщение");
		Form form = Emulator.waitFor(Form.class);
		ChoiceGroup what = (ChoiceGroup) form.get(0);
		assertEquals("Выбрть картинки|Текущая страница|ГиперСвязанные документы|Написать",
				what.getString(0) + "|" + what.getString(1) + "|" + what.getString(2) + "|" + what.getString(3));
		// Item 1 holds the numbers and item 2 the text.
		TextField to = (TextField) form.get(1), text = (TextField) form.get(2);
		to.setString("+7999");
		assertEquals("Неправильный номер", refused(form));
		// Several numbers are given comma-separated and are sent as they are.
		to.setString("5550001,5550002");
		what.setSelectedIndex(3, true);
		// Option 3 with no text leaves nothing to send.
		assertEquals("Нет!", refused(form));
		what.setSelectedIndex(0, true);
		text.setString(" Look ");
		Emulator.command("Сообщение");
		TestSite.waitForPage();
		assertEquals("sendwp", TestSite.sent("command"));
		// The focused picture is sent as its address with "#40,30" added, and the text is trimmed.
		assertEquals("5550001,5550002|Look|" + TestSite.url("pic.png#40,30"), sent());

		TestSite.menu("Перейти", "Адрес");
		PageCanvas page = TestSite.open("tools.html?again"); // not from the page cache: that leaves no loader to wait for
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.DOWN);
		// Two downs reach the sendwp: link, which opens a preset form.
		assertEquals("sendwp:second.html", page.getLinkUrl());
		Emulator.gameKey(Canvas.FIRE);
		Form preset = Emulator.waitFor(Form.class);
		((TextField) preset.get(0)).setString("5550003");
		Emulator.command("Сообщение");
		TestSite.waitForPage();
		// The preset form sends no text, and the link itself as the address.
		assertEquals("5550003||sendwp:second.html", sent());
	}
}
