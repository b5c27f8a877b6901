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
    public int turnCount = 0;

    // The camera's absolute position in pixels from the world's origin.
    public int cameraX;
    public int cameraY;

    private long nextAnimTickAt = 0L;

    // The cursor's position in tile coordinates.
    public byte cursorTileX;
    public byte cursorTileY;

    private byte animFrame = 0;
    // The camera's scroll step per update, in fixed-point format.
    private static final int scrollThreshold = MathUtil.toFixed(10);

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

    public static boolean tooltipVisible = false;
    // A flag that tracks if a message box is currently on the screen.
    public boolean messageVisible = false;
    public boolean messageLocked = false;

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
    public MathUtil game;
    // The unit under the cursor.
    public GameUnit focusUnit;
    // Visual effects drawn every frame.
    public static Vector effects = new Vector();
    // A static reference to the main tile map.
    public static TileMap map;
    // A flag indicating that the viewport dimensions need to be recalculated.
    public boolean needsRefresh = true;

    public Renderer(MathUtil game) {
        this.game = game;
        viewTileX = 0;
        viewTileY = 0;
        cursorTileX = 0;
        cursorTileY = 0;
    }

    public final void bindMap() {
        map = Mid.game.map;
    }

    private void computeViewSize() {
        viewWidthTiles = (byte) ((MathUtil.screenWidth / 30) + 1);
        viewHeightTiles = (byte) ((MathUtil.screenHeight / 30) + 1);

        needsRefresh = false;
        refreshState();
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

    public static final void addUnit(Board object, byte mapWidth) {
        int index = object.tileX + object.tileY * mapWidth;
        Vector bucket;
        (bucket = tileBuckets[index]).insertElementAt(object, 0);
    }

    public static final void addObjectSorted(AnimatedUnit unit, byte mapWidth) {
        byte column = (byte) (MathUtil.toInt(unit.posX) / 30);
        byte row = (byte) (MathUtil.toInt(unit.posY) / 30);
        Vector bucket = tileBuckets[column + row * mapWidth];

        for (int i = 0; i < bucket.size(); i++) {
            Object element;
            if (!((element = bucket.elementAt(i)) instanceof Board)) {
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
        byte column = (byte) (MathUtil.toInt(unit.posX) / 30);
        byte row = (byte) (MathUtil.toInt(unit.posY) / 30);
        Vector bucket;
        (bucket = tileBuckets[column + row * mapWidth]).removeElement(unit);
    }

    public static final void relocateObject(AnimatedUnit unit) {
        byte column = (byte) (MathUtil.toInt(unit.posX) / 30);
        byte row = (byte) (MathUtil.toInt(unit.posY) / 30);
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

            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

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

        g.drawImage(MathUtil.terrainImages[sheet], (column + viewTileX) * 30 - cameraX - frame * 30,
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

    public final void paintSelectionOverlays(Graphics g) {
        try {
            if (this.game.selectedUnit != null) {
                if (this.game.selectedUnit.selected) {
                    if (MathUtil.getGameState() == 11) {
                        if (this.game.selectedUnit.focusTarget != null) {
                            this.game.selectedUnit.drawRange(g, this);
                        }
                    } else {
                        if (!this.game.selectedUnit.pathDirty) {
                            this.game.selectedUnit.drawStatus(g, this, map.tooltipFlag);
                        }

                        this.game.selectedUnit.drawTargets(g, this);
                    }
                } else if (this.game.selectedUnit.focusTarget != null) {
                    this.game.selectedUnit.drawRange(g, this);
                } else {
                    if (!this.game.selectedUnit.pathDirty) {
                        this.game.selectedUnit.drawStatus(g, this, map.tooltipFlag);
                    }

                    this.game.selectedUnit.drawTargets(g, this);
                }
            }
        } catch (Throwable e) {
            DebugMidlet.log("Inside the Renderer.paintCurSelUnitOverlays: " + e);
        }

    }

    public final void paintGameObjectsAndUnits(Graphics g) {
        try {
            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

            for (int i = 0; i <= viewHeightTiles; i++) {
                for (int j = viewWidthTiles; j >= 0 && i + viewTileY < map.height; j--) {
                    if (j + viewTileX < map.width) {
                        Vector bucket = tileBuckets[(i + viewTileY) * map.width + (j + viewTileX)];

                        Object element;
                        for (int k = 0; k < bucket.size() && (element = bucket.elementAt(k)) != null; k++) {
                            if (element instanceof Board) {
                                Board object;
                                (object = (Board) element).drawObject(g, this);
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

    public final void paintUnitStatus(Graphics g) {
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

    public final void paintEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            Missile m;
            (m = (Missile) effects.elementAt(i)).render(g, this);
        }

    }

    public final void paintCursorArea(Graphics g, byte orientation) {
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
                        GameUnit.drawSprite(g, MathUtil.areaImage, x, y, this);
                    }
                }
            }
        }

    }

    public final void paintFocusMarker(Graphics g, byte frame) {
        for (int i = 0; i < map.animations.size(); i++) {
            Missile m;
            (m = (Missile) map.animations.elementAt(i)).render(g, this);
        }

        int frameOffset = 0;
        if (frame == 1) {
            frameOffset = MathUtil.pinImage.getWidth() >> 1;
        }

        g.setClip(map.focusX - cameraX,
                map.focusY - cameraY - MathUtil.pinImage.getHeight(),
                MathUtil.pinImage.getWidth() >> 1, MathUtil.pinImage.getHeight());
        g.drawImage(MathUtil.pinImage, map.focusX - cameraX - frameOffset,
                map.focusY - cameraY, 36);
    }

    public final void paintOrders(Graphics g) {
        try {
            for (int i = 0; i < map.orders.size(); i++) {
                Order o;
                (o = (Order) map.orders.elementAt(i)).draw(g, this);
            }

        } catch (Throwable e) {
            return;
        }
    }

    public final void centerOn(ActorScheduler layer) {
        if (layer == null) {
            centerOnCursor();
            return;
        }
        int[] position;
        if ((position = layer.averageLayerPosition()) == null) {
            centerOnCursor();
            return;
        }
        scrollTowards(position[0] - (MathUtil.screenWidth >> 1),
                position[1] - (MathUtil.screenHeight >> 1), scrollThreshold);
        clampCamera();
        syncTileFromPixel();
    }

    public final void centerOnCursor() {
        scrollTowards(cursorTileX * 30 + 15 - (MathUtil.screenWidth >> 1),
                cursorTileY * 30 + 15 - (MathUtil.screenHeight >> 1), scrollThreshold);
        clampCamera();
        syncTileFromPixel();
    }

    private void scrollTowards(int targetX, int targetY, int advanceSpeed) {
        if (MathUtil.distance(MathUtil.toFixed(targetX),
                MathUtil.toFixed(targetY),
                MathUtil.toFixed(this.cameraX),
                MathUtil.toFixed(this.cameraY)) < advanceSpeed) {
            this.cameraX = targetX;
            this.cameraY = targetY;
            return;
        }
        int angle = MathUtil.angleTo(MathUtil.toFixed(targetX) - MathUtil.toFixed(this.cameraX),
                MathUtil.toFixed(targetY) - MathUtil.toFixed(this.cameraY));

        this.cameraX += MathUtil.toInt(MathUtil.mulFixed(MathUtil.cos(angle), advanceSpeed));
        this.cameraY -= MathUtil.toInt(MathUtil.mulFixed(MathUtil.sin(angle), advanceSpeed));
    }

    private void syncTileFromPixel() {
        this.viewTileX = (byte) (this.cameraX / 30);
        this.viewTileY = (byte) (this.cameraY / 30);
    }

    public final void selectUnit(GameUnit unit) {
        // Exit the method if the unit is null.
        if (unit == null) {
            return;
        }
        // Update the cursor's X position if the unit's X position is within the map bounds.
        if (unit.tileX >= 0 && unit.tileX < map.width) {
            this.cursorTileX = unit.tileX;
        }
        // Update the cursor's Y position if the unit's Y position is within the map bounds.
        if (unit.tileY >= 0 && unit.tileY < map.height) {
            this.cursorTileY = unit.tileY;
        }
        // Calculate the camera's position to center the view on the new cursor position.
        this.cameraX = this.cursorTileX * 30 + 15 - (MathUtil.screenWidth >> 1);
        this.cameraY = this.cursorTileY * 30 + 15 - (MathUtil.screenHeight >> 1);
        // Clamp the camera to ensure it stays within the map's boundaries.
        clampCamera();
        // Synchronize the camera's tile coordinates with its pixel position.
        syncTileFromPixel();
    }

    private void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > map.width * 30 - MathUtil.screenWidth) {
            this.cameraX = map.width * 30 - MathUtil.screenWidth;
        }

        int maxCameraY = map.height * 30 - MathUtil.screenHeight;
        if (MathUtil.getGameState() != 4 && MathUtil.getGameState() != 15) {
            maxCameraY += MenuScreen.bottomMargin;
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
                if (game.selectedUnit.healthLevel() != 1 && game.selectedUnit.state != 3) {
                    if (getEnemyUnit() == null && MathUtil.gameMode != 3) {
                        if (game.selectedUnit.reachMap != null
                                && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.game.map.width] <= game.selectedUnit.moveRange
                                && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.game.map.width] > 0) {
                            mode = 1;
                        }
                    } else if (game.selectedUnit.nearbyEntities.contains(this.focusUnit)) {
                        mode = 2;
                    }
                } else {
                    Board object;
                    if ((object = map.getTileInfo(this.cursorTileX, this.cursorTileY)) != null
                            && game.selectedUnit.nearbyEntities.contains(object)) {
                        mode = 2;
                    } else if (getEnemyUnit() != null
                            && game.selectedUnit.nearbyEntities.contains(this.focusUnit)) {
                        mode = 2;
                    } else if (game.selectedUnit.reachMap != null
                            && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.game.map.width] <= game.selectedUnit.moveRange
                            && game.selectedUnit.reachMap[this.cursorTileX + this.cursorTileY * Mid.game.map.width] > 0) {
                        mode = 1;
                    }
                }
            }

            // Draw the cursor image using the calculated mode and animation frame.
            g.drawImage(MathUtil.cursorImage,
                    cursorX - cameraX - (animFrame + mode * 2) * 32,
                    cursorY - cameraY, 20);

            // Show the percentage for a target under the cursor.
            if (unitStats[2] > -1 && this.focusUnit != null && mode == 2) {
                textBuffer = new StringBuffer();
                textBuffer.append(unitStats[2]);
                textBuffer.append("%");
                Mid.symbolFont.drawString(g, textBuffer.toString(), cursorX - cameraX + 15,
                        cursorY - cameraY + 15 - Mid.symbolFont.height / 2);
            }

        } catch (Throwable e) {
            return;
        }
    }

    public final void paintTurnBanner(Graphics g) {
        int y = computePopupY();

        Mid.textFont.drawString(g, new StringBuffer().append(turnCount)
                .append(" ")
                .append(Strings.turnWord)
                .toString(), MathUtil.screenWidth >> 1, y);
        if (System.currentTimeMillis() > this.messageTimeout) {
            this.messageVisible = false;
        }

    }

    public final void showMessageNow() {
        this.messageVisible = true;
        this.messageTimeout = System.currentTimeMillis() + 2000L;
        this.messageLocked = false;
        this.clearMessage();
    }

    public final void drawMinimap(int x, int size) {
        try {
            int cell = size / map.height;
            this.minimapOffsetX = size - map.width * cell - cell * 2;
            this.minimapOffsetY = size - map.height * cell - cell * 2;
            if (MathUtil.minimapImage == null) {
                MathUtil.minimapImage = Image.createImage(size - this.minimapOffsetX, size - this.minimapOffsetY);
            }

            this.minimapOffsetX = cell;
            this.minimapOffsetY = cell;
            Graphics mg;
            (mg = MathUtil.minimapImage.getGraphics()).setColor(0);
            mg.fillRect(0, 0, MathUtil.minimapImage.getWidth(), MathUtil.minimapImage.getHeight());

            for (int column = 0; column < map.width; column++) {
                for (int row = 0; row < map.height; row++) {
                    this.drawTileColor(map.tiles[column + row * map.width], column * cell + this.minimapOffsetX, row * cell + this.minimapOffsetY, cell, mg);
                }
            }

            Enumeration objects = map.objects.elements();

            while (objects.hasMoreElements()) {
                Board object;
                byte tileY = (object = (Board) objects.nextElement()).tileY;
                byte tileX = object.tileX;
                if (object.visibility > 20) {
                    mg.setColor(204, 204, 204);
                    mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                    mg.setColor(125, 125, 125);
                    mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                }
            }

            Enumeration enemies = map.enemyUnits.elements();

            while (enemies.hasMoreElements()) {
                GameUnit enemy;
                byte tileY = (enemy = (GameUnit) enemies.nextElement()).tileY;
                byte tileX = enemy.tileX;
                mg.setColor(255, 0, 0);
                mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                mg.setColor(157, 8, 13);
                mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
            }

            Enumeration players = map.playerUnits.elements();

            while (players.hasMoreElements()) {
                GameUnit player;
                byte tileY = (player = (GameUnit) players.nextElement()).tileY;
                byte tileX = player.tileX;
                mg.setColor(0, 255, 0);
                mg.fillRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
                mg.setColor(0, 166, 80);
                mg.drawRect(tileX * cell + this.minimapOffsetX, tileY * cell + this.minimapOffsetY, cell, cell);
            }

            Enumeration orders = map.orders.elements();

            while (orders.hasMoreElements()) {
                Order order;
                byte tileY = (order = (Order) orders.nextElement()).tileY();
                byte tileX = order.tileX();
                if (order.kind == MathUtil.neutralId) {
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

    public final void paintPaths(Graphics g) {
        if (this.game.markers == null) {
            return;
        }
        Enumeration paths = map.primaryPaths.elements();

        while (paths.hasMoreElements()) {
            byte[] step = (byte[]) paths.nextElement();
            GameUnit.drawSprite(g, MathUtil.destinationImage, step[0], step[1], this);
        }
    }

    public final void moveCursorToUnit(GameUnit unit) {
        if (unit == null) {
            return;
        }

        if (unit.tileX >= 0 && unit.tileX < map.width) {
            this.cursorTileX = unit.tileX;
        }

        if (unit.tileY >= 0 && unit.tileY < map.height) {
            this.cursorTileY = unit.tileY;
        }

    }

    public final void moveCursorHorizontally(boolean right) {
        if (right) {
            if (this.cursorTileX < map.width - 1) {
                this.cursorTileX++;
            }
        } else if (this.cursorTileX > 0) {
            this.cursorTileX--;
        }

        refreshState();
    }

    public final void moveCursorVertically(boolean down) {
        if (down) {
            if (this.cursorTileY < map.height - 1) {
                this.cursorTileY++;
            }
        } else if (this.cursorTileY > 0) {
            this.cursorTileY--;
        }

        refreshState();
    }

    private void updatePopupSide() {
        if (isCursorInLowerHalf() == 1) {
            popupAtBottom = false;
            return;
        }
        popupAtBottom = true;
    }

    private void updatePopupContent() {
        if ((this.focusUnit = this.getAnyUnit()) != null && focusUnit.attack > 0) {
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
        Order order;
        if ((order = map.findOrder(cursorTileX, cursorTileY)) != null && order.kind == MathUtil.neutralId
                && !order.revealed) {
            description = order.toString();
        }

        Board object;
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

    public final GameUnit getPlayerUnit() {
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

    public final Board getObjectAt() {
        GameUnit enemy;
        if ((enemy = (GameUnit) map.enemyUnits
                .get(new Integer(cursorTileX | cursorTileY << 8))) != null) {
            return enemy;
        }

        return map.getTileInfo(cursorTileX, cursorTileY);
    }

    public final void paintUnitHeader(Graphics g) {
        int labelWidth;
        boolean singleLine = true;
        if (MathUtil.language == 2) {
            singleLine = false;
            if (Mid.textFont.stringWidth(Strings.labelA) > Mid.textFont.stringWidth(Strings.labelB)) {
                labelWidth = Mid.textFont.stringWidth(new StringBuffer().append(Strings.labelA)
                        .append(4)
                        .append(2 * Mid.symbolFont.charWidth('\u0000'))
                        .toString());
            } else {
                labelWidth = Mid.textFont.stringWidth(new StringBuffer().append(Strings.labelB)
                        .append(4)
                        .append(2 * Mid.symbolFont.charWidth('\u0000'))
                        .toString());
            }
        } else if (MathUtil.language == 8) {
            singleLine = false;
            labelWidth = Mid.textFont.stringWidth(new StringBuffer().append(Strings.labelC)
                    .append(4)
                    .append(2 * Mid.symbolFont.charWidth('\u0000'))
                    .toString());
        } else {
            labelWidth = Mid.textFont.stringWidth(new StringBuffer().append(Strings.unitNames[MathUtil.language])
                    .append(4)
                    .append(2 * Mid.symbolFont.charWidth('\u0000'))
                    .toString());
        }

        int labelY;
        if (singleLine) {
            labelY = cursorTileY * 30 + 15 - (Mid.textFont.height >> 1);
        } else {
            labelY = cursorTileY * 30 + 15 - Mid.textFont.height;
        }

        int labelX = cursorTileX * 30 + 15;
        if (cursorTileX == 0) {
            labelX = 2 + (labelWidth >> 1);
        } else if (cursorTileX == map.width - 1) {
            labelX = cursorTileX * 30 + 30 - 2 - (labelWidth >> 1);
        }

        if (singleLine) {
            Mid.textFont.drawString(g, Strings.unitNames[MathUtil.language], labelX - this.cameraX,
                    labelY - this.cameraY - 1);
        } else {
            if (MathUtil.language == 2) {
                Mid.textFont.drawString(g, Strings.labelA, labelX - this.cameraX,
                        labelY - this.cameraY - 1);
                int secondLineY = labelY + Mid.textFont.height;
                Mid.textFont.drawString(g, Strings.labelB, labelX - this.cameraX,
                        secondLineY - this.cameraY - 1);
            } else {
                Mid.textFont.drawString(g, Strings.labelD, labelX - this.cameraX,
                        labelY - this.cameraY - 1);
                int secondLineY = labelY + Mid.textFont.height;
                Mid.textFont.drawString(g, Strings.labelC, labelX - this.cameraX,
                        secondLineY - this.cameraY - 1);
            }

            labelY = cursorTileY * 30 + 15 - Mid.textFont.height / 2 - 0;
        }

        // Blinking arrows on both sides of the label.
        if (MathUtil.frameCounter % 20 > 10) {
            Mid.symbolFont.drawSymbol(g, '\u0000', labelX - (labelWidth >> 1) - this.cameraX,
                    labelY - this.cameraY);
            int rightArrowX = labelX + (labelWidth >> 1) - Mid.symbolFont.charWidth('\u0001');
            Mid.symbolFont.drawSymbol(g, '\u0001', rightArrowX - this.cameraX, labelY - this.cameraY);
        }

    }

    public final void paintSelectionMarkers(Graphics g) {
        g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        if (!MathUtil.singleMode) {
            int markerX;
            int markerY;
            switch (this.game.selectedUnit.movesLeft) {
                case 0:
                    markerX = cursorTileX * 30 + 15;
                    markerY = cursorTileY * 30;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0006');
                    Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
                    return;
                case 1:
                    markerX = cursorTileX * 30 + 30 - 1;
                    markerY = cursorTileY * 30 + 15 - Mid.symbolFont.height / 2;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0005');
                    Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 8);
                    return;
                case 2:
                    markerX = cursorTileX * 30 + 15;
                    markerY = cursorTileY * 30 + 30 - Mid.symbolFont.height;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0007');
                    Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
                    return;
                case 3:
                    markerX = cursorTileX * 30 + 1;
                    markerY = cursorTileY * 30 + 15 - Mid.symbolFont.height / 2;
                    textBuffer = new StringBuffer();
                    textBuffer.append('\u0004');
                    Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 4);
                    return;
                default:
                    return;
            }
        } else if (Mid.game.mode == 1) {
            int markerX = cursorTileX * 30 + 1;
            int markerY = cursorTileY * 30 + 15 - Mid.symbolFont.height / 2;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0004');
            Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 4);
            markerX = cursorTileX * 30 + 30 - 1;
            markerY = cursorTileY * 30 + 15 - Mid.symbolFont.height / 2;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0005');
            Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY, 8);
        } else {
            int markerX = cursorTileX * 30 + 15;
            int markerY = cursorTileY * 30;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0006');
            Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
            markerX = cursorTileX * 30 + 15;
            markerY = cursorTileY * 30 + 30 - Mid.symbolFont.height;
            textBuffer = new StringBuffer();
            textBuffer.append('\u0007');
            Mid.symbolFont.drawString(g, textBuffer.toString(), markerX - cameraX, markerY - cameraY);
        }
    }

    public final void paintWorld(Graphics g) {
        try {
            paintTurnInfo(g);
            paintOptionsBar(g);
            paintTitle(g);
            paintPopup(g);
            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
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

            Mid.textFont.drawString(g, this.messageText, MathUtil.screenWidth >> 1, y);
        }
    }

    public final void paintPopup(Graphics g) {
        if (popupState == PopupHidden) {
            return;
        }

        if (MathUtil.hideHud) {
            return;
        }

        if (MathUtil.getGameState() == 12) {
            this.popupWidth = Mid.textFont.height;
            popupHeight = focusUnit != null
                    ? Mid.symbolFont.charWidth('\u001a') + Mid.textFont.stringWidth(this.focusUnit.toString()) + 2
                    : 0;
        } else {
            this.popupWidth = Mid.textFont.height + Mid.symbolFont.height;
            popupHeight = Mid.symbolFont.charWidth('\b') * 12 + 20;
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

        if (MathUtil.getGameState() == 12) {
            if (popupState != PopupHidden) {
                int y = popupAtBottom ? MenuScreen.screenHeight
                        - MenuScreen.bottomMargin - 2 - this.popupWidth : 2;
                if (popupIsPlayer) {
                    Mid.symbolFont.drawSymbol(g, '\u001a', this.popupX, y);
                } else {
                    Mid.symbolFont.drawSymbol(g, '\u001b', this.popupX, y);
                }

                Mid.textFont.drawString(g, this.popupText,
                        this.popupX + Mid.symbolFont.charWidth('\u001a') + 1, y + 1 - 2, 4);
            }
            return;
        }

        int x = this.popupX;
        int y = popupAtBottom
                ? MathUtil.screenHeight - MenuScreen.bottomMargin
                - this.popupWidth - 2
                : 2;
        if (popupIsPlayer) {
            Mid.symbolFont.drawSymbol(g, '\u001a', x, y);
        } else {
            Mid.symbolFont.drawSymbol(g, '\u001b', x, y);
        }

        Mid.textFont.drawString(g, this.popupText,
                x + Mid.symbolFont.charWidth('\u001a') + 1, y + 1 - 2, 4);
        drawHealthBar(g, x, y + Mid.textFont.height, '\u001c', unitStats[0], unitStats[1]);
    }

    private void paintStatusBar(Graphics g) {
        if (MathUtil.hideHud) {
            return;
        }

        int x = MathUtil.screenWidth - 2;
        int y;
        if (popupAtBottom) {
            y = MenuScreen.screenHeight - MenuScreen.bottomMargin - 2 - Mid.symbolFont.height;
            if (hasDescription) {
                y -= Mid.textFont.height;
            }
        } else {
            y = 2;
        }

        if (hasDescription) {
            Mid.textFont.drawString(g, this.tileDescription, x, y + (popupAtBottom ? 0 : 1)
                    - (Mid.textFont.height + 2) * 2, 8);
            y += Mid.textFont.height;
        }

        textBuffer = new StringBuffer();
        textBuffer.append('B');
        textBuffer.append('E');
        textBuffer.append(cursorInfo[0]);
        textBuffer.append('E');
        textBuffer.append('\u001f');
        textBuffer.append('E');
        textBuffer.append(cursorInfo[1]);
        Mid.symbolFont.drawString(g, textBuffer.toString(), x, y, 8);
    }

    private void updatePopupUnit(GameUnit unit) {
        unitStats[0] = unit.attack;
        unitStats[1] = unit.defense;
        if (this.game.selectedUnit != null && (MathUtil.getGameState() == 3 || MathUtil.getGameState() == 1)
                && unit.side != MathUtil.neutralId) {
            unitStats[2] = calculatePercent(Mid.game.selectedUnit, unit);
        } else {
            unitStats[2] = -1;
        }

        this.popupText = unit.toString();
        this.popupIsPlayer = unit.side == MathUtil.playerSide;
        if (popupState == PopupHidden) {
            this.popupHeight = Mid.symbolFont.charWidth('\b') * 12 + 20;
            if (MathUtil.getGameState() == 12) {
                this.popupHeight = Mid.symbolFont.charWidth('\u001a') + Mid.textFont.stringWidth(this.popupText) + 2;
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
        Mid.symbolFont.drawSymbol(g, symbol, left, top);
        int percent;
        if ((percent = computePercent(value, maxValue)) == 0) {
            percent = 1;
        }

        int segments = percent / 10;
        textBuffer = new StringBuffer();
        if (value == 0) {
            textBuffer.append("0%");
        } else {
            // The bar's symbols depend on the remaining third.
            if (value > MathUtil.ratio(maxValue, 2, 3)) {
                textBuffer.append('\u000e');

                for (int i = 0; i < segments; i++) {
                    textBuffer.append('\u000f');
                }

                textBuffer.append('\u0010');
                textBuffer.append('E');
            } else if (value > MathUtil.ratio(maxValue, 1, 3)) {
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

        Mid.symbolFont.drawString(g, textBuffer.toString(), x + 11, top, 4);
        return top + Mid.symbolFont.height;
    }

    public static final int computePercent(int value, int maxValue) {
        if (value > maxValue) {
            return 100;
        }
        if (value <= 0) {
            return 0;
        }
        return MathUtil.ratio(100, value, maxValue);
    }

    public final void paintTitle(Graphics g) {
        if (MathUtil.hideHud) {
            return;
        }

        if (!MenuScreen.messageVisible) {
            MenuScreen.drawHeading(g, Strings.titleText.toUpperCase(), true);
            switch (MathUtil.getGameState()) {
                case 0:
                    if (tooltipVisible) {
                        MenuScreen.updateBlink();
                        if (MenuScreen.cursorVisible) {
                            MenuScreen.drawHeading(g, Strings.hintText, false);
                            return;
                        }
                        break;
                    }
                    MenuScreen.drawHeading(g, Strings.hintText, false);
                    return;
                case 1:
                case 2:
                case 3:
                case 11:
                case 13:
                    MenuScreen.drawHeading(g, Strings.subtitleText.toUpperCase(), false);
                    return;
                case 12:
                    if (Mid.game.markers == null) {
                        MenuScreen.drawHeading(g, Strings.hintTextAlt, false);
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

    public final void requestRefresh() {
        this.needsRefresh = true;
    }

    public final void setMessage(String message, long durationSeconds) {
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
        if (MathUtil.hideHud) {
            return;
        }

        int y = popupAtBottom
                ? 2
                : MenuScreen.screenHeight - MenuScreen.bottomMargin - 2 - Mid.symbolFont.height;

        textBuffer = new StringBuffer();
        if (!MathUtil.hideCounter) {
            textBuffer.append('"');
            textBuffer.append('E');
            textBuffer.append(Integer.toString(MathUtil.turnLimit));
        }

        if (map.bonusCount > 0) {
            textBuffer.append('E');
            textBuffer.append('A');
            textBuffer.append('E');
            textBuffer.append(Integer.toString(map.bonusCount));
        }

        Mid.symbolFont.drawString(g, textBuffer.toString(), 2, y, 4);
    }

    public final void paintOptionsBar(Graphics g) {
        if (MathUtil.hideHud) {
            return;
        }

        int y = MathUtil.screenHeight - MenuScreen.bottomMargin;
        if (MenuScreen.selOptionImage == null) {
            MenuScreen.selOptionImage = Mid.loadImage("/selOption.png");
        }

        MenuScreen.drawPanel(g, MenuScreen.selOptionImage, (byte) 20, 0, y,
                MathUtil.screenWidth, MenuScreen.bottomMargin, true, true, false);
    }

    public final void refreshState() {
        updatePopupSide();
        updatePopupContent();
        refreshTileInfo();
    }

    public final byte calculatePercent(GameUnit attacker, GameUnit target) {
        return attacker.compareTo(target);
    }

    private int computePopupY() {
        updatePopupSide();
        int y;
        if (this.cursorTileY > 2) {
            y = 4 + Mid.textFont.height;
            if (MathUtil.getGameState() != 12 && !popupAtBottom) {
                if (popupState != PopupHidden) {
                    y = 4 + this.popupWidth;
                } else if (hasDescription) {
                    y += Mid.textFont.height;
                }
            }
        } else {
            y = MenuScreen.screenHeight - MenuScreen.bottomMargin
                    - 4 - Mid.textFont.height * 2;
            if (hasDescription || popupState != PopupHidden) {
                y -= Mid.textFont.height;
            }
        }

        return y;
    }
}
