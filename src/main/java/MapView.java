import javax.microedition.lcdui.Graphics;

public final class MapView {
    Game game;
    Unit hoveredUnit;
    public byte firstCol;
    public byte firstRow;
    public byte visibleCols;
    public byte visibleRows;
    public byte cursorX;
    public byte cursorY;
    public int scrollX;
    public int scrollY;
    boolean layoutDirty = true;
    private byte cursorFrame = 0;

    private boolean unitInfoShown = false;
    private int unitInfoHeight;
    private byte[] unitInfo = new byte[3];
    private byte[] cellInfo = new byte[2];
    private String cellText = "";
    private boolean hasCellText = false;
    private boolean awayFromBottom = true;
    static boolean blinkSelectKey = false;
    static StringBuffer percentText;

    String message = "";
    long messageUntil;
    public int score = 0;
    public boolean scoreFlash = false;
    private long scoreFlashUntil = 0L;
    static GameMap map;

    public MapView(Game game) {
        this.game = game;
        this.firstCol = 0;
        this.firstRow = 0;
        this.cursorX = 0;
        this.cursorY = 0;
    }

    public static void loadMap() {
        map = Mid.state.map;
    }

    private void computeViewportRange() {
        visibleCols = (byte)(Game.viewWidth / 16 + 1);
        visibleRows = (byte)(Game.viewHeight / 16 + 1);
        layoutDirty = false;
        refresh();
    }

    // Fills one tile with a flat colour chosen by its tile id.
    private static void drawTileBlock(byte tileId, int x, int y, int blockSize, Graphics g) {
        int color = 0;
        if (tileId < 5) {
            if (tileId == 3) {
                color = 7830865;
            } else if (tileId == 0) {
                color = 15191450;
            } else if (tileId == 2) {
                color = 8881281;
            } else if (tileId == 1) {
                color = 5854028;
            } else if (tileId == 4) {
                color = 7965853;
            }
        } else if (tileId < 17) {
            color = 15191450;
        } else if (tileId < 29) {
            color = 15191450;
        } else if (tileId < 51) {
            color = 7965853;
        } else if (tileId < 54) {
            color = 7830865;
        } else if (tileId < 66) {
            color = 7965853;
        } else {
            color = 13347959;
        }

        int prevColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, blockSize, blockSize);
        g.setColor(prevColor);
    }

    public final void paintSelection(Graphics g) {
        try {
            if (this.game.selection != null) {
                if (!this.game.selection.rangeHidden) {
                    this.game.selection.paintRange(g, this);
                }

                this.game.selection.paintPath(g, this);
            }

        } catch (Throwable e) {
        }

    }

    public final void paintEntities(Graphics g) {
        try {
            for(int i = 0; i < map.items.size(); ++i) {
                Item item = (Item)map.items.elementAt(i);
                item.paint(g, this);
            }

        } catch (Throwable e) {
        }
    }

    public final void paintMap(Graphics g) {
        try {
            if (this.layoutDirty) {
                this.computeViewportRange();
            }

            int col = 0;
            g.setClip(0, 0, Game.viewWidth, Game.viewHeight);

            int dx;
            int row;
            int dy;
            for(dy = 0; dy < this.visibleRows; ++dy) {
                row = this.firstRow + dy;
                if (row >= map.height) {
                    break;
                }

                for(dx = 0; dx <= this.visibleCols; ++dx) {
                    col = this.firstCol + dx;
                    if (col >= map.width) {
                        break;
                    }

                    byte tile = map.tiles[row * map.width + col];
                    int tileX = col * 16 - this.scrollX;
                    int tileY = row * 16 - this.scrollY;
                    drawTileBlock(tile, tileX, tileY, 16, g);
                }
            }

            for(dy = 0; dy < this.visibleRows; ++dy) {
                row = this.firstRow + dy;
                if (row >= map.height) {
                    break;
                }

                for(dx = this.visibleCols; dx >= 0; --dx) {
                    col = this.firstCol + dx;
                    if (col >= map.width) {
                        continue;
                    }

                    // cell key: column in the low byte, row above it
                    Integer key = new Integer(col | row << 8);
                    Entity entity = (Entity)map.entities.get(key);
                    if (entity != null) {
                        entity.draw(g, this);
                    }

                    Unit baseUnit = (Unit)map.baseUnits.get(key);
                    if (baseUnit != null) {
                        baseUnit.drawUnit(g, this, true);
                    }

                    Unit unit = (Unit)map.units.get(key);
                    if (unit != null) {
                        unit.drawUnit(g, this, false);
                    }
                }
            }
        } catch (Throwable e) {
        }

    }

    public final void centerOnCursor() {
        int x = this.cursorX * 16 + 8 - (Game.viewWidth >> 1);
        int y = this.cursorY * 16 + 8 - (Game.viewHeight >> 1);
        this.scrollX = x;
        this.scrollY = y;
        this.clampScroll();
        this.updateTileIndex();
    }

    private void updateTileIndex() {
        this.firstCol = (byte)(this.scrollX / 16);
        this.firstRow = (byte)(this.scrollY / 16);
    }

    public final void snapToUnit(Unit unit) {
        if (unit != null) {
            if (unit.tileX >= 0 && unit.tileX < map.width) {
                this.cursorX = unit.tileX;
            }

            if (unit.tileY >= 0 && unit.tileY < map.height) {
                this.cursorY = unit.tileY;
            }

            this.scrollX = this.cursorX * 16 + 8 - (Game.viewWidth >> 1);
            this.scrollY = this.cursorY * 16 + 8 - (Game.viewHeight >> 1);
            this.clampScroll();
            this.updateTileIndex();
        }
    }

    private void clampScroll() {
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX > map.width * 16 - Game.viewWidth) {
            this.scrollX = map.width * 16 - Game.viewWidth;
        }

        int maxScrollY = map.height * 16 - Game.viewHeight;
        maxScrollY += MenuScreen.bottomMargin;
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY > maxScrollY) {
            this.scrollY = maxScrollY;
        }

    }

    public final void paintCursor(Graphics g) {
        try {
            int tileX = this.cursorX * 16;
            int tileY = this.cursorY * 16;
            int highlight = 0;
            tileX -= 3;
            tileY -= 3;
            g.setClip(tileX - this.scrollX, tileY - this.scrollY, 22, 22);
            this.cursorFrame = 0;
            if (this.game.selection != null) {
                if (this.game.selection.getMode() == 1 || this.game.selection.phase == 3) {
                    Entity entity;
                    if ((entity = map.entityAt(this.cursorX, this.cursorY)) != null && this.game.selection.targets.contains(entity)) {
                        highlight = 2;
                    } else if (this.game.board.objectAt(this.cursorX, this.cursorY) != null && this.game.selection.targets.contains(this.hoveredUnit)) {
                        highlight = 2;
                    } else if (this.game.selection.distances != null && this.game.selection.distances[this.cursorX + this.cursorY * map.width] <= this.game.selection.moveRange) {
                        highlight = 1;
                    }
                } else if (this.game.board.objectAt(this.cursorX, this.cursorY) == null && Game.actionMode != 3) {
                    if (this.game.selection.distances != null && this.game.selection.distances[this.cursorX + this.cursorY * map.width] <= this.game.selection.moveRange) {
                        highlight = 1;
                    }
                } else if (this.game.selection.targets.contains(this.hoveredUnit)) {
                    highlight = 2;
                }
            }

            g.drawImage(Game.cursorImage, tileX - this.scrollX - (this.cursorFrame + highlight * 1) * 22, tileY - this.scrollY, 20);
            if (this.unitInfo[2] > -1 && this.hoveredUnit != null && highlight == 2) {
                percentText = new StringBuffer();
                percentText.append(this.unitInfo[2]);
                percentText.append("%");
                Mid.smallFont.drawStringCentered(g, percentText.toString(), tileX - this.scrollX + 8, tileY - this.scrollY + 8 - Mid.smallFont.lineHeight / 2);
            }

        } catch (Throwable e) {
        }
    }

    public final void paintScoreLine(Graphics g) {
        int y = this.computeInfoY();
        Mid.mainFont.drawStringCentered(g, score + " " + GameStrings.pointsSuffix, Game.viewWidth >> 1, y);

        if (System.currentTimeMillis() > this.scoreFlashUntil) {
            this.scoreFlash = false;
        }

    }

    static int clampPercent(int value, int ref) {
        if (value > ref) {
            return 100;
        } else if (value < 0) {
            return 0;
        } else {
            return Game.mulDiv(100, value, ref);
        }
    }

    public final void setCursorFrom(Unit seed) {
        if (seed == null) {
            return;
        }

        if (seed.tileX >= 0 && seed.tileX < map.width) {
            this.cursorX = seed.tileX;
        }

        if (seed.tileY >= 0 && seed.tileY < map.height) {
            this.cursorY = seed.tileY;
        }
    }

    public final void moveCursorX(boolean forward) {
        if (forward) {
            if (this.cursorX < map.width - 1) {
                ++this.cursorX;
            }
        } else if (this.cursorX > 0) {
            --this.cursorX;
        }

        this.refresh();
    }

    public final void moveCursorY(boolean forward) {
        if (forward) {
            if (this.cursorY < map.height - 1) {
                ++this.cursorY;
            }
        } else if (this.cursorY > 0) {
            --this.cursorY;
        }

        this.refresh();
    }

    private void updateHintFlag() {
        byte state = this.nearBottomState();
        if (state == 1) {
            this.awayFromBottom = false;
        } else {
            this.awayFromBottom = true;
        }

    }

    private void refreshSelection() {
        this.hoveredUnit = this.game.board.unitAt(this.cursorX, this.cursorY);
        if (this.hoveredUnit != null && this.hoveredUnit.hitPoints > 0) {
            this.applyUnitInfo(this.hoveredUnit);
        } else {
            this.hoveredUnit = null;
            this.unitInfoShown = false;
        }

    }

    private String describeCell() {
        String text = "";
        Item item;
        if ((item = map.itemAt(this.cursorX, this.cursorY)) != null && item.owner == Game.currentPlayer) {
            text = item.toString();
        }

        Entity entity;
        if ((entity = map.entityAt(this.cursorX, this.cursorY)) != null) {
            return text + entity.toString();
        }

        return text;
    }

    private void updateCellText() {
        this.cellText = this.describeCell();
        if (this.cellText == "") {
            this.hasCellText = false;
        } else {
            this.hasCellText = true;
        }

        this.cellInfo[0] = map.terrainAt(this.cursorX, this.cursorY);
        this.cellInfo[1] = map.featureAt(this.cursorX, this.cursorY);
    }

    public final Entity entityUnderCursor() {
        Unit unit;
        if ((unit = (Unit)map.units.get(new Integer(this.cursorX | this.cursorY << 8))) != null) {
            return unit;
        } else {
            return map.entityAt(this.cursorX, this.cursorY);
        }
    }

    public final void paintCellLabel(Graphics g) {
        boolean singleLine = true;
        int boxWidth;
        if (Game.labelType == 2) {
            singleLine = false;
            if (Mid.mainFont.stringWidth(GameStrings.labelTop) > Mid.mainFont.stringWidth(GameStrings.labelBottom)) {
                boxWidth = Mid.mainFont.stringWidth(GameStrings.labelTop) + 4 + 2 * Mid.smallFont.charWidth('\u0000');
            } else {
                boxWidth = Mid.mainFont.stringWidth(GameStrings.labelBottom) + 4 + 2 * Mid.smallFont.charWidth('\u0000');
            }
        } else {
            boxWidth = Mid.mainFont.stringWidth(GameStrings.cursorLabels[Game.labelType]) + 4 + 2 * Mid.smallFont.charWidth('\u0000');
        }

        int labelY;
        if (singleLine) {
            labelY = this.cursorY * 16 + 8 - (Mid.mainFont.lineHeight >> 1);
        } else {
            labelY = this.cursorY * 16 + 8 - Mid.mainFont.lineHeight;
        }

        int labelX = this.cursorX * 16 + 8;
        if (this.cursorX == 0) {
            labelX = 2 + (boxWidth >> 1);
        } else if (this.cursorX == map.width - 1) {
            labelX = this.cursorX * 16 + 16 - 2 - (boxWidth >> 1);
        }

        if (singleLine) {
            Mid.mainFont.drawStringCentered(g, GameStrings.cursorLabels[Game.labelType], labelX - this.scrollX, labelY - this.scrollY - 1);
        } else {
            if (Game.labelType == 2) {
                Mid.mainFont.drawStringCentered(g, GameStrings.labelTop, labelX - this.scrollX, labelY - this.scrollY - 1);
                labelY += Mid.mainFont.lineHeight;
                Mid.mainFont.drawStringCentered(g, GameStrings.labelBottom, labelX - this.scrollX, labelY - this.scrollY - 1);
            }

            labelY = this.cursorY * 16 + 8 - Mid.mainFont.lineHeight / 2 - 1;
        }

        if (Game.frameCounter % 20 > 10) {
            Mid.smallFont.drawChar(g, '\u0000', labelX - (boxWidth >> 1) - this.scrollX, labelY - this.scrollY);
            Mid.smallFont.drawChar(g, '\u0001', labelX + (boxWidth >> 1) - Mid.smallFont.charWidth('\u0001') - this.scrollX, labelY - this.scrollY);
        }

    }

    public final void paintHud(Graphics g) {
        try {
            paintFooter(g);
            paintSoftKeys(g);
            g.setClip(0, 0, Game.viewWidth, Game.viewHeight);
            this.paintMessage(g);

        } catch (Throwable e) {
        }
    }

    public final void paintMessage(Graphics g) {
        if (this.message != "") {
            if (System.currentTimeMillis() < this.messageUntil) {
                if (this.message != "") {
                    Mid.mainFont.drawStringCentered(g, this.message, Game.viewWidth >> 1, 10);
                }
            }
        }
    }

    private void applyUnitInfo(Unit unit) {
        this.unitInfo[0] = unit.hitPoints;
        this.unitInfo[1] = unit.attackPower;
        if (this.game.selection != null && (Game.getPhase() == 3 || Game.getPhase() == 1) && unit.owner != Game.currentPlayer) {
            this.unitInfo[2] = hitChance(Mid.state.activeUnit, unit);
        } else {
            this.unitInfo[2] = -1;
        }

        unit.toString();
        this.unitInfoShown = true;
    }

    private static void paintSoftKeys(Graphics g) {
        if (!MenuScreen.dialogVisible) {
            MenuScreen.paintSoftKey(g, GameStrings.menuKeyLabel.toUpperCase(), false);
            switch (Game.getPhase()) {
                case 0:
                    if (blinkSelectKey) {
                        MenuScreen.updateBlink();
                        if (MenuScreen.blinkOn) {
                            MenuScreen.paintSoftKey(g, GameStrings.selectKeyLabel, true);
                        }
                    } else {
                        MenuScreen.paintSoftKey(g, GameStrings.selectKeyLabel, true);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    MenuScreen.paintSoftKey(g, GameStrings.actionKeyLabel.toUpperCase(), true);
            }
        } else if (!MenuScreen.exitRequested) {
            MenuScreen.paintSoftKey(g, GameStrings.backKeyLabel, false);
        }

    }

    public static void paintMenu(Graphics g) {
        MenuScreen.paintFrame(g);
        int freeHeight = MenuScreen.screenHeight - MenuScreen.titleBarHeight - MenuScreen.bottomMargin;
        int listHeight = 0;
        int listY = 0;
        int nextY;
        int afterSecond;
        if (Game.menuPage == 0) {
            for(nextY = 0; nextY < 3; ++nextY) {
                listHeight += MenuScreen.itemHeight;
            }

            listHeight = listHeight + 4;
            listY = MenuScreen.titleBarHeight + (freeHeight >> 1) - (listHeight >> 1);
        }

        switch(Game.menuPage) {
            case 0:
                nextY = MenuScreen.paintMenuItem(g, GameStrings.firstMenuItem.toUpperCase(), listY, Game.menuSelection == 0);
                afterSecond = MenuScreen.paintMenuItem(g, GameStrings.secondMenuItem.toUpperCase(), nextY, Game.menuSelection == 1);
                MenuScreen.paintMenuItem(g, GameStrings.thirdMenuItems[Mid.optionState], afterSecond, Game.menuSelection == 2);
                break;
            case 1:
                MenuScreen.paintWrappedText(g);
                break;
            case 2:
                nextY = 6 + MenuScreen.titleBarHeight;
                MenuScreen.updateBlink();
                if (MenuScreen.blinkOn) {
                    Mid.smallFont.drawChar(g, '\u0000', 3, nextY + 1);
                    Mid.smallFont.drawChar(g, '\u0001', MenuScreen.screenWidth - 4 - Mid.smallFont.charWidth('\u0001'), nextY + 1);
                }

                Mid.mainFont.drawStringCentered(g, GameStrings.pageTitles[Mid.state.pageIndex], Game.viewWidth >> 1, nextY);
                MenuScreen.paintWrappedText(g);
        }

        if (MenuScreen.dialogVisible) {
            MenuScreen.paintSoftKey(g, GameStrings.backKeyLabel, false);
        } else {
            switch(Game.menuPage) {
                case 0:
                    MenuScreen.paintSoftKey(g, GameStrings.confirmKeyLabel, true);
                    MenuScreen.paintSoftKey(g, GameStrings.backKeyLabel, false);
                    break;
                case 1:
                    MenuScreen.paintSoftKey(g, GameStrings.returnKeyLabel, true);
                    break;
                case 2:
                    MenuScreen.paintSoftKey(g, GameStrings.returnKeyLabel, true);
                    MenuScreen.paintSoftKey(g, GameStrings.nextKeyLabel, false);
            }
        }

    }

    private byte nearBottomState() {
        int limit = map.height - (this.visibleRows >> 1);
        return (byte)(this.cursorY >= limit ? 1 : 0);
    }

    public final void markDirty() {
        this.layoutDirty = true;
    }

    public final void showMessage(String text, long duration) {
        this.clearMessage();
        this.message = text;
        if (duration > 0L) {
            // duration is counted in units of 600 ms
            this.messageUntil = System.currentTimeMillis() + duration * 600L;
        } else {
            this.messageUntil = Long.MAX_VALUE;
        }

    }

    public final void clearMessage() {
        this.message = "";
        this.scoreFlash = false;
    }

    public static void paintFooter(Graphics g) {
        MenuScreen.drawPanel(g, 0, Game.viewHeight - MenuScreen.bottomMargin, MenuScreen.screenWidth, MenuScreen.itemHeight);
    }

    public final void refresh() {
        this.updateHintFlag();
        this.refreshSelection();
        this.updateCellText();
    }

    public static byte hitChance(Unit attacker, Unit defender) {
        return attacker.hitChance(defender);
    }

    // Y position of the info line: near the top when the cursor is low on the map, else near the bottom.
    private int computeInfoY() {
        this.updateHintFlag();
        int y;
        if (this.cursorY > 2) {
            y = 4 + Mid.mainFont.lineHeight;
            if (!this.awayFromBottom) {
                if (this.unitInfoShown) {
                    y = 4 + this.unitInfoHeight;
                } else if (this.hasCellText) {
                    y += Mid.mainFont.lineHeight;
                }
            }
        } else {
            y = MenuScreen.screenHeight - MenuScreen.bottomMargin - 4 - Mid.mainFont.lineHeight * 2;
            if (this.hasCellText || this.unitInfoShown) {
                y -= Mid.mainFont.lineHeight;
            }
        }

        return y;
    }

}
