/*
 * Tests when the menu theme plays and how an interruption is handled. Music counts as playing only
 * while GameScreen.sound holds a Player in STARTED state, which is polled for up to 3 s. The first
 * test turns sound off and on in Options, then starts a quick battle, where the theme stops. The
 * second pauses the MIDlet and covers the canvas with an Alert, then restores both. The game stays
 * suspended and ignores other keys until select closes the resume box; after that the music
 * returns and keys move the menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MusicAndInterruptTest {

    private static boolean musicPlaying() {
        Player p = GameScreen.sound.player;
        return p != null && p.getState() == Player.STARTED;
    }

    private static void waitMusic(boolean on) throws InterruptedException {
        MicroEmu.waitFor(() -> musicPlaying() == on, 3000);
    }

    @Test
    public void themePlaysInMenusOnlyWithSoundOn() throws Exception {
        Play.start(true);
        Play.toMainMenu(); // answers yes to the sound prompt
        assertEquals("/theme.mid", GameScreen.sound.midiPath);
        waitMusic(true);
        Play.key(Play.DOWN, Play.SELECT); // Options
        Play.waitScreen(1);
        Play.key(Play.SELECT); // sound off
        assertFalse(Mid.soundOn);
        waitMusic(false);
        Play.key(Play.SELECT); // sound on again
        waitMusic(true);
        Play.key(Play.SOFT_RIGHT);
        Play.waitScreen(0);
        Play.key(Play.SELECT); // Play
        Play.waitScreen(4);
        MicroEmu.key(Play.SELECT); // Quick battle
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        waitMusic(false);
    }

    @Test
    public void interruptionShowsTheResumeBoxAndGoesOn() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        waitMusic(true);
        // An incoming call: the phone pauses the MIDlet and puts its own screen over the canvas.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        MicroEmu.displayAccess().setCurrent(new Alert("Call"));
        MicroEmu.waitFor(() -> GameScreen.suspended, 3000); // hideNotify
        waitMusic(false);
        MicroEmu.displayAccess().setCurrent(Mid.gameScreen); // showNotify
        access.startApp();
        // Waits for the canvas to be current and for its queued events to run, so the next key
        // reaches the game.
        MicroEmu.waitFor(() -> MicroEmu.current() == Mid.gameScreen, 3000);
        MicroEmu.sync();
        Play.key(Play.DOWN); // the resume box takes only select, 5 or the left soft key
        assertTrue(GameScreen.suspended);
        // The down press was swallowed by the resume box, so the selection is still on row 0.
        assertEquals(0, Menu.selectedIndex);
        Play.key(Play.SELECT);
        assertFalse(GameScreen.suspended);
        waitMusic(true);
        Play.key(Play.DOWN);
        assertEquals(1, Menu.selectedIndex);
    }
}
