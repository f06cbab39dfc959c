/*
 * Drives the browser's Телефон menu through the emulator. run sets a PhoneSmsForm's number and
 * optional text by reflection, fires a command and returns the screen shown next. A call is seen
 * through MicroEmulator messages gathered into requests. A text message is seen through the
 * entries appended to the emulated connection's SENT vector.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 13: Телефон→Звонок hands "tel:" to the phone, Телефон→СМС sends a text message; short numbers refused. */
public class PhoneTest {
	/**
	 * Static, so it outlives the listener lambda that fills it; it is never cleared here, so its
	 * size counts every message since the listener was registered.
	 */
	static final Vector<String> requests = new Vector<String>();

	/** Fills the phone form's number (and text) and runs a command; returns the screen shown after it. */
	static Object run(PhoneSmsForm form, String number, String text, String command) {
		((TextField) Emulator.field(form, PhoneSmsForm.class, "phoneField")).setString(number);
		// A null text skips the body field, so the call path never touches it.
		if (text != null) ((TextField) Emulator.field(form, PhoneSmsForm.class, "bodyField")).setString(text);
		Emulator.command(command);
		// Read straight after the command, so when the form refuses the input this is the Alert,
		// and callers cast it without waiting.
		return Emulator.current();
	}

	@Test
	public void callsAndTextsTheNumberAndRefusesShortOnes() throws Exception {
		// MicroEmulator reports a MIDlet's platformRequest as an info message "…handle the following URL: tel:…"
		Message.addListener((level, title, text, error) -> requests.add(text));
		TestSite.startAndOpen("index.html");

		TestSite.menu("Телефон", "Звонок");
		PhoneSmsForm call = Emulator.waitFor(PhoneSmsForm.class);
		// "12" is too short, so an alert comes back instead of a platform request.
		assertEquals("Введите нормальный номер!", ((Alert) run(call, "12", null, "Звонить")).getString());
		Emulator.waitUntil("back on the call form", () -> Emulator.current() == call);
		// The surrounding spaces must be dropped, since the recorded URL has to end in
		// tel:0123456.
		run(call, " 0123456 ", null, "Звонить");
		Emulator.waitUntil("platform request", () -> !requests.isEmpty());
		assertTrue(requests.toString(), requests.get(0).endsWith(": tel:0123456"));
		// Exactly one message, so the refused "12" made no request.
		assertEquals(1, requests.size());

		TestSite.menu("Телефон", "СМС");
		Emulator.waitUntil("the SMS form", () -> Emulator.current() instanceof PhoneSmsForm && Emulator.current() != call);
		PhoneSmsForm sms = (PhoneSmsForm) Emulator.current();
		Vector<?> sent = org.microemu.cldc.sms.Connection.SENT;
		// Five digits is still refused, while six digits passes the number check.
		assertEquals("Введите нормальный номер!", ((Alert) run(sms, "12345", "Hello", "Послать")).getString());
		Emulator.waitUntil("back on the SMS form", () -> Emulator.current() == sms);
		// A number that passes but a blank text gets this alert instead of a send.
		assertEquals("Отправка нового сообщения", ((Alert) run(sms, "123456", "  ", "Послать")).getString());
		Emulator.waitUntil("back on the SMS form", () -> Emulator.current() == sms);
		// Neither refusal reached the connection.
		assertTrue(sent.isEmpty());
		assertEquals("Отправлено!", ((Alert) run(sms, "5550001", " Привет, друг ", "Послать")).getString());
		assertEquals(1, sent.size());
		// The message goes to port 5000 and the text arrives trimmed.
		assertArrayEquals(new String[] {"sms://5550001:5000", "Привет, друг"}, (String[]) sent.get(0));
	}
}
