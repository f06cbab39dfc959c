import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 17: a link to a WAV file comes back from the gateway as a media block; Mime's player form plays
 *  it (on the test JVM's {@link SilentSpeaker}), pauses, sets the volume and exits back one page. */
public class MediaTest {
	/**
	 * Joins the labels of a displayable's commands in their stored order, e.g. "[Выход,
	 * Передача]"; the tests compare this text to see which commands the form shows.
	 */
	static String labels(Displayable d) {
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for (Object c : (java.util.Vector<?>) Emulator.call(d, Displayable.class, "getCommands")) labels.add(((javax.microedition.lcdui.Command) c).getLabel());
		return labels.toString();
	}

	@Test
	public void playsPausesSetsVolumeAndGoesBack() throws Exception {
		PageCanvas page = TestSite.startAndOpen("tools.html");
		// Three downs move the focus to the tone.wav link, which the next assert checks.
		for (int i = 0; i < 3; i++) Emulator.gameKey(Canvas.DOWN);
		assertEquals(TestSite.url("tone.wav"), page.getLinkUrl());
		Emulator.gameKey(Canvas.FIRE);
		Form form = Emulator.waitFor(Form.class);
		Mime mime = (Mime) Emulator.field(form, Displayable.class, "listener");
		Gauge volume = (Gauge) form.get(1);
		// The volume gauge starts at 10.
		assertEquals(10, volume.getValue());

		Emulator.command("Передача");
		assertTrue("playing", SilentSpeaker.playing);
		volume.setValue(7);
		Emulator.input(volume::notifyStateChanged); // as moving the gauge does
		// The gauge value is kept multiplied by ten, so gauge 7 gives volume 70.
		assertEquals(70, Emulator.field(mime, Mime.class, "volume"));

		// MicroEmulator's player never reports STARTED, which puts the pause command on the form
		Player player = (Player) Emulator.field(mime, Mime.class, "player");
		Emulator.input(() -> mime.playerUpdate(player, PlayerListener.STARTED, null));
		// Pause replaces play only after a STARTED event, so the event is delivered by hand.
		assertEquals("[Выход, Приостановить]", labels(form));
		Emulator.command("Приостановить");
		assertFalse("playing", SilentSpeaker.playing);
		assertEquals("[Выход, Передача]", labels(form)); // play again, instead of pause

		// While the form is open, the media address counts as the page address; Выход goes back
		// one page, to tools.html.
		assertEquals(TestSite.url("tone.wav"), page.pageUrl);
		Emulator.command("Выход");
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		assertEquals(TestSite.url("tools.html"), page.pageUrl);
		// The player's STOPPED event comes after the form is gone, as it can on a device, and the
		// test then carries on from the page.
		Emulator.input(() -> mime.playerUpdate(player, PlayerListener.STOPPED, null)); // the player's late event

		// a file that is no sound: Mime shows its alert, and no player form
		TestSite.menu("Перейти", "Адрес");
		TestSite.go("broken.wav");
		assertTrue(Emulator.waitFor(Alert.class).getString().startsWith("Широковещательный медиа-формат не для мобильного телефона!"));
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
	}
}
