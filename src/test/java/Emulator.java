import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's Headless host inside the test JVM. The system class loader is used,
 * so tests see the program's own classes and statics; the MIDlet is driven the way the phone's keys
 * drive it. One emulator per JVM: surefire forks a new JVM for each test class.
 */
public final class Emulator {
	public static long timeout = 20000;
	private static String midletClass;
	/** Commands run on this thread, as soft keys run on the phone window's key thread. */
	private static final ExecutorService INPUT = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "emulator-input");
		t.setDaemon(true);
		return t;
	});

	private Emulator() {
	}

	/** Starts a fresh emulator (empty in-memory record stores) with the MIDlet class; returns the new MIDlet. */
	public static MIDlet start(String midletClass) {
		if (System.getProperty("http.proxyHost") == null) { // never let the MIDlet reach a real network address
			System.setProperty("http.proxyHost", "127.0.0.1");
		}
		Emulator.midletClass = midletClass;
		return launch(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", midletClass }));
	}

	/** Destroys the running MIDlet (or the launcher shown after it exited) and starts a new instance of the
	 *  last started class in the same emulator: record stores and the program's statics are kept. */
	public static MIDlet restart() {
		Common common = (Common) MIDletBridge.getMicroEmulator();
		return launch(() -> common.initMIDlet(true));
	}

	private static MIDlet launch(Runnable how) {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Thread t = new Thread(how, "emulator-start"); // returns only once the constructor and startApp() return
		t.setDaemon(true);
		t.start();
		waitUntil("MIDlet " + midletClass + " started", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet(); // set after the constructor, before startApp()
			if (m != null && m != old && m.getClass().getName().equals(midletClass)
					&& (!t.isAlive() || MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null)) {
				return true;
			}
			if (!t.isAlive()) { // constructor or startApp() threw: the emulator logged why and showed its launcher
				throw new AssertionError("MIDlet " + midletClass + " failed to start (see the emulator's log above)");
			}
			return false;
		});
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Destroys the running MIDlet (destroyApp(true)), as closing the phone window does. */
	public static void stop() throws Exception {
		MIDlet m = midlet();
		if (m != null) {
			MIDletBridge.getMIDletAccess(m).destroyApp(true);
		}
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The current screen; never creates the MIDlet's Display (Display.getDisplay would, racing the MIDlet's own). */
	public static Displayable current() {
		MIDlet m = midlet();
		DisplayAccess da = m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
		return da == null ? null : da.getCurrent();
	}

	/** Waits until the current screen is of the given class (or a subclass) and returns it. */
	public static <T extends Displayable> T waitFor(Class<T> type) {
		waitUntil("current screen " + type.getName(), () -> type.isInstance(current()));
		return type.cast(current());
	}

	/** Polls the condition every 20 ms until it holds; fails after {@link #timeout} ms. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what + " (current screen: " + current() + ")");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the command with this label (or long label) of the current screen, or of an item of the current Form. */
	public static void command(String label) {
		Displayable d = current();
		for (Object o : (Vector<?>) call(d, Displayable.class, "getCommands")) {
			Command c = (Command) o;
			if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) {
				input(() -> displayAccess().commandAction(c, d));
				return;
			}
		}
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			Item item = ((Form) d).get(i);
			ItemCommandListener l = (ItemCommandListener) field(item, Item.class, "commandListener");
			for (Object o : (Vector<?>) field(item, Item.class, "commands")) {
				Command c = (Command) o;
				if (l != null && (label.equals(c.getLabel()) || label.equals(c.getLongLabel()))) {
					input(() -> l.commandAction(c, item));
					return;
				}
			}
		}
		throw new AssertionError("No command '" + label + "' on " + d);
	}

	/** Selects a row of the current List and fires its select command, as the fire key does. */
	public static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		Command c = (Command) field(list, List.class, "selCommand");
		input(() -> displayAccess().commandAction(c, list));
	}

	/** Presses and releases a key (key code, e.g. Canvas.KEY_NUM5, -6 left soft key) through the display's
	 *  event queue; returns when it has been handled. */
	public static void key(int keyCode) {
		displayAccess().keyPressed(keyCode);
		displayAccess().keyReleased(keyCode);
		sync();
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current Canvas. */
	public static void gameKey(int gameAction) {
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Taps the current Displayable at (x, y) (its own coordinates); returns when handled. */
	public static void tap(int x, int y) {
		displayAccess().pointerPressed(x, y);
		displayAccess().pointerReleased(x, y);
		sync();
	}

	/** Waits until every event queued so far on the display's event thread, and what they queued, has run. */
	public static void sync() {
		// Twice: the second round also waits for the repaints that the first round's events asked for
		// (menus lay out their rows when painted).
		CountDownLatch done = new CountDownLatch(1);
		displayAccess().getDisplay().callSerially(() -> displayAccess().getDisplay().callSerially(done::countDown));
		try {
			if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
				throw new AssertionError("Display event thread busy for " + timeout + " ms");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Paints the current Displayable into a new image (read pixels with Image.getRGB). */
	public static Image screenshot() {
		Displayable d = current();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		displayAccess().paint(img.getGraphics());
		return img;
	}

	public static DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Runs code on the input thread, as a key of the phone runs a command; rethrows what it throws. */
	static void input(Runnable r) {
		Future<?> f = INPUT.submit(r);
		try {
			f.get(timeout, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			Throwable c = e.getCause();
			if (c instanceof Error) {
				throw (Error) c;
			}
			throw c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
		} catch (Exception e) {
			throw new AssertionError("Command did not return within " + timeout + " ms", e);
		}
	}

	/** Reads a field of any access (private, package-private) declared by owner. */
	public static Object field(Object target, Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a no-argument method of any access declared by owner. */
	public static Object call(Object target, Class<?> owner, String name) {
		try {
			Method m = owner.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
