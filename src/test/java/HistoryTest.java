import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Job 5: back and forward through the page cache (keys and Навигация), the visited list,
 *  reload (Установить) and stop during a load. */
public class HistoryTest {
	static final AtomicInteger visits = new AtomicInteger();
	static final CountDownLatch slow = new CountDownLatch(1), later = new CountDownLatch(1);

	@Test
	public void backForwardVisitedReloadAndStop() throws Exception {
		TestSite.start();
		TestSite.web.createContext("/count", ex -> reply(ex, "Visit " + visits.incrementAndGet()));
		TestSite.web.createContext("/slow", heldBy(slow, "Slow page"));
		TestSite.web.createContext("/later", heldBy(later, "Later page"));
		Emulator.start("WebClient");
		Emulator.waitFor(MainMenu.class);
		Emulator.select(0);
		PageCanvas page = TestSite.open("count");
		assertEquals("Visit 1", page.pageName);
		TestSite.menu("Перейти", "Адрес");
		TestSite.open("second.html");

		// back and forward come from the cache: the counting page is not fetched again
		Emulator.key(Canvas.KEY_NUM7);
		assertEquals("Visit 1", page.pageName);
		Emulator.key(Canvas.KEY_NUM9);
		assertEquals("Second page", page.pageName);
		TestSite.menu("Навигация", "Возврат");
		assertEquals("Visit 1", page.pageName);
		TestSite.menu("Навигация", "Вперёд");
		assertEquals("Second page", page.pageName);
		assertEquals(1, visits.get());

		// the visited list names the pages, newest first, and opens the one chosen
		TestSite.menu("Перейти", "История");
		List visited = Emulator.waitFor(List.class);
		assertEquals(2, visited.size());
		assertEquals("Second pa", visited.getString(0));
		assertEquals("Visit 1", visited.getString(1));
		Emulator.select(1);
		Emulator.waitUntil("counting page shown", () -> Emulator.current() == page && "Visit 1".equals(page.pageName));

		// Установить fetches the page again
		TestSite.menu("Навигация", "Установить");
		TestSite.waitForPage();
		assertEquals("Visit 2", page.pageName);

		// Стоп appears while a page loads; it ends the load, and the page never shows
		TestSite.menu("Перейти", "Адрес");
		TestSite.go("slow");
		Emulator.waitUntil("stop item in the menu", () -> menuHas(page, "Стоп"));
		PageLoader loader = (PageLoader) Emulator.field(page, PageCanvas.class, "loader");
		TestSite.menu("Навигация", "Стоп");
		assertFalse(menuHas(page, "Стоп"));
		assertFalse(page.loading);
		assertNull(Emulator.field(page, PageCanvas.class, "loader"));
		assertEquals(true, Emulator.field(loader, PageLoader.class, "cancelled"));
		slow.countDown();
		Emulator.waitUntil("the stopped load ends", () -> Emulator.field(loader, PageLoader.class, "platform") == null);
		assertNotEquals("Slow page", page.pageName);
		Emulator.key(Canvas.KEY_NUM7);
		assertEquals("Visit 2", page.pageName);

		// a load that ends while the menu is open on the last item of Навигация: Стоп leaves the column,
		// and the cursor stays on that item (В коллекцию)
		TestSite.menu("Перейти", "Адрес");
		TestSite.go("later");
		Emulator.waitUntil("stop item in the menu", () -> menuHas(page, "Стоп"));
		Emulator.key(-6);
		Emulator.gameKey(Canvas.FIRE);
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);     // Навигация
		Emulator.gameKey(Canvas.UP);       // from the first item to the last
		assertEquals("В коллекцию", page.menuBar.getSelectedItem().text);
		later.countDown();
		TestSite.waitForPage();
		Emulator.waitUntil("the load's end", () -> !menuHas(page, "Стоп"));
		Emulator.gameKey(Canvas.FIRE);
		assertEquals("Пополнить коллекцию", Emulator.waitFor(BookmarkEditForm.class).getTitle());
	}

	static boolean menuHas(PageCanvas page, String text) {
		for (Object o : (java.util.Vector<?>) Emulator.field(page.menuBar, MenuBar.class, "allItems")) {
			if (text.equals(((TreeNode) o).text)) return true;
		}
		return false;
	}

	/** A page that is answered only once the latch is released. */
	static HttpHandler heldBy(CountDownLatch latch, String title) {
		return ex -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
			reply(ex, title);
		};
	}

	static void reply(HttpExchange ex, String title) throws java.io.IOException {
		byte[] body = ("<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>").getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
