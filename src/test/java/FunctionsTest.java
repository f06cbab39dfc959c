import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the functions list (main menu Функции, page menu Перейти→Функции): RSS, mobile disk, personal
 *  info (the gateway's reg_name / reg_mobile are stored) and delete cookies (delck). */
public class FunctionsTest {
	@Test
	public void runsTheGatewayFunctions() throws Exception {
		TestSite.start();
		TestSite.web.createContext("/cookie", ex -> { // sets a cookie and shows the one it was sent
			String sent = ex.getRequestHeaders().getFirst("Cookie");
			byte[] body = ("<html><head><title>Cookie</title></head><body><p>sent " + sent + "</p></body></html>").getBytes("UTF-8");
			ex.getResponseHeaders().add("Set-Cookie", "visit=1");
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		Emulator.start("WebClient");
		Emulator.waitFor(MainMenu.class);
		Emulator.select(3);
		Emulator.waitFor(AddressSource.class);
		Emulator.select(0);
		TestSite.waitForPage();
		assertEquals("rss", TestSite.sent("command"));
		TestSite.menu("Назад", "Меню");
		Emulator.waitFor(AddressSource.class);
		Emulator.select(1);
		TestSite.waitForPage();
		assertEquals("mydisk", TestSite.sent("command"));
		TestSite.menu("Назад", "Меню");
		Emulator.waitFor(AddressSource.class);

		Emulator.select(6); // personal info: a gateway form; what it saves comes back as reg_name / reg_mobile
		TestSite.waitForPage();
		assertEquals("register", TestSite.sent("command"));
		TestSite.type("Ivan");
		Emulator.gameKey(Canvas.DOWN);
		TestSite.type("+79001234567");
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);
		TestSite.waitForPage();
		StoreManager settings = new StoreManager(AppUtil.regionCodes[0]);
		assertEquals("Ivan", settings.readString("reg_name"));
		assertEquals("+79001234567", settings.readString("reg_mobile"));
		settings.close();

		TestSite.menu("Перейти", "Адрес");
		TestSite.open("cookie");
		TestSite.menu("Перейти", "Адрес");
		assertEquals("sent visit=1", text(TestSite.open("cookie?2")));
		TestSite.menu("Перейти", "Функции");
		Emulator.waitFor(AddressSource.class);
		Emulator.select(7);
		TestSite.waitForPage();
		assertEquals("delck", TestSite.sent("command"));
		TestSite.menu("Перейти", "Адрес");
		assertEquals("sent null", text(TestSite.open("cookie?3")));
	}

	private static String text(PageCanvas page) {
		return (String) page.getCopySelection(2);
	}
}
