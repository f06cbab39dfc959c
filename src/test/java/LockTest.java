/*
 * Drives the program through the emulator to check screen locking: it opens a page, locks it from
 * the Телефон menu, presses keys that must each leave the UnlockScreen showing, and then presses 1
 * followed by * to bring the same page back; a second lock is cleared by a tap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 21: Телефон→Блокировать locks the screen; only 1 then * (or a tap) unlocks it. */
public class LockTest {
	@Test
	public void locksAndUnlocksWithOneThenStar() throws Exception {
		PageCanvas page = TestSite.startAndOpen("index.html");
		TestSite.menu("Телефон", "Блокировать");
		UnlockScreen lock = Emulator.waitFor(UnlockScreen.class);
		// Star before 1, a 1 followed by 2, the soft key -6 and 7 must each leave the lock in
		// place.
		int[] wrong = { Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_STAR, -6, Canvas.KEY_NUM7 };
		for (int key : wrong) {
			Emulator.key(key);
			assertSame(lock, Emulator.current());
		}
		Emulator.key(Canvas.KEY_NUM1);
		Emulator.key(Canvas.KEY_STAR);
		Emulator.waitUntil("page shown again", () -> Emulator.current() == page);
		assertEquals("Home page", page.pageName);

		TestSite.menu("Телефон", "Блокировать");
		Emulator.waitFor(UnlockScreen.class);
		// The tap is at the screen's top-left area.
		Emulator.tap(10, 10);
		Emulator.waitUntil("page shown again", () -> Emulator.current() == page);
	}
}
