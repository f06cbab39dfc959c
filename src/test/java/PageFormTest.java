import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 4: fill and send a page form (form.html: every control, POST to echo). */
public class PageFormTest {
	@Test
	public void editsEveryControlAndSubmits() throws Exception {
		PageCanvas page = TestSite.startAndOpen("form.html");
		// The key counts below follow the focus order of form.html, so they must be recounted
		// whenever that page changes.
		edit("Ann", "Bob"); // name (focused first)
		down(2); // the password stays empty
		edit("Some note", "New note");
		down(1);
		fire(); // tick off
		down(2);
		fire(); // radio Large
		down(1);
		fire();
		List select = Emulator.waitFor(List.class);
		assertEquals(1, select.getSelectedIndex());
		select.setSelectedIndex(0, true);
		Emulator.command("ОК");
		Emulator.waitFor(PageCanvas.class);
		down(2);
		fire(); // Send
		Emulator.waitUntil("echo page", () -> "Echo".equals(page.pageName));
		// The unticked checkbox sends nothing, while the empty password and file fields still send
		// "secret=" and "doc=". Select option 0 is colour=red.
		assertEquals("name=Bob&secret=&note=New note&size=l&colour=red&doc=&go=Send", TestSite.lastEcho);
	}

	/** Reset restores every default (the checked radio too); the image button sends where it was tapped. */
	@Test
	public void resetRestoresDefaultsAndImageButtonSendsTapPosition() throws Exception {
		PageCanvas page = TestSite.startAndOpen("form.html");
		edit("Ann", "Bob");
		down(3);
		fire(); // tick off
		down(2);
		fire(); // radio Large
		down(4);
		fire(); // Reset
		// The image button is the last item on the page.
		ImageItem image = (ImageItem) ((Vector<?>) Emulator.field(page, PageCanvas.class, "items")).lastElement();
		// A tap is in screen coordinates, so the item's y is shifted up by scrollY. A tap 10 right
		// and 5 down from its corner comes back as pic.x=10 and pic.y=5.
		Emulator.tap(image.x + 10, image.y + 5 - (Integer) Emulator.field(page, PageCanvas.class, "scrollY"));
		Emulator.waitUntil("echo page", () -> "Echo".equals(page.pageName));
		// The edits to name, tick and size are gone after Reset. The image button sends its tap
		// position, not a go= pair.
		assertEquals("name=Ann&secret=&note=Some note&tick=yes&size=s&colour=blue&doc=&pic.x=10&pic.y=5", TestSite.lastEcho);
	}

	/** GET form: a cancelled edit keeps the value, a multiple select sends each chosen option, a hidden field its value. */
	@Test
	public void cancelKeepsValuesAndMultipleSelectSendsEachOption() throws Exception {
		PageCanvas page = TestSite.startAndOpen("choices.html");
		fire();
		Emulator.waitFor(TextBox.class).setString("new");
		Emulator.command("Отменить");
		Emulator.waitFor(PageCanvas.class);
		down(1);
		fire();
		List pets = Emulator.waitFor(List.class);
		// Options 1 and 2 are chosen, and each is sent as its own pets pair.
		pets.setSelectedFlags(new boolean[] { false, true, true });
		Emulator.command("ОК");
		Emulator.waitFor(PageCanvas.class);
		fire();
		// A cancelled choice must leave dog and fox selected.
		Emulator.waitFor(List.class).setSelectedIndex(0, true);
		Emulator.command("Отменить");
		Emulator.waitFor(PageCanvas.class);
		down(1);
		fire();
		Emulator.waitUntil("echo page", () -> "Echo".equals(page.pageName));
		// id=7 comes from the hidden field; q keeps "old" because its edit was cancelled.
		assertEquals("id=7&q=old&pets=dog&pets=fox", TestSite.lastEcho);
	}

	/** Opens the focused text field's editor, checks its text and replaces it. */
	private static void edit(String old, String text) {
		fire();
		TextBox box = Emulator.waitFor(TextBox.class);
		assertEquals(old, box.getString());
		box.setString(text);
		Emulator.command("ОК");
		// Waits for the page canvas so the next key reaches the page, not the editor.
		Emulator.waitFor(PageCanvas.class);
	}

	private static void down(int times) {
		for (int i = 0; i < times; i++) Emulator.gameKey(Canvas.DOWN);
	}

	private static void fire() {
		Emulator.gameKey(Canvas.FIRE);
	}
}
