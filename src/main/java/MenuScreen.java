import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

    // PROMOCODE
    static final String promoLabels[] = { "", "+de jeux", "", "", "M\u00C1S JUEGOS" };
    static final String promoUrls[] = { "",
        "http://portal-fr.example/0/accueil/Retour?SA=EXTJEUXMOBI",
        "",
        "",
        "http://portal-es.example/cocoon/projects/"
    };
    static MIDlet midlet;
    private Image[] logoImages;
    private static Image arrowsImage; // Scrolling arrows
    static boolean nameSubmitted = false;
    private boolean hasProgress = false; // true if story progress exists
    private static boolean mainMenuFlag = false;
    static boolean optionPending = false;
    static boolean exitRequested = false;
    static boolean confirmPending = false;
    private boolean gameOverShown = false;
    private boolean hasFinished = false;
    static boolean dialogActive = false;
    private boolean lastRoundWon = false;
    static boolean achievementPending = false;
    static boolean firstLevelCleared = false;
    static boolean newHighScore = false;
    static boolean finalLevelCleared = false;
    static boolean bonusPending = false;
    static boolean creditsShown = false;
    static boolean introDone = false;
    static String leftSoftKey = "";
    static String rightSoftKey = "";
    static Vector wrappedLines;
    static byte firstVisibleLine; // First line index that appears at the top of the screen
    static byte lastVisibleLine; // End (exclusive) of the visible lines
    static boolean textIsPaged = false; // True if the text needs scrolling. Used to paint up and down arrows
    private static boolean textCentered; // Text alignment is set to centered rather than left-justified
    static int textMargin; // Margin width
    static int textWidth; // Available text width
    static byte linesPerPage; // Maximum number of lines that will fit in the text area
    private static int textX; // Left edge of the text area
    private static int textY; // Top edge of the text area
    private static int textHeight; // Height of the text area
    private static int textAreaWidth; // Width of the text area
    static int textTopOffset; // Top offset of the text area (if centered within the available space)
    static byte arrowHeight; // Height of the scrolling arrow sprite
    static boolean confirmFlag = false;
    static byte firstItem; // Menu item that appears at the top of the menu
    static byte lastItem; // End (exclusive) of the visible menu items
    static byte visibleItems; // Number of items to be displayed in the menu
    static boolean menuScrolling = false;
    private static long blinkInterval = 400L;
    static long lastBlinkTime; // Last BLINK state change
    static boolean blinkOn = false; // Blink phase
    private long currentTime;
    private long splashStartTime;
    private byte splashIndex = -1;
    static byte dialogType;
    static int dialogWidth;
    static int dialogHeight;
    static boolean rightChosen;
    static boolean dialogVisible = false;
    static int dialogY;
    static int dialogStartY;
    static String dialogTitle;
    static Vector dialogLines;
    static byte dialogFooterGap = 5 + 6;
    static byte dialogTitleHeight = 3 + 6 + 1 + 3;
    static int dialogTextWidth = 0;
    static byte screenState; // Current (active) screen
    static byte previousState; // Screen that came before the current one. Updated on every state change
    private int frameCount = 0;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static boolean showLogos = true;
    static int titleBarHeight; // Height of the title bar
    static int bottomMargin = dialogFooterGap; // Area taken up on the bottom by soft key text
    static boolean levelUnlocked = true;
    static boolean needsRestart = false;
    static int menuWidth; // Width of the option rectangle
    static int itemHeight; // Height of the option rectangle
    private int introPage = 0;
    private long introPageTime = 0L;
    static byte selectedLevel = 0; // 0 to 3
    static byte selectedMode = 0;
    private String valueText = "";
    static char[] nameChars = null;
    private static String blankName = new String("               ");
    private int cursorPos = 0;
    private static String nameString;

    static byte pendingState = -1;
    static boolean stateChangePending = false;
    static byte selectedItem; // Current active menu item. First index is 0 and last index is "itemCount - 1"
    static byte itemCount;
    static int menuHeight; // Total menu height
    static String titleText;
    static int score = 0;
    static String extraText = "";
    boolean helpShown = false;
    static boolean hideHint = false;
    private static final Font menuFont = Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    static Vector creditLines;

    MenuScreen(Mid midlet, int width, int height, boolean skipLogos) {
        MenuScreen.midlet = midlet;
        MenuScreen.showLogos = !skipLogos;
        screenWidth = width;
        screenHeight = height;

        textMargin = 7;
        textWidth = screenWidth - textMargin * 2;

        dialogWidth = screenWidth * 4 / 5;

        bottomMargin = Mid.mainFont.lineHeight + 2;

        titleBarHeight = 4 + menuFont.getHeight() + 2;
        menuWidth = screenWidth - 6;
        itemHeight = 16;

        loadImages();

        // If story progress exists, the game menu offers to continue it
        if (Mid.storyLevel > 0) {
            hasProgress = true;
        }

        if (showLogos) {
            setState(nextState());
        } else {
            if (needsRestart) {
                setState(7);
            } else {
                setState(0);
            }
        }

        // Initialize the blink and splash timers
        lastBlinkTime = System.currentTimeMillis();
        splashStartTime = System.currentTimeMillis();
    }

    private void loadImages() {
        if (showLogos) {
            // Splash logos
            logoImages = new Image[2];
            logoImages[0] = Mid.loadImage("/THQLogo.png");
            logoImages[1] = Mid.loadImage("/VLMLogo.png");
        }

        arrowsImage = Mid.loadImage("/updownarrows.png");
        arrowHeight = (byte) (arrowsImage.getHeight() / 2); // The height of a single sprite frame
        arrowsImage.getWidth();
    }

    private void setState(int state) {
        selectedItem = 0;
        itemCount = 0;
        menuHeight = 0; // This value gets reset at every state change
        titleText = "";
        clearSoftKeys();

        previousState = screenState;
        screenState = (byte) state;

        resetBlink();

        int tmpTitleBarHeight = titleBarHeight; // Save state in case we override it for this state

        switch (screenState) {
            case 0: // Main menu
                titleText = GameStrings.mainMenu.toUpperCase();

                // Adjust menu item count for the promo entry
                itemCount = 5;

                if (Mid.promoEnabled && (Mid.language == 1 || Mid.language == 4)) { // French and Spanish
                    itemCount++;
                }

                menuHeight = menuTotalHeight(screenState);

                // Release data only needed for certain states
                logoImages = null;
                wrappedLines = null;
                mainMenuFlag = false;
                gameOverShown = false;
                hasFinished = false;
                Game.bonusMode = false;
                Game.gameType = -99;

                layoutMenu(screenState);
                setSoftKeys("", GameStrings.selectLabel);
                break;
            case 1: // Options menu
                titleText = GameStrings.optionsMenu.toUpperCase();
                itemCount = 1;

                itemCount++;

                mainMenuFlag = true;

                menuHeight = menuTotalHeight(screenState);
                setSoftKeys(GameStrings.backLabel, GameStrings.selectLabel);
                layoutMenu(screenState);
                break;
            case 2: // Help menu
                titleText = GameStrings.helpMenu.toUpperCase();

                if (previousState == 0) {
                    // Only rebuilt when entering from the main menu
                    GameStrings.helpTopics = new String[] { GameStrings.helpTopic1, GameStrings.helpTopic2, GameStrings.helpTopic3, GameStrings.helpTopic4, GameStrings.helpTopic5, GameStrings.helpTopic6 };
                    GameStrings.helpTexts = new String[] { GameStrings.helpText1, GameStrings.helpText2, GameStrings.helpText3, GameStrings.helpText4, GameStrings.helpText5, GameStrings.helpText6 };
                }

                itemCount = (byte) GameStrings.helpTopics.length;
                menuHeight = menuTotalHeight(screenState);

                setSoftKeys(GameStrings.backLabel, GameStrings.selectLabel);
                layoutMenu(screenState);
                break;
            case 3: // Intro pages
                creditsShown = false;
                titleBarHeight = 0; // We paint the title directly with text
                menuHeight = menuTotalHeight((byte) 3);

                if (gameOverShown) {
                    setSoftKeys(GameStrings.mainMenu, "");
                } else {
                    setSoftKeys(GameStrings.backLabel, "");
                }

                introPage = 0;
                introPageTime = System.currentTimeMillis() + 2000; // Delay in MS before text is replaced
                wrappedLines = Mid.mainFont.wrapText(GameStrings.introPages[introPage], textWidth);
                titleBarHeight = tmpTitleBarHeight;
                break;
            case 4: // Game menu
                titleText = GameStrings.playMenu;
                itemCount = 4;

                if (hasProgress) {
                    itemCount++;
                }

                menuHeight = menuTotalHeight(screenState);

                hasFinished = false;
                Game.gameType = -99; // Reset current game type

                layoutMenu(screenState);
                setSoftKeys(GameStrings.backLabel, GameStrings.selectLabel);
                break;
            case 5: // Game setup
                titleText = GameStrings.setupMenu.toUpperCase();

                itemCount = 3;
                menuHeight = menuTotalHeight(screenState);

                Game.sound = 0;
                selectedLevel = 0;
                selectedMode = Game.firstMode;
                Mid.unlockedLevels[0] = true;

                layoutMenu(screenState);
                setSoftKeys(GameStrings.backLabel, GameStrings.nextLabel);
                break;
            case 6: // Level info
                titleText = GameStrings.infoTitle.toUpperCase();

                if (Game.gameType == 0) {
                    setWrappedText(GameStrings.levelLabel + ": " + Game.levelName(Mid.storyLevel) + " \n\n" + GameStrings.storyTexts[Mid.storyLevel],
                            textMargin,
                            tmpTitleBarHeight + 2,
                            textWidth,
                            (screenHeight - bottomMargin) - tmpTitleBarHeight - 2,
                            false);
                } else {
                    setWrappedText(Game.levelDescription(selectedLevel),
                            textMargin,
                            tmpTitleBarHeight + 2,
                            textWidth,
                            (screenHeight - bottomMargin) - tmpTitleBarHeight - 2,
                            false);
                }

                if (gameOverShown) {
                    setSoftKeys(GameStrings.mainMenu, GameStrings.startLabel.toUpperCase());
                } else {
                    setSoftKeys(GameStrings.backLabel, GameStrings.startLabel.toUpperCase());
                }

                break;
            case 7: // Results
                boolean saved = false; // Set when unlocks or scores change and need saving

                if (Game.bonusMode) {
                    titleText = GameStrings.bonusModeName.toUpperCase();
                    itemCount = 2;
                    menuHeight = menuTotalHeight(screenState);

                    setWrappedText(buildStatsText(levelUnlocked),
                            textMargin,
                            tmpTitleBarHeight + 2,
                            textWidth,
                            ((screenHeight - (bottomMargin + tmpTitleBarHeight + 2)) - menuHeight),
                            true);

                    setSoftKeys("", GameStrings.selectLabel);
                    break;
                }

                titleText = GameStrings.resultsTitle.toUpperCase();
                itemCount = 2;
                menuHeight = menuTotalHeight(screenState);

                setWrappedText(buildStatsText(levelUnlocked),
                        textMargin,
                        17,
                        textWidth,
                        60,
                        true);

                lastRoundWon = false;
                if (levelUnlocked && Game.gameType == 0) {
                    if (Game.currentLevel == 3) { // Final level
                        lastRoundWon = false;
                        selectedItem = 1;
                        finalLevelCleared = true;
                    } else {
                        lastRoundWon = true;
                        selectedItem = 1;
                    }

                    Mid.unlockedLevels[Game.currentLevel] = true;

                    if (Mid.storyLevel + 1 < 4) {
                        Mid.storyLevel++;
                    }

                    hasProgress = true;

                    saved = true;
                }

                if (score > Mid.highScores[Game.currentLevel]) {
                    newHighScore = true;
                    Mid.highScores[Game.currentLevel] = (short) score;
                    saved = true;
                }

                score = 0;
                extraText = null;

                if (Game.currentLevel == 0 && !Mid.firstLevelDone) {
                    firstLevelCleared = true;
                    Mid.firstLevelDone = true;
                    saved = true;
                }

                showPendingDialog();

                if (saved) {
                    Mid.saveData();
                }

                setSoftKeys("", GameStrings.selectLabel);
                break;
            case 8: // Name entry
                titleText = GameStrings.nameTitle.toUpperCase();

                if (nameSubmitted || previousState == 1) {
                    setSoftKeys(GameStrings.cancelLabel, GameStrings.doneLabel);
                } else {
                    setSoftKeys("", GameStrings.doneLabel);
                }

                resetName();

                break;
            case 9: // Sound choice
                titleText = GameStrings.soundLabel.toUpperCase();

                itemCount = 2;
                menuHeight = menuTotalHeight(screenState);

                wrappedLines = null;
                setSoftKeys(GameStrings.backLabel, GameStrings.selectLabel);
                break;
            case 10: // Message
                titleText = GameStrings.messageTitle.toUpperCase();
                setSoftKeys(GameStrings.backLabel, "");
                break;
            case 11: // Help text
                if (confirmFlag) {
                    titleText = GameStrings.helpMenu.toUpperCase();
                    setSoftKeys(GameStrings.backLabel, "");
                }
                break;
            case 25: // Language menu

                    titleText = "";
                    itemCount = 5;

                    titleBarHeight = 0;

                    menuHeight = menuTotalHeight(screenState);
                    layoutMenu(screenState);

                    titleBarHeight = tmpTitleBarHeight; // Restore title bar height after layout

                if (mainMenuFlag) {
                    setSoftKeys(GameStrings.backLabel, GameStrings.selectLabel);
                }
                break;
            case 99: // Splash screens
                splashIndex++;

                splashStartTime = System.currentTimeMillis(); // Reset timer for next screen to be displayed

                if (splashIndex < 2) { // Display next logo
                    break;
                }

                // All splash screens shown
                introDone = true;

                if (Mid.languageChosen && !Mid.languageLoaded) {
                    Mid.loadLanguage(Mid.language, false);
                }

                // Proceed to the first menu
                setState(nextState());
                break;
            case 100: // Start the game
                clearSoftKeys();

                if (Game.bonusMode) {
                    Mid.game.startGame(
                            (byte) -99,
                            (byte) -99);
                    break;
                }

                if (Game.gameType == 0) {
                    Mid.game.startGame(
                            Mid.storyLevel,
                            Game.firstMode);
                } else if (Game.gameType == 1) {
                    Mid.game.startGame(
                            selectedLevel,
                            selectedMode);
                } else {
                    setState(0);
                }

                break;
        }
    }

    private static void setSoftKeys(String leftText, String rightText) {
        leftSoftKey = leftText;
        rightSoftKey = rightText;
    }

    private void clearSoftKeys() {
        leftSoftKey = "";
        rightSoftKey = "";
        valueText = "";
    }

    public final void paint(Graphics g) {
        try {
            frameCount++;

            updateBlink();

            // Splash screens paint their own background
            if (screenState != 99) {
                paintFrame(g);
            }

            switch (screenState) {
                case 0:
                    paintMainMenu(g);
                    break;
                case 1:
                    paintOptionsMenu(g);
                    break;
                case 2:
                    paintListMenu(g);
                    break;
                case 3:
                    paintIntro(g);
                    break;
                case 4:
                    paintGameMenu(g);
                    break;
                case 5:
                    paintSettings(g);
                    break;
                case 6:
                case 10:
                case 11:
                    paintMessage(g);
                    break;
                case 7:
                    paintResult(g);
                    break;
                case 8:
                    paintNameEntry(g);
                    break;
                case 9:
                    paintSoundMenu(g);
                    break;
                case 25:
                    paintLanguage(g);
                    break;
                case 99:
                    paintSplash(g);
                    break;
            }

            // Apply a state change requested from a dialog
            if (stateChangePending) {
                stateChangePending = false;
                setState(pendingState);
            }

            if (dialogVisible) {
                paintDialog(g);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void paintMainMenu(Graphics g) {
        String tmpString = "";
        byte itemCounter = 0;
        int nextItemY = 0;
        int verticalPos = menuTop();

        if (menuScrolling) {
            // Paint upper scrolling arrows
            nextItemY = paintScrollArrows(g, verticalPos, true);

            for (int i = firstItem; i < lastItem; i++) {
                boolean labelSet = false;
                if (i == 0) {
                    labelSet = true;

                    tmpString = GameStrings.playLabel.toUpperCase();
                } else if (i == 1) {
                    labelSet = true;

                    tmpString = GameStrings.optionsMenu.toUpperCase();
                } else if (i == 2) {
                    labelSet = true;

                    tmpString = GameStrings.helpMenu.toUpperCase();
                } else if (i == 3) {
                    labelSet = true;

                    tmpString = GameStrings.creditsLabel.toUpperCase();
                } else if (i == 4 && i < itemCount - 1 && (Mid.language == 1 || Mid.language == 4)) {
                    labelSet = true;
                    tmpString = promoLabels[Mid.language].toUpperCase();
                }

                if (!labelSet) {
                    if (i == itemCount - 1) {
                        tmpString = GameStrings.exitLabel.toUpperCase();
                    }
                }

                nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == i);
            }

            // Paint lower scrolling arrows
            paintScrollArrows(g, nextItemY, false);
        } else {
            tmpString = GameStrings.playLabel.toUpperCase();
            nextItemY = paintMenuItem(g, tmpString, nextItemY + verticalPos, selectedItem == itemCounter++);

            tmpString = GameStrings.optionsMenu.toUpperCase();
            nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);

            tmpString = GameStrings.helpMenu.toUpperCase();
            nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);

            tmpString = GameStrings.creditsLabel.toUpperCase();
            nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);

            if (Mid.promoEnabled) {
                if (Mid.language == 1 || Mid.language == 4) {
                    tmpString = promoLabels[Mid.language].toUpperCase();
                    nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);
                }
            }

            // The exit item is always last
            tmpString = GameStrings.exitLabel.toUpperCase();

            nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);
        }
    }

    private void paintOptionsMenu(Graphics g) {
        int nextItemY = menuTop();

        nextItemY = paintMenuItem(g, GameStrings.nameOption, nextItemY, selectedItem == 0);
        nextItemY = paintMenuItem(g, GameStrings.languageOption, nextItemY, selectedItem == 1);
    }

    private void paintListMenu(Graphics g) {
        int nextItemY = menuTop();

        if (menuScrolling) {
            nextItemY = paintScrollArrows(g, nextItemY, true);

            for (int i = firstItem; i < lastItem; i++) {
                nextItemY = paintMenuItem(g, GameStrings.helpTopics[i], nextItemY, selectedItem == i);
            }

            paintScrollArrows(g, nextItemY, false);
        } else {
            for (int i = 0; i < itemCount; i++) {
                nextItemY = paintMenuItem(g, GameStrings.helpTopics[i], nextItemY, selectedItem == i);
            }
        }
    }

    private void paintIntro(Graphics g) {
        String heading;
        int titlePos;

        creditsShown = true; // The back key is accepted once this screen is painted

        int menuPaddingV = screenHeight;

        heading = "COMPANY OF HEROES";
        titlePos = 2;
        Mid.mainFont.drawStringCentered(g,
                heading,
                screenWidth >> 1,
                titlePos);

        if (introPage < GameStrings.introPages.length) {
            int x = screenWidth >> 1;
            int y = (menuPaddingV >> 1) - (BitmapFont.getTotalHeight(wrappedLines) >> 1); // Centered vertically

            Mid.mainFont.drawWrappedText(g,
                    wrappedLines,
                    textMargin,
                    y,
                    Graphics.HCENTER);

            // Draw a horizontal rule under the first line
            int ruleLength = (textWidth >> 1) - 20;
            int ruleY = y + Mid.mainFont.lineHeight;
            g.setColor(0xFFFFFF);
            g.drawLine(x - ruleLength,
                    ruleY,
                    x + ruleLength,
                    ruleY);

            if (System.currentTimeMillis() > introPageTime) {
                introPageTime = System.currentTimeMillis() + 2000;
                introPage++;

                boolean multiline = false;
                if (introPage == GameStrings.introPages.length) {
                    // Append the extra note to the last page if available
                    if (Mid.introNote != null && Mid.introNote != "" && Mid.introNote.length() != 0) {
                        multiline = true;
                    }
                }

                if (!multiline) {
                    if (introPage != GameStrings.introPages.length) {
                        wrappedLines = Mid.mainFont.wrapText(GameStrings.introPages[introPage], textWidth);
                    } else {
                        wrappedLines = Mid.mainFont.wrapText(GameStrings.introEnd, textWidth);
                    }
                } else {
                    wrappedLines = Mid.mainFont.wrapText(GameStrings.introEnd + " \n" + GameStrings.introNoteLabel + " " + Mid.introNote, textWidth);
                }
            }
        } else {
            int y = (menuPaddingV >> 1) - (BitmapFont.getTotalHeight(wrappedLines) >> 1); // Centered vertically

            Mid.mainFont.drawWrappedText(g,
                    wrappedLines,
                    textMargin,
                    y,
                    Graphics.HCENTER);
        }
    }

    private void paintGameMenu(Graphics g) {
        int nextItemY = 0;
        int verticalPos = menuTop();
        byte itemCounter = 0;
        String tmpString = "";

        tmpString = GameStrings.quickMatchLabel.toUpperCase();
        nextItemY = paintMenuItem(g, tmpString, verticalPos, selectedItem == itemCounter++);

        tmpString = GameStrings.bonusModeName.toUpperCase();
        nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);

        if (hasProgress) {
            tmpString = GameStrings.resumeLabel.toUpperCase() + " " + GameStrings.storyLabel.toUpperCase();
            nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);
        }

        tmpString = GameStrings.storyLabel.toUpperCase();
        nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter++);

        tmpString = GameStrings.setupMenu.toUpperCase();
        nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == itemCounter);
    }

    private void paintSettings(Graphics g) {
        int nextItemY = 0;
        int verticalPos = menuTop();

        String tmpString = "";

        if (menuScrolling) {
            nextItemY = paintScrollArrows(g, verticalPos, true);

            for (int i = firstItem; i < lastItem; i++) {
                switch (i) {
                    case 0:
                        tmpString = GameStrings.soundLabel.toUpperCase();
                        if (Game.sound == 0) {
                            valueText = GameStrings.onText;
                        } else {
                            valueText = GameStrings.offText;
                        }
                        break;
                    case 1:
                        valueText = Game.levelName(selectedLevel);
                        tmpString = GameStrings.levelLabel.toUpperCase();
                        break;
                    case 2:
                        if (selectedMode == Game.firstMode) {
                            valueText = GameStrings.firstModeName.toUpperCase();
                        } else {
                            valueText = GameStrings.secondModeName.toUpperCase();
                        }
                        tmpString = GameStrings.modeLabel.toUpperCase();
                        break;
                }

                nextItemY = paintValueItem(g,
                        nextItemY,
                        tmpString,
                        valueText,
                        selectedItem == i,
                        true);
            }

            paintScrollArrows(g, nextItemY, false);
        } else {
            int pos = verticalPos;

            if (Game.sound == 0) {
                valueText = GameStrings.onText;
            } else {
                valueText = GameStrings.offText;
            }

            tmpString = GameStrings.soundLabel.toUpperCase();
            nextItemY = paintValueItem(g,
                    pos,
                    tmpString,
                    valueText,
                    selectedItem == 0,
                    true);

            pos = nextItemY;

            valueText = Game.levelName(selectedLevel);

            tmpString = GameStrings.levelLabel.toUpperCase();
            nextItemY = paintValueItem(g,
                    pos,
                    tmpString,
                    valueText,
                    selectedItem == 1,
                    true);

            pos = nextItemY;

            if (selectedMode == Game.firstMode) {
                valueText = GameStrings.firstModeName.toUpperCase();
            } else {
                valueText = GameStrings.secondModeName.toUpperCase();
            }

            tmpString = GameStrings.modeLabel.toUpperCase();
            nextItemY = paintValueItem(g,
                    pos,
                    tmpString,
                    valueText,
                    selectedItem == 2,
                    true);
        }
    }

    private void paintResult(Graphics g) {
        paintWrappedText(g);

        int nextItemY = (screenHeight - bottomMargin - 2) - menuHeight;

        // Paint MAIN MENU
        nextItemY = paintMenuItem(g, GameStrings.mainMenu, nextItemY, selectedItem == 0);

        // Paint the second option
        if (!Game.bonusMode) {
            if (Game.gameType == 0) {
                if (levelUnlocked) {
                    if (lastRoundWon) {
                        nextItemY = paintMenuItem(g,
                                GameStrings.nextLabel + " " + GameStrings.levelLabel,
                                nextItemY,
                                selectedItem == 1);
                    } else {
                        nextItemY = paintMenuItem(g,
                                GameStrings.creditsLabel.toUpperCase(),
                                nextItemY,
                                selectedItem == 1);
                    }
                } else {
                    nextItemY = paintMenuItem(g,
                            GameStrings.retryLabel + " " + GameStrings.levelLabel,
                            nextItemY,
                            selectedItem == 1);
                }
            } else {
                nextItemY = paintMenuItem(g,
                        GameStrings.retryLabel + " " + GameStrings.levelLabel,
                        nextItemY,
                        selectedItem == 1);
            }
        } else {
            nextItemY = paintMenuItem(g,
                    GameStrings.retryLabel + " " + GameStrings.bonusModeName,
                    nextItemY,
                    selectedItem == 1);
        }
    }

    private void paintNameEntry(Graphics g) {
        int y = titleBarHeight + Mid.mainFont.lineHeight;

        Mid.mainFont.drawStringCentered(g,
                GameStrings.namePrompt1,
                screenWidth >> 1,
                y - 2);
        y += Mid.mainFont.lineHeight;
        Mid.mainFont.drawStringCentered(g,
                GameStrings.namePrompt2,
                screenWidth >> 1,
                y - 2);
        y += Mid.mainFont.lineHeight * 2;

        // Draw a rectangle for user input
        g.setColor(0);

        g.fillRect(textMargin,
                y - (Mid.mainFont.lineHeight >> 1),
                screenWidth - (textMargin * 2),
                (Mid.mainFont.lineHeight * 2) - 2);
        g.setColor(0xFFFFFF);

        g.drawRect(textMargin,
                y - (Mid.mainFont.lineHeight >> 1),
                screenWidth - (textMargin * 2),
                (Mid.mainFont.lineHeight * 2) - 2);

        int x = screenWidth >> 1;

        nameString = String.valueOf(nameChars);

        int nameWidth = 0;

        Mid.mainFont.spaceWidth = Mid.mainFont.charWidth('_');

        nameWidth = Mid.mainFont.stringWidth(nameString);

        // Draw each letter with current blink state
        x = x - (nameWidth >> 1);

        for (int i = 0; i < 15; i++) {
            if (i == cursorPos) {
                // Draw blinking cursor
                if (blinkOn) {
                    Mid.mainFont.drawChar(g,
                            nameChars[i] == ' ' ? '_' : nameChars[i],
                            x,
                            y);
                } else {
                    Mid.mainFont.drawChar(g,
                            ' ',
                            x,
                            y);
                }
            } else {
                // Draw static character
                Mid.mainFont.drawChar(g,
                        nameChars[i] == ' ' ? '_' : nameChars[i],
                        x,
                        y);
            }

            x += nameChars[i] == ' ' ? Mid.mainFont.charWidth('_') : Mid.mainFont.charWidth(nameChars[i]);
        }

        Mid.mainFont.spaceWidth = 3;
    }

    private void paintLanguage(Graphics g) {
        int tmpTitleBarHeight = titleBarHeight;
        String tmpString = "";

        if (screenState == 25) {
            titleBarHeight = 0;
        }

        int nextItemY = 0;
        int verticalPos = menuTop();

        if (menuScrolling) {
            // Paint upper scrolling arrows
            nextItemY = paintScrollArrows(g, verticalPos, true);

            for (int i = firstItem; i < lastItem; i++) {
                switch (i) {
                    case 0:
                        tmpString = "ENGLISH";
                        break;
                    case 1:
                        tmpString = "FRAN\u00C7AIS";
                        break;
                    case 2:
                        tmpString = "ITALIANO";
                        break;
                    case 3:
                        tmpString = "DEUTSCH";
                        break;
                    case 4:
                        tmpString = "ESPA\u00D1OL";
                        break;
                }

                nextItemY = paintMenuItem(g, tmpString, nextItemY, selectedItem == i);
            }

            // Paint lower scrolling arrows
            paintScrollArrows(g, nextItemY, false);
        } else {
            tmpString = "ESPA\u00D1OL";
            nextItemY = paintMenuItem(
                    g,
                    tmpString,
                    paintMenuItem(
                            g,
                            "DEUTSCH",
                            paintMenuItem(
                                    g,
                                    "ITALIANO",
                                    paintMenuItem(
                                            g,
                                            "FRAN\u00C7AIS",
                                            paintMenuItem(
                                                    g,
                                                    "ENGLISH",
                                                    nextItemY + verticalPos,
                                                    selectedItem == 0),
                                            selectedItem == 1),
                                    selectedItem == 2),
                            selectedItem == 3),
                    selectedItem == 4);
        }

        titleBarHeight = tmpTitleBarHeight;

        if (!mainMenuFlag) {
            int textY = screenHeight - Mid.symbolFont.lineHeight;

            // Recreate the string buffer holding the corner glyph
            MapView.percentText = new StringBuffer();
            MapView.percentText.append('\u0007');

            int x = screenWidth - 10 - 2;

            Mid.symbolFont.drawString(g,
                    MapView.percentText.toString(),
                    x,
                    textY,
                    Graphics.LEFT);
        }
    }

    private void paintMessage(Graphics g) {
        if (!helpShown && screenState == 10) {
            if (hideHint) {
                return;
            }

            int textY = screenHeight >> 1;

            Mid.mainFont.drawStringCentered(g,
                    GameStrings.messageLine1,
                    screenWidth >> 1,
                    screenHeight >> 1);

            textY += Mid.mainFont.lineHeight * 2;

            Mid.mainFont.drawStringCentered(g,
                    GameStrings.messageLine2,
                    screenWidth >> 1,
                    textY);
            return;
        }

        paintWrappedText(g);
    }

    private void paintSoundMenu(Graphics g) {
        int x = screenWidth >> 1;
        int y = menuTop() - Mid.mainFont.lineHeight;

        Mid.mainFont.drawStringCentered(g,
                GameStrings.selectLabel + " " + GameStrings.soundLabel + ":",
                x,
                y);

        y += Mid.mainFont.lineHeight * 2;

        int nextItemY = paintMenuItem(g, GameStrings.onText, y, selectedItem == 0);
        paintMenuItem(g, GameStrings.offText, nextItemY, selectedItem == 1);
    }

    static void paintDialog(Graphics g) {
        // Always update blink before using value
        updateBlink();

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw the dialog frame
        int x = (screenWidth >> 1) - (dialogWidth >> 1);
        int y = dialogY;

        g.setColor(0x777777);
        g.fillRect(x, y, dialogWidth, dialogHeight);

        g.setColor(0xCCCCCC);
        g.drawLine(x,
                y,
                x,
                y + dialogHeight);
        g.drawLine(x,
                y,
                x + dialogWidth,
                y);

        g.setColor(0x333333);
        g.drawLine(x + 1,
                y + dialogHeight,
                x + dialogWidth,
                y + dialogHeight);
        g.drawLine(x + dialogWidth,
                y + 1,
                x + dialogWidth,
                y + dialogHeight);

        // Text pane
        g.setColor(0x101018);
        x += 10;
        y += dialogTitleHeight;
        g.fillRect(x,
                y,
                dialogWidth - 20 + 1,
                dialogHeight - (dialogTitleHeight + dialogFooterGap) + 1);

        // Draw the sunken rectangle inside the dialog
        g.setColor(0x333333);
        x -= 1;
        y -= 1;

        int rw = 0;
        int rh = 0;
        rw = dialogWidth - 20;
        rh = dialogHeight - dialogTitleHeight - dialogFooterGap;

        rw += 2;
        rh += 2;

        g.drawLine(x, y, x + rw, y);
        g.drawLine(x, y, x, y + rh);

        g.setColor(0xCCCCCC);
        g.drawLine(x + rw, y, x + rw, y + rh);
        g.drawLine(x, y + rh, x + rw, y + rh);

        // Title
        x = screenWidth >> 1;
        y = dialogY + 2;

        Mid.mainFont.drawStringCentered(g,
                dialogTitle,
                x,
                y - 2);

        y = dialogY + dialogTitleHeight + 3;
        x = (screenWidth >> 1) - (dialogTextWidth >> 1);

        Mid.mainFont.drawWrappedText(g,
                dialogLines,
                x,
                y,
                Graphics.HCENTER);

        y = dialogY + dialogHeight - (dialogFooterGap - 2);

        switch (dialogType) {
            case 1: // Info dialog
                Mid.mainFont.drawStringCentered(g,
                        GameStrings.okLabel,
                        screenWidth >> 1,
                        y - 2);
                break;
            case 2: // Question dialog
                int spSize = (dialogWidth / 4);

                // Left text
                x = (screenWidth >> 1) - spSize;
                Mid.mainFont.drawStringCentered(g,
                        GameStrings.yesLabel.toUpperCase(),
                        x,
                        y - 2);

                // Cursor
                if (rightChosen && blinkOn) {
                    Mid.symbolFont.drawChar(g,
                            '\u0002',
                            x + ((Mid.mainFont.stringWidth(GameStrings.yesLabel.toUpperCase()) >> 1) + 1),
                            y - 1);
                }

                // Right text
                x = (screenWidth >> 1) + spSize;
                Mid.mainFont.drawStringCentered(g,
                        GameStrings.noLabel.toUpperCase(),
                        x,
                        y - 2);

                // Cursor
                if (!rightChosen && blinkOn) {
                    x = x - (Mid.mainFont.stringWidth(GameStrings.noLabel.toUpperCase()) >> 1) - 1;
                    x = x - Mid.symbolFont.charWidth('\u0003');

                    Mid.symbolFont.drawChar(g,
                            '\u0003',
                            x,
                            y - 1);
                }

                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (dialogVisible) {
            handleDialogKey(keyCode);
            return;
        }

        switch (screenState) {
            case 0:
                if (!handleMenuNav(keyCode)) {
                    handleMainKey(
                            keyCode);
                }
                break;
            case 1:
                if (!handleMenuNav(keyCode)) {
                    handleOptionsKey(keyCode);
                }
                break;
            case 2:
                handleHelpKey(keyCode);
                break;
            case 3:
                // Back key, only once the intro has been painted
                if (keyCode == -21 && creditsShown) {
                    setState(0);
                }

                break;
            case 4:
                if (!handleMenuNav(keyCode)) {
                    handleLevelKey(
                            keyCode);
                }
                break;
            case 5:
                if (!handleMenuNav(keyCode)) {
                    handleSettingsKey(
                            keyCode);
                }
                break;
            case 6:
                if (!scrollText(keyCode)) {
                    handleInfoKey(keyCode);
                }
                break;
            case 7:
                if (!handleMenuNav(keyCode)) {
                    handleResultKey(
                            keyCode);
                }
                break;
            case 8:
                handleNameEditKey(keyCode);
                break;
            case 9:
                if (!handleMenuNav(keyCode)) {
                    handleSoundKey(
                            keyCode);
                }
                break;
            case 10:
            case 11:
                if (!scrollText(keyCode)) {
                    handleLoadingKey(
                            keyCode);
                }
                break;
            case 25: // Language menu
                if (!handleMenuNav(keyCode)) {
                    handleLanguageKey(
                            keyCode);
                }
                break;
            case 99:
                // Keys are ignored while locked
                if (Mid.keysLocked) {
                    return;
                }

                setState(99);

                break;
        }
    }

    static boolean scrollText(int keyCode) {
        if (!textIsPaged) {
            return false;
        }

        switch (keyCode) {
            case 50:
            case -1: // Up
                if (firstVisibleLine - 1 >= 0) {
                    firstVisibleLine--;
                    lastVisibleLine--;
                }

                return true;
            case 56:
            case -6: // Down
                if (lastVisibleLine + 1 <= wrappedLines.size()) {
                    firstVisibleLine++;
                    lastVisibleLine++;
                }

                return true;
        }

        return false;
    }

    static void handleDialogKey(int keyCode) {
        // Fire or soft key confirms the dialog
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            switch (dialogType) {
                case 1: // Info dialog
                    if (keyCode == -22 && screenState != 8) {
                        return;
                    }

                    if (exitRequested) {
                        needsRestart = true;
                    }

                    if (achievementPending) {
                        achievementPending = false;
                    }

                    if (firstLevelCleared) {
                        firstLevelCleared = false;
                        showPendingDialog(); // In case newHighScore is also true

                        return;
                    }

                    if (newHighScore) {
                        newHighScore = false;
                        showPendingDialog();

                        return;
                    }

                    if (bonusPending) {
                        bonusPending = false;
                        showPendingDialog();

                        return;
                    }

                    if (finalLevelCleared) {
                        finalLevelCleared = false;
                        showPendingDialog();

                        return;
                    }

                    if (Game.pauseState == 1) {
                        Game.pauseState = 2;
                        Mid.game.showNotify();
                    }

                    closeDialog();

                    break;
                case 2: // Question dialog
                    if (rightChosen) {
                        if (Game.questionPending) {
                            Game.questionPending = false;
                            Game.questionAccepted = true;
                        } else if (optionPending) {
                            optionPending = false;

                            Game.quitRequested = true;
                        } else if (confirmPending) {
                            Mid.storyLevel = 0;
                            Mid.saveData();

                            Game.gameType = 0;

                            pendingState = 9;
                            stateChangePending = true;

                            confirmPending = false;
                        }

                        // Quit confirmed
                        if (dialogActive) {
                            dialogActive = false;
                            Game.running = false;
                        }

                        closeDialog();

                        return;
                    }

                    if (Game.questionPending) {
                        Game.questionPending = false;
                    } else if (optionPending) {
                        optionPending = false;
                    }

                    if (dialogActive) {
                        dialogActive = false;
                    }

                    closeDialog();

                    break;
                default:
                    break;
            }
        } else if (keyCode == -2 || keyCode == 52) {
            if (!rightChosen) {
                rightChosen = true;
                resetBlink();
            }
        } else if (keyCode == -5 || keyCode == 54) {
            if (rightChosen) {
                rightChosen = false;
                resetBlink();
            }
        }
    }

    // Handle joystick and numeric key presses for all menu screens
    private boolean handleMenuNav(int keyCode) {
        switch (keyCode) {
            case 50:
            case -1: // Up
                if (menuScrolling) {
                    if (selectedItem == firstItem) {
                        if (firstItem > 0) {
                            firstItem--;
                            lastItem--;
                            selectedItem--;
                        } else {
                            // Wrap back down to last screen of menu
                            lastItem = itemCount;
                            firstItem = (byte) (lastItem - visibleItems);
                            selectedItem = (byte) (lastItem - 1);
                        }
                    } else {
                        moveUp();
                    }
                } else {
                    moveUp();
                }

                return true;
            case 56:
            case -6: // Down
                if (menuScrolling) {
                    if (selectedItem == lastItem - 1) {
                        if (lastItem - 1 < itemCount - 1) {
                            firstItem++;
                            lastItem++;
                            selectedItem++;
                        } else {
                            // Wrap back up to first screen of menu
                            selectedItem = 0;
                            firstItem = 0;
                            lastItem = (byte) (firstItem + visibleItems);
                        }
                    } else {
                        moveDown();
                    }
                } else {
                    moveDown();
                }

                return true;
        }

        return false;
    }

    private void handleMainKey(int keyCode) {

        // Fire or soft key
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            boolean handled = false;

            if (selectedItem == 0) {
                setState(4);
                handled = true;
            } else if (selectedItem == 1) {
                setState(1);
                handled = true;
            } else if (selectedItem == 2) {
                setState(2);
                confirmFlag = false;
                handled = true;
            } else if (selectedItem == 3) {
                setState(3);
                handled = true;
            } else if (selectedItem == 4 && Mid.promoEnabled && (Mid.language == 1 || Mid.language == 4)) {
                // PROMOCODE
                try {
                    MenuScreen.midlet.platformRequest(promoUrls[Mid.language]);
                } catch (Exception e) {
                }
            }

            if (!handled) {
                if (selectedItem == itemCount - 1) {
                    dialogActive = true;
                    showQuestionDialog(GameStrings.exitLabel.toUpperCase() + "?", GameStrings.exitQuestion, false);
                }
            }
        }
    }

    private void handleOptionsKey(int keyCode) {
        // Fire or soft key
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            switch (selectedItem) {
                case 0: // Name
                    nameChars = Mid.playerName.toCharArray();
                    setState(8);
                    break;
                case 1: // Language
                    setState(25);
                    break;
            }
        }

        // Back key
        if (keyCode == -21) {
            setState(0);
        }
    }

    private void handleHelpKey(int keyCode) {
        if (!handleMenuNav(keyCode)) {
            // Fire or soft key
            if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
                // Show the selected help text
                setWrappedText(GameStrings.helpTexts[selectedItem], textMargin, titleBarHeight + 2, textWidth, screenHeight - titleBarHeight - bottomMargin, false);
                confirmFlag = true;
                setState(11);
                return;
            }

            if (keyCode == -21) {
                setState(0);
            }
        }
    }

    private void handleLevelKey(int keyCode) {
        // Fire or soft key
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            boolean saved = false;

            int counter = 0;

            if (selectedItem == counter++) {
                Game.gameType = 1;

                selectedMode = Mid.game.randomInt(2) == 0 ? Game.firstMode : Game.secondMode;

                // Pick a random unlocked level up to the story progress
                boolean found = false;
                while (!found) {
                    if (Mid.storyLevel == 0) {
                        selectedLevel = Mid.storyLevel;
                        found = true;
                        continue;
                    }

                    selectedLevel = (byte) Mid.game.randomInt(Mid.storyLevel);
                    if (selectedLevel == 0) {
                        found = true;
                        continue;
                    }

                    // Check if level is unlocked or not
                    found = (selectedLevel >= 0 && selectedLevel < 4) && Mid.unlockedLevels[selectedLevel];
                }

                setState(100);
                saved = true;
            }

            if (selectedItem == counter++) {
                Game.bonusMode = true;

                setState(100);
                saved = true;
            }

            if (hasProgress) {
                if (selectedItem == counter++) {
                    Game.gameType = 0;
                    hasFinished = true;
                    Game.sound = Mid.savedSound;

                    if (Mid.storyLevel >= 4) { // Prevent too high a level
                        Mid.storyLevel = 3;
                    }

                    setState(6);
                    saved = true;
                }
            }

            if (!saved) {
                if (selectedItem == counter++) {
                    if (hasProgress) {
                        confirmPending = true;
                        showQuestionDialog(GameStrings.newStoryTitle, GameStrings.newStoryQuestion, false);
                        return;
                    }

                    Game.gameType = 0;
                    Mid.storyLevel = 0;
                    setState(9);
                    saved = true;
                }

                if (selectedItem == counter++) {
                    Game.gameType = 1;

                    setState(5);
                }
            }
        }

        // Back key
        if (keyCode == -21) {
            setState(0);
        }
    }

    private void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case 54: // Right
                switch (selectedItem) {
                    case 0: // Sound
                        if (Game.sound == 0) {
                            Game.sound = 1;
                        } else {
                            Game.sound = 0;
                        }

                        break;
                    case 1: // Level
                        if (selectedLevel < 3) {
                            selectedLevel++;
                            break;
                        }

                        selectedLevel = 0;
                        break;
                    case 2: // Mode
                        if (selectedMode == Game.firstMode) {
                            selectedMode = Game.secondMode;
                        } else {
                            selectedMode = Game.firstMode;
                        }

                        break;
                }

                break;
            case 52:
            case -2: // Left
                switch (selectedItem) {
                    case 0: // Sound
                        if (Game.sound == 0) {
                            Game.sound = 1;
                        } else {
                            Game.sound = 0;
                        }

                        break;
                    case 1: // Level
                        if (selectedLevel > 0) {
                            selectedLevel--;
                            break;
                        }

                        selectedLevel = 3;
                        break;
                    case 2: // Mode
                        if (selectedMode == Game.firstMode) {
                            selectedMode = Game.secondMode;
                        } else {
                            selectedMode = Game.firstMode;
                        }

                        break;
                }
        }

        if (keyCode == -21) {
            setState(4);

            return;
        }

        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            if (!Mid.unlockedLevels[selectedLevel]) {
                showInfoDialog(GameStrings.lockedTitle,
                        GameStrings.lockedText);
                return;
            }

            setState(6);
        }
    }

    private void handleResultKey(int keyCode) {
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            if (!lastRoundWon && Game.gameType == 0 && levelUnlocked) {
                Mid.clearProgress();

                hasProgress = false;
            }

            if (selectedItem == 0) { // MAIN MENU
                setState(0);

                return;
            }

            // Bonus mode starts again right away
            if (Game.bonusMode) {
                setState(100);
                return;
            }

            if (Game.gameType == 0) {
                if (levelUnlocked) {
                    gameOverShown = true;

                    if (lastRoundWon) {
                        setState(6);
                    } else {
                        setState(3);
                    }
                } else {
                    setState(100);
                }
                return;
            }

            setState(100);
            return;
        }

        if (keyCode == -21) {
            if (Game.gameType == 1) {
                if (!Game.bonusMode) {
                    setState(100);
                }
            }
        }
    }

    private void handleNameEditKey(int keyCode) {
        if (keyCode == -21 && leftSoftKey == "") {
            // No back key while the left soft key is hidden
            return;
        }

        if (keyCode == -8) {
            // Delete current character
            nameChars[cursorPos] = ' ';

            // Skip to previous position
            if (cursorPos > 0) {
                cursorPos--;
            }

            return;
        }

        switch (keyCode) {
            case -22: { // Confirm the name
                String name = String.valueOf(nameChars);
                // The stored name keeps its padding
                name.trim();
                // Check if the name was blank and display an error message
                if (blankName.equals(name)) {
                    showInfoDialog(
                            GameStrings.emptyNameTitle,
                            GameStrings.emptyNameText);
                    break;
                }

                Mid.playerName = name;

                // Always save on name change
                Mid.saveData();

                nameSubmitted = true;

                if (!mainMenuFlag) {
                    setState(nextState());
                    break;
                }

                setState(1);
                break;
            }
            case -21: // Back
                setState(1);
                break;
            case -6:
            case 56: { // Previous character
                int c = nameChars[cursorPos];

                c--;

                if (c < ' ') { // Wrap around to the last letter
                    c = 'Z';
                } else if (c > ' ' && c < '0') {
                    c = ' ';
                } else if (c > '9' && c < 'A') {
                    c = '9';
                }

                nameChars[cursorPos] = (char) c;
                resetBlink();
                break;
            }
            case -5:
            case 54: // Move cursor right
                if (cursorPos < 14) {
                    cursorPos++;
                }
                break;
            case -2:
            case 52: // Move cursor left
                if (cursorPos > 0) {
                    cursorPos--;
                }
                break;
            case -1:
            case 50: { // Next character
                int c = nameChars[cursorPos];

                c++;

                if (c > 'Z') { // Wrap back to space
                    c = ' ';
                } else if (c > ' ' && c < '0') {
                    c = '0';
                } else if (c > '9' && c < 'A') {
                    c = 'A';
                }

                nameChars[cursorPos] = (char) c;
                resetBlink();
                break;
            }
        }

        if (keyCode != -21) {
            nameString = nameChars.toString();
        }
    }

    private void handleLanguageKey(int keyCode) {
        // Fire or soft key
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            Mid.language = selectedItem;

            Mid.loadLanguage(Mid.language, true);

            if (mainMenuFlag) {
                setState(1);
                return;
            }

            setState(nextState());

            return;
        }

        // Back key is only available when opened from the options menu
        if (keyCode == -21 && mainMenuFlag) {
            setState(1);
        }
    }

    private void handleSoundKey(int keyCode) {
        if (keyCode == -20 || keyCode == 53 || keyCode == -22) {
            if (selectedItem == 0) {
                Game.sound = 0;
            } else {
                Game.sound = 1;
            }

            setState(6);
            return;
        }

        if (keyCode == -21) {
            setState(4);

            return;
        }
    }

    private void handleLoadingKey(int keyCode) {
        if (keyCode == -21) {
            if (confirmFlag) {
                setState(2);

                confirmFlag = false;
            }

            return;
        }
    }

    private void handleInfoKey(int keyCode) {
        if (keyCode == -21) {
            if (gameOverShown) {
                setState(0);
                return;
            }

            if (Game.gameType == 0) {
                if (!hasFinished) {
                    setState(9);
                    return;
                }

                setState(4);
                return;
            }

            setState(5);
            return;
        }

        if (keyCode != 53 && keyCode != -20 && keyCode != -22) {
            return;
        }

        setState(100);
    }

    public final void releaseResources() {
        wrappedLines = null;

        leftSoftKey = null;
        rightSoftKey = null;

        logoImages = null;

        arrowsImage = null;

        System.gc();
    }

    static void updateBlink() {
        // Only update if a certain amount of time has passed
        if (System.currentTimeMillis() - lastBlinkTime > blinkInterval) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
    }

    static int paintMenuItem(Graphics g, String itemText, int itemY, boolean highlight) {
        int x = 0;
        int y = 0;
        itemText = itemText.toUpperCase();

        if (highlight) {
            drawPanel(g, ((screenWidth >> 1) - (menuWidth >> 1)), itemY, menuWidth, itemHeight);
        }

        x = screenWidth >> 1;
        y = itemY + itemSpacing(screenState) / 2 - (Mid.mainFont.lineHeight >> 1);

        Mid.mainFont.drawStringCentered(g,
                itemText,
                x,
                y);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (screenState == 100) {
            // Add two pixels for top margin
            return itemY + itemHeight + 2;
        }

        if (screenState == 4) {
            return itemY + 2 + 10;
        }

        return itemY + itemSpacing(screenState) + 2;
    }

    private static int paintValueItem(Graphics g, int y, String itemText1, String itemText2, boolean highlight, boolean showNavArrows) {
        if (highlight) {
            drawPanel(g,
                    ((screenWidth >> 1) - ((textWidth - 6) >> 1)),
                    y,
                    (textWidth - 6),
                    itemHeight);
        }

        int labelY = y + (itemSpacing((byte) 0) >> 1) - (Mid.mainFont.lineHeight >> 1);
        int x = screenWidth >> 1;

        Mid.mainFont.drawStringCentered(g, itemText1, x, labelY);

        int valueY = y + itemSpacing((byte) 0) - 2;

        if (showNavArrows) {
            int width = Mid.mainFont.stringWidth(itemText2) + 10;
            if (highlight && blinkOn) {
                Mid.symbolFont.drawChar(g, '\u0000', (screenWidth >> 1) - (width >> 1) - Mid.symbolFont.charWidth('\u0000'), valueY + 2);
                Mid.symbolFont.drawChar(g, '\u0001', (screenWidth >> 1) + (width >> 1), valueY + 2);
            }
        }

        Mid.mainFont.drawStringCentered(g,
                itemText2,
                screenWidth >> 1,
                valueY + 1);

        return y + itemSpacing(screenState) + 2;
    }

    private void paintSplash(Graphics g) {
        currentTime = System.currentTimeMillis();

        if (currentTime < splashStartTime + 2000) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(logoImages[splashIndex],
                    screenWidth >> 1,
                    screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Move on to the next logo
            setState(99);
        }
    }

    private static boolean moveDown() {
        if (itemCount < 2) {
            return false;
        }

        if (selectedItem < itemCount - 1) {
            selectedItem++;
        } else {
            // Wrap back up to first item
            selectedItem = 0;
        }

        resetBlink();

        return true;
    }

    private static void resetBlink() {
        // Force the item to blink on immediately
        lastBlinkTime = System.currentTimeMillis();
        blinkOn = true;
    }

    private static void moveUp() {
        if (itemCount == 0) {
            // Nothing to select
            return;
        }

        if (selectedItem > 0) {
            selectedItem--;
        } else {
            // Wrap down to last item
            selectedItem = (byte) (itemCount - 1);
        }

        // Force the item to blink on immediately.
        blinkOn = true;
        lastBlinkTime = System.currentTimeMillis();
    }

    private static void layoutMenu(byte menuIndex) {
        if (itemCount == 0) {
            menuScrolling = false;

            return;
        }

        menuHeight = menuTotalHeight(menuIndex);

        int contentHeight = screenHeight - titleBarHeight - bottomMargin - 4;
        if (menuHeight > contentHeight) {
            // Must turn on scrolling to view all items in the menu
            menuScrolling = true;

            // Available content height minus scrolling arrows
            int segmentHeight = contentHeight - (arrowHeight * 2);
            byte itemSize = itemSpacing(menuIndex);

            // Determine how many items fit into this segment
            visibleItems = 0;
            while (visibleItems <= itemCount) {
                // Calculate the total size of the items and the margins minus the last margin
                int menuHeight = (visibleItems * itemSize) + ((visibleItems - 1) * 2);

                if (menuHeight < segmentHeight) {
                    visibleItems++;
                } else {
                    visibleItems--;
                    break;
                }
            }

            // Start with the first item and increment by one each time the player
            // scrolls
            firstItem = 0;
            lastItem = (byte) (firstItem + visibleItems);
        } else {
            menuScrolling = false;
        }
    }

    static void showInfoDialog(String title, String body) {
        openDialog(title, body);
        dialogType = 1;
    }

    static void showQuestionDialog(String title, String body, boolean defaultRight) {
        openDialog(title, body);
        dialogType = 2;
        rightChosen = defaultRight;
    }

    private static void openDialog(String title, String body) {
        dialogVisible = true;
        dialogTitle = title.toUpperCase();
        dialogTextWidth = dialogWidth - 20;
        dialogLines = Mid.mainFont.wrapText(body, dialogTextWidth);
        dialogHeight = dialogTitleHeight + 3 + BitmapFont.getTotalHeight(dialogLines) + 3 + dialogFooterGap;
        dialogStartY = screenHeight / 2 - dialogHeight / 2;
        dialogY = dialogStartY;
    }

    private static void closeDialog() {
        if (dialogVisible) {
            dialogVisible = false;
            dialogLines = null; // Release memory
            dialogTitle = null;

            if (needsRestart) {
                Game.quitRequested = true;
            }
        }
    }

    private static int menuTotalHeight(byte menuIndex) {
        int totalHeight = 0;

        byte menuItemCount = itemCount;
        if (menuItemCount <= 0) {
            return 0;
        }

        byte itemSize = itemSpacing(menuIndex);

        for (int i = 0; i < menuItemCount; i++) {
            totalHeight += itemSize;
        }

        int containerHeight;
        containerHeight = totalHeight + (2 * (menuItemCount - 1));

        return containerHeight;
    }

    private static byte itemSpacing(byte menuIndex) {
        byte result;
        result = (byte) itemHeight;

        // Value items carry a second line
        if (menuIndex == 5) {
            return (byte) (itemHeight + Mid.mainFont.lineHeight + 2);
        }

        return result;
    }

    // Wraps the text into lines and decides whether it needs scrolling
    static void setWrappedText(String text, int x, int y, int width, int height, boolean centered) {
        if (text == null || text == "") {
            text = "YOU PASSED A NULL STRING";
        }

        wrappedLines = Mid.mainFont.wrapText(text, width);

        // Check if we need to use paged text painting
        int fontHeight = 0;
        fontHeight = (BitmapFont.getTotalHeight(wrappedLines)) + 4; // Plus 2 for pad on top and 2 for pad on bottom
        textCentered = centered;
        textHeight = height;
        textAreaWidth = width;

        if (fontHeight > height) {
            textIsPaged = true;

            // Leave room for the arrows
            int contentHeight = height - (2 * arrowHeight);

            // Count how many lines fit into the visible area
            linesPerPage = 0;
            while (linesPerPage < wrappedLines.size()) {
                if (linesPerPage * Mid.mainFont.lineHeight >= contentHeight) {
                    linesPerPage--;
                    break;
                }

                linesPerPage++;
            }

            // Paged text drops the width and height entries ahead of the lines, so line 0 is first
            wrappedLines.removeElementAt(0);
            wrappedLines.removeElementAt(0);

            firstVisibleLine = 0;
            lastVisibleLine = (byte) (firstVisibleLine + linesPerPage);

            int totalTextHeight = (2 * 2) + (arrowHeight * 2) + (Mid.mainFont.lineHeight * linesPerPage);
            // Center the text block within the available space
            textTopOffset = (contentHeight + (arrowHeight * 2) - totalTextHeight) / 2;

            if (textTopOffset < 0) {
                textTopOffset = 0;
            }
        } else {
            textIsPaged = false;
        }

        textX = x;
        textY = y;
    }

    static void paintWrappedText(Graphics g) {
        int y = textY;

        if (!textIsPaged) {
            // Nothing wrapped yet
            if (wrappedLines == null) {
                return;
            }

            Mid.mainFont.drawWrappedText(g,
                    wrappedLines,
                    textX,
                    y,
                    textCentered ? Graphics.HCENTER : Graphics.LEFT);
        } else {
            // Start vertical position should be offset by the text spacer
            y += textTopOffset;

            // Up arrow when scrolled down
            if (firstVisibleLine != 0 && blinkOn) {
                if (arrowsImage == null) {
                    arrowsImage = Mid.loadImage("/updownarrows.png");
                }

                g.setClip(0, y, screenWidth, arrowHeight);
                g.drawImage(arrowsImage,
                        screenWidth / 2,
                        y,
                        Graphics.HCENTER | Graphics.TOP);
            }

            // Draw lower arrows if not at the last item
            if (lastVisibleLine != wrappedLines.size() && blinkOn) {
                if (arrowsImage == null) {
                    arrowsImage = Mid.loadImage("/updownarrows.png");
                }

                int arrowMargin = 2;
                y = textY + textHeight - arrowMargin;

                g.setClip(0, y - arrowHeight, screenWidth, arrowHeight);
                g.drawImage(arrowsImage,
                        screenWidth / 2,
                        y,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            int i = 0;
            for (int k = firstVisibleLine; k < lastVisibleLine; k++) {

                String currentItem = (String) wrappedLines.elementAt(k);

                // Move the first text line down the height of an arrow sprite
                int yPos = textY + textTopOffset + (i * Mid.mainFont.lineHeight) + arrowHeight;

                if (textCentered) {
                    Mid.mainFont.drawStringCentered(g, currentItem, textX + textAreaWidth / 2, yPos);
                } else {
                    Mid.mainFont.drawString(g, currentItem, textX, yPos, Graphics.LEFT);
                }

                i++;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    static void paintFrame(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0x363628);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Reset back to white
            g.setColor(0xFFFFFF);

            if (screenState == 100) {
                if (Game.getScene() == 6) {
                    switch (Game.outcome) {
                        case 0:
                            Mid.mainFont.drawStringCentered(g, GameStrings.outcomeTitle.toUpperCase(), screenWidth >> 1, 4);
                            break;
                        case 1:
                            Mid.mainFont.drawStringCentered(g, GameStrings.infoTitle.toUpperCase(), screenWidth >> 1, 4);
                            break;
                        case 2:
                            Mid.mainFont.drawStringCentered(g, GameStrings.helpMenu.toUpperCase(), screenWidth >> 1, 4);
                            break;
                    }
                } else if (Game.getScene() == 10) {
                    Mid.mainFont.drawStringCentered(g, GameStrings.infoSceneTitle, screenWidth >> 1, 4);
                } else if (Game.getScene() == 11) {
                    Mid.mainFont.drawStringCentered(g, GameStrings.bonusModeName.toUpperCase(), screenWidth >> 1, 4);
                }
            } else {
                if (titleText != "") {
                    Mid.mainFont.drawStringCentered(g,
                            titleText,
                            screenWidth >> 1,
                            4);
                }
            }

            if (screenState != 100 && Game.getScene() != 10 && screenState != 7) {
                // Paint soft keys
                if (!dialogVisible) {
                    paintSoftKey(g, leftSoftKey, true);
                    paintSoftKey(g, rightSoftKey, false);
                } else {
                    paintSoftKey(g, GameStrings.selectLabel, false);
                }
            } else {
                if (Game.getScene() == 11) {
                    // Paint continue
                    paintSoftKey(g, GameStrings.continueLabel.toUpperCase(), false);
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Throwable t) {
        }
    }

    private void resetName() {
        cursorPos = 0;

        // Start from a blank name until one was submitted
        if (!nameSubmitted) {
            nameChars = new char[15];

            for (int i = 0; i < 15; i++) {
                if (i < blankName.length()) {
                    nameChars[i] = blankName.charAt(i);
                } else {
                    nameChars[i] = ' ';
                }
            }
        } else {
            nameChars = Mid.playerName.toCharArray();
        }
    }

    private static int menuTop() {
        // Center menu vertically
        int menuYPos = screenHeight - titleBarHeight - bottomMargin;

        if (itemCount == 0) {
            return titleBarHeight + (menuYPos >> 1);
        }

        // If scrolling, center the visible items together with the arrows
        if (menuScrolling) {
            int containerHeight;
            containerHeight = (visibleItems * itemSpacing(screenState) + ((visibleItems - 1) * 2)) + arrowHeight * 2;
            return titleBarHeight + (menuYPos >> 1) - (containerHeight >> 1);
        } else {
            return titleBarHeight + (menuYPos >> 1) - (menuHeight >> 1);
        }
    }

    private static String buildStatsText(boolean passed) {
        if (Game.bonusMode) {
            return GameStrings.bonusResultText;
        }

        StringBuffer strBuffer = new StringBuffer();

        String tmpString;

        // Result
        tmpString = GameStrings.resultLabel + ": " + (passed ? GameStrings.passedText : GameStrings.failedText);

        strBuffer.append(tmpString);

        strBuffer.append(" \n");

        // Rounds
        tmpString = GameStrings.roundsLabel + ": " + Game.rounds;

        strBuffer.append(tmpString);

        strBuffer.append(" \n");

        // Score
        tmpString = GameStrings.scoreLabel + ": " + score;

        strBuffer.append(tmpString);

        strBuffer.append(" \n");

        // Extra
        tmpString = GameStrings.extraLabel + ": " + extraText;

        strBuffer.append(tmpString);

        return strBuffer.toString();
    }

    static void paintSoftKey(Graphics g, String softKeyText, boolean alignLeft) {
        if (softKeyText == "" || softKeyText == null) {
            return;
        }

        if (!alignLeft) {
            Mid.mainFont.drawString(g,
                    softKeyText,
                    (screenWidth - 2) - 1,
                    (screenHeight - Mid.mainFont.lineHeight + 0),
                    Graphics.RIGHT);
        } else {
            if (screenState == 8) {
                String.valueOf(nameChars);
            }

            Mid.mainFont.drawString(g,
                    softKeyText,
                    2,
                    (screenHeight - Mid.mainFont.lineHeight + 0),
                    Graphics.LEFT);
        }
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0);
        g.fillRect(x, y, width, height);

        g.setColor(0x777777);
        x += 1;
        y += 1;
        g.fillRect(x, y, width - 3, height - 3);

        g.setColor(0xCCCCCC);
        g.drawLine(x,
                y,
                x + (width - 3),
                y);
        g.drawLine(x,
                y,
                x,
                y + (height - 3));

        g.setColor(0x333333);
        g.drawLine(x + 1,
                y + (height - 3),
                x + (width - 3),
                y + (height - 3));
        g.drawLine(x + (width - 3),
                y + 1,
                x + (width - 3),
                y + (height - 3));
    }

    private static int paintScrollArrows(Graphics g, int offset, boolean first) {
        // No arrows while a dialog is shown
        if (dialogVisible) {
            return offset + arrowHeight;
        }

        // Paint the arrows with a blinking effect
        if (arrowsImage == null) {
            arrowsImage = Mid.loadImage("/updownarrows.png");
        }

        if (first) {
            // Up arrow
            if (firstItem > 0 && blinkOn) {
                g.setClip(0, offset, screenWidth, arrowHeight);
                g.drawImage(arrowsImage,
                        screenWidth >> 1,
                        offset,
                        Graphics.HCENTER | Graphics.TOP);

                g.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            offset -= 2; // Raise the arrows with a lower margin

            // Down arrow
            if (lastItem < itemCount && blinkOn) {
                g.setClip(0, offset, screenWidth, arrowHeight);
                g.drawImage(arrowsImage,
                        screenWidth >> 1,
                        (offset + arrowHeight) - 1,
                        Graphics.HCENTER | Graphics.BOTTOM);

                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        return offset + arrowHeight;
    }

    private static byte nextState() {
        if (!introDone) {
            return 99;
        }

        if (!Mid.languageChosen) {
            mainMenuFlag = false;
            return 25;
        }

        if (Mid.playerName.trim().length() != 0) {
            return 0;
        }

        mainMenuFlag = false;
        return 8;
    }

    private static void showPendingDialog() {
        if (firstLevelCleared) {
            showInfoDialog(GameStrings.bonusModeName.toUpperCase(), GameStrings.bonusUnlockedText);

            return;
        }

        if (newHighScore) {
            showInfoDialog(GameStrings.highScoreTitle, GameStrings.highScoreText);

            return;
        }

        if (finalLevelCleared) {
            showInfoDialog(GameStrings.finalLevelTitle, GameStrings.finalLevelText);

            return;
        }

        if (bonusPending) {
            showInfoDialog(GameStrings.bonusTitle, GameStrings.bonusText);
            return;
        }

        closeDialog();
    }

    static void paintCreditsDialog(Graphics g) {
        String title = GameStrings.noticeTitle.toUpperCase();

        int width = dialogWidth - 20;

        int paneSpacer = 3;
        int height = dialogTitleHeight + paneSpacer + BitmapFont.getTotalHeight(creditLines) + paneSpacer + dialogFooterGap;

        int y = screenHeight / 2 - height / 2;
        int startY = y;

        // Paint the background
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0x363628);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Dialog frame
        int x = (screenWidth >> 1) - (dialogWidth >> 1);
        g.setColor(0x777777);
        g.fillRect(x, y, dialogWidth, height);

        g.setColor(0xCCCCCC);
        g.drawLine(x,
                y,
                x,
                y + height);
        g.drawLine(x,
                y,
                x + dialogWidth,
                y);

        g.setColor(0x333333);
        g.drawLine(x + 1,
                y + height,
                x + dialogWidth,
                y + height);
        g.drawLine(x + dialogWidth,
                y + 1,
                x + dialogWidth,
                y + height);

        // Text pane
        g.setColor(0x101018);
        x += 10;
        y += dialogTitleHeight;
        g.fillRect(x,
                y,
                dialogWidth - 20 + 1,
                height - (dialogTitleHeight + dialogFooterGap) + 1);

        // Draw the sunken rectangle inside the dialog
        g.setColor(0x333333);
        x -= 1;
        y -= 1;

        int rw = 0;
        int rh = 0;
        rw = dialogWidth - 20;
        rh = height - dialogTitleHeight - dialogFooterGap;

        rw += 2;
        rh += 2;

        g.drawLine(x, y, x + rw, y);
        g.drawLine(x, y, x, y + rh);

        g.setColor(0xCCCCCC);
        g.drawLine(x + rw, y, x + rw, y + rh);
        g.drawLine(x, y + rh, x + rw, y + rh);

        // Title
        x = screenWidth >> 1;

        Mid.mainFont.drawStringCentered(g,
                title,
                x,
                startY + 2 - 2);

        y = startY + dialogTitleHeight + 3;
        x = (screenWidth >> 1) - (width >> 1);

        Mid.mainFont.drawWrappedText(g,
                creditLines,
                x,
                y,
                Graphics.HCENTER);

        y = startY + height - (dialogFooterGap - 2);

        Mid.mainFont.drawStringCentered(g,
                GameStrings.okLabel,
                screenWidth >> 1,
                y - 2);

        paintSoftKey(g, GameStrings.selectLabel, false);
    }
}
