import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Objectives: completing one gives its popup and reward; the reinforcements screen and its arrival. */
public class ObjectivesTest {
    @Test
    public void holdingAPositionRewardsAndBringsReinforcements() throws Exception {
        BattleResultTest.startWithProgress(3, 3);
        BattleResultTest.customBattle(3, false);
        assertEquals(3, GameScreen.level);
        BattleResultTest.deployAndStart(BattleResultTest.TANK_X, BattleResultTest.ROW, 2);
        int morale = GameScreen.morale;
        BattleResultTest.move(2, BattleResultTest.ROW, 1, 5);
        BattleResultTest.waitPopup(TextResources.objectiveTitle);
        assertTrue(String.valueOf(Menu.popupLines), String.valueOf(Menu.popupLines).contains(TextResources.capturedText));
        assertEquals(morale + 10, GameScreen.morale);
        BattleResultTest.closePopup();
        // A unit on the last reinforcement cell (9,11) leaves two free cells for three squads.
        GameUnit held = BattleCommandsTest.own(9, BattleResultTest.ROW);
        BattleResultTest.move(9, BattleResultTest.ROW, 9, 11);
        int units = Mid.gameScreen.map.playerUnits.size();
        Play.key(Play.SOFT_RIGHT, Play.LEFT, Play.SOFT_LEFT); // end turn, yes
        MicroEmu.waitFor(() -> Menu.screenId == 15 && GameScreen.getState() == 5, 60000);
        Play.settle();
        Play.key(Play.RIGHT, Play.RIGHT, Play.RIGHT); // three kinds: round once to kind 0
        Play.key(Play.SOFT_LEFT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
        assertEquals(units + 2, Mid.gameScreen.map.playerUnits.size());
        assertEquals(0, BattleCommandsTest.own(0, 11).kind); // kind 0 is three rifle squads
        assertEquals(0, BattleCommandsTest.own(1, 11).kind);
        assertSame(held, BattleCommandsTest.own(9, 11));
    }

}
