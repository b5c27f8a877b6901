import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** What the game logs with DebugMidlet.log is what DebugMidlet lists. */
public class GameLogTest {

    /** Waits for the battle state after a key. */
    private static void keyToState(int key, int state) throws InterruptedException {
        MicroEmu.key(key);
        MicroEmu.waitFor(() -> GameScreen.getState() == state, 8000);
    }

    @Test
    public void debugMidletListsWhatTheGameLogged() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.toBattle(false); // the cursor is on an own unit
        keyToState(Play.SELECT, 1);
        keyToState(Play.SELECT, 2); // its own cell: hold (4) or ambush (8, the default)
        assertEquals(8, Mid.gameScreen.commandType);
        keyToState(Play.SELECT, 11); // ambush logs, then asks for a facing
        Play.stop(); // the phone ends the game before DebugMidlet starts
        MicroEmu.start("DebugMidlet", Play.JAD);
        Form form = (Form) MicroEmu.current();
        assertEquals(1, form.size());
        assertEquals("inside processGameUnitPreviewAmbush", ((StringItem) form.get(0)).getText());
    }
}
