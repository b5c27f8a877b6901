import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource through a single Player that is reused between calls.
 */
public class MidiPlayer {

    String midiPath = "/theme.mid";
    Player player = null;

    /** Stops and closes the current Player. */
    public void stop() {
        // With no Player, the null access is caught, so stop is a silent no-op.
        try {
            player.stop();
            player.close();
            // Clearing the field makes the next play build a new Player.
            player = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /** Loads the MIDI file into a Player. */
    public void load() {
        InputStream midiStream = null;
        try {
            midiStream = getClass().getResourceAsStream(midiPath);
            // A missing resource leaves player null, and play then does nothing.
            if (midiStream == null) return;
            player = Manager.createPlayer(midiStream, "audio/midi");
        } catch (Exception e) {
        }
    }

    /** Loads the MIDI if no Player exists yet, then starts it. */
    public void play() {
        try {
            // An existing Player is restarted instead of reloaded.
            if (player == null) load();
            player.start();
        } catch (Exception e) {
        }
    }
}
