/*
 * Keeps the MIDI tunes read from g.dat as byte arrays and at most one Player. play always closes
 * the previous player before making a new one from the chosen bytes, so only one tune sounds, and
 * load must have run before any play.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tunes from g.dat, one at a time.
 */
public final class SoundPlayer {
    private static byte[][] sounds = new byte[0][];
    private static Player player;

    /**
     * Reads a count byte and that many length-prefixed MIDI files. A short file leaves the sounds
     * read so far, since the canvas goes on reading g.dat either way.
     */
    public static final void load(DataInputStream in) {
        try {
            // read returns -1 at the end of the stream, so the array size is negative and the
            // throw lands in the catch below, leaving the previous tunes in place.
            sounds = new byte[in.read()][];

            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new byte[in.readInt()];
                in.readFully(sounds[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loop 0 repeats the tune until the next play or stop.
     */
    public static final void play(int index, int loop) throws Exception {
        stop();
        // An index outside the loaded tunes throws here, after stop has already silenced the old
        // tune.
        player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/midi");
        // setLoopCount takes -1 for endless play; for example loop 2 plays the tune twice.
        player.setLoopCount(loop == 0 ? -1 : loop);
        player.start();
    }

    /**
     * Stops and frees the current tune. It must not throw: the canvas calls it outside any try,
     * and a machine without a sound device fails here.
     */
    public static final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }

            // Cleared even when close throws, so the next play never touches a closed player.
            player = null;
        }
    }
}
