import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

/** Job 6: the page menu (menu bar), the soft-button bar (pager) and the status bar by keys and taps;
 *  time, fonts, hide/show the menu, full screen, image mode and Web/Wap priority. The tests share one
 *  program run and each ends on the page canvas. */
public class PageMenuTest {
	static PageCanvas page;
	/**
	 * Counts the .png requests under /menu/, which shows whether a page load fetched its picture.
	 */
	static final AtomicInteger pictures = new AtomicInteger();
	/**
	 * This is volatile because the HTTP server's thread writes it while the test thread reads it.
	 */
	static volatile String accept;

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
		TestSite.web.createContext("/menu/", ex -> {
			if (ex.getRequestURI().getPath().endsWith(".png")) {
				pictures.incrementAndGet();
				InputStream in = TestSite.class.getResourceAsStream("/www/pic.png");
				byte[] png = new byte[in.available()];
				in.read(png);
				reply(ex, "image/png", png);
			} else {
				accept = ex.getRequestHeaders().getFirst("Accept");
				reply(ex, "text/html", "<html><head><title>Picture</title></head><body><p>A picture:</p><img src=\"pic.png\"></body></html>".getBytes());
			}
		});
		Emulator.start("WebClient");
		Emulator.waitFor(MainMenu.class);
		// Main menu entry 0 shows the page canvas that the tests use.
		Emulator.select(0);
		page = TestSite.open("index.html");
	}

	@Test
	public void menuBarRunsItemsByKeysAndTaps() {
		// keys: menu key, fire opens the menu, down to Показать, fire opens it, down to Время, fire runs it
		Emulator.key(-6);
		assertEquals(MenuBar.FOCUSED, page.menuBar.mode);
		Emulator.gameKey(Canvas.FIRE);
		assertEquals(MenuBar.EXPANDED, page.menuBar.mode);
		for (int i = 0; i < 3; i++) Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);
		Alert time = Emulator.waitFor(Alert.class);
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1. The month is expected without a leading
		// zero.
		assertTrue(time.getString(), time.getString().startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"));
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		// Running a menu item closes the menu.
		assertFalse(page.menuVisible);

		// taps: the menu bar opens the menu, Настройки opens its column, Шрифты runs
		Emulator.tap(page.menuBar.x + 5, page.menuBar.y + 5);
		assertEquals(MenuBar.EXPANDED, page.menuBar.mode);
		tapMenu("Настройки");
		tapMenu("Шрифты");
		List fonts = Emulator.waitFor(List.class);
		assertEquals(0, fonts.getSelectedIndex()); // the small font is the default
		fonts.setSelectedIndex(2, true);
		Emulator.command("ОК");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		assertEquals(Font.SIZE_LARGE, page.font.getSize());
		// The chosen font applies to the pager as well as the page.
		assertEquals(Font.SIZE_LARGE, page.pager.font.getSize());
	}

	@Test
	public void softButtonBarAndStatusBarByKeysAndTaps() {
		String before = page.pageName;
		TestSite.menu("Перейти", "Адрес");
		// Opening second.html gives the back button somewhere to go; before holds the title it
		// returns to.
		TestSite.open("second.html");

		// keys: from the menu bar right to the pager, right again to its second button (back), fire
		Emulator.key(-6);
		Emulator.gameKey(Canvas.RIGHT);
		assertEquals(1, page.pager.focused);
		Emulator.gameKey(Canvas.RIGHT);
		Emulator.gameKey(Canvas.FIRE);
		assertEquals(before, page.pageName);

		// taps: the first button opens the address form
		int button = (Integer) Emulator.field(page.pager, Pager.class, "itemHeight");
		Emulator.tap(page.pager.x + 5, page.pager.y + 5);
		Emulator.waitFor(UrlForm.class);
		Emulator.command("Назад");
		Emulator.waitFor(PageCanvas.class);
		// the last visible button opens the list of the buttons that did not fit (7 Копировать ...)
		Emulator.tap(page.pager.x + (page.pager.visibleCount - 1) * button + 5, page.pager.y + 5);
		// The overflow button opens the list on the page itself, not on a new screen.
		assertTrue(page.menuVisible);
		// Hit area 0 is the first button that did not fit.
		HitArea first = (HitArea) ((Vector<?>) Emulator.field(page.pager, Pager.class, "hitAreas")).elementAt(0);
		Emulator.tap(first.x + 2, first.y + 2);
		assertEquals("Копировать", Emulator.waitFor(List.class).getTitle());
		Emulator.command("Отменено");
		Emulator.waitFor(PageCanvas.class);

		// the status bar: left from the menu bar, fire opens the chat; its Назад brings the page back
		Emulator.key(-6);
		Emulator.gameKey(Canvas.LEFT);
		assertEquals(1, page.statusBar.online);
		Emulator.gameKey(Canvas.FIRE);
		MsnChatCanvas chat = Emulator.waitFor(MsnChatCanvas.class);
		Emulator.key(-6);
		// Three downs in the chat's soft keys reach Назад, which is checked before firing.
		for (int i = 0; i < 3; i++) Emulator.gameKey(Canvas.DOWN);
		assertEquals("Назад", ((MenuBar) Emulator.field(chat, MsnChatCanvas.class, "softKeys")).getSelectedItem().text);
		Emulator.gameKey(Canvas.FIRE);
		Emulator.waitFor(PageCanvas.class);
		assertEquals(before, page.pageName);
	}

	@Test
	public void hideShowMenuAndFullScreen() {
		// The height is taken before any toggle, for comparing after full screen is switched
		// twice.
		int height = page.getHeight();
		TestSite.menu("Настройки", "Выкл. меню");
		// A bottom inset of 0 means the menu bar takes no room, and the toggle item swaps its
		// label.
		assertEquals(0, page.bottomInset);
		assertEquals("Вкл. меню", MainMenu.loader.toggleMenuItem.text);
		Emulator.key(-6); // the menu key still shows the bar while the menu is open
		assertTrue(page.bottomInset > 0);
		Emulator.key(-6);
		assertEquals(0, page.bottomInset);
		TestSite.menu("Настройки", "Вкл. меню");
		assertTrue(page.bottomInset > 0);
		assertEquals("Выкл. меню", MainMenu.loader.toggleMenuItem.text);

		TestSite.menu("Показать", "Во весь экран");
		// The first Во весь экран leaves full screen and shrinks the height, so the page starts in
		// full screen.
		assertFalse(page.fullScreen);
		assertTrue(page.getHeight() < height);
		TestSite.menu("Показать", "Во весь экран");
		assertEquals(height, page.getHeight());
	}

	@Test
	public void imageModeAndWebWapPriority() {
		TestSite.menu("Перейти", "Адрес");
		TestSite.open("menu/page");
		assertEquals(1, pictures.get());
		assertTrue(hasImage());
		// The message is the Accept header itself, so a failure shows what was sent.
		assertTrue(accept, accept.startsWith("text/vnd.wap.wml")); // Wap priority by default

		TestSite.menu("Настройки", "Картинки");
		List modes = Emulator.waitFor(List.class);
		// Image mode 2 is the default; choosing 0 means the reload below fetches no picture.
		assertEquals(2, modes.getSelectedIndex());
		modes.setSelectedIndex(0, true);
		Emulator.command("\u041e\u041a");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		TestSite.menu("Настройки", "Wap приоритет");
		assertEquals("Изменено с Wap приоритет на Web приоритет", Emulator.waitFor(Alert.class).getString());
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);

		TestSite.menu("Навигация", "Установить");
		// Loads the page again with the new settings: no image is placed, pictures stays at 1, and
		// the Accept header no longer asks for WML.
		TestSite.waitForPage();
		assertEquals("Picture", page.pageName);
		assertFalse(hasImage());
		assertEquals(1, pictures.get());
		assertFalse(accept, accept.contains("wml"));
	}

	static boolean hasImage() {
		for (Object o : page.items) if (o instanceof ImageItem) return true;
		return false;
	}

	/** Taps the row of the open menu whose label is text. */
	static void tapMenu(String text) {
		// allItems is indexed by HitArea.index; each hit area covers one visible row.
		Vector<?> items = (Vector<?>) Emulator.field(page.menuBar, MenuBar.class, "allItems");
		for (Object o : (Vector<?>) Emulator.field(page.menuBar, MenuBar.class, "hitAreas")) {
			HitArea a = (HitArea) o;
			if (text.equals(((TreeNode) items.elementAt(a.index)).text)) {
				Emulator.tap(a.x + 2, a.y + 2);
				return;
			}
		}
		// Only rows with a hit area can be tapped, so a row that is not shown fails here.
		throw new AssertionError("No menu row " + text);
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// The length sent in the headers must equal the number of body bytes written.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
