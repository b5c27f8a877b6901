/*
 * Models one battle objective in three forms: holding a tile, defeating a unit, or clearing the
 * opposing sites. The type code selects the form, and items holds the target in a single element
 * (or nothing for elimination). checkDeath, checkEnd and countHits each test one form's condition
 * and call finish. finish marks the objective done. For the player's side it also shows a dialog
 * built from buildMessage, applyAction and getReward, and it always asks the map to check the
 * endgame. init must set the shared world before any of these run.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A mission objective: holding a position, defeating a given unit,
 * or eliminating all opposing units.
 * On completion a dialog with the reward is shown to the player
 * and the endgame state is checked.
 */
public final class Item {

    // 0 = hold a position, 1 = defeat a unit, 2 = eliminate all opposing units
    byte type;

    // True once the objective is completed
    boolean done;

    // Action performed on completion (3 moves the unit standing on the objective, the player's own in his turn, to tileX, tileY)
    byte action;

    // Number of consecutive checks the position must be held (countHits)
    byte hitTarget;

    // Consecutive checks the position has been held
    byte hitCount;

    byte extra;

    // Side the objective belongs to
    byte owner;

    // Type 0: one Integer (column | row << 8); type 1: the target Tile
    Vector items = new Vector(1);

    // Destination used by action 3
    byte tileX;
    byte tileY;

    // Shared tile map reference, set once during init
    static TileMap world;

          /**
           * Elimination form; items stays empty, which is safe because getTileX and getTileY
           * return -1 for type 2 without reading it.
           */
          public Item(byte owner) {
            // Elimination objective (type 2)
            this.tileX = -1;
            this.tileY = -1;
            this.done = false;
            this.hitCount = 0;
            this.type = (byte)2;
            this.action = (byte)0;
            this.owner = owner;
            this.extra = 0;
        }

    public Item(byte x, byte y, byte hitTarget, byte action, byte owner, byte extra) {
        // Position objective (type 0)
        this.tileX = -1;
        this.tileY = -1;
        this.type = (byte)0;
        this.action = action;
        this.hitTarget = hitTarget;
        // Packs the tile into one key, so x=3, y=5 gives 3 | 1280 = 1283; countHits compares this
        // key against tileMap keys, and getTileX/getTileY unpack it.
        items.addElement(new Integer(x | y << 8));
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * Keeps the Tile reference itself, so checkDeath reads its current health and
     * getTileX/getTileY follow its current column and row.
     */
    public Item(Tile tile, byte action, byte owner, byte extra) {
        // Unit objective (type 1)
        this.tileX = -1;
        this.tileY = -1;
        this.type = (byte)1;
        this.action = action;
        items.addElement(tile);
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * Must run after Mid.gameScreen.map exists, since finish, applyAction, checkEnd and
     * buildUnitName all read world.
     */
    public static void init() {
        Item.world = Mid.gameScreen.map;
    }

    /**
     * Only meaningful for type 1: on type 0 element 0 is an Integer and the cast throws, and on
     * type 2 items is empty.
     */
    public final void checkDeath() {
        Tile tile = (Tile) items.elementAt(0);
        // complete the objective once the target unit is dead
        if (tile.health <= 0) {
            finish();
        }
    }

    public final void checkEnd() {
        // A player-owned objective completes when secondSites is empty; any other owner's
        // objective completes when firstSites is empty.
        if (owner == BattleCanvas.playerSide) {
            if  ( world.secondSites.size() == 0) {
                finish();
            }
        } else {
            if  (world.firstSites.size() == 0) {
                finish();
            }
        }

    }

    /**
     * Counts consecutive calls for the owner's side in which the packed tile is a key of tileMap;
     * other sides' calls leave the count untouched. With hitTarget 3, three occupied checks in a
     * row finish on the third, and any miss resets the count to 0.
     */
    public final void countHits(Hashtable tileMap, byte side) {
        if (side == owner) {
            if (tileMap.containsKey((Integer) items.elementAt(0))) {
                hitCount++;
                if (hitCount == hitTarget) {
                    finish();
                }
            } else {
                hitCount = 0;
            }
        }
    }

    /**
     * Only action 3 has an effect; every path returns "", so it adds no text to the dialog
     * message.
     */
    private String applyAction() {
        Unit unit;
        switch (action) {
            case 3: {
                if ((unit = Item.world.getOpponentSite(this.getTileX(), this.getTileY())) != null) {
                    // Rebuilds the key as column | row << 8 so it matches the key under which the
                    // unit sits in firstSites.
                    Integer key = new Integer(unit.column | unit.row << 8);
                    Item.world.firstSites.remove(key);
                    Unit unit2 = new Unit(tileX, tileY, unit.kind, unit.side);
                    unit.clearImage();
                    unit2.column = tileX;
                    unit2.row = tileY;
                    key = new Integer(unit2.column | unit2.row << 8);
                    // The new unit is stored under the destination key, so later lookups find it
                    // at tileX, tileY.
                    Item.world.firstSites.put(key, unit2);
                    Mid.gameScreen.panel.showPanel(unit2);
                    // Set before endPlayerTurn so the flag is already true while that call runs.
                    BattleCanvas.resetOnTurnEnd = true;
                    Mid.gameScreen.endPlayerTurn();
                }
                break;

            }
        }
        return "";
    }

    private byte getReward() {
        byte reward;
        // Only the player's side earns a bonus, looked up by objective type; finish calls this
        // only on that side.
        if (owner == BattleCanvas.playerSide) {
            reward = BattleCanvas.supplyBonus(type);
        } else {
            reward = 0;
        }
        return reward;
    }

    /**
     * Every message ends in "! \n\n", so the reward text appended by finish starts after a blank
     * line.
     */
    private String buildMessage() {
        switch (type) {
            case 1: {
                return new StringBuffer().append(buildUnitName()).append(Strings.unitObjectiveSuffix).append("! \n\n").toString();
            }
            case 0: {
                return new StringBuffer().append(buildUnitName()).append(Strings.positionObjectiveSuffix).append("! \n\n").toString();
            }
            case 2: {
                return new StringBuffer().append(Strings.eliminationPrefix).append(" ").append(Strings.eliminationTarget).append(" ").append(Strings.unitObjectiveSuffix).append("! \n\n").toString();
            }
        }
        // Default case: generic message
        return new StringBuffer().append(Strings.genericObjectivePrefix).append(" ").append(Strings.genericObjectiveSuffix).append("! \n\n").toString();
    }

    public final void finish() {
        // Marked done first, so paintObjective stops drawing the marker even when no dialog is
        // shown.
        this.done = true;

        // Show reward dialog to the player controlling this side
        if (owner == BattleCanvas.playerSide) {
            // Message order is type text, action text, reward number, then the label; because
            // applyAction runs here, action 3 is carried out only for player-owned objectives.
            String msg = new StringBuffer().append(buildMessage())
                .append(applyAction()).append(getReward())
                .append(" ").append(Strings.rewardLabel).append(".").toString();
            GameMenu.showDialog(Strings.objectiveDialogTitle, msg);
            GameMenu.resumePending = true;
        }

        // Runs for every owner, so an opponent's objective can end the game without any dialog.
        Item.world.checkEndgame();
    }

    /**
     * Kind values mirror the type codes 0 to 2; any other value yields "INVALID".
     */
    static String describeKind(int kind) {
        switch (kind) {
            case 2: {
                return new StringBuffer().append(Strings.unitObjectiveName).append(" ").append(Strings.eliminationPrefix).append(" ").append(Strings.eliminationDetail).toString();
            }
            case 1: {
                return new StringBuffer().append(Strings.unitObjectiveName).append(" ").append(Strings.unitObjectiveDetail).toString();
            }
            case 0: {
                return Strings.positionObjectiveName;
            }
        }
        return "INVALID";
    }

    public final byte getTileX() {
        // column of the objective, -1 if it has none
        switch (type) {
            case 2: {
                return -1;
            }
            case 1: {
                return ((Tile)items.elementAt(0)).column;
            }
            case 0: {
                Integer i = (Integer)items.elementAt(0);
                // byteValue keeps the low 8 bits, so 1283 gives column 3.
                return i.byteValue();
            }
        }
        return -1;
    }

    public final byte getTileY() {
        // row of the objective, -1 if it has none
        switch (type) {
            case 2: {
                return -1;
            }
            case 1: {
                return ((Tile)items.elementAt(0)).row;
            }
            case 0: {
                Integer i = (Integer)items.elementAt(0);

                int d = i.intValue();
                // Shifting 1283 right by 8 gives row 5.
                return (byte) (d >>> 8);
            }
        }
        return -1;
    }

    public final void paint(Graphics g, Renderer r) {
        switch (type) {
            // Elimination objectives have no tile, so nothing is drawn.
            case 2: {
                break;
            }
            default: {
                paintObjective(g, getTileX(), getTileY(), r);
                break;
            }
        }

    }

    /**
     * objectiveImage holds two frames side by side. The clip is half its width, and for sideB the
     * image is shifted left by half to show the right frame. With a 40x20 image at tile (2,1) and
     * no scroll, the clip starts at 60+15-10 = 65, 35 and is 20 wide.
     */
    private void paintObjective(Graphics g, byte x, byte y, Renderer r) {
        int xshift;
        if (!done) {
            xshift = 0;
            if (owner == BattleCanvas.sideB) {
                xshift = BattleCanvas.objectiveImage.getWidth() >> 1;
            }

            g.setClip(x * 30 - r.scrollX + 15 - (BattleCanvas.objectiveImage.getWidth() >> 2), y * 30 - r.scrollY + 15 - (BattleCanvas.objectiveImage.getHeight() >> 1), BattleCanvas.objectiveImage.getWidth() >> 1, BattleCanvas.objectiveImage.getHeight());
            // Anchor 20 is Graphics.TOP | LEFT, so the coordinates give the image's top-left
            // corner.
            g.drawImage(BattleCanvas.objectiveImage, x * 30 - r.scrollX + 15 - (BattleCanvas.objectiveImage.getWidth() >> 2) - xshift, y * 30 - r.scrollY + 15 - (BattleCanvas.objectiveImage.getHeight() >> 1), 20);
        }
    }

    public final String toString() {
        String id = "";
        switch (type) {
            case 2: {
                // elimination objective
                break;
            }
            case 1: {
                id = Strings.unitObjectiveName;
                break;
            }
            case 0: {
                id = Strings.positionObjectiveName;
                break;
            }
        }
        // For type 2 the id stays empty, so the result is a single space.
        return id + " ";
    }

        /**
         * Names whatever is on the objective's tile, falling back to a fixed name when getTile
         * returns null; buildMessage calls it only for types 0 and 1.
         */
        private String buildUnitName() {
            String substring;
            Tile t;
            if ((t = Item.world.getTile(getTileX(), getTileY())) != null) {
                substring = t.toString() + " ";
            } else {
                substring = Strings.fallbackUnitName + " ";
            }
            return substring;
        }
}
