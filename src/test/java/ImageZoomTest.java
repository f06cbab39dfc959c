import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 16: Инструменты→Увеличить картинку on the focused picture: row 0 shows it in PageImagePreview with
 *  zoom steps (ImageScaler), rows 1-5 ask the gateway for it N screens wide (command=fullimg). */
public class ImageZoomTest {
	/** The colour at (x, y) of the screen as painted now. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Emulator.screenshot().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static List zoomList(int row) {
		TestSite.menu("Инструменты", "Увеличить картинку");
		List list = Emulator.waitFor(List.class);
		list.setSelectedIndex(row, true);
		return list;
	}

	@Test
	public void zoomsThePictureLocallyAndThroughTheGateway() throws Exception {
		PageCanvas page = TestSite.startAndOpen("tools.html"); // pic.png, 40x30: left half blue, right half green
		Emulator.gameKey(Canvas.DOWN); // a text link: no picture to zoom
		TestSite.menu("Инструменты", "Увеличить картинку");
		Emulator.sync();
		assertSame(page, Emulator.current());
		Emulator.gameKey(Canvas.UP);
		Image picture = (Image) page.imageMap.get(page.getImageUrl());

		zoomList(0);
		Emulator.command("\u041e\u041a");
		Emulator.waitUntil("the preview", () -> Emulator.current() instanceof PageCanvas && Emulator.current() != page);
		PageCanvas preview = (PageCanvas) Emulator.current();
		assertSame(picture, preview.imageMap.get("1"));
		assertEquals(0x00ff00, pixel(30, 10));
		Emulator.command("Усиление");
		Emulator.command("Усиление");
		Emulator.command("Узкий");
		Image zoomed = (Image) preview.imageMap.get("1");
		assertEquals(80, zoomed.getWidth());
		assertEquals(60, zoomed.getHeight());
		assertEquals(60, preview.contentHeight); // scrolls to the bottom of the zoomed picture
		assertEquals(0x0000ff, pixel(30, 10));
		Emulator.input(() -> { preview.pointerPressed(30, 10); preview.pointerReleased(30, 10); });
		Emulator.command("Назад");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);

		zoomList(2);
		Emulator.command("\u041e\u041a");
		PageCanvas wide = TestSite.waitForPage();
		assertEquals(2, wide.zoom);
		ImageItem only = (ImageItem) wide.items.elementAt(0);
		assertEquals(1, wide.items.size());
		assertTrue(only.key, only.key.startsWith("fullimg://127.0.0.1:"));
		Image full = (Image) wide.imageMap.get(only.key);
		int textWidth = (Integer) Emulator.field(Emulator.field(wide, PageCanvas.class, "loader"), PageLoader.class, "textWidth");
		assertEquals(2 * textWidth, full.getWidth()); // two screens wide
		assertEquals(2 * textWidth * 30 / 40, full.getHeight());
	}
}
