import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New campaign (story, speed, map, briefing, army slots, deployment) and continue campaign. */
public class CampaignStartTest {
    static final int UP = Play.UP, DOWN = Play.DOWN, LEFT = Play.LEFT, RIGHT = Play.RIGHT;
    static final int SELECT = Play.SELECT, SOFT_LEFT = Play.SOFT_LEFT, SOFT_RIGHT = Play.SOFT_RIGHT;

    /** From the main menu through New campaign's story pages to the battle speed choice. */
    static void storyToSpeed(int rowsDown) throws InterruptedException {
        Play.key(SOFT_LEFT);
        for (int i = 0; i < rowsDown; i++) {
            Play.key(DOWN);
        }
        Play.key(SOFT_LEFT);
        for (int page = 0; page < TextResources.storyPages.length; page++) {
            assertEquals(13, Menu.screenId);
            Play.key(SOFT_LEFT);
        }
        assertEquals(9, Menu.screenId);
    }

    static void assertPopup(String title) {
        assertTrue(Menu.popupVisible);
        assertEquals(title.toUpperCase(), Menu.popupTitle);
    }

    static int kindAt(int x, int y) {
        GameUnit u = BattleCommandsTest.own(x, y);
        return u == null ? -1 : u.kind;
    }

    static int savedStage() throws Exception {
        byte[] r = MicroEmu.records("MD").get(0);
        return r[Play.stageOffset(r)];
    }

    @Test
    public void newCampaignGoesThroughArmySlotsAndDeploymentToTheBattle() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        storyToSpeed(2);
        Play.key(DOWN, SOFT_LEFT); // fast
        assertEquals(1, Mid.fastBattle);
        assertEquals(1, GameScreen.fastMode);
        assertEquals(14, Menu.screenId);
        assertEquals(TextResources.mission.toUpperCase() + " 1", Menu.titleText);
        Play.key(SOFT_LEFT);
        assertEquals(6, Menu.screenId);
        Play.key(SOFT_LEFT);
        assertEquals(16, Menu.screenId);
        assertPopup(TextResources.deployHelpTitle);
        Play.key(SOFT_LEFT);
        // Mission 0 has six slots, all taken by its required units: clear each one.
        for (int slot = 0; slot < 6; slot++) {
            Play.key(SELECT, LEFT, SELECT, DOWN);
        }
        Play.key(SOFT_LEFT);
        assertPopup(TextResources.noUnitsTitle);
        Play.key(SOFT_LEFT);
        // Slot 0: the light tank has no stock in mission 0, so the chooser refuses it; then infantry.
        Play.key(SELECT, RIGHT, RIGHT, RIGHT, RIGHT, SELECT, LEFT, LEFT, LEFT, LEFT, SELECT);
        Play.key(DOWN, SELECT, RIGHT, RIGHT, RIGHT, SELECT); // slot 1: bazooka team
        Play.key(SOFT_LEFT);
        assertPopup(TextResources.deploy + "?");
        Play.key(SOFT_LEFT); // no
        assertFalse(Menu.popupVisible);
        assertEquals(16, Menu.screenId);
        Play.key(SOFT_LEFT, LEFT, SOFT_LEFT); // yes
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        assertEquals(0, GameScreen.level);
        assertArrayEquals(new int[] { 1, 0, 0, 1, 0, 0 }, BattleStartTest.army(GameScreen.alliedSide));
        // Spawn cells are row 8, x 2..7; the army stands on the first two.
        assertEquals(0, kindAt(2, 8));
        assertEquals(3, kindAt(3, 8));
        Play.cursorTo(2, 8);
        Play.key(SELECT); // pick up
        assertEquals(-1, kindAt(2, 8));
        Play.cursorTo(2, 7);
        Play.key(SELECT); // not a spawn cell: still held
        assertEquals(1, Mid.gameScreen.map.playerUnits.size());
        Play.cursorTo(7, 8);
        Play.key(SELECT); // drop
        assertEquals(0, kindAt(7, 8));
        Play.cursorTo(3, 8);
        Play.key(SELECT);
        Play.cursorTo(7, 8);
        Play.key(SELECT); // swap with the infantry there
        assertEquals(3, kindAt(7, 8));
        assertEquals(0, kindAt(3, 8));
        Play.key(SOFT_RIGHT);
        assertEquals(0, GameScreen.getState());
    }

    @Test
    public void newCampaignOverABegunOneAsksFirst() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.restartWithProgress(2, 1);
        Play.key(SOFT_LEFT, DOWN, DOWN, DOWN, SOFT_LEFT); // New campaign, below Continue
        assertPopup(TextResources.resetCampaignTitle);
        Play.key(SOFT_LEFT); // no
        assertEquals(4, Menu.screenId);
        assertEquals(2, Mid.stage);
        Play.key(SOFT_LEFT, LEFT, SOFT_LEFT); // yes
        Play.waitScreen(13);
        assertEquals(0, Mid.stage);
        assertEquals(0, savedStage());
    }

    @Test
    public void continueCampaignResumesAtTheSavedStageAfterARestart() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        storyToSpeed(2);
        Play.key(DOWN, SOFT_LEFT); // fast, saved
        Play.waitScreen(14);
        Play.restartWithProgress(2, 1);
        Play.key(SOFT_LEFT, DOWN, DOWN, SOFT_LEFT); // Continue campaign
        assertEquals(14, Menu.screenId);
        assertEquals(TextResources.mission.toUpperCase() + " 3", Menu.titleText);
        assertEquals(1, GameScreen.fastMode);
        Play.key(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // briefing, slots, deploy help, Start
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        assertEquals(2, GameScreen.level);
        assertEquals(11, Mid.gameScreen.map.width);
    }
}
