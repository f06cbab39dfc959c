import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 18: the chat between this phone ("alice") and a second account ("bob") whose requests the test sends. */
public class ChatTest {
	@Test
	public void chatsWithAnotherAccount() throws Exception {
		MainMenu menu = TestSite.startProgram();
		Emulator.select(3);                                // Функции
		AddressSource functions = Emulator.waitFor(AddressSource.class);
		Emulator.select(2);                                // Чат с друзьями
		MsnChatCanvas chat = Emulator.waitFor(MsnChatCanvas.class);
		// Key presses use ASCII key codes: 35 '#', 42 '*', 48 '0', 53 '5' and 56 '8'.
		button(chat, "Загрузить");                          // no account yet: the gateway's error shows
		// With no account, the gateway's error replaces the own contact's label, which starts with
		// "MSN:".
		Emulator.waitUntil("the gateway's error", () -> chat.ownContact.label.startsWith("MSN:"));
		assertEquals("offline", Emulator.field(chat, MsnChatCanvas.class, "currentStatus"));
		button(chat, "Состояние");                         // no status change while offline
		Emulator.waitFor(Alert.class);
		Emulator.waitUntil("back in the chat", () -> Emulator.current() == chat);
		button(chat, "Назад");
		Emulator.waitUntil("back in Функции", () -> Emulator.current() == functions);
		Emulator.command("Назад");
		Emulator.waitUntil("main menu", () -> Emulator.current() == menu);
		Emulator.select(0);
		PageCanvas page = TestSite.open("index.html");

		// The same chat canvas is used throughout, so reopening the chat must show this instance
		// again.
		TreeView roster = (TreeView) Emulator.field(chat, MsnChatCanvas.class, "roster");
		TestSite.menu("Инструменты", "Чат");
		Emulator.waitFor(MsnChatCanvas.class);
		button(chat, "Аккуант");                           // the account page comes from the gateway
		TestSite.waitForPage();
		TestSite.type("alice");                            // the name field
		// On the account page, two steps down lead from the name field to the save button.
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);                     // Сохранить
		TestSite.waitForPage();
		assertTrue(page.getCopySelection(2).toString().contains("alice"));
		Emulator.key(35);                                  // back to the chat
		Emulator.waitFor(MsnChatCanvas.class);
		// The second account is set up first and connects in a separate request.
		bob("<uri>nemo://server.example:8080/svc/imconf?account=bob&amp;nick=Bob</uri>", "");
		bob("<uri></uri>", imoper("connect"));

		button(chat, "Загрузить");                          // connect
		Emulator.waitUntil("bob in the roster", () -> roster.findItem("bob") != null);
		assertEquals("online", Emulator.field(chat, MsnChatCanvas.class, "currentStatus"));
		assertSame(chat.ownContact, roster.findItem("bob").parent);
		assertEquals("Bob", roster.findItem("bob").label);
		Emulator.waitUntil("the server's answer, which keeps the idle poll quiet", () -> chat.isActive == 1);
		// The second account's roster shows this phone online, marked "|o|".
		assertTrue(bob("<uri></uri>", imoper("refresh")).contains("alice|o|"));

		// bob writes while alice reads a page: the refresh rides on the page request
		bob("<uri></uri>", imoper("send_message") + nv("to", "alice") + nv("body", "Hi Alice"));
		button(chat, "Назад");
		Emulator.waitUntil("the page again", () -> Emulator.current() == page && "Home page".equals(page.pageName));
		// Following a link sends a page request, and the waiting message arrives with it.
		Emulator.gameKey(Canvas.FIRE);                     // the focused link: Second page
		Emulator.waitUntil("unread message", () -> chat.hasUnread && "Second page".equals(page.pageName));
		Emulator.key(35);
		Emulator.waitFor(MsnChatCanvas.class);
		assertNotNull("unread marker blinks", Emulator.field(chat, MsnChatCanvas.class, "refreshTimer"));
		Emulator.key(42);                                  // '*' opens the next unread conversation
		assertEquals("bob", chat.currentConversation.getCurrentKey());
		assertFalse(chat.hasUnread);
		assertTrue(lines(chat).contains("Hi Alice"));

		// alice answers (an empty message is refused) and gets bob's next messages with the answer, in the open tab
		bob("<uri></uri>", imoper("send_message") + nv("to", "alice") + nv("body", ""));
		bob("<uri></uri>", imoper("send_message") + nv("to", "alice") + nv("body", "Are you there?"));
		// Key '5' opens the answer form for the open conversation.
		Emulator.key(53);
		SentTextForm form = Emulator.waitFor(SentTextForm.class);
		// Sending with empty text is refused with an alert, and the form stays.
		Emulator.command("Послано");
		Emulator.waitFor(Alert.class);
		Emulator.waitUntil("back on the message form", () -> Emulator.current() == form);
		((TextField) form.get(0)).setString("Hello Bob");
		Emulator.command("Послано");
		Emulator.waitFor(MsnChatCanvas.class);
		assertTrue(lines(chat).contains("Hello Bob"));
		Emulator.waitUntil("bob's next message", () -> lines(chat).contains("Are you there?"));
		assertFalse(lines(chat), lines(chat).contains("|"));     // each message on its own, the empty one too
		assertSame(chat, Emulator.current());
		assertFalse(chat.hasUnread);
		Emulator.waitUntil("bob gets the answer", () -> bob("<uri></uri>", imoper("refresh")).contains("|alice|Hello Bob"));

		button(chat, "История");                           // history of this conversation, from the gateway
		TestSite.waitForPage();
		String history = page.getCopySelection(2).toString();
		assertTrue(history, history.contains("Hi Alice") && history.contains("Hello Bob"));
		Emulator.key(35);
		Emulator.waitFor(MsnChatCanvas.class);

		button(chat, "Назад");                             // from the conversation to the roster
		button(chat, "Состояние");
		Emulator.waitFor(List.class);
		Emulator.select(2);                                // Занят
		// Busy shows in the second account's roster as "|b|".
		Emulator.waitUntil("alice busy for bob", () -> bob("<uri></uri>", imoper("refresh") + nv("roster_seq", "-1")).contains("alice|b|"));

		button(chat, "Оффлайн");                           // disconnect
		Emulator.waitUntil("alice offline", () -> "offline".equals(Emulator.field(chat, MsnChatCanvas.class, "currentStatus")));
		assertTrue(bob("<uri></uri>", imoper("refresh") + nv("roster_seq", "-1")).contains("alice|f|"));
		// After going offline, the first status bar icon is the chat's offline icon.
		assertSame(chat.getIcon("msn_offline"), ((Object[]) Emulator.field(page.statusBar, StatusBar.class, "icons"))[0]);
	}

	/** Opens the chat's soft-key bar (key 0), moves to the button with this label and runs it. */
	static void button(MsnChatCanvas chat, String label) {
		Emulator.key(48);
		Emulator.screenshot();                             // the bar lists its buttons when painted
		MenuBar keys = (MenuBar) Emulator.field(chat, MsnChatCanvas.class, "softKeys");
		// Key '8' steps through the bar, at most 12 times. The assert below fails if the label was
		// never reached.
		for (int i = 0; i < 12 && !label.equals(keys.getSelectedItem().text); i++) Emulator.key(56);
		assertEquals(label, keys.getSelectedItem().text);
		Emulator.key(53);
	}

	static String lines(MsnChatCanvas chat) {
		StringBuilder sb = new StringBuilder();
		for (Object o : (java.util.Vector<?>) Emulator.field(chat.currentConversation, TextPanel.class, "lines")) sb.append(((TextLine) o).text).append('\n');
		return sb.toString();
	}

	static String imoper(String act) {
		return nv("command", "imoper") + nv("act", act);
	}

	static String nv(String n, String v) {
		// Only the value is URL-encoded; names are used as given.
		return "<nv><n>" + n + "</n><v>" + PageCanvas.urlEncode(v) + "</v></nv>";
	}

	/** Sends a request of the second phone (serial SN900001), shaped as gateway-protocol.md §1, to the stand-in. */
	static String bob(String uri, String fields) {
		try {
			// Serial SN900001 tells this phone's requests apart from the emulator's own. The
			// display sizes are fixed.
			String xml = "<req fly=\"215\" ver=\"4.0.0.14\" SN=\"SN900001\" uz=\"true\">" + uri + "<display width=\"176\" height=\"208\" images=\"0\"/>"
					+ (fields.isEmpty() ? "" : "<f method=\"POST\">" + fields + "</f>") + "</req>";
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSite.gateway.port() + "/WebModule/servlet").openConnection(Proxy.NO_PROXY);
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(xml.getBytes("UTF-8"));
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[4096];
				// Reading stops as soon as read returns 0 or -1.
				for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			}
			return new String(b.toByteArray(), "UTF-8");
		} catch (java.io.IOException e) {
			// I/O failures become an AssertionError so bob can be called inside waitUntil
			// conditions without a checked exception.
			throw new AssertionError(e);
		}
	}
}
