import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    // The camera's position in tile coordinates, representing the top-left corner of the view.
    public byte viewTileX;
    public byte viewTileY;

    // The number of tiles visible on the screen.
    public byte viewWidthTiles;
    public byte viewHeightTiles;
    public int unitCount = 0;

    // The camera's absolute position in pixels from the world's origin.
    public int cameraX;
    public int cameraY;

    private long nextAnimTickAt = 0L;

    // The cursor's position in tile coordinates.
    public byte cursorTileX;
    public byte cursorTileY;

    private byte animFrame = 0;
    // The camera's scroll step per update, in fixed-point format.
    private static final int scrollThreshold = GameScreen.toFixed(10);

    private String tileDescription = "";
    private boolean hasDescription = false;
    public String messageText = "";
    public long messageExpiry;

    private boolean popupAtBottom = true;
    private byte[] cursorInfo = new byte[2];

    // The popup's animation state: sliding in, sliding out, hidden or fully shown.
    public byte popupState = PopupHidden;
    // The target X-coordinate for the popup animation.
    public int popupTargetX;
    // The current X-coordinate of the popup.
    public int popupX;
    private int popupWidth;
    private int popupHeight;

    private byte[] unitStats = new byte[3];
    private String popupText;
    private boolean popupIsPlayer = true;

    // The minimap's drawing offset inside the minimap image.
    private int minimapOffsetX;
    private int minimapOffsetY;

    public static boolean hintVisible = false;
    // A flag that tracks if a message box is currently on the screen.
    public boolean messageVisible = false;
    public boolean wasBlocked = false;

    private long messageTimeout = 0L;

    // The popup is sliding into view.
    private static final byte PopupShowing = 0;
    // The popup is sliding out of view.
    private static final byte PopupHiding = 1;
    // The popup is hidden.
    private static final byte PopupHidden = 2;
    // The popup is fully shown.
    private static final byte PopupShown = 3;

    // String buffer used for drawing text and symbols to the screen.
    public static StringBuffer textBuffer;

    // An array of vectors used to spatially partition the game world for efficient rendering.
    public static Vector[] tileBuckets;
    // A reference to the main game logic class.
    public GameScreen game;
    // The unit under the cursor.
    public GameUnit focusUnit;
    // Visual effects drawn every frame.
    public static Vector effects = new Vector();
    // A static reference to the main tile map.
    public static TileMap map;
    // A flag indicating that the viewport dimensions need to be recalculated.
    public boolean needsRefresh = true;

    public Renderer(GameScreen game) {
        this.game = game;
        viewTileX = 0;
        viewTileY = 0;
        cursorTileX = 0;
        cursorTileY = 0;
    }

    public final void bindMap() {
        map = Mid.gameScreen.map;
    }

    private void computeViewSize() {
        viewWidthTiles = (byte) ((GameScreen.canvasWidth / 30) + 1);
        viewHeightTiles = (byte) ((GameScreen.canvasHeight / 30) + 1);

        needsRefresh = false;
        refresh();
    }

    public static final void allocateBuckets(byte width, byte height) {
        if (tileBuckets != null) {
            tileBuckets = null;
            System.gc();
        }
        tileBuckets = new Vector[width * height];
        for (int i = 0; i < tileBuckets.length; i++) {
            tileBuckets[i] = new Vector(6);
        }
    }

    public static final void addUnit(Unit object, byte mapWidth) {
        int index = object.column + object.row * mapWidth;
        tileBuckets[index].insertElementAt(object, 0);
    }

    public static final void addObjectSorted(AnimatedUnit unit, byte mapWidth) {
        byte column = (byte) (GameScreen.fixedToInt(unit.posX) / 30);
        byte row = (byte) (GameScreen.fixedToInt(unit.posY) / 30);
        Vector bucket = tileBuckets[column + row * mapWidth];

        for (int i = 0; i < bucket.size(); i++) {
            Object element;
            if (!((element = bucket.elementAt(i)) instanceof Unit)) {
                AnimatedUnit other;
                if ((other = (AnimatedUnit) element).state != 4 && other.state != 2) {
                    if (unit.state == 4 || unit.state == 2) {
                        bucket.insertElementAt(unit, i);
                        return;
                    }

                    if (other.posY > unit.posY) {
                        bucket.insertElementAt(unit, i);
                        return;
                    }
                } else if ((unit.state == 4 || unit.state == 2) && other.posY > unit.posY) {
                    bucket.insertElementAt(unit, i);
                    return;
                }
            }
        }

        bucket.addElement(unit);
    }

    public static final void removeObject(AnimatedUnit unit, byte mapWidth) {
        byte column = (byte) (GameScreen.fixedToInt(unit.posX) / 30);
        byte row = (byte) (GameScreen.fixedToInt(unit.posY) / 30);
        Vector bucket;
        (bucket = tileBuckets[column + row * mapWidth]).removeElement(unit);
    }

    public static final void relocateObject(AnimatedUnit unit) {
        byte column = (byte) (GameScreen.fixedToInt(unit.posX) / 30);
        byte row = (byte) (GameScreen.fixedToInt(unit.posY) / 30);
        Vector bucket;
        if ((bucket = tileBuckets[column + row * map.width]).contains(unit)) {
            // Re-sort the unit if its draw order no longer matches its Y position.
            int index;
            Object previous;
            if ((index = bucket.indexOf(unit)) > 0 && (previous = bucket.elementAt(index - 1)) instanceof AnimatedUnit
                    && ((AnimatedUnit) previous).posY > unit.posY) {
                bucket.removeElementAt(index);
                addObjectSorted(unit, map.width);
                return;
            }

            Object next;
            if (index < bucket.size() - 1 && (next = bucket.elementAt(index + 1)) instanceof AnimatedUnit
                    && ((AnimatedUnit) next).posY > unit.posY) {
                bucket.removeElementAt(index);
                addObjectSorted(unit, map.width);
                return;
            }
        } else {
            // The unit entered a new tile: add it there and remove it from the neighbouring tile it came from.
            addObjectSorted(unit, map.width);
            if (row > 0) {
                int first;
                int last;
                if (column == 0) {
                    first = 0;
                    last = 1;
                } else if (column == map.width - 1) {
                    first = column - 1;
                    last = column;
                } else {
                    first = column - 1;
                    last = column + 1;
                }

                for (int x = first; x <= last; x++) {
                    Vector neighbour;
                    if ((neighbour = tileBuckets[x + (row - 1) * map.width]).contains(unit)) {
                        neighbour.removeElement(unit);
                        return;
                    }
                }
            }

            if (row < map.height - 1) {
                int first;
                int last;
                if (column == 0) {
                    first = 0;
                    last = 1;
                } else if (column == map.width - 1) {
                    first = column - 1;
                    last = column;
                } else {
                    first = column - 1;
                    last = column + 1;
                }

                for (int x = first; x <= last; x++) {
                    Vector neighbour;
                    if ((neighbour = tileBuckets[x + (row + 1) * map.width]).contains(unit)) {
                        neighbour.removeElement(unit);
                        return;
                    }
                }
            }

            if (column == 0) {
                Vector neighbour;
                if ((neighbour = tileBuckets[column + 1 + row * map.width]).contains(unit)) {
                    neighbour.removeElement(unit);
                    return;
                }
            } else if (column == map.width - 1) {
                Vector neighbour;
                if ((neighbour = tileBuckets[column - 1 + row * map.width]).contains(unit)) {
                    neighbour.removeElement(unit);
                    return;
                }
            } else {
                Vector right;
                if ((right = tileBuckets[column + 1 + row * map.width]).contains(unit)) {
                    right.removeElement(unit);
                    return;
                }

                Vector left;
                if ((left = tileBuckets[column - 1 + row * map.width]).contains(unit)) {
                    left.removeElement(unit);
                    return;
                }
            }
        }
    }

    public final void paintTiles(Graphics g) {
        try {
            if (needsRefresh) {
                computeViewSize();
            }

            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);

            for (int j = 0; j <= viewHeightTiles; j++) {
                for (int i = 0; i <= viewWidthTiles && j + viewTileY < map.height
                        && i + viewTileX < map.width; i++) {
                    byte tile = map.tiles[(j + viewTileY) * map.width + (i + viewTileX)];
                    g.setClip((i + viewTileX) * 30 - cameraX, (j + viewTileY) * 30 - cameraY, 30, 30);
                    drawTileImage(tile, i, j, g);
                }
            }
        } catch (Throwable e) {
            DebugMidlet.log("inside the Renderer.paintTiles " + e);
        }
    }

    private void drawTileImage(byte tile, int column, int row, Graphics g) {
        byte frame;
        int sheet;
        if (tile < 5) {
            frame = tile;
            sheet = 0;
        } else if (tile < 17) {
            frame = (byte) (tile - 5);
            sheet = 1;
        } else if (tile < 29) {
            frame = (byte) (tile - 17);
            sheet = 2;
        } else if (tile < 51) {
            frame = (byte) (tile - 29);
            sheet = 3;
        } else if (tile < 54) {
            frame = (byte) (tile - 51);
            sheet = 4;
        } else if (tile < 66) {
            frame = (byte) (tile - 54);
            sheet = 5;
        } else {
            frame = (byte) (tile - 66);
            sheet = 6;
        }

        g.drawImage(GameScreen.terrainImages[sheet], (column + viewTileX) * 30 - cameraX - frame * 30,
                (row + viewTileY) * 30 - cameraY, 20);
    }

    private void drawTileColor(byte tile, int x, int y, int size, Graphics g) {
        int color = 0;

        if (tile < 5) {
            if (tile == 3) {
                color = 7830865;
            } else if (tile == 0) {
                color = 15191450;
            } else if (tile == 2) {
                color = 8881281;
            } else if (tile == 1) {
                color = 5854028;
            } else if (tile == 4) {
                color = 7965853;
            }
        } else if (tile < 17) {
            color = 15191450;
        } else if (tile < 29) {
            color = 15191450;
        } else if (tile < 51) {
            color = 7965853;
        } else if (tile < 54) {
            color = 7830865;
        } else if (tile < 66) {
            color = 7965853;
        } else {
            color = 13347959;
        }

        int previousColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, size, size);
        g.setColor(previousColor);
    }

    public final void paintSelectedUnitOverlays(Graphics g) {
        try {
            if (this.game.selectedUnit != null) {
                if (this.game.selectedUnit.selected) {
                    if (GameScreen.getState() == 11) {
                        if (this.game.selectedUnit.rangeTiles != null) {
                            this.game.selectedUnit.drawRange(g, this);
                        }
                    } else {
                        if (!this.game.selectedUnit.pathDirty) {
                            this.game.selectedUnit.drawStatus(g, this, true);
                        }

                        this.game.selectedUnit.drawTargets(g, this);
                    }
                } else if (this.game.selectedUnit.rangeTiles != null) {
                    this.game.selectedUnit.drawRange(g, this);
                } else {
                    if (!this.game.selectedUnit.pathDirty) {
                        this.game.selectedUnit.drawStatus(g, this, true);
                    }

                    this.game.selectedUnit.drawTargets(g, this);
                }
            }
        } catch (Throwable e) {
            DebugMidlet.log("Inside the Renderer.paintCurSelUnitOverlays: " + e);
        }

    }

    public final void paintObjectsAndUnits(Graphics g) {
        try {
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);

            for (int i = 0; i <= viewHeightTiles; i++) {
                for (int j = viewWidthTiles; j >= 0 && i + viewTileY < map.height; j--) {
                    if (j + viewTileX < map.width) {
                        Vector bucket = tileBuckets[(i + viewTileY) * map.width + (j + viewTileX)];

                        Object element;
                        for (int k = 0; k < bucket.size() && (element = bucket.elementAt(k)) != null; k++) {
                            if (element instanceof Unit) {
                                Unit object;
                                (object = (Unit) element).draw(g, this);
                            } else {
                                AnimatedUnit unit;
                                (unit = (AnimatedUnit) element).draw(g, this);
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            DebugMidlet.log("inside the Renderer.paintGameObjectsAndUnits " + e);
        }
    }

    public final void paintBuildings(Graphics g) {
        try {
            for (int i = 0; i <= viewHeightTiles; i++) {
                for (int j = viewWidthTiles; j >= 0; j--) {
                    Integer key = new Integer(j + viewTileX | i + viewTileY << 8);
                    GameUnit unit;
                    if ((unit = (GameUnit) map.playerUnits.get(key)) != null) {
                        unit.drawStatus(g, this, true);
                    } else {
                        GameUnit enemy;
                        if ((enemy = (GameUnit) map.enemyUnits.get(key)) != null) {
                            enemy.drawStatus(g, this, false);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            return;
        }
    }

    public final void paintOverlays(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            Missile m;
            (m = (Missile) effects.elementAt(i)).render(g, this);
        }

    }

    public final void paintRange(Graphics g, byte orientation) {
        int spreadX = 0;
        int spreadY = 0;
        switch (orientation) {
            case 0:
                spreadY = 2;
                break;
            case 1:
                spreadX = 2;
                break;
            default:
                break;
        }

        for (int x = cursorTileX - spreadX; x <= cursorTileX + spreadX; x++) {
            if (x >= 0 && x < map.width) {
                for (int y = cursorTileY - spreadY; y <= cursorTileY + spreadY; y++) {
                    if (y >= 0 && y < map.height) {
                        GameUnit.drawSprite(g, GameScreen.attackOverlayImage, x, y, this);
                    }
                }
            }
        }

    }

    public final void paintCursorSprite(Graphics g, byte frame) {
        for (int i = 0; i < map.animations.size(); i++) {
            Missile m;
            (m = (Missile) map.animations.elementAt(i)).render(g, this);
        }

        int frameOffset = 0;
        if (frame == 1) {
            frameOffset = GameScreen.airstrikeImage.getWidth() >> 1;
        }

        g.setClip(map.cursorX - cameraX,
                map.cursorY - cameraY - GameScreen.airstrikeImage.getHeight(),
                GameScreen.airstrikeImage.getWidth() >> 1, GameScreen.airstrikeImage.getHeight());
        g.drawImage(GameScreen.airstrikeImage, map.cursorX - cameraX - frameOffset,
                map.cursorY - cameraY, 36);
    }

    public final void paintItems(Graphics g) {
        try {
            for (int i = 0; i < map.orders.size(); i++) {
                Mission o;
                (o = (Mission) map.orders.elementAt(i)).draw(g, this);
            }

        } catch (Throwable e) {
            return;
        }
    }

    public final void centerOnPoint(ObjectLayers layer) {
        if (layer == null) {
            centerOnCursor();
            return;
        }
        int[] position;
        if ((position = layer.centroid()) == null) {
            centerOnCursor();
            return;
        }
        scrollTowards(position[0] - (GameScreen.canvasWidth >> 1),
                position[1] - (GameScreen.canvasHeight >> 1), scrollThreshold);
        clampCamera();
        syncTileFromPixel();
    }

    public final void centerOnCursor() {
        scrollTowards(cursorTileX * 30 + 15 - (GameScreen.canvasWidth >> 1),
                cursorTileY * 30 + 15 - (GameScreen.canvasHeight >> 1), scrollThreshold);
        clampCamera();
        syncTileFromPixel();
    }

    private void scrollTowards(int targetX, int targetY, int advanceSpeed) {
        if (GameScreen.fixedDistance(GameScreen.toFixed(targetX),
                GameScreen.toFixed(targetY),
                GameScreen.toFixed(this.cameraX),
                GameScreen.toFixed(this.cameraY)) < advanceSpeed) {
            this.cameraX = targetX;
            this.cameraY = targetY;
            return;
        }
        int angle = GameScreen.fixedAngleFromVector(GameScreen.toFixed(targetX) - GameScreen.toFixed(this.cameraX),
                GameScreen.toFixed(targetY) - GameScreen.toFixed(this.cameraY));

        this.cameraX += GameScreen.fixedToInt(GameScreen.fixedMul(GameScreen.fixedCos(angle), advanceSpeed));
        this.cameraY -= GameScreen.fixedToInt(GameScreen.fixedMul(GameScreen.fixedSin(angle), advanceSpeed));
    }

    private void syncTileFromPixel() {
        this.viewTileX = (byte) (this.cameraX / 30);
        this.viewTileY = (byte) (this.cameraY / 30);
    }

    public final void moveToObject(GameUnit unit) {
        // Exit the method if the unit is null.
        if (unit == null) {
            return;
        }
        // Update the cursor's X position if the unit's X position is within the map bounds.
        if (unit.column >= 0 && unit.column < map.width) {
            this.cursorTileX = unit.column;
        }
        // Update the cursor's Y position if the unit's Y position is within the map bounds.
        if (unit.row >= 0 && unit.row < map.height) {
            this.cursorTileY = unit.row;
        }
        // Calculate the camera's position to center the view on the new cursor position.
        this.cameraX = this.cursorTileX * 30 + 15 - (GameScreen.canvasWidth >> 1);
        this.cameraY = this.cursorTileY * 30 + 15 - (GameScreen.canvasHeight >> 1);
        // Clamp the camera to ensure it stays within the map's boundaries.
        clampCamera();
        // Synchronize the camera's tile coordinates with its pixel position.
        syncTileFromPixel();
    }

    private void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > map.width * 30 - GameScreen.canvasWidth) {
            this.cameraX = map.width * 30 - GameScreen.canvasWidth;
        }

        int maxCameraY = map.height * 30 - GameScreen.canvasHeight;
        if (GameScreen.getState() != 4 && GameScreen.getState() != 15) {
            maxCameraY += Menu.footerHeight;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
            return;
        }
        if (this.cameraY > maxCameraY) {
            this.cameraY = maxCameraY;
        }

    }

    public final void paintCursor(Graphics g) {
        try {
            int cursorX = this.cursorTileX * 30 - 1;
            int cursorY = this.cursorTileY * 30 - 1;
            // 0: plain cursor, 1: reachable tile, 2: target under the cursor.
            int mode = 0;

            // Set the graphics clipping region to the size of the cursor.
            g.setClip(cursorX - cameraX, cursorY - cameraY, 32, 32);

            // Advance the two-frame animation every 300 ms.
            if (System.currentTimeMillis() > nextAnimTickAt + 300L) {
                animFrame++;
                nextAnimTickAt = System.currentTimeMillis();
                if (animFrame == 2) {
                    animFrame = 0;
                }
            }

            // Determine the cursor mode from what is under the cursor.
            if (game.selectedUnit != null) {
                if (game.selectedUnit.unitClass() != 1 && game.selectedUnit.kind != 3) {
                    if (getEnemyUnit() == null && GameScreen.getState() != 3) {
                        if (game.selectedUnit.reachMap != null
                                && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.gameScreen.map.width] <= game.selectedUnit.moveRange
                                && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.gameScreen.map.width] > 0) {
                            mode = 1;
                        }
                    } else if (game.selectedUnit.nearbyEntities.contains(this.focusUnit)) {
                        mode = 2;
                    }
                } else {
                    Unit object;
                    if ((object = map.getTileInfo(this.cursorTileX, this.cursorTileY)) != null
                            && game.selectedUnit.nearbyEntities.contains(object)) {
                        mode = 2;
                    } else if (getEnemyUnit() != null
                            && game.selectedUnit.nearbyEntities.contains(this.focusUnit)) {
                        mode = 2;
                    } else if (game.selectedUnit.reachMap != null
                            && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.gameScreen.map.width] <= game.selectedUnit.moveRange
                            && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.gameScreen.map.width] > 0) {
                        mode = 1;
                    }
                }
            }

            // Draw the cursor image using the calculated mode and animation frame.
            g.drawImage(GameScreen.cursorImage,
                    cursorX - cameraX - (animFrame + mode * 2) * 32,
                    cursorY - cameraY, 20);

            // Show the percentage for a target under the cursor.
            if (unitStats[2] > -1 && this.focusUnit != null && mode == 2) {
                textBuffer = new StringBuffer();
                textBuffer.append(unitStats[2]);
                textBuffer.append("%");
                Mid.iconFont.drawString(g, textBuffer.toString(), cursorX - cameraX + 15,
                        cursorY - cameraY + 15 - Mid.iconFont.height / 2);
            }

        } catch (Throwable e) {
            return;
        }
    }

    public final void paintTurnBanner(Graphics g) {
        int y = computePopupY();

        Mid.smallFont.drawString(g, new StringBuffer().append(unitCount)
                .append(" ")
                .append(TextResources.moraleWord)
                .toString(), GameScreen.canvasWidth >> 1, y);
        if (System.currentTimeMillis() > this.messageTimeout) {
            this.messageVisible = false;
        }

    }

    public final void showToast() {
        this.clearMessage();
        this.messageVisible = true;
        this.messageTimeout = System.currentTimeMillis() + 2000L;
        this.wasBlocked = false;
    }

    public final void prepareHelp(int x, int size) {
        try {
            int cell = size / map.height;
            this.minimapOffsetX = size - map.width * cell - cell * 2;
            this.minimapOffsetY = size - map.height * cell - cell * 2;
            if (GameScreen.helpImage == null) {
                GameScreen.helpImage = Image.createImage(size - this.minimapOffsetX, size - this.minimapOffsetY);
            }

            this.minimapOffsetX = cell;
            this.minimapOffsetY = cell;
            Graphics mg;
            (mg = GameScreen.helpImage.getGraphics()).setColor(0);
            mg.fillRect(0, 0, GameScreen.helpImage.getWidth(), GameScreen.helpImage.getHeight());

            for (int column = 0; column < map.width; column++) {
                for (int row = 0; row < map.height; row++) {
                    this.drawTileColor(map.tiles[column + row * map.width], column * cell + this.minimapOffsetX, row * cell + this.minimapOffsetY, cell, mg);
                }
            }

            Enumeration objects = map.tileInfos.elements();

            while (objects.hasMoreElements()) {
                Unit object;
                byte tileY = (object = (Unit) objects.nextElement()).row;
                byte tileX = object.column;
                if (object.baseValue > 20) {
                    mg.setColor(204, 204, 204);
                    mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                    mg.setColor(125, 125, 125);
                    mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                }
            }

            Enumeration enemies = map.enemyUnits.elements();

            while (enemies.hasMoreElements()) {
                GameUnit enemy;
                byte tileY = (enemy = (GameUnit) enemies.nextElement()).row;
                byte tileX = enemy.column;
                mg.setColor(255, 0, 0);
                mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                mg.setColor(157, 8, 13);
                mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
            }

            Enumeration players = map.playerUnits.elements();

            while (players.hasMoreElements()) {
                GameUnit player;
                byte tileY = (player = (GameUnit) players.nextElement()).row;
                byte tileX = player.column;
                mg.setColor(0, 255, 0);
                mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                mg.setColor(0, 166, 80);
                mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
            }

            Enumeration orders = map.orders.elements();

            while (orders.hasMoreElements()) {
                Mission order;
                byte tileY = (order = (Mission) orders.nextElement()).getY();
                byte tileX = order.getX();
                if (order.player == GameScreen.currentSide) {
                    mg.setColor(255, 255, 0);
                    mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                }
            }

            mg.setColor(255, 255, 255);
            mg.drawRect(this.viewTileX * cell + this.minimapOffsetX, this.viewTileY * cell + this.minimapOffsetY, this.viewWidthTiles * cell, this.viewHeightTiles * cell);
        } catch (Throwable e) {
            return;
        }

    }

    public final void paintMarkers(Graphics g) {
        if (this.game.heldUnit == null) {
            return;
        }
        Enumeration paths = map.primaryPaths.elements();

        while (paths.hasMoreElements()) {
            byte[] step = (byte[]) paths.nextElement();
            GameUnit.drawSprite(g, GameScreen.overlayImage, step[0], step[1], this);
        }
    }

    public final void setCursorTile(GameUnit unit) {
        if (unit == null) {
            return;
        }

        if (unit.column >= 0 && unit.column < map.width) {
            this.cursorTileX = unit.column;
        }

        if (unit.row >= 0 && unit.row < map.height) {
            this.cursorTileY = unit.row;
        }

    }

    public final void moveCursorX(boolean right) {
        if (right) {
            if (this.cursorTileX < map.width - 1) {
                this.cursorTileX++;
            }
        } else if (this.cursorTileX > 0) {
            this.cursorTileX--;
        }

        refresh();
    }

    public final void moveCursorY(boolean down) {
        if (down) {
            if (this.cursorTileY < map.height - 1) {
                this.cursorTileY++;
            }
        } else if (this.cursorTileY > 0) {
            this.cursorTileY--;
        }

        refresh();
    }

    private void updatePopupSide() {
        if (isCursorInLowerHalf() == 1) {
            popupAtBottom = false;
            return;
        }
        popupAtBottom = true;
    }

    private void updatePopupContent() {
        if ((this.focusUnit = this.getAnyUnit()) != null && focusUnit.health > 0) {
            updatePopupUnit(focusUnit);
            return;
        }
        this.focusUnit = null;
        if (popupState != PopupHidden) {
            popupState = PopupHiding;
            popupTargetX = 0 - popupHeight - 2;
        }
    }

    public final String describeTile() {
        String description = "";
        Mission order;
        if ((order = map.findOrder(cursorTileX, cursorTileY)) != null && order.player == GameScreen.currentSide
                && !order.finished) {
            description = order.toString();
        }

        Unit object;
        if ((object = map.getTileInfo(this.cursorTileX, this.cursorTileY)) != null) {
            return new StringBuffer().append(description).append(object.toString()).toString();
        }

        return description;
    }

    public final void refreshTileInfo() {
        this.tileDescription = this.describeTile();
        if (tileDescription == "") {
            this.hasDescription = false;
        } else {
            this.hasDescription = true;
        }
        cursorInfo[0] = map.getMoveCost(this.cursorTileX, this.cursorTileY);
        cursorInfo[1] = map.getTileDefense(this.cursorTileX, this.cursorTileY);

    }

    public final GameUnit getOverlayAt() {
        return (GameUnit) map.playerUnits.get(new Integer(cursorTileX | cursorTileY << 8));
    }

    public final GameUnit getAnyUnit() {
        GameUnit unit;
        if ((unit = (GameUnit) map.playerUnits.get(new Integer(cursorTileX | cursorTileY << 8))) == null) {
            unit = (GameUnit) map.enemyUnits.get(new Integer(cursorTileX | cursorTileY << 8));
        }
        return unit;
    }

    public final GameUnit getEnemyUnit() {
        return (GameUnit) map.enemyUnits.get(new Integer(cursorTileX | cursorTileY << 8));
    }

    public final Unit getCellObject() {
        GameUnit enemy;
        if ((enemy = (GameUnit) map.enemyUnits
                .get(new Integer(cursorTileX | cursorTileY << 8))) != null) {
            return enemy;
        }

        return map.getTileInfo(cursorTileX, cursorTileY);
    }

    public final void paintCostLabel(Graphics g) {
        int labelWidth;
        boolean singleLine = true;
        if (GameScreen.commandType == 2) {
            singleLine = false;
            if (Mid.smallFont.stringWidth(TextResources.moveAnd) > Mid.smallFont.stringWidth(TextResources.attack)) {
                labelWidth = Mid.smallFont.stringWidth(TextResources.moveAnd) + 4 + 2 * Mid.iconFont.charWidth('\u0000');
            } else {
                labelWidth = Mid.smallFont.stringWidth(TextResources.attack) + 4 + 2 * Mid.iconFont.charWidth('\u0000');
            }
        } else if (GameScreen.commandType == 8) {
            singleLine = false;
            labelWidth = Mid.smallFont.stringWidth(TextResources.ambush) + 4 + 2 * Mid.iconFont.charWidth('\u0000');
        } else {
            labelWidth = Mid.smallFont.stringWidth(TextResources.commandNames[GameScreen.commandType]) + 4
                    + 2 * Mid.iconFont.charWidth('\u0000');
        }

        int labelY;
        if (singleLine) {
            labelY = cursorTileY * 30 + 15 - (Mid.smallFont.height >> 1);
        } else {
            labelY = cursorTileY * 30 + 15 - Mid.smallFont.height;
        }

        int labelX = cursorTileX * 30 + 15;
        if (cursorTileX == 0) {
            labelX = 2 + (labelWidth >> 1);
        } else if (cursorTileX == map.width - 1) {
            labelX = cursorTileX * 30 + 30 - 2 - (labelWidth >> 1);
        }

        if (singleLine) {
            Mid.smallFont.drawString(g, TextResources.commandNames[GameScreen.commandType], labelX - this.cameraX,
                    labelY - this.cameraY - 1);
        } else {
            if (GameScreen.commandType == 2) {
                Mid.smallFont.drawString(g, TextResources.moveAnd, labelX - this.cameraX,
                        labelY - this.cameraY - 1);
                int secondLineY = labelY + Mid.smallFont.height;
                Mid.smallFont.drawString(g, TextResources.attack, labelX - this.cameraX,
                        secondLineY - this.cameraY - 1);
            } else {
                Mid.smallFont.drawString(g, TextResources.set, labelX - this.cameraX,
                        labelY - this.cameraY - 1);
                int secondLineY = labelY + Mid.smallFont.height;
                Mid.smallFont.drawString(g, TextResources.ambush, labelX - this.cameraX,
                        secondLineY - this.cameraY - 1);
            }

            labelY = cursorTileY * 30 + 15 - Mid.smallFont.height / 2 - 0;
        }

        // Blinking arrows on both sides of the label.
        if (GameScreen.frameCount % 20 > 10) {
            Mid.iconFont.drawChar(g, '\u0000', labelX - (labelWidth >> 1) - this.cameraX,
                    labelY - this.cameraY);
            int rightArrowX = labelX + (labelWidth >> 1) - Mid.iconFont.charWidth('\u0001');
            Mid.iconFont.drawChar(g, '\u0001', rightArrowX - this.cameraX, labelY - this.cameraY);
        }

    }

    public final void paintDirectionArrows(Graphics g) {
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        if (!GameScreen.commandPending) {
            int markerX;
            int markerY;
            switch (this.game.selectedUnit.facing) {
                case 0:
                    markerX = cursorTileX * 30 + 15;
                    markerY = cursorTileY * 30;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0006');
                    Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
                    return;
                case 1:
                    markerX = cursorTileX * 30 + 30 - 1;
                    markerY = cursorTileY * 30 + 15 - Mid.iconFont.height / 2;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0005');
                    Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 8);
                    return;
                case 2:
                    markerX = cursorTileX * 30 + 15;
                    markerY = cursorTileY * 30 + 30 - Mid.iconFont.height;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0007');
                    Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
                    return;
                case 3:
                    markerX = cursorTileX * 30 + 1;
                    markerY = cursorTileY * 30 + 15 - Mid.iconFont.height / 2;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0004');
                    Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 4);
                    return;
                default:
                    return;
            }
        } else if (Mid.gameScreen.airstrikeOrientation == 1) {
            int markerX = cursorTileX * 30 + 1;
            int markerY = cursorTileY * 30 + 15 - Mid.iconFont.height / 2;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0004');
            Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 4);
            markerX = cursorTileX * 30 + 30 - 1;
            markerY = cursorTileY * 30 + 15 - Mid.iconFont.height / 2;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0005');
            Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 8);
        } else {
            int markerX = cursorTileX * 30 + 15;
            int markerY = cursorTileY * 30;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0006');
            Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
            markerX = cursorTileX * 30 + 15;
            markerY = cursorTileY * 30 + 30 - Mid.iconFont.height;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0007');
            Mid.iconFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
        }
    }

    public final void paintAll(Graphics g) {
        try {
            paintTurnInfo(g);
            paintBottomPanel(g);
            paintSoftKeys(g);
            paintPopup(g);
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            paintStatusBar(g);
            paintMessage(g);
        } catch (Throwable e) {
            return;
        }

    }

    public final void paintMessage(Graphics g) {
        if (messageText == "") {
            return;
        }

        if (System.currentTimeMillis() < this.messageExpiry && messageText != "") {
            int y = computePopupY();

            Mid.smallFont.drawString(g, this.messageText, GameScreen.canvasWidth >> 1, y);
        }
    }

    public final void paintPopup(Graphics g) {
        if (popupState == PopupHidden) {
            return;
        }

        if (GameScreen.hideHud) {
            return;
        }

        if (GameScreen.getState() == 12) {
            this.popupWidth = Mid.smallFont.height;
            popupHeight = focusUnit != null
                    ? Mid.iconFont.charWidth('\u001a') + Mid.smallFont.stringWidth(this.focusUnit.toString()) + 2
                    : 0;
        } else {
            this.popupWidth = Mid.smallFont.height + Mid.iconFont.height;
            popupHeight = Mid.iconFont.charWidth('\b') * 12 + 20;
        }

        switch (popupState) {
            case PopupShowing:
                this.popupX += 8;
                if (popupX > popupTargetX) {
                    popupX = popupTargetX;
                    popupState = PopupShown;
                }
                break;
            case PopupHiding:
                this.popupX -= 8;
                if (popupX < popupTargetX) {
                    popupState = PopupHidden;
                }
                break;
            default:
                break;
        }

        if (GameScreen.getState() == 12) {
            if (popupState != PopupHidden) {
                int y = popupAtBottom ? Menu.screenHeight
                        - Menu.footerHeight - 2 - this.popupWidth : 2;
                if (popupIsPlayer) {
                    Mid.iconFont.drawChar(g, '\u001a', this.popupX, y);
                } else {
                    Mid.iconFont.drawChar(g, '\u001b', this.popupX, y);
                }

                Mid.smallFont.drawString(g, this.popupText,
                        this.popupX + Mid.iconFont.charWidth('\u001a') + 1, y + 1 - 2, 4);
            }
            return;
        }

        int x = this.popupX;
        int y = popupAtBottom
                ? GameScreen.canvasHeight - Menu.footerHeight
                - this.popupWidth - 2
                : 2;
        if (popupIsPlayer) {
            Mid.iconFont.drawChar(g, '\u001a', x, y);
        } else {
            Mid.iconFont.drawChar(g, '\u001b', x, y);
        }

        Mid.smallFont.drawString(g, this.popupText,
                x + Mid.iconFont.charWidth('\u001a') + 1, y + 1 - 2, 4);
        drawHealthBar(g, x, y + Mid.smallFont.height, '\u001c', unitStats[0], unitStats[1]);
    }

    private void paintStatusBar(Graphics g) {
        if (GameScreen.hideHud) {
            return;
        }

        int x = GameScreen.canvasWidth - 2;
        int y;
        if (popupAtBottom) {
            y = Menu.screenHeight - Menu.footerHeight - 2 - Mid.iconFont.height;
            if (hasDescription) {
                y -= Mid.smallFont.height;
            }
        } else {
            y = 2;
        }

        if (hasDescription) {
            Mid.smallFont.drawString(g, this.tileDescription, x, y + (popupAtBottom ? 0 : 1), 8);
            y += Mid.smallFont.height;
        }

        textBuffer = new StringBuffer();
        textBuffer.append('B');
        textBuffer.append('E');
        textBuffer.append(cursorInfo[0]);
        textBuffer.append('E');
        textBuffer.append('\u001f');
        textBuffer.append('E');
        textBuffer.append(cursorInfo[1]);
        Mid.iconFont.drawString(g, textBuffer.toString(), x, y, 8);
    }

    private void updatePopupUnit(GameUnit unit) {
        unitStats[0] = unit.health;
        unitStats[1] = unit.maxHealth;
        if (this.game.selectedUnit != null && (GameScreen.getState() == 3 || GameScreen.getState() == 1)
                && unit.side != GameScreen.currentSide) {
            unitStats[2] = damagePercent(Mid.gameScreen.selectedUnit, unit);
        } else {
            unitStats[2] = -1;
        }

        this.popupText = unit.toString();
        this.popupIsPlayer = unit.side == GameScreen.alliedSide;
        if (popupState == PopupHidden) {
            this.popupHeight = Mid.iconFont.charWidth('\b') * 12 + 20;
            if (GameScreen.getState() == 12) {
                this.popupHeight = Mid.iconFont.charWidth('\u001a') + Mid.smallFont.stringWidth(this.popupText) + 2;
            }

            this.popupTargetX = 2;
            this.popupX = 0 - popupHeight - 2;
            popupState = PopupShowing;
            return;
        }
        if (popupState == PopupShown) {
            return;
        }
        this.popupTargetX = 2;
        popupState = PopupShowing;

    }

    public static final int drawHealthBar(Graphics g, int x, int y, char symbol, int value, int maxValue) {
        int top = y;
        int left = x;
        textBuffer = new StringBuffer();
        Mid.iconFont.drawChar(g, symbol, left, top);
        int percent;
        if ((percent = percentOf(value, maxValue)) == 0) {
            percent = 1;
        }

        int segments = percent / 10;
        textBuffer = new StringBuffer();
        if (value == 0) {
            textBuffer.append("0%");
        } else {
            // The bar's symbols depend on the remaining third.
            if (value > GameScreen.mulDiv(maxValue, 2, 3)) {
                textBuffer.append('\u000e');

                for (int i = 0; i < segments; i++) {
                    textBuffer.append('\u000f');
                }

                textBuffer.append('\u0010');
                textBuffer.append('E');
            } else if (value > GameScreen.mulDiv(maxValue, 1, 3)) {
                textBuffer.append('\u000b');

                for (int i = 0; i < segments; i++) {
                    textBuffer.append('\f');
                }

                textBuffer.append('\r');
                textBuffer.append('E');
            } else {
                textBuffer.append('\b');

                for (int i = 0; i < segments; i++) {
                    textBuffer.append('\t');
                }

                textBuffer.append('\n');
                textBuffer.append('E');
            }

            textBuffer.append(percent);
            textBuffer.append('%');
        }

        Mid.iconFont.drawString(g, textBuffer.toString(), x + 11, top, 4);
        return top + Mid.iconFont.height;
    }

    public static final int percentOf(int value, int maxValue) {
        if (value > maxValue) {
            return 100;
        }
        if (value <= 0) {
            return 0;
        }
        return GameScreen.mulDiv(100, value, maxValue);
    }

    public final void paintSoftKeys(Graphics g) {
        if (GameScreen.hideHud) {
            return;
        }

        if (!Menu.popupVisible) {
            Menu.drawFooterText(g, TextResources.menu.toUpperCase(), true);
            switch (GameScreen.getState()) {
                case 0:
                    if (hintVisible) {
                        Menu.updateBlink();
                        if (Menu.blinkOn) {
                            Menu.drawFooterText(g, TextResources.endTurnText, false);
                            return;
                        }
                        break;
                    }
                    Menu.drawFooterText(g, TextResources.endTurnText, false);
                    return;
                case 1:
                case 2:
                case 3:
                case 11:
                case 13:
                    Menu.drawFooterText(g, TextResources.cancel.toUpperCase(), false);
                    return;
                case 12:
                    if (Mid.gameScreen.heldUnit == null) {
                        Menu.drawFooterText(g, TextResources.start, false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final byte isCursorInLowerHalf() {
        if (this.cursorTileY >= map.height - (viewHeightTiles >> 1)) {
            return 1;
        }
        return 0;
    }

    public final void invalidate() {
        this.needsRefresh = true;
    }

    public final void showMessage(String message, long durationSeconds) {
        clearMessage();
        this.messageText = message;
        if (durationSeconds > 0L) {
            this.messageExpiry = System.currentTimeMillis() + durationSeconds * 1000L;
            return;
        }
        this.messageExpiry = 9223372036854775807L;

    }

    public final void clearMessage() {
        this.messageText = "";
        this.messageVisible = false;
    }

    private void paintTurnInfo(Graphics g) {
        if (GameScreen.hideHud) {
            return;
        }

        int y = popupAtBottom
                ? 2
                : Menu.screenHeight - Menu.footerHeight - 2 - Mid.iconFont.height;

        textBuffer = new StringBuffer();
        if (!GameScreen.tutorial) {
            textBuffer.append('"');
            textBuffer.append('E');
            textBuffer.append(Integer.toString(GameScreen.turnNumber));
        }

        if (map.bonusCount > 0) {
            textBuffer.append('E');
            textBuffer.append('A');
            textBuffer.append('E');
            textBuffer.append(Integer.toString(map.bonusCount));
        }

        Mid.iconFont.drawString(g, textBuffer.toString(), 2, y, 4);
    }

    public final void paintBottomPanel(Graphics g) {
        if (GameScreen.hideHud) {
            return;
        }

        int y = GameScreen.canvasHeight - Menu.footerHeight;
        if (Menu.selOptionImage == null) {
            Menu.selOptionImage = Mid.loadImage("/selOption.png");
        }

        Menu.drawFrame(g, Menu.selOptionImage, (byte) 20, 0, y,
                GameScreen.canvasWidth, Menu.footerHeight, true, true, false);
    }

    public final void refresh() {
        updatePopupSide();
        updatePopupContent();
        refreshTileInfo();
    }

    public final byte damagePercent(GameUnit attacker, GameUnit target) {
        return attacker.calculateDamage(target);
    }

    private int computePopupY() {
        updatePopupSide();
        int y;
        if (this.cursorTileY > 2) {
            y = 4 + Mid.smallFont.height;
            if (GameScreen.getState() != 12 && !popupAtBottom) {
                if (popupState != PopupHidden) {
                    y = 4 + this.popupWidth;
                } else if (hasDescription) {
                    y += Mid.smallFont.height;
                }
            }
        } else {
            y = Menu.screenHeight - Menu.footerHeight
                    - 4 - Mid.smallFont.height * 2;
            if (hasDescription || popupState != PopupHidden) {
                y -= Mid.smallFont.height;
            }
        }

        return y;
    }
}
