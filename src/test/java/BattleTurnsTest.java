import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** End of turn and the computer's turn on the first campaign mission; drives it with BattleCommandsTest's helpers. */
public class BattleTurnsTest {
    private static int distanceToPlayer(GameUnit u) {
        int best = Integer.MAX_VALUE;
        for (java.util.Enumeration e = BattleCommandsTest.map().playerUnits.elements(); e.hasMoreElements();) {
            GameUnit p = (GameUnit) e.nextElement();
            best = Math.min(best, Math.abs(p.column - u.column) + Math.abs(p.row - u.row));
        }
        return best;
    }

    @Test
    public void endOfTurnAndTheComputersTurn() throws Exception {
        BattleCommandsTest.toBattle();
        GameUnit rifle = BattleCommandsTest.own(4, 8);
        BattleCommandsTest.select(4, 8);
        BattleCommandsTest.select(4, 4);
        BattleCommandsTest.command(0);
        BattleCommandsTest.idle();
        java.util.Map<GameUnit, int[]> before = new java.util.HashMap<>();
        for (java.util.Enumeration e = BattleCommandsTest.map().enemyUnits.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            before.put(u, new int[] {u.column, u.row, distanceToPlayer(u)});
        }
        // Ending the turn while units can still act asks first; "no" (the default) keeps it.
        BattleCommandsTest.key(Play.SOFT_RIGHT);
        Play.settle();
        assertTrue(Menu.popupVisible);
        BattleCommandsTest.key(Play.SELECT);
        MicroEmu.waitFor(() -> !Menu.popupVisible, 5000);
        assertEquals(0, GameScreen.getState());
        assertEquals(1, GameScreen.turnNumber);

        BattleCommandsTest.endTurn();
        assertEquals(2, GameScreen.turnNumber);
        // The computer's units moved within their reach, none away from the player's units, and its
        // sniper, in range of the rifle squad at (4,4), hit it.
        int moved = 0, closer = 0;
        for (java.util.Enumeration e = BattleCommandsTest.map().enemyUnits.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            int[] was = before.get(u);
            int steps = Math.abs(u.column - was[0]) + Math.abs(u.row - was[1]);
            assertTrue(u + " moved " + steps, steps <= u.moveRange);
            if (steps > 0) {
                moved++;
                    assertTrue(u + " kept its way", distanceToPlayer(u) <= was[2]);
                if (distanceToPlayer(u) < was[2])
                    closer++;
            }
        }
        assertTrue(moved > 0 && closer > 0);
        assertTrue(rifle.health < rifle.maxHealth);
        // Every own unit can act again.
        for (java.util.Enumeration e = BattleCommandsTest.map().playerUnits.elements(); e.hasMoreElements();)
            assertFalse(((GameUnit) e.nextElement()).turnActive);

        // Once every unit has acted, the right soft key ends the turn at once, without asking.
        java.util.Vector<GameUnit> all = new java.util.Vector<>();
        for (java.util.Enumeration e = BattleCommandsTest.map().playerUnits.elements(); e.hasMoreElements();)
            all.add((GameUnit) e.nextElement());
        for (GameUnit u : all) {
            BattleCommandsTest.select(u.column, u.row);
            BattleCommandsTest.key(Play.SELECT);
            BattleCommandsTest.command(4);
        }
        assertTrue(Renderer.hintVisible);
        BattleCommandsTest.key(Play.SOFT_RIGHT);
        assertFalse(Menu.popupVisible);
        BattleCommandsTest.idle();
        assertEquals(3, GameScreen.turnNumber);
    }

    /**
     * Custom battle on mission 1 (CoH1.dat), axis side: a squad below the object on (0,4), at the
     * map's left edge, has free cells only below and right of it; the computer's squad four steps
     * below takes (0,6) beside it.
     */
    @Test
    public void theComputerApproachesASquadFreeOnlyBelow() throws Exception {
        BattleResultTest.startWithProgress(2, 1);
        BattleResultTest.customBattle(1, true);
        Play.key(Play.SOFT_RIGHT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
        GameUnit squad = BattleCommandsTest.foe(0, 10);
        BattleResultTest.move(0, 2, 0, 5);
        Play.key(Play.SOFT_RIGHT, Play.LEFT, Play.SOFT_LEFT); // end turn, yes
        MicroEmu.waitFor(() -> GameScreen.getState() != 0, 5000);
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 90000);
        assertSame(squad, BattleCommandsTest.foe(0, 6));
    }
}
