/*
 * Gives Java Sound a MixerProvider whose mixer and clips are dynamic proxies. getMixer returns a
 * mixer that supports only Clip lines and builds a new clip on each getLine. Each clip keeps its
 * own listeners, format and frame count, but the running flag is the shared static playing, so all
 * clips report the same state. Methods with no case get a default value from zero.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The phone's speaker for test JVMs, which have no sound device: a Java Sound mixer (registered in
 * META-INF/services) whose clips play nothing. A clip runs from start() to stop(), and stop() tells
 * its listeners as a real clip does. {@link #playing} says whether a clip runs now.
 */
public class SilentSpeaker extends MixerProvider {
	/**
	 * Shared by all clips and polled by tests from other threads, hence volatile; start on any
	 * clip sets it, and stop on a running clip clears it.
	 */
	public static volatile boolean playing;
	/**
	 * An anonymous subclass, because Mixer.Info's constructor is protected; getMixer accepts only
	 * this instance, compared by identity.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent speaker", "tests", "plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) throw new IllegalArgumentException();
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, (mixer, m, args) -> {
			switch (m.getName()) {
			case "getMixerInfo": return INFO;
			// Only Clip is offered, so any other line class is reported as unsupported.
			case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class;
			case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
			case "getLine": return clip();
			case "equals": return mixer == args[0];
			case "hashCode": return System.identityHashCode(mixer);
			case "toString": return INFO.getName();
			default: return zero(m.getReturnType());
			}
		});
	}

	private static Clip clip() {
		Vector<LineListener> listeners = new Vector<LineListener>();
		// One-element arrays let the lambda store values captured from the enclosing method.
		AudioFormat[] format = new AudioFormat[1];
		long[] frames = new long[1];
		return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] { Clip.class }, (clip, m, args) -> {
			switch (m.getName()) {
			case "open":
				format[0] = ((AudioInputStream) args[0]).getFormat();
				frames[0] = ((AudioInputStream) args[0]).getFrameLength();
				return null;
			case "getFormat": return format[0];
			case "getFrameLength": return (int) frames[0];
			// Frames divided by rate, in microseconds: 22050 frames at 22050 Hz gives 1000000.
			case "getMicrosecondLength": return (long) (frames[0] * 1000000 / format[0].getFrameRate());
			case "addLineListener": listeners.add((LineListener) args[0]); return null;
			case "removeLineListener": listeners.remove(args[0]); return null;
			case "isRunning": case "isActive": return playing;
			case "start": playing = true; return null;
			case "stop":
				// Only a running clip sends STOP, so a second stop() does nothing.
				if (playing) {
					playing = false;
					// Iterates over a copy so a listener may remove itself during update.
					for (LineListener l : new Vector<LineListener>(listeners)) l.update(new LineEvent((Line) clip, LineEvent.Type.STOP, 0));
				}
				return null;
			case "equals": return clip == args[0];
			case "hashCode": return System.identityHashCode(clip);
			case "toString": return "silent clip";
			default: return zero(m.getReturnType());
			}
		});
	}

	/**
	 * Gives Java's default values for these primitive return types and null for every other type.
	 */
	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		return null;
	}
}
