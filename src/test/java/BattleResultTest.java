import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The result screen after a battle, and the campaign progress it saves (RMS "MD"). */
public class BattleResultTest {
    /** Map 3 (CoH3.dat): the light tank's spawn cell; capture (5,4) wins, capture (1,5) brings reinforcements. */
    static final int TANK_X = 8, ROW = 10;

    /**
     * Starts Mid on the save record a player has after winning missions 0 .. stage-1 (Mid.stage =
     * stage, missions 1 .. opened unlocked; English, named, deploy help seen). Written because
     * playing the earlier missions out would take hundreds of key presses.
     */
    static void startWithProgress(int stage, int opened) throws Exception {
        Play.stop();
        MicroEmu.start("DebugMidlet", Play.JAD);
        MicroEmu.clearRms();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeBoolean(false); // first launch
        out.writeBoolean(true); // tutorial done
        out.writeUTF("A");
        out.writeByte(stage);
        for (int i = 1; i < 6; i++) {
            out.writeBoolean(i <= opened);
        }
        for (int i = 0; i < 6; i++) {
            out.writeShort(0);
        }
        out.write(new byte[] {0, 0, 0, 1, 0, 1, 0}); // effects, music, speed, help seen, hints, language set, English
        RecordStore rs = RecordStore.openRecordStore("MD", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        Play.start(false);
        Play.toMainMenu();
    }

    static byte[] record() throws Exception {
        return MicroEmu.records("MD").get(0);
    }

    /** From the main menu: Play, Custom battle on the given mission and side, briefing, army, deploy. */
    static void customBattle(int mission, boolean axis) throws Exception {
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(4);
        Play.key(Play.UP, Play.SOFT_LEFT); // the last row
        Play.waitScreen(5);
        Play.key(Play.DOWN);
        for (int i = 0; i < mission; i++) {
            Play.key(Play.RIGHT);
        }
        if (axis) {
            Play.key(Play.DOWN, Play.RIGHT);
        }
        Play.key(Play.SOFT_LEFT);
        toDeployment();
    }

    /** From the main menu: Play, Continue campaign, campaign map, briefing, army, deploy. */
    static void continueCampaign() throws Exception {
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(4);
        Play.key(Play.DOWN, Play.DOWN, Play.SOFT_LEFT);
        Play.waitScreen(14);
        Play.key(Play.SOFT_LEFT);
        toDeployment();
    }

    static void toDeployment() throws Exception {
        Play.waitScreen(6);
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(16);
        Play.key(Play.SOFT_LEFT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        Play.settle();
    }

    /** In deployment: picks up the unit at (x,y), drops it on (toX,ROW), starts the battle. */
    static void deployAndStart(int x, int y, int toX) throws Exception {
        Play.cursorTo(x, y);
        Play.key(Play.SELECT);
        Play.cursorTo(toX, ROW);
        Play.key(Play.SELECT);
        Play.key(Play.SOFT_RIGHT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
    }

    /** Selects the own unit at (x,y) and gives it the plain move command to (toX,toY). */
    static void move(int x, int y, int toX, int toY) throws Exception {
        Play.cursorTo(x, y);
        Play.key(Play.SELECT);
        assertEquals(1, GameScreen.getState());
        Play.cursorTo(toX, toY);
        Play.key(Play.SELECT);
        assertEquals(2, GameScreen.getState());
        while (GameScreen.commandType != 0) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.SELECT);
        MicroEmu.waitFor(() -> GameScreen.getState() != 4, 8000);
        Play.settle();
    }

    static void waitPopup(String title) throws Exception {
        MicroEmu.waitFor(() -> Menu.popupVisible && Menu.popupState == 1 && title.toUpperCase().equals(Menu.popupTitle), 8000);
    }

    /** Accepts the open popup and waits until it has gone or the next one has come. */
    static void closePopup() throws Exception {
        MicroEmu.waitFor(() -> Menu.popupVisible && Menu.popupState == 1, 8000);
        String title = Menu.popupTitle;
        MicroEmu.key(Play.SOFT_LEFT);
        MicroEmu.waitFor(() -> !Menu.popupVisible || Menu.popupTitle != title, 8000);
        Play.settle();
    }

    /** Own unit at (x,y) attacks (tx,ty) in place (command 1, the default offered on an enemy). */
    static void attack(int x, int y, int tx, int ty) throws Exception {
        Play.cursorTo(x, y);
        Play.key(Play.SELECT);
        Play.cursorTo(tx, ty);
        Play.key(Play.SELECT);
        assertEquals(1, GameScreen.commandType);
        Play.key(Play.SELECT);
        MicroEmu.waitFor(() -> GameScreen.getState() != 4, 8000);
        Play.settle();
    }

    /** Moves the tank onto (5,4) and any other unit after it: the second check completes the hold. */
    static void winMap3() throws Exception {
        deployAndStart(TANK_X, ROW, 5);
        move(5, ROW, 5, 4);
        assertFalse(Menu.popupVisible); // held once, threshold 2
        move(0, ROW, 0, 9);
        waitPopup(TextResources.victory);
        closePopup();
        Play.waitScreen(7);
    }

    @Test
    public void campaignWinIsSavedAndOpensTheNextMission() throws Exception {
        startWithProgress(3, 3); // mission 3 won before: no unlock popup
        continueCampaign();
        assertEquals(3, GameScreen.level);
        winMap3();
        String text = String.valueOf(Menu.textLines);
        assertTrue(text, text.contains(TextResources.victory));
        waitPopup(TextResources.highScoreTitle);
        byte[] r = record();
        int at = Play.stageOffset(r);
        assertEquals(4, r[at]);
        assertEquals(1, r[at + 3]); // mission 3 unlocked
        short best = (short) (((r[at + 6 + 6] & 255) << 8) | (r[at + 6 + 7] & 255));
        assertTrue("score " + best, best > 0);
        closePopup();
        assertFalse(Menu.popupVisible);
        Play.key(Play.SOFT_LEFT); // Next mission (selected)
        Play.waitScreen(14);
        assertEquals(4, Mid.stage);
    }

    @Test
    public void retryFromTheResultScreenRestartsTheBattle() throws Exception {
        startWithProgress(3, 3);
        customBattle(3, false);
        winMap3();
        while (Menu.popupVisible) {
            closePopup();
        }
        Play.key(Play.DOWN, Play.SOFT_LEFT); // Retry mission
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        assertEquals(3, GameScreen.level);
        assertEquals(GameScreen.alliedSide, GameScreen.currentSide);
        assertNotNull(BattleCommandsTest.own(TANK_X, ROW));
    }

    @Test
    public void winningTheLastMissionCompletesTheCampaign() throws Exception {
        startWithProgress(5, 4); // mission 5 locked until won
        continueCampaign();
        assertEquals(5, GameScreen.level);
        MicroEmu.key(Play.SOFT_RIGHT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
        // CoH5.dat: one enemy squad at (5,10) before the line of row 11; none left wins
        for (int x = 4; x <= 7 && GameScreen.getState() == 0 && !Menu.popupVisible; x++) {
            attack(x, 11, 5, 10);
        }
        waitPopup(TextResources.victory);
        closePopup();
        Play.waitScreen(7);
        waitPopup(TextResources.highScoreTitle);
        closePopup();
        waitPopup(TextResources.campaignCompleteTitle);
        byte[] r = record();
        int at = Play.stageOffset(r);
        assertEquals(0, r[at]); // the campaign starts over
        assertEquals(1, r[at + 5]); // mission 5 unlocked
        closePopup();
        waitPopup(TextResources.unlockTitle);
        closePopup();
        assertFalse(Menu.popupVisible);
        Play.key(Play.SOFT_LEFT); // Main menu (selected)
        Play.waitScreen(0);
        assertEquals(0, Mid.stage);
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(4);
        assertEquals(4, Menu.itemCount); // no Continue campaign row
    }
}
