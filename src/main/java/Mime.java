/*
 * Plays audio or video from an input stream through the mobile media API and, when asked, builds a
 * form with a time readout, the video item and a volume gauge. load creates and prefetches the
 * player and must run before startPlayer; form commands start, pause or leave playback, and
 * playerUpdate swaps the play and pause commands as the player starts and stops. While playing
 * with the form, a Timer refreshes the time text every period milliseconds from its own thread.
 * close stops and releases the player and clears the timer and form state.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class Mime
	implements CommandListener, PlayerListener, ItemStateListener
{

	private Command cmdTransfer;

	private Command cmdPause;

	private Command cmdExit;

	private Form form;

	private Player player;

	private Item videoItem;

	private VideoControl videoControl;

	private Gauge volumeGauge;

	private Timer timer;

	private StringItem timeItem;

	private TimerTask task;

	private VolumeControl volumeControl;

	private int volume;

	private int period;

	private long duration;

	private boolean showForm;

	private Displayable returnScreen;

	private Display display;

	/**
	 * Volume starts at level 100 and the period at 50 ms, so the time text refreshes about twenty
	 * times a second once playback starts.
	 */
	public Mime(Display display, Object returnScreen)
	{
		player = null;
		volume = 100;
		timeItem = new StringItem("", "");
		cmdTransfer = new Command("Передача", Command.OK, 1);
		cmdPause = new Command("Приостановить", Command.OK, 2);
		cmdExit = new Command("Выход", Command.BACK, 1);
		timer = null;
		task = null;
		period = 50;
		this.display = display;
		this.returnScreen = (Displayable) returnScreen;
	}

	/**
	 * Static bridge the anonymous TimerTask uses to reach the private updateTime of the given
	 * instance.
	 */
	public static final void tick(Mime mime)
	{
		mime.updateTime();
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if (cmd == cmdTransfer)
			startPlayer();
		if (cmd == cmdExit)
		{
			// The return screen is shown before close, and a PageCanvas also steps its history
			// back one entry.
			display.setCurrent(returnScreen);
			close();
			if (returnScreen instanceof PageCanvas)
				((PageCanvas) returnScreen).navigateHistory(-1);
		}
		if (cmd == cmdPause)
			stopPlayer();
	}

	/**
	 * Pads with zeros to at least width digits: on the left when left is true (5 gives "05"), on the
	 * right otherwise (5 gives "50"). Longer values are kept whole.
	 */
	private String pad(long value, int width, boolean left)
	{
		StringBuffer string = new StringBuffer(String.valueOf(value));

		if (left)
		{
			while (string.length() < width)
				string.insert(0, '0');

		} else
		{
			while (string.length() < width)
				string.append('0');

		}

		return string.toString();
	}

	public static final String getSupportedTypes()
	{
		String types = "";
		try
		{
			String[] arr;
			// Joins every type for all protocols with a trailing comma; a null array or any
			// exception leaves the empty string.
			if ((arr = Manager.getSupportedContentTypes(null)) != null)
			{
				for (int i = 0; i < arr.length; i++)
					types += arr[i] + ",";
				return types;
			}
		} catch (Exception x)
		{
		}
		return types;
	}

	public final boolean load(InputStream es, String type, boolean flag)
	{
		boolean success = false;
		this.showForm = flag;
		try
		{
			// realize and prefetch acquire resources now so a later start begins quickly; any
			// failure here lands in the catch below.
			player = Manager.createPlayer(es, type);
			player.deallocate();
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
			Control[] controls;
			if ((controls = player.getControls()) != null)
			{
				for (int i = 0; i < controls.length; i++)
				{
					// The last VolumeControl found is kept and set to the current level, so a
					// level chosen earlier carries over to a new load.
					if (controls[i] instanceof VolumeControl)
					{
						volumeControl = (VolumeControl) controls[i];
						volumeControl.setLevel(volume);
					}
				}
			}
			if (flag)
			{
				form = new Form("");
				form.setCommandListener(this);
				form.addCommand(cmdExit);
				form.addCommand(cmdTransfer);
				duration = player.getDuration();
				timeItem.setText(formatTime(duration));
				form.append(timeItem);
				form.setItemStateListener(this);
				if (type.startsWith("video"))
				{
					videoControl = (VideoControl) player
						.getControl("VideoControl");
					if (videoControl != null)
					{
						videoItem = (Item) videoControl.initDisplayMode(
							VideoControl.USE_GUI_PRIMITIVE, null);
						if (videoItem != null)
							form.append(videoItem);
					}
				}
				volumeGauge = new Gauge("Вверх ставки", true, 10, 0);
				volumeGauge.setValue(volume);
				volumeGauge.setLayout(Item.LAYOUT_LEFT);
				form.append(volumeGauge);
				display.setCurrent(form);
			}
			success = true;
		} catch (Exception e)
		{
			// Releases whatever was created, alerts with the exception message appended, and load
			// returns false.
			close();
			AppUtil
				.showInfoAlert(
					display,
					"Широковещательный медиа-формат не для мобильного телефона!"
						+ e.getMessage(), null);
		}
		return success;
	}

	public final void itemStateChanged(Item item)
	{
		if (item == volumeGauge)
		{
			// The gauge has steps 0 to 10 and the control takes 0 to 100, so step 7 gives level
			// 70.
			volume = volumeGauge.getValue() * 10;
			if (volumeControl != null)
				volumeControl.setLevel(volume);
		}
	}

	private void stopPlayer()
	{
		if (player != null)
			try
			{
				player.stop();
			} catch (Exception exception)
			{
			}
	}

	public final void startPlayer()
	{
		if (player != null)
			try
			{
				// A MediaException closes the player and alerts instead of starting.
				player.start();
			} catch (MediaException x)
			{
				close();
				AppUtil.showInfoAlert(display,
					"Неподдерживаемый формат!", null);
			}
	}

	public final void playFallback()
	{
		AlertType.INFO.playSound(display);
	}

	public final void playerUpdate(Player p, String eventType, Object eventData)
	{
		// Any of these four events cancels a running tick timer, so a STARTED event replaces the
		// old timer instead of adding a second one.
		if ((eventType == PlayerListener.CLOSED
				|| eventType == PlayerListener.END_OF_MEDIA
				|| eventType == PlayerListener.STARTED
				|| eventType == PlayerListener.STOPPED)
				&& task != null)
		{
			task.cancel();
			task = null;
			timer.cancel();
			timer = null;
		}
		// showForm guards the form, which is null when load ran without one.
		if ((eventType == PlayerListener.END_OF_MEDIA
				|| eventType == PlayerListener.STOPPED)
				&& showForm)
		{
			form.removeCommand(cmdPause);
			form.addCommand(cmdTransfer);
		}
		if (eventType == PlayerListener.STARTED && showForm)
		{
			// The task runs at once and repeats every period ms until a later event or close
			// cancels it.
			task = new TimerTask()
			{
				public void run()
				{
					Mime.tick(Mime.this);
				}

			};
			timer = new Timer();
			timer.scheduleAtFixedRate(task, 0L, period);
			form.addCommand(cmdPause);
			form.removeCommand(cmdTransfer);
		}
		// Without a form no exit command exists, so the player is released here at the end.
		if (eventType == PlayerListener.END_OF_MEDIA && !showForm)
			close();
		System.gc();
	}

	public final void close()
	{
		// Each step checks for null first, so close can follow a failed load or run twice.
		stopPlayer();
		if (player != null)
			try
			{
				player.close();
			} catch (Exception exception)
			{
			}
		player = null;
		volumeControl = null;
		if (timer != null)
			timer.cancel();
		timer = null;
		form = null;
		showForm = false;
		task = null;
		videoControl = null;
		videoItem = null;
		System.gc();
	}

	private void updateTime()
	{
		// Runs on the timer thread and shows "duration-.-mediaTime"; a tick after close shows nothing.
		Player p = player;
		if (p != null)
			timeItem.setText(new StringBuffer().append(
					formatTime(p.getDuration())).append("-.-").append(
					formatTime(p.getMediaTime())).toString());
	}

	private String formatTime(long time)
	{
		// microseconds to tenths of a second
		time /= 100000L;
		// 83,400,000 µs gives 834 tenths: 834 / 600 = 1 minute, 234 / 10 = 23 seconds, 834 % 10 =
		// 4, so "01:23.4"; an unknown duration of -1 divides to 0 and shows "00:00.0".
		long min = time / 600L;
		long sec = time % 600L / 10L;
		long dec = time % 10L;
		return new StringBuffer().append(pad(min, 2, true)).append(":").append(
				pad(sec, 2, true)).append(".").append(
				String.valueOf(dec)).toString();
	}

}
