import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 3: a page shows its title, styled text, list and image; keys scroll and move the focus; a link opens
 *  its page by key or tap, a #name link scrolls to its anchor. */
public class ReadPageTest {
	@Test
	public void showsThePageAndFollowsLinksByKeysAndTaps() throws Exception {
		PageCanvas page = TestSite.startAndOpen("index.html");
		assertEquals("Home page", page.pageName);
		Vector<?> items = (Vector<?>) Emulator.field(page, PageCanvas.class, "items");
		assertEquals(Font.STYLE_BOLD, text(items, "bold words").font.getStyle());
		assertEquals(Font.STYLE_ITALIC, text(items, "italic words").font.getStyle());
		assertEquals(0xff0000, text(items, "red words").color);
		// A list bullet "*" sits on the same line as its item.
		assertEquals(text(items, "First item").y, text(items, "*").y);
		ImageItem image = null;
		for (Object o : items) if (o instanceof ImageItem) image = (ImageItem) o;
		// The image is loaded once it is stored in imageMap under the item's key.
		assertNotNull("image read", ((Hashtable<?, ?>) Emulator.field(page, PageCanvas.class, "imageMap")).get(image.key));

		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.DOWN);
		// Two downs reach the #bottom link. Firing it scrolls until the anchor is at the top.
		Emulator.gameKey(Canvas.FIRE);
		assertEquals("scrolled to #bottom", text(items, "Bottom anchor").y, scrollY(page));
		Emulator.key(Canvas.KEY_NUM1); // key 1: to the end, then back to the top
		// The furthest scroll is contentHeight - viewportHeight.
		assertEquals(page.contentHeight - page.viewportHeight, scrollY(page));
		Emulator.key(Canvas.KEY_NUM1);
		assertEquals(0, scrollY(page));

		TextItem second = text(items, "Second page");
		// scrollY is 0 again here, so item coordinates are also screen coordinates.
		Emulator.tap(second.x + 5, second.y + 5);
		Emulator.waitUntil("second page", () -> "Second page".equals(page.pageName));
		TestSite.waitForPage();
		Emulator.gameKey(Canvas.FIRE); // its only link, focused
		Emulator.waitUntil("home page again", () -> "Home page".equals(page.pageName));
	}

	private static int scrollY(PageCanvas page) {
		return (Integer) Emulator.field(page, PageCanvas.class, "scrollY");
	}

	private static TextItem text(Vector<?> items, String text) {
		for (Object o : items) if (o instanceof TextItem && text.equals(((TextItem) o).text)) return (TextItem) o;
		throw new AssertionError("no text " + text);
	}
}
