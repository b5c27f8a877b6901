import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a combat unit on the battlefield.
 *
 * Each unit has a type and a side (player or enemy). A unit is drawn
 * as a group of animated figures; figures are removed as the unit
 * loses strength, with unitsKilled counting how many are gone.
 *
 * The AnimatedUnit[] array manages the individual sprite figures,
 * which are driven by queued UnitOrder events.
 * Path planning stores the computed route for later animation.
 */
public final class GameUnit extends Unit {

    // ---- sprite and animation data per unit class ----

    /** sprite images per unit type and side */
    public static Image[] bazookaAmericanImages, soldierAmericanImages, sniperAmericanImages;
    public static Image[] machineGunAmericanImages, shermanImages, stuartImages;
    public static Image[] bazookaGermanImages, sniperGermanImages, soldierGermanImages;
    public static Image[] machineGunGermanImages, panzerImages, pumaImages;

    /** figure types (AnimatedUnit.type, the frame layout) per unit type, one per figure */
    public static byte[] bazookaTypes, soldierTypes, sniperTypes;
    public static byte[] machineGunTypes, tankTypes, lightVehicleTypes;

    /** unit stats: [type][strength, attack, defense, moveRange, attackRange, unused] */
    public static byte[][] alliedUnitStats, axisUnitStats;

    // ---- morale (suppression) system ----

    public byte morale = 100;
    public byte maxMorale = 100;

    // ---- side ----

    public byte side;

    // ---- movement and combat ranges ----

    public byte moveRange, attackRange;

    /**
     * base attack and defense values of the unit type; attack and defense
     * hold the values scaled by morale and strength for the current fight.
     */
    public byte attackPower, attack, defensePower, defense;

    // ---- status flags ----

    /** unit rests this turn and heals at the end of it */
    public boolean needsHeal = false;

    /** unit has its attack range registered with the map */
    public boolean selected = false;

    /** unit has already counterattacked */
    public boolean counterAttacked = false;

    /** unit rested this turn */
    public boolean hasRested = false;

    /** tiles within the attack range in the chosen direction */
    public short[] rangeTiles;

    /** units engaging this unit */
    public Vector attackers;

    /** true while the unit's side is taking its turn */
    public boolean turnActive = false;

    public boolean pathDirty = false;
    public byte[] reachMap;

    // ---- discrete path for animation ----

    /**
     * computed path from tileX/tileY to destination.
     * stored so the animation can replay it step by step.
     * null when no path is planned.
     */
    public int[] path;

    // ---- movement ----

    public byte facing;
    public boolean moved = false;

    public short startTile;
    public Vector nearbyEntities;

    public static boolean initialized = false;

    public boolean pathPending = false;

    // ---- multi-unit visual ----

    /** number of figures in this group (1-5) */
    public byte unitCount;

    /** number of figures that have been killed (incremental) */
    public byte unitsKilled;

    /** child AnimatedUnit objects, one per figure in the group */
    public AnimatedUnit[] units;

    public static Random random = new Random();

    /**
     * Static image and frame tables are built once, on the first unit created, and shared by every
     * unit after that.
     */
    public GameUnit(byte column, byte row, byte type, byte side, byte layer) {
        super(column, row, type);
        Vector temp = new Vector();

        if (!initialized) {
            loadImageTables();
            initialized = true;
        }

        // Any failure here leaves the unit with whatever fields were already set; units may then
        // be null, which later loops over units do not guard against.
        try {
            reachMap = null;
            this.side = side;

            maxMorale = 100;
            morale = 100;

            attackers = new Vector();
            facing = GameScreen.DIRECTION_EAST;

            // look up unit type stats
            if (side == GameScreen.alliedSide) {
                attackRange = alliedUnitStats[type][4];
                moveRange = alliedUnitStats[type][3];
                health = alliedUnitStats[type][0];
                maxHealth = health;
                attack = alliedUnitStats[type][1];
                attackPower = alliedUnitStats[type][1];
                defense = alliedUnitStats[type][2];
                defensePower = alliedUnitStats[type][2];
            } else {
                attackRange = axisUnitStats[type][4];
                moveRange = axisUnitStats[type][3];
                health = axisUnitStats[type][0];
                maxHealth = health;
                attack = axisUnitStats[type][1];
                attackPower = axisUnitStats[type][1];
                defense = axisUnitStats[type][2];
                defensePower = axisUnitStats[type][2];
            }

            // configure sprite and frame tables for this unit type
            Image[] imgs = null;
            byte[] frames = null;

            // unitCount must match the length of the chosen image and frame arrays, since
            // initAnimatedUnits indexes both by figure number up to unitCount.
            switch (kind) {
                case 0:
                    unitCount = 5;
                    if (side == GameScreen.alliedSide)
                        imgs = soldierAmericanImages;
                    else
                        imgs = soldierGermanImages;
                    frames = soldierTypes;
                    break;
                case 1:
                    unitCount = 1;
                    if (side == GameScreen.alliedSide)
                        imgs = sniperAmericanImages;
                    else
                        imgs = sniperGermanImages;
                    frames = sniperTypes;
                    break;
                case 2:
                    unitCount = 2;
                    if (side == GameScreen.alliedSide)
                        imgs = machineGunAmericanImages;
                    else
                        imgs = machineGunGermanImages;
                    frames = machineGunTypes;
                    break;
                case 3:
                    unitCount = 2;
                    if (side == GameScreen.alliedSide)
                        imgs = bazookaAmericanImages;
                    else
                        imgs = bazookaGermanImages;
                    frames = bazookaTypes;
                    break;
                case 4:
                    unitCount = 1;
                    if (side == GameScreen.alliedSide)
                        imgs = stuartImages;
                    else
                        imgs = pumaImages;
                    frames = lightVehicleTypes;
                    break;
                case 5:
                    unitCount = 1;
                    if (side == GameScreen.alliedSide)
                        imgs = shermanImages;
                    else
                        imgs = panzerImages;
                    frames = tankTypes;
                    break;
            }

            unitsKilled = 0;
            initAnimatedUnits(imgs, frames, layer);
        } catch (Throwable e) {
            // a unit that fails to set up is left incomplete
        }
    }

    /**
     * creates the individual AnimatedUnit children based on unitCount.
     *
     * @param imgs the sprite images for this unit type and side
     * @param figureTypes the figure type (frame layout) of each figure
     * @param renderLayer the layer the figures are drawn in
     */
    private void initAnimatedUnits(Image[] imgs, byte[] figureTypes, byte renderLayer) {
        try {
            // the figures' move step per tick, by unit class
            int speed = 0;
            // Every unit class, 0 or 1, gets speed 2; any other value of unitClass would
            // leave the speed at 0.
            switch (unitClass()) {
                case 0:
                    speed = 2;
                    break;
                case 1:
                    speed = 2;
                    break;
            }

            // One figure per unitCount entry; the group layout from getUnitPositions must hold at
            // least unitCount offsets.
            units = new AnimatedUnit[unitCount];

            Vector group = AnimatedUnit.getUnitPositions(unitCount);
            byte[] xy;

            // place each figure at its offset within the tile
            for (int i = 0; i < unitCount; i++) {
                xy = (byte[]) group.elementAt(i);
                // Tiles are 30 pixels square, so a figure sits at the tile's top-left pixel plus
                // its offset, e.g. tileX 3 with offset 7 gives x 97.
                int xAnim = (column * 30) + xy[0];
                int yAnim = (row * 30) + xy[1];

                units[i] = new AnimatedUnit(this, xAnim, yAnim,
                        imgs[i], figureTypes[i], (byte) speed, side);
                // register the figure for drawing
                Renderer.addObjectSorted(units[i], renderLayer);
            }
        } catch (Throwable e) {
            DebugMidlet.log("Inside GameUnit.initAnimatedUnits(): " + e);
            e.printStackTrace();
        }
    }

    /** sets up sprite image arrays and frame tables for all types */
    private void loadImageTables() {
        // Array lengths match unitCount for each type: 5 for type 0, 2 for types 2 and 3, and 1
        // for types 1, 4 and 5.
        bazookaAmericanImages = new Image[]{GameScreen.bazookaAmericanImage, GameScreen.bazookaAmericanImage};
        soldierAmericanImages = new Image[]{GameScreen.soldierAmericanImage, GameScreen.soldierAmericanImage,
            GameScreen.soldierAmericanImage, GameScreen.soldierAmericanImage,
        GameScreen.soldierAmericanImage};
        sniperAmericanImages = new Image[]{GameScreen.sniperAmericanImage};
        machineGunAmericanImages = new Image[]{GameScreen.machineGunAmericanImage, GameScreen.machineGunAmericanImage};
        shermanImages = new Image[]{GameScreen.shermanImage};
        stuartImages = new Image[]{GameScreen.stuartImage};

        bazookaGermanImages = new Image[]{GameScreen.bazookaGermanImage, GameScreen.bazookaGermanImage};
        sniperGermanImages = new Image[]{GameScreen.sniperGermanImage};
        soldierGermanImages = new Image[]{GameScreen.soldierGermanImage, GameScreen.soldierGermanImage,
            GameScreen.soldierGermanImage, GameScreen.soldierGermanImage,
        GameScreen.soldierGermanImage};
        machineGunGermanImages = new Image[]{GameScreen.machineGunGermanImage, GameScreen.machineGunGermanImage};
        panzerImages = new Image[]{GameScreen.panzerImage};
        pumaImages = new Image[]{GameScreen.pumaImage};

        bazookaTypes = new byte[]{3, 3};
        soldierTypes = new byte[]{0, 0, 0, 0, 0};
        sniperTypes = new byte[]{1};
        machineGunTypes = new byte[]{2, 2};
        tankTypes = new byte[]{4};
        lightVehicleTypes = new byte[]{5};

        // Stats are loaded only once; getStat uses the same null check, so whichever runs first
        // loads them.
        if (alliedUnitStats == null) {
            loadUnitData();
        }
    }

    /**
     * loads unit stat values from the unitData.dat resource file.
     *
     * format:
     *   byte: number of allied units
     *   for each allied unit: byte type, byte skipped, byte nameLen, char[] name,
     *       byte attackRange, byte moveRange, byte stat 5, byte strength,
     *       byte attack, byte defense
     *   byte: number of axis units
     *   same format for each axis unit
     */
    public static final void loadUnitData() {
        // Six types with six stat slots each; a type byte of 6 or more in the file does not fit
        // these arrays.
        alliedUnitStats = new byte[6][6];
        axisUnitStats = new byte[6][6];

        DataInputStream dataInputStream = null;
        try {
            dataInputStream =
                new DataInputStream(Mid.gameScreen.getClass()
                .getResourceAsStream("/unitData.dat"));

            // allied units
            byte count = (byte) dataInputStream.read();

            for (int unit = 0; unit < count; unit++) {
                int kind = dataInputStream.read();
                // This byte is read only to advance the stream and its value is discarded.
                dataInputStream.read(); // skipped byte

                int nameLen = dataInputStream.read();
                String name = "";
                // The name is read only to advance past it; it is not stored.
                for (int ch = 0; ch < nameLen; ch++) {
                    name += (char) dataInputStream.read();
                }
                // The file order is attack range, move range, slot 5, strength, attack, defense,
                // which differs from the slot order of the array, so each read names its slot.
                alliedUnitStats[kind][4] = (byte) dataInputStream.read(); // attack range
                alliedUnitStats[kind][3] = (byte) dataInputStream.read(); // move range
                alliedUnitStats[kind][5] = (byte) dataInputStream.read();
                alliedUnitStats[kind][0] = (byte) dataInputStream.read(); // health
                alliedUnitStats[kind][1] = (byte) dataInputStream.read(); // attack
                alliedUnitStats[kind][2] = (byte) dataInputStream.read(); // defense
            }

            // axis units
            byte eCount = (byte) dataInputStream.read();

            for (int unit = 0; unit < eCount; unit++) {
                int kind = dataInputStream.read();
                dataInputStream.read(); // skipped byte

                int nameLen = dataInputStream.read();
                String name = "";
                for (int ch = 0; ch < nameLen; ch++) {
                    name += (char) dataInputStream.read();
                }
                axisUnitStats[kind][4] = (byte) dataInputStream.read(); // attack range
                axisUnitStats[kind][3] = (byte) dataInputStream.read(); // move range
                axisUnitStats[kind][5] = (byte) dataInputStream.read();
                axisUnitStats[kind][0] = (byte) dataInputStream.read(); // health
                axisUnitStats[kind][1] = (byte) dataInputStream.read(); // attack
                axisUnitStats[kind][2] = (byte) dataInputStream.read(); // defense
            }

        } catch (Exception e) {
            // stats not read stay at zero
        }
        try {
            dataInputStream.close();
        } catch (Exception e) {
            // no stream to close
        }
    }

    /** draws the status text overlay with morale level and strength icon */
    public final void drawStatus(Graphics g, Renderer buffer, boolean visible) {
        // No status is drawn while the unit is moving or after it has lost all strength.
        if (moved) return;
        if (this.health <= 0) return;

        Renderer.textBuffer = new StringBuffer();
        byte hs;

        // Level 3 means morale is at or above two thirds of the maximum and shows no marker; lower
        // levels each add one glyph.
        if ((hs = moraleLevel()) != 3) {
            switch (hs) {
                case 0:
                    Renderer.textBuffer.append((char) 25);
                    break;
                case 1:
                    Renderer.textBuffer.append((char) 24);
                    break;
                case 2:
                    Renderer.textBuffer.append((char) 23);
                    break;
            }
        }
        if (this.needsHeal) {Renderer.textBuffer.append('C');}
        if (this.level > 0) {Renderer.textBuffer.append((char) 31);}
        if (this.selected) {Renderer.textBuffer.append(' ');}

        // 3 element strength icon
        if (visible) {
            // Thresholds at two thirds and one third of maxStrength, e.g. 60 with maxStrength 90
            // falls into the middle band since it is not above 60.
            if (this.health > GameScreen.mulDiv(maxHealth, 2, 3)) {
                if (turnActive) {
                    Renderer.textBuffer.append((char) 0x11);
                } else {
                    Renderer.textBuffer.append((char) 0x14);
                }
            } else if (this.health > GameScreen.mulDiv(maxHealth, 1, 3)) {
                if (turnActive) {
                    Renderer.textBuffer.append((char) 0x12);
                } else {
                    Renderer.textBuffer.append((char) 0x15);
                }
            } else {
                if (turnActive) {
                    Renderer.textBuffer.append((char) 0x13);
                } else {
                    Renderer.textBuffer.append((char) 0x16);
                }
            }
        }

        // x is the right edge of the tile less one pixel, because the text is drawn right aligned.
        int x = ((this.column + 1) * 30) - 1 - buffer.cameraX;
        int y = (this.row * 30) - 1 - buffer.cameraY;

        if (Renderer.textBuffer.length() != 0) {
            Mid.iconFont.drawString(g, Renderer.textBuffer.toString(), x, y, Graphics.RIGHT);
        }
    }

    /**
     * draws movement range indicators. tiles marked in the deploy map
     * use the reach image, the others the move image.
     */
    public final void drawReach(Graphics g, Renderer buffer, byte[] deployMap) {
        if (reachMap != null) {
            for (int tile = 0; tile < reachMap.length; tile++) {
                // reachMap entries hold a cost; zero or less means unreachable and only costs up
                // to moveRange are drawn.
                if ((reachMap[tile] > 0) && (reachMap[tile] <= moveRange)) {
                    // Tile indices are x + y * width, so modulo and division by the map width
                    // recover the coordinates.
                    int x = tile % tileMap.width;
                    int y = tile / tileMap.width;
                    if ((deployMap != null) && (deployMap[x + (y * tileMap.width)] == 1)) {
                        drawSprite(g, GameScreen.moveAttackOverlayImage, x, y, buffer);
                    } else {
                        drawSprite(g, GameScreen.overlayImage, x, y, buffer);
                    }
                }
            }
        }
    }

    /** draws targeting marks for nearby entities */
    public final void drawTargets(Graphics g, Renderer buffer) {
        Unit board;

        if (nearbyEntities != null) {
            for (int idx = 0; idx < nearbyEntities.size(); idx++) {
                board = (Unit) nearbyEntities.elementAt(idx);
                drawSprite(g, GameScreen.attackOverlayImage, board.column, board.row, buffer);
            }
        }
    }

    /** draws an image centered on a tile if the tile is in view */
    public static final void drawSprite(Graphics g, Image img, int x, int y, Renderer buffer) {
        // Tiles outside the visible window, plus a one tile margin on the far edges, are skipped
        // before any drawing.
        if ((x < buffer.viewTileX) || (x > (buffer.viewTileX + buffer.viewWidthTiles))) return;
        if ((y < buffer.viewTileY) || (y > (buffer.viewTileY + buffer.viewHeightTiles))) return;

        // The clip matches the image exactly; the image is centred in the 30 pixel tile, e.g. a 20
        // pixel image is offset by 5.
        g.setClip(((x * 30) + ((30 - img.getWidth()) >> 1)) - buffer.cameraX,
                  ((y * 30) - buffer.cameraY) + ((30 - img.getHeight()) >> 1),
                  img.getWidth(), img.getHeight());

        g.drawImage(img, ((x * 30) + ((30 - img.getWidth()) >> 1)) - buffer.cameraX,
                    ((y * 30) - buffer.cameraY) + ((30 - img.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
    }

    /** draws targeting marks for tiles within the attack range */
    public final void drawRange(Graphics g, Renderer buffer) {
        int x, y;

        // drawSprite narrows the clip, so it is reset to the full screen before the loop.
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);

        // rangeTiles must be set by computeRange first; a null array is not handled here.
        for (int idx = 0; idx < rangeTiles.length; idx++) {
            x = rangeTiles[idx] % tileMap.width;
            y = rangeTiles[idx] / tileMap.width;
            drawSprite(g, GameScreen.attackOverlayImage, x, y, buffer);
        }
    }

    /**
     * processes the events of every figure and returns whether
     * all of them are done.
     */
    public final boolean updateUnits(byte index) {
        try {
            boolean allDone = true;
            // Every figure is processed even after one reports unfinished, so all advance in the
            // same frame.
            for (int idx = 0; idx < units.length; idx++) {
                if (!units[idx].processEvents(index)) {
                    allDone = false;
                }
            }
            return allDone;
        } catch (Throwable e) {
            DebugMidlet.log("inside the GameUnit.update " + e);
            // On an error the unit reports itself done, so callers waiting on it do not stall.
            return true;
        }
    }

    /**
     * executes the unit's move: iterates through the pre-computed
     * discrete path and queues a step for every living figure.
     */
    public final void executeMove() {
        // The starting tile is saved here because commitMove needs it to find the old lookup key
        // after tileX and tileY change.
        startTile = (short) (column + (row * tileMap.width));

        byte wx, wy;
        if (path != null) {
            // animate along the discrete path - walk tile by tile
            for (byte idx = 0; idx < path.length; idx++) {
                wx = (byte)(path[idx] % tileMap.width);
                wy = (byte)(path[idx] / tileMap.width);

                // The path may start with the unit's own tile; that tile is not animated.
                if ((wx == this.column) && (wy == this.row)) {
                    // skip the starting tile
                    if (idx == (path.length - 1)) {
                        // this is also the destination (unit didn't move)
                        return;
                    }
                    // A path holding only the starting tile returns earlier, so moved stays false
                    // and attackers do not follow up.
                    continue;
                }

                // Dead or finished figures, states 2 and 4, are given no step.
                for (byte child = 0; child < unitCount; child++) {
                    if ((units[child].state != 2)
                        && (units[child].state != 4)) {
                        units[child].moveTo(wx, wy, child, idx);
                    }
                }
                // The step index idx doubles as the scheduler slot, so later steps run after
                // earlier ones.
                GameScreen.moveAction.add(this, idx);
            }
            moved = true;
        }

        // let all attackers follow up on this unit
        for (int idx = 0; idx < attackers.size(); idx++) {
            GameUnit board = (GameUnit) attackers.elementAt(idx);
            board.counterAttackAll(this, (byte) 0);
        }
    }

    /**
     * finalizes the move: updates the logical tile position and
     * all tile-based lookup tables.
     */
    public final void commitMove() {
        if (moved) {
            if (path != null) {
                // set the new tile location from the path endpoint
                int endPos = path[path.length - 1];
                this.column = (byte)(endPos % tileMap.width);
                this.row = (byte)(endPos / tileMap.width);

                // re-key the unit in lookup tables
                if (tileMap.playerUnits.contains(this)) {
                    // Lookup keys pack x in the low byte and y above it, e.g. tile (4, 7) gives 4
                    // + 7 * 256 = 1796.
                    Integer oldIdx = new Integer((startTile % tileMap.width) | ((startTile / tileMap.width) << 8));
                    tileMap.playerUnits.remove(oldIdx);
                    Integer idx = new Integer((column) | ((row) << 8));
                    tileMap.playerUnits.put(idx, this);
                } else if (tileMap.enemyUnits.contains(this)) {
                    Integer oldIdx = new Integer((startTile % tileMap.width) | ((startTile / tileMap.width) << 8));
                    tileMap.enemyUnits.remove(oldIdx);
                    Integer idx = new Integer((column) | ((row) << 8));
                    tileMap.enemyUnits.put(idx, this);
                } else if (tileMap.overlays.contains(this)) {
                    Integer oldIdx = new Integer((startTile % tileMap.width) | ((startTile / tileMap.width) << 8));
                    tileMap.overlays.remove(oldIdx);
                    Integer idx = new Integer((column) | ((row) << 8));
                    tileMap.overlays.put(idx, this);
                } else if (tileMap.removedUnits.contains(this)) {
                    Integer oldIdx = new Integer((startTile % tileMap.width) | ((startTile / tileMap.width) << 8));
                    tileMap.removedUnits.remove(oldIdx);
                    Integer idx = new Integer((column) | ((row) << 8));
                    tileMap.removedUnits.put(idx, this);
                }
            }
            // Tile defense is refreshed from the new tile before the path state is cleared.
            updateTile();
            moved = false;
            path = null;
            pathPending = false;
        }
    }

    /** attacks a board entity that is not a unit */
    public final void attackEntity(Unit board, byte index) {
        fightEntity(board, index);
    }

    /** attacks a unit from the current position */
    public final void attackUnit(GameUnit defender, byte index) {
        attackUnitAt(defender, this.column, this.row, index);
    }

    /** attacks a unit from the given position; a surviving defender strikes back if in range */
    public final void attackUnitAt(GameUnit defender, byte attackerX, byte attackerY, byte index) {
        // Against a close combat defender this unit fights with its attack value; against class 1
        // it uses its defense value instead.
        if (defender.unitClass() == 0) {
            fightAsAttacker(defender, index);

            // counterattack at the position the attacker attacks from
            if (defender.health > 0) {
                defender.attackIfInRange(this, attackerX, attackerY, index);
            }
        } else {
            fightAsDefender(defender, index);

            if (defender.health > 0) {
                defender.attackIfInRange(this, attackerX, attackerY, index);
            }
        }
    }

    public final void attackIfInRange(GameUnit attacker, byte attackerX, byte attackerY, byte index) {
        // The strike back happens only if the given position is within this unit's attack range.
        if (!isInRange(attackerX, attackerY)) {
            return;
        }

        if (attacker.unitClass() == 0) {
            fightAsAttacker(attacker, index);
        } else {
            fightAsDefender(attacker, index);
        }
    }

    public final void counterAttack(GameUnit attacker, byte index) {
        // A unit counterattacks at most once until counterAttacked is cleared again by beginMove or
        // endTurn.
        if (counterAttacked) {
            return;
        }

        if (attacker.unitClass() == 0) {
            fightAsAttacker(attacker, index);
        } else {
            fightAsDefender(attacker, index);
        }
        // Counterattacking also drops the unit's range registration state and its range tiles.
        selected = false;
        rangeTiles = null;
        counterAttacked = true;
    }

    private void fightAsAttacker(GameUnit defender, byte index) {
        // attack is recomputed from the base value on every fight, so earlier scaling does not
        // accumulate.
        this.attack = attackPower;
        // apply terrain penalties
        if (this.morale - defender.level > 0) {
            // Attack is scaled first by remaining morale after terrain and then by remaining
            // strength, e.g. attack 40, morale 80 less tile defense 20 of 100 gives 24, then
            // strength 50 of 100 gives 12.
            attack = (byte) GameScreen.mulDiv(attack, this.morale - defender.level, maxMorale);
            attack = (byte) GameScreen.mulDiv(attack, health, maxHealth);
            defender.applyDamage(attack);
        }

        GameScreen.moveAction.add(this, index);
        byte toBeRemoved;
        // countAttacks must run after applyDamage, since it reads the defender's lowered strength
        // and records the figures now killed.
        AnimatedUnit[] toRemove = new AnimatedUnit[toBeRemoved = defender.countAttacks()];
        // Each living attacking figure removes up to this many defender figures, e.g. 3 removals
        // over 5 living figures gives 0 + 1 = 1 each, so the first three figures each take one.
        byte max = (byte) ((toBeRemoved / (unitCount - unitsKilled)) + 1);
        for (int idx = 0; idx < units.length; idx++) {
            if ((units[idx].state != 2)
            && (units[idx].state != 4)) {
                if (toBeRemoved <= 0) {
                    // no figures die; attack the first living enemy figure
                    AnimatedUnit unit = null;
                    for (int num = 0; num < defender.units.length; num++) {
                        unit = defender.units[num];
                        if ((unit.state != 2)
                        && (unit.state != 4)) {
                            units[idx].addEvent(new UnitOrder(units[idx], unit, false), index);
                            break;
                        }
                    }
                } else {
                    for (int maxPerUnit = 0; (maxPerUnit < max) && (toBeRemoved > 0); maxPerUnit++) {
                        AnimatedUnit unit = null;
                        for (int num = 0; num < defender.units.length; num++) {
                            unit = defender.units[num];
                            // toRemove prevents two figures from targeting the same enemy figure
                            // for removal.
                            if (!containsUnit(unit, toRemove)
                            && (unit.state != 2)
                            && (unit.state != 4)) {
                                units[idx].addEvent(new UnitOrder(units[idx], unit, true), index);
                                toBeRemoved--;
                                addUnit(unit, toRemove);
                                break;
                            }
                        }
                    }
                }
            }
            moved = true;
        }
        // let the defender's attackers follow up
        for (int idx = 0; idx < defender.attackers.size(); idx++) {
            GameUnit attacker = (GameUnit) defender.attackers.elementAt(idx);
            // With a nonzero slot the defender's attackers follow up both in slot 0 and in the
            // given slot.
            if (index != 0) {
                attacker.counterAttackAll(defender, (byte) 0);
            }
            attacker.counterAttackAll(defender, index);
        }
    }

    private void fightAsDefender(GameUnit attacker, byte index) {
        // Defense mirrors fightAsAttacker: the base value scaled by this unit's morale after the
        // opponent's tile defense and by strength.
        defense = defensePower;
        // apply terrain penalties
        if ((this.morale - attacker.level) > 0) {
            defense = (byte) GameScreen.mulDiv(defense, this.morale - attacker.level, maxMorale);
            defense = (byte) GameScreen.mulDiv(defense, health, maxHealth);
            attacker.applyDamage(defense);
        }

        GameScreen.moveAction.add(this, index);
        byte countAttack;
        AnimatedUnit[] toRemove = new AnimatedUnit[countAttack = attacker.countAttacks()];
        // Same split as in fightAsAttacker: removals divided over this unit's living figures plus
        // one.
        byte max = (byte) ((countAttack / (unitCount - unitsKilled)) + 1);
        for (int idx = 0; idx < units.length; idx++) {
            if ((units[idx].state != 2)
            && (units[idx].state != 4)) {
                if (countAttack <= 0) {
                    AnimatedUnit unit = null;
                    for (int num = 0; num < attacker.units.length; num++) {
                        unit = attacker.units[num];
                        if ((unit.state != 2)
                        && (unit.state != 4)) {
                            units[idx].addEvent(new UnitOrder(units[idx], unit, false), index);
                            break;
                        }
                    }
                } else {
                    for (int maxPerUnit = 0; (maxPerUnit < max) && (countAttack > 0); maxPerUnit++) {
                        AnimatedUnit unit = null;
                        for (int num = 0; num < attacker.units.length; num++) {
                            unit = attacker.units[num];
                            if (!containsUnit(unit, toRemove)
                            && (unit.state != 2)
                            && (unit.state != 4)) {

                                units[idx].addEvent(new UnitOrder(units[idx], unit, true), index);
                                countAttack--;
                                addUnit(unit, toRemove);
                                break;
                            }
                        }
                    }
                }
            }
            moved = true;
        }
    }

    private void fightEntity(Unit board, byte index) {
        // The entity fight uses this unit's defense value as the damage dealt.
        defense = defensePower;

        // apply tile defense penalties
        if ((this.morale - board.level) > 0) {
            // damage a unit standing on the entity's tile
            Unit entity = tileMap.findUnit(board.column, board.row);
            if (entity != null) {
                entity.applyDamage((byte) GameScreen.mulDiv(defense, board.level, board.baseValue));
            }

            // apply on the tile board
            board.applyDamage(defense);
        }

        GameScreen.moveAction.add(this, index);
        for (int idx = 0; idx < units.length; idx++) {
            if ((units[idx].state != 2)
            && (units[idx].state != 4)) {
                units[idx].addEvent(new UnitOrder(units[idx], board), index);
                moved = true;
            }
        }
    }

    /** helper checks on a unit of the array */
    private boolean containsUnit(AnimatedUnit unit, AnimatedUnit[] list) {
        // The list fills from the front, so the first null ends the search.
        for (int idx = 0; idx < list.length; idx++) {
            if (list[idx] == unit) {
                return true;
            } else if (list[idx] == null) {
                return false;
            }
        }
        return false;
    }

    /** helper adds a unit to the array */
    private void addUnit(AnimatedUnit unit, AnimatedUnit[] list) {
        // A full list drops the unit silently; the list is sized to the number of removals, so it
        // does not fill before the loop stops.
        for (int idx = 0; idx < list.length; idx++) {
            if (list[idx] == null) {
                list[idx] = unit;
                return;
            }
        }
    }

    /**
     * Returns how many more figures should die after the last damage and records the new total in
     * unitsKilled.
     */
    public final byte countAttacks() {
        // calculate how many figures need to be removed
        byte result = 0;
        // At zero or less strength all remaining living figures die at once.
        if (health <= 0) {
            // every living figure dies
            for (int idx = 0; idx < units.length; idx++) {
                AnimatedUnit unit = units[idx];
                if ((unit.state != 2)
                && (unit.state != 4)) {
                    result++;
                    moved = true;
                }
            }
            return result;
        } else {
            // Each figure stands for an equal share of maxStrength, e.g. maxStrength 100 and 5
            // figures give 20 each; strength 55 gives (100 - 55) / 20 = 2 killed.
            int sizeOfGroup = maxHealth / unitCount;
            int killedUnits = (maxHealth - health) / sizeOfGroup;
            // Regained strength never revives figures; the count only grows.
            if (killedUnits < unitsKilled) {
                return 0;
            }

            result = (byte) (killedUnits - unitsKilled);
            unitsKilled = (byte) killedUnits;

            if (result > 0) {
                moved = true;
            }
            return result;
        }
    }

    private void counterAttackAll(GameUnit defender, byte index) {
        // All living figures attack the first living figure of the defender in the given slot,
        // with no removals.
        GameScreen.moveAction.add(this, index);
        for (int idx = 0; idx < units.length; idx++) {
            if ((units[idx].state != 2)
            && (units[idx].state != 4)) {
                AnimatedUnit unit = null;
                for (int child = 0; child < defender.units.length; child++) {
                    unit = defender.units[child];
                    if ((unit.state != 2)
                    && (unit.state != 4)) {
                        units[idx].addEvent(new UnitOrder(units[idx], unit, false), index);
                        break;
                    }
                }
            }
            moved = true;
        }
    }

    public final void resetTurn() {
        pathDirty = false;
        pathPending = false;
        nearbyEntities = null;
        reachMap = null;
    }

    /** recompute the reachability map from current position */
    public final void loadReach() {
        reachMap = Mid.gameScreen.computeMoveCostMap(this.column, this.row, this);
    }

    /** recompute nearby entity list */
    public final void loadNearby() {
        nearbyEntities = tileMap.collectTargetsFrom(this);
    }

    /**
     * compute and store the discrete path from reachMap
     * for the given destination.
     */
    public final void planPath(byte toX, byte toY) {
        // A destination equal to the current tile means no path.
        if ((toX == this.column) && (toY == this.row)) {
            path = null;
            return;
        }

        // compute reach map from this unit's current position
        if (reachMap == null) {
            reachMap = Mid.gameScreen.computeMoveCostMap(this.column, this.row, this);
        }

        // verify this tile is reachable
        int index = toX + (toY * tileMap.width);
        // Only tiles with a cost from 1 to moveRange can be reached.
        if ((reachMap[index] > moveRange) || (reachMap[index] <= 0)) {
            path = null;
            return;
        }

        try {
            path = Mid.gameScreen.tracePath(reachMap, toX, toY);
        } catch (Exception e) {
            // path computation failed - treat as unreachable
            e.printStackTrace();
            path = null;
        }
    }

    /**
     * plans a path to the destination and shortens it where the map
     * allows a direct move from a tile on the way
     */
    public final void planRoute(byte wx, byte wy)
    {
        // compute the path to the destination first
        planPath(wx, wy);
        if(path == null)
        {
            return;
        }
        int last = 0;
        boolean found = false;
        Object[] move = null;
        byte tx, ty;
        // a direct move from the current tile replaces the whole path
        if (!(found = (Boolean) (move = tileMap.tryMove(this.column, this.row, wx, wy, (byte)0, true))[0]))
        {
            // find the first tile on the path with a direct move to the destination
            for (int i = 0; i < path.length - 1; i++)
            {
                tx = (byte) (path[i] % tileMap.width);
                ty = (byte) (path[i] / tileMap.width);
                if (!(found = (Boolean) (move = tileMap.tryMove(tx, ty, wx, wy, (byte)0, true))[0]))
                {
                    last = i;
                }
                else
                {
                    last = i;
                    break;
                }
            }
        }
        else
        {
            path = new int[]{wx + (wy * tileMap.width)};
            return;
        }


        // When no tile on the way allows a direct move, the planned path stays as it is.
        if (!found)
        {
            return;
        }

        // keep the tiles of the move for which the map returns units
        Vector tiles = (Vector)move[1];
        Vector keptTiles = new Vector();
        for (int i = 0; i < tiles.size(); i++)
        {
            Integer tile = (Integer)tiles.elementAt(i);
            Vector units = null;
            if((units = tileMap.getUnitsAtKey(this, tile)) != null)
            {
                keptTiles.addElement(tile);
            }
        }
        // New path: the path up to index last, then the kept tiles of the direct move, then the
        // destination, e.g. last 2 with 1 kept tile gives 3 + 1 + 1 = 5 entries.
        int[] p = new int[last + keptTiles.size() + 2];
        for (int i = 0; i <= last; i++)
        {
            p[i] = path[i];
        }
        for (int i = 0; i < keptTiles.size(); i++)
        {
            Integer tile = (Integer)keptTiles.elementAt(i);
            // Kept tiles are packed keys with x in the low byte and y above it; they are converted
            // back to a map index x + y * width.
            p[i + last + 1] = tile.byteValue() + (byte) (tile.intValue() >>> 8) * tileMap.width;
        }

        // tile number
        p[last + keptTiles.size() + 1] = wx + (wy * tileMap.width);
        path = p;
    }

    /** releases the figures and references held by this unit */
    public final void dispose() {
        attackers = null;
        rangeTiles = null;
        reachMap = null;
        path = null;
        nearbyEntities = null;
        for (int idx = 0; idx < units.length; idx++) {
            // Figures are removed from the renderer before the references are dropped, so they are
            // no longer drawn.
            Renderer.removeObject(units[idx], tileMap.width);
            units[idx] = null;
        }
        units = null;
        super.releaseImage();
    }

    /** can we heal this turn? */
    public final boolean canRest() {
        if (this.hasRested) {
            return false;
        }
        // Types 4 and 5 never rest.
        if ((kind == 4)
        || (kind == 5)) {
            return false;
        }
        // Only a unit below full strength can rest.
        if (health < maxHealth) {
            return true;
        }
        return false;
    }

    public final boolean isInfantry() {
        if (unitClass() == 1) {
            return false;
        }
        return true;
    }

    /** lowers the target's morale, joins its attackers and queues attacks on it */
    public final void engage(GameUnit target) {
        if (target != null) {
            // Morale is reduced by the engage penalty and clamped at zero.
            target.morale -= engagePenalty();
            if (target.morale < 0) {
                target.morale = 0;
            }
            // Joining the target's attackers makes this unit follow up when the target moves or
            // fights.
            target.attackers.addElement(this);
            GameScreen.moveAction.add(this, (byte) 0);
            for (int idx = 0; idx < units.length; idx++) {
                if ((units[idx].state != 2)
                && (units[idx].state != 4)) {
                    AnimatedUnit unit = null;
                    for (int num = 0; num < target.units.length; num++) {
                        unit = target.units[num];
                        if ((unit.state != 2)
                        && (unit.state != 4)) {
                            units[idx].addEvent(new UnitOrder(units[idx], unit, false), (byte) 0);
                            break;
                        }
                    }
                }
                moved = true;
            }
        }
    }

    /** morale taken from an engaged unit, by thirds of this unit's strength */
    private byte engagePenalty() {
        // Penalty by thirds of strength, e.g. maxStrength 90 gives a third of 30, so strength 45
        // gives band 1 and a penalty of 35; full strength gives band 3 and 50. maxStrength below 3
        // gives a third of zero and the division fails.
        int third = maxHealth / 3;
        switch (health / third) {
            case 0:
                return 20;
            case 1:
                return 35;
            default:
                return 50;
        }
    }

    /** morale level by thirds: 0 lowest, 3 full */
    private byte moraleLevel() {
        // With maxMorale 100 a third is 33, so morale 100 gives level 3, 70 gives 2 and 40 gives
        // 1.
        int third = maxMorale / 3;
        switch (morale / third) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    }

    public final void prepareMove(byte direction) {
        computeRange(direction, (byte) 3);
    }

    public final void beginMove(byte direction) {
        selected = true;
        counterAttacked = false;

        // The range is computed with mode 3 before the unit is registered with the map.
        computeRange(direction, (byte) 3);
        tileMap.registerUnit(this);
    }

    public final void endMove() {
        if (selected) {
            selected = false;
            tileMap.unregisterUnit(this);
        }
        rangeTiles = null;
    }

    /** collects the tiles within the attack range on one side (0 up, 1 right, 2 down, 3 left) */
    public final void computeRange(byte direction, byte mode) {
        int total = 0;
        // Each ring i holds 2i + 1 tiles on one side, e.g. range 2 gives 3 + 5 = 8 slots.
        for (int idx = 1; idx <= attackRange; idx++) {
            total += (idx * 2) + 1;
        }
        short[] temp = new short[total];
        for (int idx = 0; idx < total; idx++) {
            temp[idx] = -1;
        }

        int end, coordX, yCoord, x, y, count = 0;

        switch (direction) {
            case 0:
                for (int idx = 1; idx <= attackRange; idx++) {
                    x = this.column - idx;
                    // Up: each ring is the row idx above, from x - idx to x + idx; the loop ends
                    // at the top edge.
                    if ((y = this.row - idx) < 0) {
                        break;
                    }

                    end = x + (idx * 2);
                    for (int c = x; c <= end; c++) {
                        // Columns off the map are skipped without ending the ring.
                        if ((c < 0) || (c >= tileMap.width)) {
                            continue;
                        }

                        // Only tiles the map allows in the given mode are kept, so count may be
                        // below total.
                        if (tileMap.canMoveTo(this.column, this.row, (byte) c, (byte) y, mode, false)) {
                            temp[count] = (short) (c + (y * tileMap.width));
                            count++;
                        }
                    }
                }
                break;
            case 1:
                for (int idx = 1; idx <= attackRange; idx++) {
                    // Right: each ring is the column idx to the right, spanning rows from y - idx
                    // to y + idx.
                    x = this.column + idx;
                    yCoord = this.row - idx;
                    if (x >= tileMap.width) {
                        break;
                    }

                    end = yCoord + (idx * 2);
                    for (int c = yCoord; c <= end; c++) {
                        if ((c < 0) || (c >= tileMap.height)) {
                            continue;
                        }

                        if (tileMap.canMoveTo(this.column, this.row, (byte) x, (byte) c, mode, false)) {
                            temp[count] = (short) (x + (c * tileMap.width));
                            count++;
                        }
                    }
                }
                break;
            case 2:
                for (int idx = 1; idx <= attackRange; idx++) {
                    coordX = this.column - idx;
                    // Down: the loop ends once the row reaches the map height.
                    if ((yCoord = this.row + idx) == tileMap.height) {
                        break;
                    }

                    end = coordX + (idx * 2);
                    for (int c = coordX; c <= end; c++) {
                        if ((c < 0) || (c >= tileMap.width)) {
                            continue;
                        }
                        if (tileMap.canMoveTo(this.column, this.row, (byte) c, (byte) yCoord, mode, false)) {
                            temp[count] = (short) (c + (yCoord * tileMap.width));
                            count++;
                        }
                    }
                }
                break;
            case 3:
                // Left: each ring is the column idx to the left, spanning rows from y - idx to y +
                // idx.
                for (int idx = 1; idx <= attackRange; idx++) {
                    coordX = this.column - idx;
                    yCoord = this.row - idx;
                    if (coordX < 0) {
                        break;
                    }

                    end = yCoord + (idx * 2);
                    for (int c = yCoord; c <= end; c++) {
                        if ((c < 0) || (c >= tileMap.height)) {
                            continue;
                        }

                        if (tileMap.canMoveTo(this.column, this.row, (byte) coordX, (byte) c, mode, false)) {
                            temp[count] = (short) (coordX + (c * tileMap.width));
                            count++;
                        }
                    }
                }
                break;
        }

        if (rangeTiles != null) {
            rangeTiles = null;
        }

        // rangeTiles is trimmed to the tiles actually kept.
        rangeTiles = new short[count];
        System.arraycopy(temp, 0, rangeTiles, 0, count);
    }

    public final void startTurn() {
        turnActive = true;
        // For the human side (currentSide) the hint message is shown once all units are ready,
        // unless the hint is already visible or hints are turned off.
        if (!Renderer.hintVisible && side == GameScreen.currentSide) {
            Renderer.hintVisible = tileMap.allUnitsReady();
            if(Renderer.hintVisible && Mid.hintsEnabled)
            {
                Mid.gameScreen.player.clearMessage();
                Mid.gameScreen.player.showMessage(TextResources.endTurnHint, -1L);
            }
        }
        // Engagements end and morale is restored to the maximum at the start of the side's turn.
        attackers.removeAllElements();
        morale = maxMorale;
        Mid.gameScreen.player.refresh();
    }

    public final void endTurn() {
        turnActive = false;
        if (selected) {
            counterAttacked = false;
        }

        // a resting unit regains a fifth of its maximum strength
        if (needsHeal) {
            // Resting restores a fifth of maxStrength, e.g. 10 for maxStrength 50, capped at the
            // maximum.
            health += maxHealth / 5;
            if (health > maxHealth) {
                health = maxHealth;
            }
            needsHeal = false;
        }
        attackers.removeAllElements();
    }

    public final void updateTile() {
        this.level = tileMap.getTileDefense(this.column, this.row);
    }

    /** 0 for the infantry types 0-3, 1 for the vehicle types 4 and 5 */
    public final byte unitClass() {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 0;
            case 4:
            case 5:
                return 1;
        }
        // Unknown types count as close combat.
        return 0;
    }

    public final boolean isInRange(byte x, byte y) {
        // The range is a square around the unit, so diagonal tiles at distance attackRange count
        // as in range.
        if ((this.column - attackRange <= x) && (this.column + attackRange >= x)
        && (this.row - attackRange <= y) && (this.row + attackRange >= y)) {
            int dx = Math.abs(this.column - x);
            int dy = Math.abs(this.row - y);

            // The unit's own tile is never in range.
            if ((dx < 1) && (dy < 1)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void notifyNeighbors() {
        Vector units;

        // Units covering this one counterattack at slot 0, then units along the path counterattack
        // in the slot of the path step where they meet it; path must be set.
        if ((units = tileMap.getCoveringUnits(this)) != null) {
            for (int idx = 0; idx < units.size(); idx++) {
                GameUnit board = (GameUnit) units.elementAt(idx);
                board.counterAttack(this, (byte) 0);
            }
        }
        for (int idx = 0; idx < path.length; idx++) {
            Vector unitSet;

            if ((unitSet = tileMap.getUnitsAtTile(this, (byte) (path[idx] % tileMap.width), (byte) (path[idx] / tileMap.width))) != null) {
                for (int num = 0; num < unitSet.size(); num++) {
                    GameUnit attacker = (GameUnit) unitSet.elementAt(num);
                    attacker.counterAttack(this, (byte) idx);
                }
            }
        }
    }

    public final String toString() {
        return getName(side, kind);
    }

    public static final String getName(byte side, byte unit) {
        if (side == GameScreen.alliedSide) {
            switch (unit) {
                case 0:
                    return TextResources.name0;
                case 1:
                    return TextResources.name1;
                case 2:
                    return TextResources.name2;
                case 3:
                    return TextResources.name3;
                case 4:
                    return TextResources.name4;
                case 5:
                    return TextResources.name5;
            }
        } else {
            switch (unit) {
                case 0:
                    // Enemy types 0 to 3 use their own names only when short names are enabled,
                    // otherwise the player names.
                    return Mid.useShortNames?TextResources.name6: getName(GameScreen.alliedSide, unit);
                case 1:
                    return Mid.useShortNames?TextResources.name1: getName(GameScreen.alliedSide, unit);
                case 2:
                    return Mid.useShortNames?TextResources.name7: getName(GameScreen.alliedSide, unit);
                case 3:
                    return Mid.useShortNames?TextResources.name3: getName(GameScreen.alliedSide, unit);
                case 4:
                    return TextResources.name8;
                case 5:
                    return TextResources.name9;
            }
        }

        return "UNKNOWN";
    }

    /**
     * stat indexes the slots strength 0, attack 1, defense 2, move range 3, attack range 4, and 5.
     */
    public static final int getStat(byte side, byte type, byte stat) {
        if (alliedUnitStats == null) {
            loadUnitData();
        }

        if (side == GameScreen.alliedSide) {
            return alliedUnitStats[type][stat];
        }
        return axisUnitStats[type][stat];
    }

    public final void markHealing() {
        needsHeal = true;
        hasRested = true;

        if (selected) {
            selected = false;
            tileMap.unregisterUnit(this);
            rangeTiles = null;
        }
    }

    public final boolean isNotMachineGun() {
        if (kind == 2) {
            return false;
        }
        return true;
    }

    public final byte calculateDamage(GameUnit enemy) {
        byte damage = 0,
        temp;
        if (enemy.unitClass() == 1) {
            // Against a class 1 enemy the base is this unit's defense value, otherwise its attack
            // value, as a percentage of the enemy's maxStrength.
            damage = (byte) GameScreen.mulDiv(100, defensePower, enemy.maxHealth);
        } else {
            damage = (byte) GameScreen.mulDiv(100, attackPower, enemy.maxHealth);
        }
        // The result is reduced by the enemy's tile defense as a percentage and then scaled by
        // this unit's remaining strength.
        damage = (byte) GameScreen.mulDiv(damage, (100 - enemy.level), 100);
        temp = (byte) GameScreen.mulDiv(damage, health, maxHealth);

        // check for overflow
        damage = (temp > 100) || (temp < 0) ? 100 : temp;
        return damage;
    }

    public static byte animFrame = 0;
    public static byte healthBarY = 10;
    public static byte bounceOffset = 0;

    /** draws a unit icon with its group size, animated while the game animates */
    public static final void drawUnit(Graphics g, int xAnim, int yAnim, byte unit, byte side, byte number) {
        if (Mid.gameScreen.blink) {
            // The offset cycles 0, 6, 12, 18, 24 and back while the game animates.
            bounceOffset += 6;
            if (bounceOffset >= 30) {
                bounceOffset = 0;
            }
        }
        g.setClip(xAnim - 15, yAnim - 15, 30, 30);
        g.drawImage(GameScreen.terrainImages[6], xAnim - 15 - 60,
                yAnim + 15 - bounceOffset, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameScreen.terrainImages[6], xAnim - 15 - 60,
                yAnim + 15 - bounceOffset, Graphics.TOP | Graphics.LEFT);
        // repeating frame sequence
        if (Mid.gameScreen.blink) {
            // Types 4 and 5 always show frame 0; the others cycle frames 0 to 3.
            animFrame++;
            if ((unit == 5) || (unit == 4)) {
                animFrame = 0;
            } else if (animFrame > 3) {
                animFrame = 0;
            }
        } else {
            if ((unit == 5) || (unit == 4)) {
                animFrame = 0;
            }
        }


        Image sprite = null;
        short[] frames = null;

        switch (unit) {
            case 3:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.bazookaAmericanImage;
                    frames = AnimatedUnit.bazookaAmericanFrames;
                } else {
                    sprite = GameScreen.bazookaGermanImage;
                    frames = AnimatedUnit.bazookaGermanFrames;
                }
                break;
            case 0:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.soldierAmericanImage;
                    frames = AnimatedUnit.soldierAmericanFrames;
                } else {
                    sprite = GameScreen.soldierGermanImage;
                    frames = AnimatedUnit.soldierGermanFrames;
                }
                break;
            case 1:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.sniperAmericanImage;
                    frames = AnimatedUnit.sniperAmericanFrames;
                } else {
                    sprite = GameScreen.sniperGermanImage;
                    frames = AnimatedUnit.sniperGermanFrames;
                }
                break;
            case 2:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.machineGunAmericanImage;
                    frames = AnimatedUnit.machineGunAmericanFrames;
                } else {
                    sprite = GameScreen.machineGunGermanImage;
                    frames = AnimatedUnit.machineGunGermanFrames;
                }
                break;
            case 4:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.stuartImage;
                    frames = AnimatedUnit.stuartFrames;
                } else {
                    sprite = GameScreen.pumaImage;
                    frames = AnimatedUnit.pumaFrames;
                }
                break;
            case 5:
                if (side == GameScreen.alliedSide) {
                    sprite = GameScreen.shermanImage;
                    frames = AnimatedUnit.shermanFrames;
                } else {
                    sprite = GameScreen.panzerImage;
                    frames = AnimatedUnit.panzerFrames;
                }
                break;
        }
        short frameStart = 0, frameEnd = 0;
        // Frame table entries are pixel offsets in the sprite strip; the frame width is the
        // distance to a neighbouring entry.
        frameStart = frames[animFrame];
        if ((animFrame - 1) >= 0) {
            if (frames[animFrame - 1] > frameStart) {
                frameEnd = frames[animFrame - 1];
            } else if (frames[animFrame + 1] < frameStart) {
                frameEnd = frames[animFrame + 2];
            } else {
                frameEnd = frames[animFrame + 1];
            }
        } else {
            frameEnd = frames[animFrame + 1];
        }
        int halfWidth = (frameEnd - frameStart) >> 1;
        // The clip shows one frame width, and the sprite is shifted left by frameStart so that
        // frame lands under the clip.
        g.setClip(xAnim - halfWidth, yAnim + healthBarY - sprite.getHeight(), frameEnd - frameStart, sprite.getHeight());

        g.drawImage(sprite, xAnim - halfWidth - frameStart, yAnim + healthBarY, Graphics.BOTTOM | Graphics.LEFT);

        // A group size of 0 shows only a marker glyph; otherwise the glyph is drawn at the right
        // and the number at the left.
        if (number == 0) {
            int x = xAnim + 15 - Mid.iconFont.charWidth('\u0013');
            int y = yAnim - 15 - 1;
            Mid.iconFont.drawChar(g, '\u0013', x, y);
            return;
        }
        int x = 0, y = 0;
        x = xAnim + 15 - Mid.iconFont.charWidth('\u0014');
        y = yAnim - 15 - 1;

        Mid.iconFont.drawChar(g, '\u0014', x, y);

        Renderer.textBuffer = new StringBuffer();
        Renderer.textBuffer.append(number);
        Mid.iconFont.drawString(g, Renderer.textBuffer.toString(), xAnim - 15 + 1, y, Graphics.LEFT);

    }
}
