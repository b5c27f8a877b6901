import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pause menu in battle (Menu screen 17, GameScreen state 6). */
public class PauseMenuTest {
    /** Enters row's screen from the pause menu, then goes back to it with the right soft key. */
    private static void visit(int row, int screen) throws Exception {
        for (int i = 0; i < row; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(screen);
        assertEquals(6, GameScreen.getState());
        Play.key(Play.SOFT_RIGHT);
        Play.waitScreen(17);
    }

    @Test
    public void pauseMenuResumesShowsItsPagesAndQuits() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(4);
        Play.key(Play.SOFT_LEFT); // Quick battle
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        Play.key(Play.SOFT_RIGHT); // start
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(17);
        assertEquals(6, GameScreen.getState());
        Play.key(Play.SOFT_LEFT); // Resume
        assertEquals(0, GameScreen.getState());

        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(17);
        boolean effects = Mid.soundEnabled;
        Play.key(Play.DOWN, Play.SOFT_LEFT); // Options
        Play.waitScreen(18);
        Play.key(Play.SOFT_LEFT); // toggle effects
        assertEquals(!effects, Mid.soundEnabled);
        Play.key(Play.SOFT_RIGHT);
        Play.waitScreen(17);
        visit(2, 19); // help (the list starts on row 0 again)
        visit(3, 20); // briefing
        visit(4, 21); // overview
        assertNotNull(GameScreen.helpImage);

        for (int i = 0; i < 5; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.SOFT_LEFT); // Quit game: asks first
        assertEquals(6, GameScreen.getState());
        Play.key(Play.LEFT, Play.SOFT_LEFT); // yes
        Play.waitScreen(0);
        assertNull(Mid.gameScreen.map);
        assertFalse(Menu.popupVisible);
    }
}
