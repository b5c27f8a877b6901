import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's commands on the first campaign mission (allied side, one
 * airstrike). The mission is played as it is: turns are deterministic (the computer side does not
 * draw random numbers), so the positions below follow from the moves made.
 */
public class BattleCommandsTest {
    static TileMap map() {
        return Mid.gameScreen.map;
    }

    /** New campaign from the main menu, through story, speed, map, briefing and army, to deployment. */
    static void toBattle() throws Exception {
        Play.start(true);
        Play.toMainMenu();
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(4);
        Play.key(Play.DOWN, Play.DOWN, Play.SOFT_LEFT);
        for (int i = 0; i < 20 && Menu.screenId != 100; i++)
            Play.key(Play.SOFT_LEFT);
        MicroEmu.waitFor(() -> GameScreen.getState() == 12, 15000);
        key(Play.SOFT_RIGHT);
        idle();
    }

    static void key(int... codes) throws InterruptedException {
        for (int code : codes)
            MicroEmu.key(code);
        Thread.sleep(30);
    }

    /** Waits until the action under way has played out and the player's map (state 0) is back. */
    static void idle() throws InterruptedException {
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 20000);
    }

    static void select(int x, int y) throws InterruptedException {
        Play.cursorTo(x, y);
        key(Play.SELECT);
    }

    /** Picks command t in the open command menu (state 2) and runs it. */
    static void command(int t) throws InterruptedException {
        assertEquals(2, GameScreen.getState());
        assertTrue("command " + t + " offered", Mid.gameScreen.commandFlags[t]);
        for (int i = 0; i < 9 && GameScreen.commandType != t; i++)
            key(Play.RIGHT);
        key(Play.SELECT);
    }

    static GameUnit own(int x, int y) {
        return (GameUnit) map().playerUnits.get(x | y << 8);
    }

    static GameUnit foe(int x, int y) {
        return (GameUnit) map().enemyUnits.get(x | y << 8);
    }

    /** Whether the screen s shows the icon font's glyph c (from its image icons) with its top left at (x, y). */
    static boolean iconAt(java.awt.image.BufferedImage s, java.awt.image.BufferedImage icons, char c, int x, int y) {
        int from = Mid.iconFont.charOffsets[Mid.iconFont.charOrder.indexOf(c)];
        for (int dx = 0; dx < Mid.iconFont.charWidth(c); dx++)
            for (int dy = 0; dy < icons.getHeight(); dy++)
                if (icons.getRGB(from + dx, dy) >>> 24 == 255 && s.getRGB(x + dx, y + dy) != icons.getRGB(from + dx, dy))
                    return false;
        return true;
    }

    /** Right soft key, then yes in the confirm popup; waits for the computer's turn to end. */
    static void endTurn() throws InterruptedException {
        key(Play.SOFT_RIGHT);
        Play.settle();
        key(Play.LEFT, Play.SELECT);
        MicroEmu.waitFor(() -> GameScreen.getState() != 0, 5000);
        idle();
    }

    @Test
    public void commandsChangeUnitsAndMap() throws Exception {
        toBattle();
        GameUnit rifle = own(4, 8);
        // A move beyond reach is refused: the pillbox (4,3) costs 3 more after 4 steps.
        select(4, 8);
        assertEquals(1, GameScreen.getState());
        select(4, 3);
        assertEquals(1, GameScreen.getState());
        assertNull(rifle.path);
        // Within reach (4 steps for a rifle squad) the move is offered and made. The command's
        // name blinks between two arrows at the edges of a box as wide as the name, 4 px and both arrows.
        select(4, 4);
        Renderer r = Mid.gameScreen.player;
        int half = Mid.smallFont.stringWidth(TextResources.commandNames[GameScreen.commandType]) + 4 + 2 * Mid.iconFont.charWidth('\0') >> 1;
        java.awt.image.BufferedImage icons = javax.imageio.ImageIO.read(Play.class.getResource("/iconStrip.png"));
        MicroEmu.waitFor(() -> { // once the view has scrolled to the cell
            java.awt.image.BufferedImage s = MicroEmu.capture();
            int cx = 4 * 30 + 15 - r.cameraX, cy = 4 * 30 + 15 - (Mid.smallFont.height >> 1) - r.cameraY;
            return iconAt(s, icons, '\0', cx - half, cy) && iconAt(s, icons, '\1', cx + half - Mid.iconFont.charWidth('\1'), cy);
        }, 5000);
        command(0);
        idle();
        assertEquals(rifle, own(4, 4));
        assertNull(own(4, 8));
        assertTrue(rifle.turnActive);
        // A unit that has acted cannot be selected again.
        select(4, 4);
        assertEquals(0, GameScreen.getState());
        // The sniper moves 3 steps forward.
        select(5, 8);
        select(6, 6);
        command(0);
        idle();
        assertNotNull(own(6, 6));

        // Hold: the unit's own cell offers hold and ambush, not rest while undamaged.
        GameUnit bazooka = own(7, 8);
        select(7, 8);
        key(Play.SELECT);
        assertFalse(Mid.gameScreen.commandFlags[7]);
        command(4);
        assertEquals(0, GameScreen.getState());
        assertTrue(bazooka.turnActive);
        assertEquals(bazooka, own(7, 8));

        // Ambush facing north: the MG covers the cells above it.
        GameUnit mg = own(6, 8);
        select(6, 8);
        key(Play.SELECT);
        command(8);
        assertEquals(11, GameScreen.getState());
        key(Play.UP, Play.SELECT);
        assertEquals(0, GameScreen.getState());
        assertTrue(mg.turnActive && mg.selected);
        assertEquals(GameScreen.DIRECTION_NORTH, mg.facing);
        assertTrue(mg.rangeTiles.length > 0);
        for (short t : mg.rangeTiles)
            assertTrue(t / map().width < 8);

        // Airstrike from an empty cell: left/right gives a horizontal strip 5 wide; the three
        // rifle squads on row 1 are lost, the ones beside the strip are not touched.
        assertEquals(1, map().bonusCount);
        select(5, 5);
        command(6);
        key(Play.RIGHT, Play.SELECT);
        assertEquals(13, GameScreen.getState());
        select(4, 1);
        command(1);
        idle();
        assertEquals(0, map().bonusCount);
        assertNull(foe(2, 1));
        assertNull(foe(4, 1));
        assertNull(foe(5, 1));
        assertEquals(15, foe(7, 1).health);
        assertEquals(3, map().enemyUnits.size());
        // With no charge left, an empty cell offers nothing.
        select(5, 5);
        assertEquals(0, GameScreen.getState());

        endTurn();
        // The computer's sniper hit the rifle squad; its MG took (3,2) beside the pillbox to be
        // destroyed and its bazooka team headed for the (8,2) objective: no unit was nearer.
        GameUnit enemyMg = foe(3, 2);
        GameUnit enemyBazooka = foe(7, 2);
        assertNotNull(enemyMg);
        assertNotNull(enemyBazooka);
        assertTrue(rifle.health < rifle.maxHealth);

        // Rest is offered to the damaged unit only.
        select(4, 4);
        key(Play.SELECT);
        assertTrue(Mid.gameScreen.commandFlags[7]);
        key(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.getState());

        // Attack from where it stands: the sniper hits the bazooka team 4 rows away, which
        // cannot strike back at that range.
        GameUnit sniper = own(6, 6);
        select(6, 6);
        select(7, 2);
        command(1);
        idle();
        assertEquals(enemyBazooka.maxHealth - sniper.attackPower, enemyBazooka.health);
        assertEquals(sniper.maxHealth, sniper.health);
        assertTrue(enemyBazooka.unitsKilled > 0);

        // Move and attack: the rifle squad enters the pillbox, fires on the MG and takes its
        // return fire; once there it has the pillbox's cover (60).
        int rifleBefore = rifle.health;
        int mgBefore = enemyMg.health;
        select(4, 4);
        select(4, 3);
        command(2);
        assertEquals(3, GameScreen.getState());
        select(3, 2);
        command(1);
        idle();
        assertEquals(rifle, own(4, 3));
        assertEquals(60, rifle.level);
        assertEquals(mgBefore - GameScreen.mulDiv(rifle.attackPower, rifleBefore, rifle.maxHealth), enemyMg.health);
        assertTrue(rifle.health < rifleBefore);

        // Two more rifle squads move up and fire on the MG; the second destroys it, and the
        // morale won (4 for an MG) shows at once.
        for (int x = 3; x >= 2; x--) {
            select(x, 8);
            select(x, 4);
            command(2);
            select(3, 2);
            command(1);
            idle();
        }
        assertNull(foe(3, 2));
        MicroEmu.waitFor(() -> Mid.gameScreen.player.messageVisible, 2000);
        assertEquals(4, Mid.gameScreen.player.unitCount);
    }
}
