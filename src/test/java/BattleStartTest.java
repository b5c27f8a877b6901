import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/** Battles start from the tutorial, a quick battle and a custom battle. */
public class BattleStartTest {
    static final int DOWN = Play.DOWN, RIGHT = Play.RIGHT, SOFT_LEFT = Play.SOFT_LEFT;

    /** The player's units counted by kind; each must stand on the player's side. */
    static int[] army(int side) {
        int[] n = new int[6];
        for (Enumeration e = Mid.gameScreen.map.playerUnits.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            assertEquals(side, u.side);
            n[u.kind]++;
        }
        return n;
    }

    static int[] ints(byte[] b) {
        int[] n = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            n[i] = b[i];
        }
        return n;
    }

    static String squash(String s) {
        return s.replaceAll("\\s", "");
    }

    static void assertMap(int level, int width, int height) {
        assertEquals(level, GameScreen.level);
        assertEquals(width, Mid.gameScreen.map.width);
        assertEquals(height, Mid.gameScreen.map.height);
    }

    @Test
    public void tutorialShowsItsPagesThenTheBattleOnTheTutorialMap() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.key(SOFT_LEFT, DOWN, SOFT_LEFT);
        Play.waitScreen(10);
        assertTrue(GameScreen.tutorial);
        assertEquals(5, GameScreen.getState());
        assertTrue(Play.shownText(), Play.shownText().startsWith(squash(TextResources.helpTexts[0]).substring(0, 20)));
        Play.key(SOFT_LEFT);
        assertEquals(10, Menu.screenId);
        assertTrue(Play.shownText(), Play.shownText().startsWith(squash(TextResources.helpTexts[2]).substring(0, 20)));
        Play.key(SOFT_LEFT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
        assertMap(-99, 8, 10);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, army(GameScreen.alliedSide));
        // A held direction key repeats after keyRepeatDelay; once released, the cursor stays.
        Renderer r = Mid.gameScreen.player;
        int y = r.cursorTileY, key = y < 5 ? Play.DOWN : Play.UP;
        MicroEmu.keyDown(key);
        Thread.sleep(3 * GameScreen.keyRepeatDelay);
        MicroEmu.keyUp(key);
        int moved = Math.abs(r.cursorTileY - y);
        assertTrue("moved " + moved, moved > 1);
        Thread.sleep(2 * GameScreen.keyRepeatDelay);
        assertEquals(moved, Math.abs(r.cursorTileY - y));
        // The name of the object under the cursor heads the status bar (right): at the top while
        // the cursor is in the lower half (crater, (1,7)), else at the bottom (sandbags, (4,3)).
        int ink = ink(), h = Mid.smallFont.height;
        Play.cursorTo(1, 7);
        MicroEmu.waitFor(() -> inkIn(ink, 3, 2 + h), 3000);
        Play.cursorTo(4, 3);
        int bottom = Menu.screenHeight - Menu.footerHeight - 2 - Mid.iconFont.height - h;
        MicroEmu.waitFor(() -> inkIn(ink, bottom, bottom + h), 3000);
    }

    /** The colour of the small font's first opaque pixel. */
    static int ink() throws java.io.IOException {
        java.awt.image.BufferedImage font = javax.imageio.ImageIO.read(Play.class.getResource("/smallFont.png"));
        int ink = 0;
        for (int i = 0; ink >>> 24 != 255; i++)
            ink = font.getRGB(i / font.getHeight(), i % font.getHeight());
        return ink;
    }

    /** Whether the screen's right half shows the colour ink in rows from .. to-1. */
    static boolean inkIn(int ink, int from, int to) {
        java.awt.image.BufferedImage s = MicroEmu.capture();
        for (int y = from; y < to; y++)
            for (int x = s.getWidth() / 2; x < s.getWidth(); x++)
                if (s.getRGB(x, y) == ink)
                    return true;
        return false;
    }

    @Test
    public void quickBattleTakesAnUnlockedMissionWithItsArmy() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.restartWithProgress(3, 2); // missions 0 and 2 unlocked, 1 locked
        Play.toBattle(false);
        byte level = GameScreen.level;
        assertTrue("level " + level, level == 0 || level == 2);
        assertMap(level, level == 0 ? 10 : 11, level == 0 ? 10 : 12);
        assertEquals(1, GameScreen.gameMode);
        assertArrayEquals(ints(GameScreen.getLevelArmy(level)), army(GameScreen.currentSide));
    }

    @Test
    public void customBattleRefusesALockedMissionAndStartsAnUnlockedOne() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.restartWithProgress(3, 2);
        Play.key(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT); // Custom battle, below Continue
        Play.waitScreen(5);
        Play.key(RIGHT, DOWN, RIGHT, SOFT_LEFT); // fast, mission 1
        assertTrue(Menu.popupVisible);
        assertEquals(TextResources.lockedTitle.toUpperCase(), Menu.popupTitle);
        Play.key(SOFT_LEFT, RIGHT, DOWN, RIGHT, SOFT_LEFT); // mission 2, axis side
        Play.waitScreen(6);
        assertTrue(Play.shownText(), Play.shownText().startsWith(squash(GameScreen.buildStatusText((byte) 2))));
        Play.key(SOFT_LEFT);
        Play.waitScreen(16);
        Play.key(SOFT_LEFT, SOFT_LEFT); // the deploy help, then Start with the required army
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        assertMap(2, 11, 12);
        assertEquals(GameScreen.axisSide, GameScreen.currentSide);
        assertEquals(1, GameScreen.fastMode);
        assertArrayEquals(ints(GameScreen.getLevelArmy((byte) 2)), army(GameScreen.axisSide));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.getState());
    }
}
