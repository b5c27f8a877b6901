/*
 * Tests the main menu's last row, Exit, and the extra row of the French menu. In English there are
 * five rows. Exit opens a confirm popup set to no; no closes it and leaves the game running. Yes
 * ends the game thread and clears Mid.gameScreen with no platform request. In French, the fifth of
 * six rows passes an address to platformRequest and suspends the game until select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitPromoTest {

    /** Select on the main menu's Exit row: the confirm popup. */
    private static void askExit() throws InterruptedException {
        assertEquals(Menu.itemCount - 1, Menu.selectedIndex);
        Play.key(Play.SELECT);
        assertTrue(Menu.isPopupOpen() && Menu.popupType == 2);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        // The field is static and outlives each test, so it is reset before the check.
        MicroEmu.lastPlatformRequest = null;
        Mid mid = Play.start(true);
        Play.toMainMenu();
        GameScreen screen = Mid.gameScreen;
        assertEquals(5, Menu.itemCount); // English: no promo row before Exit
        Play.key(Play.UP); // wraps to the last row
        askExit();
        assertFalse(Menu.popupConfirm); // "no" is the default choice
        Play.key(Play.SELECT);
        assertFalse(Menu.popupVisible);
        assertTrue(GameScreen.running);
        assertEquals(0, Menu.screenId);
        askExit();
        Play.key(Play.LEFT); // to yes
        MicroEmu.key(Play.SELECT);
        MicroEmu.waitFor(() -> !screen.gameThread.isAlive(), 5000);
        assertFalse(GameScreen.running);
        assertNull(Mid.gameScreen);
        assertTrue(MIDletBridge.getCurrentMIDlet() != mid);
        assertNull(MicroEmu.lastPlatformRequest);
    }

    @Test
    public void frenchPromoRowOpensItsAddress() throws Exception {
        Play.start(true);
        Play.skipSplash();
        Play.waitScreen(25);
        // The second language row, which later reads as Mid.language 1.
        Play.key(Play.DOWN, Play.SOFT_LEFT); // Francais
        Play.toMainMenu();
        assertEquals(1, Mid.language);
        assertEquals(6, Menu.itemCount);
        Play.key(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.SELECT);
        assertEquals("http://portal1.example/return", MicroEmu.lastPlatformRequest);
        assertTrue(GameScreen.suspended); // the resume box waits for the player's return
        Play.key(Play.SELECT);
        assertFalse(GameScreen.suspended);
        assertEquals(0, Menu.screenId);
    }
}
