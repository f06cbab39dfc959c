/*
 * Stand-in for the phone's list of media types. MicroEmulator's own Manager answers
 * getSupportedContentTypes with an empty list although its players take WAV, AU and MIDI, so the
 * client would never tell the gateway (request attribute mt) that it plays them. This one comes
 * first on the class path, lists those types and hands a stream to MicroEmulator's players.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    /**
     * Ignores protocol; JSR-135 lists only that protocol's types, or all for null.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav", "audio/basic", "audio/midi"};
    }

    /** Throws MediaException when the type is not played or the host player cannot open the stream. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        boolean opened;
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            opened = sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            opened = midi.open(stream, type);
            player = midi;
        } else {
            throw new MediaException("Unsupported type " + type);
        }
        if (!opened) throw new MediaException("Cannot open " + type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
