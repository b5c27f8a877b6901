import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMenu {
   static MIDlet midlet;

   static Image splashImage;       // PNG Logo Splash screen
   static Image logoImage;

   static Image frameMainImage;
   static Image frameLeftImage;
   static Image frameRightImage;
   static Image selectImage;
   private Image[] splashLogos;
   private static Image arrowsImage;

   static boolean hasSavedName = false;
   private boolean hasSavedGame = false;
   private static boolean inGameMenu = false;
   static boolean confirmExit = false;
   static boolean gameOver = false;
   static boolean confirmDelete = false;
   private boolean returnedFromMenu = false;
   private boolean finished = false;
   static boolean confirmQuit = false;
   private boolean isWon = false;
   static boolean resumePending = false;
   static boolean tutorialComplete = false;
   static boolean newHighScore = false;
   static boolean allLevelsComplete = false;
   static boolean levelUp = false;
   
   static boolean loaded = false;

   static String headerTitle = "";
   static String headerSubtitle = "";

   // Lines of the current text page
   static Vector textLines;

   // Paginated text rendering? Whether or not text spans multiple screens
   static byte pageStart;
   static byte pageEnd;
   static boolean paginated = false;

   private static boolean centeredText;
   static int margin;
   static int contentWidth;
   static byte linesPerPage;   // the # of lines that can be rendered per screen
   private static int textX;
   private static int textY;
   private static int maxTextHeight;
   private static int maxTextWidth;
   static int textOffsetY;
   static byte arrowHeight;
   static boolean showingHelp = false;

   // state of menu scrolling
   static byte firstVisible;
   static byte lastVisible;
   static byte visibleCount;
   static boolean scrolling = false;

   private static long blinkInterval = 400L;
   static long blinkTime;
   static boolean cursorOn = false;
   private long currentTime;

   long splashEndTime;      // time reference for the splash screens

   private byte splashIndex = -1;
   private int splashTextY;

   static byte dialogType;
   static int dialogWidth;
   static int dialogHeight;

   static byte dialogState;
   static boolean dialogChoice;
   static boolean dialogShown = false;
   static int dialogY;
   static int dialogTargetY;

   static String dialogTitle;

   static Vector /*String*/ dialogLines;
   static Image dialogImage = null;

   static byte dialogTitleHeight = 13;
   static byte dialogBodyTop = 21;
   static int dialogTextWidth = 0;

   // What screen is active / has input focus 
   static byte menuState;

   static byte /* previous screen */ previousState;

   private int frameCount = 0;

   static int screenWidth = 0;
   static int screenHeight = 0;

   static boolean showLogos = true;

   // Vertical offset to drawing of the top-most menu item.
   static int topMargin;

   // Vertical offset from bottom of screen, used to offset the drawing on items from the bottom of the screen
   static int bottomMargin = dialogTitleHeight;

   static boolean battleWon = true;

   static boolean saveOnExit = false;

   // Width of selected item in any menu
   static int optionWidth;
   // Height of selected item in any menu
   static int optionHeight;

   private int creditLineIndex = 0;
   
   private long nextCreditLineTime = 0L;
   
   byte helpIndex = -1;

   private byte selectedLevel = 0;
   private byte selectedMode = 0;
   private String hint = "";
   // Array of characters to be used for name entry
   static char[] nameChars = null;
   private static String defaultName = new String("               ");
   // Position of the name entry cursor
   private int cursorPos = 0;
   private static String nameText; // Text representation of name chars...

   static byte pendingState = -1;
   static boolean statePending = false;

   // Index of selected menu item (from the top of the whole menu to the bottom)   
   static byte selectedIndex;
   // The number of items in the current menu
   static byte itemCount;
   // Aggregate height of all menu items in current menu
   static int contentHeight;

   // Title text
   static String title;
   static int score = 0;
   static String details = "";

   boolean hasResumed = false;

   static boolean aboutShown = false;
   private static boolean nameEdited = false;	// has the user edited his name in the name editing menu?


   ////////////////////////////////////////////////////////////////////////////////

   // Initialize all UI state and menus.
   GameMenu(Mid midlet, int screenWidth, int screenHeight, boolean longStartup) throws Exception {
      byte[] itemWidths = {20, 14, 13, 23, 32, 40};
      byte[] itemHeights = {20, 13, 7, 28, 27, 39};

      if (midlet == null)
         throw new Exception("Menus() - Valid MIDLET Object required upon construction!");

      GameMenu.midlet = midlet;

      showLogos = !longStartup;

      GameMenu.screenWidth = screenWidth;
      GameMenu.screenHeight = screenHeight;

      // Initialize aspects of the standard menu format
      margin = 7;
      contentWidth = GameMenu.screenWidth - margin * 2;
      dialogWidth = GameMenu.screenWidth * 3 / 4;
      topMargin = 36;
      optionWidth = contentWidth - 6;

      // Load all persistent menu resources
      loadImages();

      if (Mid.progress > 0) {
         hasSavedGame = true;
      }

      // Set the initial state of the stateful menus	
      changeState(getStartState());

      blinkTime = System.currentTimeMillis();
      splashEndTime = System.currentTimeMillis();
   }

   // Loads all images associated with the menus for use.
   private void loadImages() {
      splashImage = Mid.loadImage("/splashImg.png");

      if (showLogos)
         logoImage = Mid.loadImage("/COHLogo.png");

      frameMainImage = Mid.loadImage("/msgFrameMain.png");
      frameLeftImage = Mid.loadImage("/msgFrameLeft.png");
      frameRightImage = Mid.loadImage("/msgFrameRight.png");

      selectImage = Mid.loadImage("/selOption.png");
      optionHeight = selectImage.getHeight();

      if (showLogos) {
         splashLogos = new Image[2];
         splashLogos[0] = Mid.loadImage("/THQLogo.png");
         splashLogos[1] = Mid.loadImage("/goozer.png");
      }

      arrowsImage = Mid.loadImage("/updownarrows.png");

      arrowHeight = (byte) (arrowsImage.getHeight() / 2);
      arrowsImage.getWidth();
   }


   // Get ready to change to the indicated state...
   void changeState(int newState) {
      selectedIndex = 0;
      itemCount = 0;
      contentHeight = 0;
      title = "";
      clearHeader();

      previousState = menuState;
      menuState = (byte) newState;
      resetBlink();

      switch (menuState) {
         case 0: // title menu
            title = Strings.mainMenu.toUpperCase();
            itemCount = 5;
            contentHeight = totalItemsHeight(menuState);
            splashLogos = null;
            textLines = null;
            inGameMenu = false;
            returnedFromMenu = false;
            finished = false;
            BattleCanvas.tutorialMode = false;
            BattleCanvas.campaignId = -99;
            logoImage = null;
            System.gc();
            BattleCanvas.screenMode = 0;
            updateScrolling(menuState);
            setHeaderText("", Strings.select);
            break;
         case 1: // settings
            title = Strings.settings.toUpperCase();
            itemCount = 3;
            itemCount++;
            contentHeight = totalItemsHeight(menuState);
            inGameMenu = true;
            setHeaderText(Strings.back, Strings.select);
            updateScrolling(menuState);
            break;
         case 2: // help topics
            title = Strings.help.toUpperCase();
            if (previousState == 0) {
               Strings.helpTopics = new String[]{Strings.helpTopic1, Strings.helpTopic2, Strings.helpTopic3, Strings.helpTopic4,
                     Strings.helpTopic5, Strings.helpTopic6, Strings.helpTopic7, Strings.helpTopic8, Strings.helpTopic9,
                     Strings.helpTopic10};
               Strings.helpTexts = new String[]{Strings.helpText1, Strings.helpText2, Strings.helpText3, Strings.helpText4,
                     Strings.helpText5, Strings.helpText6, Strings.helpText7, Strings.helpText8, Strings.helpText9,
                     Strings.helpText10};
            }
            itemCount = (byte) Strings.helpTopics.length;
            contentHeight = totalItemsHeight(menuState);
            setHeaderText(Strings.back, Strings.select);
            updateScrolling(menuState);
            break;
         case 3: // credits
            contentHeight = totalItemsHeight((byte) 3);
            if (!returnedFromMenu)
               setHeaderText(Strings.back, "");
            else
               setHeaderText(Strings.mainMenu, "");
            creditLineIndex = 0;
            nextCreditLineTime = System.currentTimeMillis() + 2000L;
            textLines = Mid.smallFont.wrapText(Strings.creditsLines[creditLineIndex], contentWidth);
            break;
         case 4: // play game menu
            title = Strings.playGame;
            itemCount = 4;
            if (hasSavedGame)
               itemCount++;
            contentHeight = totalItemsHeight(menuState);
            finished = false;
            BattleCanvas.campaignId = -99;
            updateScrolling(menuState);
            setHeaderText(Strings.back, Strings.select);
            break;
         case 5: // custom battle setup
            title = Strings.custom.toUpperCase();
            itemCount = 3;
            contentHeight = totalItemsHeight(menuState);
            BattleCanvas.hardMode = 0;
            selectedLevel = 0;
            selectedMode = BattleCanvas.sideA;
            Mid.unlockedLevels[0] = true;
            updateScrolling(menuState);
            setHeaderText(Strings.back, Strings.next);
            break;
         case 6: // mission briefing
            title = Strings.missionInfo.toUpperCase();
            if (BattleCanvas.campaignId == 0)
               setText(Strings.rank + ": " + BattleCanvas.getRankName(Mid.progress) + " \n\n"
                     + Strings.rankDescriptions[Mid.progress], margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
            else
               setText(BattleCanvas.getLevelDescription(selectedLevel), margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
            setHeaderText(Strings.back, Strings.next);
            break;
         case 7: // battle results
         {
            boolean save = false;
            if (BattleCanvas.tutorialMode) {
               title = Strings.tutorial.toUpperCase();
               itemCount = 2;
               contentHeight = totalItemsHeight(menuState);
               setText(getResultText(battleWon), margin, topMargin + 2, contentWidth,
                     screenHeight - (bottomMargin + topMargin + 2) - contentHeight, true);
               Mid.tutorialCompleted = true;
               Mid.saveSettings();
               setHeaderText("", Strings.select);
               break;
            }
            title = Strings.battle.toUpperCase() + " " + Strings.results.toUpperCase();
            itemCount = 2;
            contentHeight = totalItemsHeight(menuState);
            setText(getResultText(battleWon), margin, topMargin + 2, contentWidth,
                  screenHeight - (bottomMargin + topMargin + 2) - contentHeight, true);
            isWon = false;
            if (battleWon && BattleCanvas.campaignId == 0) {
               if (BattleCanvas.gameMode == 5) {
                  isWon = false;
                  allLevelsComplete = true;
               } else {
                  isWon = true;
                  selectedIndex = 1;
               }
               Mid.unlockedLevels[BattleCanvas.gameMode] = true;
               if (Mid.progress + 1 < 6)
                  Mid.progress++;
               hasSavedGame = true;
               save = true;
            }
            if (score > Mid.highScores[BattleCanvas.gameMode]) {
               newHighScore = true;
               Mid.highScores[BattleCanvas.gameMode] = (short) score;
               save = true;
            }
            score = 0;
            details = null;
            if (BattleCanvas.gameMode == 0 && !Mid.tutorialCompleted) {
               tutorialComplete = true;
               Mid.tutorialCompleted = true;
               save = true;
            }
            showPendingDialog();
            if (save)
               Mid.saveSettings();
            setHeaderText("", Strings.select);
            break;
         }
         case 8: // name entry
            title = Strings.enterName.toUpperCase();
            if (!hasSavedName && previousState != 1)
               setHeaderText("", Strings.done);
            else
               setHeaderText(Strings.cancel, Strings.done);
            initNameChars();
            break;
         case 9: // difficulty
            title = Strings.difficulty.toUpperCase();
            itemCount = 2;
            contentHeight = totalItemsHeight(menuState);
            textLines = null;
            setHeaderText(Strings.back, Strings.select);
            break;
         case 10: // level start
            if (BattleCanvas.tutorialMode) {
               title = Strings.tutorial.toUpperCase();
               setText(Strings.helpTexts[BattleCanvas.campaignStep], margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
               setHeaderText("", Strings.continueLabel);
               break;
            }
            title = Strings.levelStartTitle.toUpperCase();
            setHeaderText(Strings.back, "");
            break;
         case 13: // help text or intro pages
            if (showingHelp) {
               title = Strings.help.toUpperCase();
               setHeaderText(Strings.back, "");
               break;
            }
            title = Strings.intro.toUpperCase();
            helpIndex++;
            if (helpIndex == 0)
               Mid.progress = 0;
            if (helpIndex < Strings.introPages.length)
               setText(Strings.introPages[helpIndex], margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
            else
               changeState(9);
            setHeaderText(Strings.back, Strings.next);
            break;
         case 17: // in-game menu
            title = Strings.game.toUpperCase() + " " + Strings.menu.toUpperCase();
            itemCount = 6;
            updateScrolling(menuState);
            setHeaderText("", Strings.select);
            break;
         case 18: // in-game settings
            title = Strings.game.toUpperCase() + " " + Strings.settings.toUpperCase();
            itemCount = 2;
            updateScrolling(menuState);
            setHeaderText(Strings.back, Strings.select);
            break;
         case 19: // in-game help
            title = Strings.help.toUpperCase();
            itemCount = (byte) Strings.helpTexts.length;
            setText(Strings.helpTexts[selectedIndex], margin, topMargin + Mid.smallFont.lineHeight * 2 + 2, contentWidth,
                  screenHeight - bottomMargin - topMargin - Mid.smallFont.lineHeight * 2 - 2, false);
            setHeaderText(Strings.back, "");
            break;
         case 20: // in-game mission info
            title = Strings.missionInfo.toUpperCase();
            if (BattleCanvas.campaignId == 0)
               setText(Strings.rank + ": " + BattleCanvas.getRankName(BattleCanvas.gameMode) + " \n\n"
                     + Strings.rankDescriptions[BattleCanvas.gameMode], margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
            else
               setText(BattleCanvas.getLevelDescription(BattleCanvas.gameMode), margin, topMargin + 2, contentWidth,
                     screenHeight - bottomMargin - topMargin - 2, false);
            setHeaderText(Strings.back, "");
            break;
         case 21: // in-game details
            title = Strings.unitDetails.toUpperCase();
            Mid.gameScreen.assets.load(164);
            setHeaderText(Strings.back, "");
            break;
         case 25: // language selection
            title = "";
            itemCount = 5;
            contentHeight = totalItemsHeight(menuState);
            updateScrolling(menuState);
            if (inGameMenu)
               setHeaderText(Strings.back, Strings.select);
            break;
         case 98: // press-a-key splash
            splashLogos = null;
            System.gc();
            splashEndTime = System.currentTimeMillis() + 300L;
            splashTextY = screenHeight;
            setText(Strings.splashText, 0, splashTextY, screenWidth, screenHeight, true);
            setHeaderText("", "");
            break;
         case 99: // logo splash screens
            splashIndex++;
            splashEndTime = System.currentTimeMillis();
            if (splashIndex == 0)
               break;
            if (splashIndex < 2)
               break;
            loaded = true;
            splashIndex = 1;
            if (Mid.recordLoaded && !Mid.languageLoaded)
               Mid.setLevel(Mid.currentLevel, false);
            changeState(getStartState());
            break;
         case 100: // start the game
            clearHeader();
            if (BattleCanvas.tutorialMode) {
               Mid.gameScreen.startGame((byte) -99, (byte) -99);
               break;
            }
            if (BattleCanvas.campaignId == 0) {
               Mid.gameScreen.startGame(Mid.progress, BattleCanvas.sideA);
               break;
            }
            if (BattleCanvas.campaignId == 1)
               Mid.gameScreen.startGame(selectedLevel, selectedMode);
            break;
         default:
            break;
      }
   }

   // Set new header title and subtitle contents
   private static void setHeaderText(String newTitle, String newSub) {
      headerTitle = newTitle;
      headerSubtitle = newSub;
   }

   // Clear the title/subtitle of the header.
   private void clearHeader() {
      headerTitle = "";
      headerSubtitle = "";
      hint = "";
   }

   // Paint the menu for the indicated state onto the passed Graphics context
   // This gets called every frame for as long as the menu is in the display.
   public void paint(Graphics g) {
    try {   
      frameCount++;
      // We don't wanna paint on top of the splash screen images.... that would be bad!
      if (menuState != 99 && menuState != 98)
         paintBackground(g);

      switch (menuState) {
         case 0:
            paintTitleMenu(g);
            break;
         case 1:
            paintSettings(g);
            break;
         case 2:
            paintHelpTopics(g);
            break;
         case 3:
            paintCredits(g);
            break;
         case 4:
            paintGameMenu(g);
            break;
         case 5:
            paintPlayerMenu(g);
            break;
         case 6:
            paintTextScreen(g);
            break;
         case 7:
            paintGameOver(g);
            break;
         case 8:
            paintNameInput(g);
            break;
         case 9:
            paintDifficulty(g);
            break;
         case 10:
            paintLevelStart(g);
            break;
         case 13:
            paintTextScreen(g);
            break;
         case 17:
            paintInGameMenu(g);
            break;
         case 18:
            paintToggleMenu(g);
            break;
         case 19:
            paintInGameHelp(g);
            break;
         case 20:
            paintTextScreen(g);
            break;
         case 21:
            paintLevelInfo(g);
            break;
         case 25:
            paintLanguage(g);
            break;
         case 98:
            paintPressKeySplash(g);
            break;
         case 99:
            paintSplash(g);
            break;
         default:
            break;
      }
      if (statePending) {
         statePending = false;
         changeState(pendingState);
      }
      if (dialogShown) {
         paintDialog(g);
      }
    }
    catch(Throwable t) {t.printStackTrace();}
   } // end of paint()


   // Title: Start Game, Settings, Game Info, Credits, Quit
   void paintTitleMenu(Graphics g) {
      int nextY;
      int y = getItemsTop();

      if (!scrolling) {
         nextY = drawOption(g, Strings.play.toUpperCase(), y, selectedIndex == 0);
         nextY = drawOption(g, Strings.settings.toUpperCase(), nextY, selectedIndex == 1);
         nextY = drawOption(g, Strings.help.toUpperCase(), nextY, selectedIndex == 2);
         nextY = drawOption(g, Strings.credits.toUpperCase(), nextY, selectedIndex == 3);
         drawOption(g, Strings.exit.toUpperCase(), nextY, selectedIndex == 4);
      } else {
         nextY = drawScrollArrows(g, y, true);
         String label = "";
         for (int i = firstVisible; i < lastVisible; i++) {
            boolean skipped = false;
            switch (i) {
               case 0:
                  label = Strings.play.toUpperCase();
                  skipped = true;
                  break;
               case 1:
                  label = Strings.settings.toUpperCase();
                  skipped = true;
                  break;
               case 2:
                  label = Strings.help.toUpperCase();
                  skipped = true;
                  break;
               case 3:
                  label = Strings.credits.toUpperCase();
                  skipped = true;
                  break;
            }
            if (!skipped) {
               if (i == itemCount - 1)
                  label = Strings.exit.toUpperCase();
            }
            nextY = drawOption(g, label, nextY, selectedIndex == i);
         }

         drawScrollArrows(g, nextY, false);
      }
   }

   // Settings: toggle vibration, Change Name, toggle Sound, Language
   private void paintSettings(Graphics g) {
      int nextY;
      int y = getItemsTop();

      if (!scrolling) {
         nextY = drawOption(g, Strings.vibration + ": " + (Mid.vibrationEnabled ? Strings.on : Strings.off), y, selectedIndex == 0);
         nextY = drawOption(g, Strings.changeName, nextY, selectedIndex == 1);
         nextY = drawOption(g, Strings.sound + ": " + (Mid.soundEnabled ? Strings.on : Strings.off), nextY, selectedIndex == 2);
         drawOption(g, Strings.language, nextY, selectedIndex == 3);
      } else {
         nextY = drawScrollArrows(g, y, true);
         String label = "";
         for (int i = firstVisible; i < lastVisible; i++) {
            if (i == 0)
               label = Strings.vibration + ": " + (Mid.vibrationEnabled ? Strings.on : Strings.off);
            if (i == 1)
               label = Strings.changeName;
            if (i == 2)
               label = Strings.sound + ": " + (Mid.soundEnabled ? Strings.on : Strings.off);
            if (i == 3)
               label = Strings.language;
            nextY = drawOption(g, label, nextY, selectedIndex == i);
         }

         drawScrollArrows(g, nextY, false);
      }
   }

   // List of help topics
   private void paintHelpTopics(Graphics g) {
      int nextY;
      int y = getItemsTop();

      if (!scrolling) {
          for (int i = 0; i < itemCount; i++)
              y = drawOption(g, Strings.helpTopics[i], y, selectedIndex == i);
      } else {
         nextY = drawScrollArrows(g, y, true);
         for (int i = firstVisible; i < lastVisible; i++)
             nextY = drawOption(g, Strings.helpTopics[i], nextY, selectedIndex == i);

         drawScrollArrows(g, nextY, false);
      }
   }

   // Credits: cycles through the credit lines, then shows copyright, version and support address
   private void paintCredits(Graphics g) {
      if (logoImage == null)
         logoImage = Mid.loadImage("/COHLogo.png");

      g.drawImage(logoImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);

      int textStartY, available = screenHeight - topMargin - bottomMargin;

      if (creditLineIndex < Strings.creditsLines.length) {
         int centerX = screenWidth >> 1;
         textStartY = topMargin + (available >> 1) - (BitmapFont.getTotalHeight(textLines) >> 1);

         Mid.smallFont.drawLines(g, textLines, margin, textStartY, Graphics.HCENTER);

         int halfWidth = (contentWidth >> 1) - 20;
         int lineH = textStartY + Mid.smallFont.lineHeight;

         g.setColor(0xffffff);
         g.drawLine(centerX - halfWidth, lineH, centerX + halfWidth, lineH);

         if(System.currentTimeMillis() > nextCreditLineTime)
         {
            nextCreditLineTime = System.currentTimeMillis() + 2000L;
            if(creditLineIndex < Strings.creditsLines.length)
            {
               creditLineIndex++;
               if(creditLineIndex != Strings.creditsLines.length)
                  textLines = Mid.smallFont.wrapText(Strings.creditsLines[creditLineIndex], contentWidth);
               else // Get the app version to display at end of credits
               {
                  if(Mid.appVersion != null && Mid.appVersion != "" && Mid.appVersion.length() != 0)
                     textLines = Mid.smallFont.wrapText(Strings.copyright + " \n\n" + Strings.version + " " + Mid.appVersion + " \n\nsupport@publisher.example", contentWidth);
                  else
                     textLines = Mid.smallFont.wrapText(Strings.copyright + " \n\nsupport@publisher.example", contentWidth);
               }
            }
         }
      } else { // creditLineIndex reached end of credits, show app version                
         textStartY = topMargin + (available >> 1) - (BitmapFont.getTotalHeight(textLines) >> 1);
         Mid.smallFont.drawLines(g, textLines, margin, textStartY, Graphics.HCENTER);
      }
   }


   // Quick Battle, Tutorial, Continue Campaign (if saved), New Campaign, Custom Battle
   private void paintGameMenu(Graphics g) {
      int nextY;
      int y = getItemsTop();

      int i = 0;

      nextY = drawOption(g, Strings.quick + " " + Strings.battle, y, selectedIndex == i++);
      nextY = drawOption(g, Strings.play + " " + Strings.tutorial, nextY, selectedIndex == i++);
      if (hasSavedGame)
         nextY = drawOption(g, Strings.continueLabel + " " + Strings.campaign, nextY, selectedIndex == i++);
      nextY = drawOption(g, Strings.newLabel + " " + Strings.campaign, nextY, selectedIndex == i++);
      drawOption(g, Strings.custom + " " + Strings.battle, nextY, selectedIndex == i);
   }


   // Draws the difficulty, the rank and the side, each with its current value underneath
   private void paintPlayerMenu(Graphics g) {
      int nextY;
      int y = getItemsTop();
      if (!scrolling) {
         if (BattleCanvas.hardMode == 0)
            hint = Strings.normal;
         else
            hint = Strings.hard;
         nextY = drawTwoLineOption(g, y, Strings.difficulty.toUpperCase(), hint, selectedIndex == 0, true);

         hint = BattleCanvas.getRankName(selectedLevel);
         nextY = drawTwoLineOption(g, nextY, Strings.rank.toUpperCase(), hint, selectedIndex == 1, true);

         if (selectedMode == BattleCanvas.sideA)
            hint = Strings.sideA.toUpperCase();
         else
            hint = Strings.sideB.toUpperCase();
         drawTwoLineOption(g, nextY, Strings.side.toUpperCase(), hint, selectedIndex == 2, true);
      } else {
         toggleCursorBlink();

         nextY = drawScrollArrows(g, y, true);
         String label = "";
         for (int i = firstVisible; i < lastVisible; i++) {
            switch (i) {
               case 0:
                  label = Strings.difficulty.toUpperCase();
                  if (BattleCanvas.hardMode == 0)
                     hint = Strings.normal;
                  else
                     hint = Strings.hard;
                  break;
               case 1:
                  hint = BattleCanvas.getRankName(selectedLevel);
                  label = Strings.rank.toUpperCase();
                  break;
               case 2:
                  if (selectedMode == BattleCanvas.sideA)
                     hint = Strings.sideA.toUpperCase();
                  else
                     hint = Strings.sideB.toUpperCase();
                  label = Strings.side.toUpperCase();
                  break;
            }
            nextY = drawTwoLineOption(g, nextY, label, hint, selectedIndex == i, true);
         }

         drawScrollArrows(g, nextY, false);
      }
   }


   // Battle results text followed by two options at the bottom of the screen
   private void paintGameOver(Graphics g) {
      paintPageText(g);

      int nextY;
      int y = screenHeight - bottomMargin - 2 - contentHeight;

      nextY = drawOption(g, Strings.mainMenu, y, selectedIndex == 0);
      if (BattleCanvas.tutorialMode)
         drawOption(g, Strings.retry + " " + Strings.tutorial, nextY, selectedIndex == 1);
      else {
         if (BattleCanvas.campaignId == 0) {
            if (battleWon) {
               if (isWon)
                  drawOption(g, Strings.next + " " + Strings.rank, nextY, selectedIndex == 1);
               else
                  drawOption(g, Strings.credits.toUpperCase(), nextY, selectedIndex == 1);
            } else
               drawOption(g, Strings.retry + " " + Strings.rank, nextY, selectedIndex == 1);
         } else
            drawOption(g, Strings.retry + " " + Strings.rank, nextY, selectedIndex == 1);
      }
   }


   // Name the player
   private void paintNameInput(Graphics g) {
      int i;
      int x, y = topMargin;	// text coordinates (top left of line(s) to be drawn) 

      // Draw instructions
      y += (Mid.smallFont.lineHeight << 1) + Mid.smallFont.lineHeight;
      Mid.smallFont.drawHCentered(g, Strings.nameInstructions1, (screenWidth >> 1), y - 2);
      y += Mid.smallFont.lineHeight;
      Mid.smallFont.drawHCentered(g, Strings.nameInstructions2, (screenWidth >> 1), y - 2);

      // Draw the text box
      y += (Mid.smallFont.lineHeight << 1);
      g.setColor(0);
      int oldmargin = margin;
      margin = 0;
      g.fillRect(margin, y - (Mid.smallFont.lineHeight >> 1), screenWidth - (margin << 1) - 1, (Mid.smallFont.lineHeight << 1) - 3);
      g.setColor(0xffffff);
      g.drawRect(margin, y - (Mid.smallFont.lineHeight >> 1), screenWidth - (margin << 1) - 1, (Mid.smallFont.lineHeight << 1) - 3);
      margin = oldmargin;

      x = screenWidth >> 1;
      nameText = String.valueOf(nameChars);
      // Measure spaces as wide as the underscore while drawing the name
      Mid.smallFont.spaceWidth = Mid.smallFont.charWidth('_');
      x -= (Mid.smallFont.stringWidth(nameText) >> 1);
      for (i = 0; i < 15; i++) {
         if (i == cursorPos) // Blink a cursor on this space....
         {
            toggleCursorBlink();
            if (cursorOn) {
               if ((int) nameChars[i] == 32)
                  Mid.smallFont.drawChar(g, '_', x, y);
               else
                  Mid.smallFont.drawChar(g, nameChars[i], x, y);
            } else {
               Mid.smallFont.drawChar(g, ' ', x, y);
            }
         } else {
            if ((int) nameChars[i] == 32)
               Mid.smallFont.drawChar(g, '_', x, y);
            else
               Mid.smallFont.drawChar(g, nameChars[i], x, y);
         }
         x += ((int) nameChars[i] == 32) ? Mid.smallFont.charWidth('_') : Mid.smallFont.charWidth(nameChars[i]);
      }
      Mid.smallFont.spaceWidth = 3;
   }


   // Language selection
   private void paintLanguage(Graphics g) {
      int nextY;
      if (logoImage == null)
         logoImage = Mid.loadImage("/COHLogo.png");

      g.drawImage(logoImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
      // select your language
      int y = getItemsTop();

      if (!scrolling) {
         nextY = drawOption(g, "English", y, selectedIndex == 0);
         nextY = drawOption(g, "Français", nextY, selectedIndex == 1);
         nextY = drawOption(g, "Italiano", nextY, selectedIndex == 2);
         nextY = drawOption(g, "Deutsch", nextY, selectedIndex == 3);
         drawOption(g, "Español", nextY, selectedIndex == 4);
      } else {
         nextY = drawScrollArrows(g, y, true);
         String label = "";
         for (int i = firstVisible; i < lastVisible; i++) {
            switch (i) {
               case 0:
                  label = "English";
                  break;
               case 1:
                  label = "Français";
                  break;
               case 2:
                  label = "Italiano";
                  break;
               case 3:
                  label = "Deutsch";
                  break;
               case 4:
                  label = "Español";
                  break;
            }
            nextY = drawOption(g, label, nextY, selectedIndex == i);
         }
         drawScrollArrows(g, nextY, false);
      }
      if (!inGameMenu) {
         int yIndex = screenHeight - Mid.iconFont.lineHeight;
         Renderer.textBuffer = new StringBuffer();
         Renderer.textBuffer.append('\u0012');
         Mid.iconFont.drawString(g, Renderer.textBuffer.toString(), screenWidth - 1, yIndex, Graphics.RIGHT);
      }
   }

   // Level start notice, or the tutorial text
   private void paintLevelStart(Graphics g) {
      if (BattleCanvas.tutorialMode) {
         paintPageText(g);
         return;
      }
      if (!hasResumed) {
         if (aboutShown)
            return;
         int y = screenHeight >> 1;
         Mid.smallFont.drawHCentered(g, Strings.levelStartText, screenWidth >> 1, screenHeight >> 1);
         y += (Mid.smallFont.lineHeight << 1);
         Mid.smallFont.drawHCentered(g, Strings.levelStartHint, screenWidth >> 1, y);
         return;
      }
      paintPageText(g);
   }

   // Difficulty selection
   private void paintDifficulty(Graphics g) {
      int y = getItemsTop() - Mid.smallFont.lineHeight;

      Mid.smallFont.drawHCentered(g, Strings.select + " "  + Strings.difficulty + ":", screenWidth >> 1, y);
      y += (Mid.smallFont.lineHeight << 1);

      y = drawOption(g, Strings.normal, y, selectedIndex == 0);
      drawOption(g, Strings.hard, y, selectedIndex == 1);

   }

   // Paint the current page of text
   private static void paintTextScreen(Graphics g) {
      paintPageText(g);
   }

   // Paint the in-game menu
   private void paintInGameMenu(Graphics g) {
      int nextY;
      int y = getItemsTop();

      toggleCursorBlink();

      if (scrolling) {
         nextY = drawScrollArrows(g, y, true);
         String label = "";
         for (int i = firstVisible; i < lastVisible; i++) {
            switch (i) {
               case 0:
                  label = Strings.resume.toUpperCase();
                  break;
               case 1:
                  label = Strings.settings.toUpperCase();
                  break;
               case 2:
                  label = Strings.help.toUpperCase();
                  break;
               case 3:
                  label = Strings.missionInfo.toUpperCase();
                  break;
               case 4:
                  label = Strings.unitDetails.toUpperCase();
                  break;
               case 5:
                  label = Strings.end + " " + Strings.game.toUpperCase();
                  break;
            }
            nextY = drawOption(g, label, nextY, selectedIndex == i);
         }
         drawScrollArrows(g, nextY, false);
         return;
      }

      nextY = drawOption(g, Strings.resume.toUpperCase(), y, selectedIndex == 0);
      nextY = drawOption(g, Strings.settings.toUpperCase(), nextY, selectedIndex == 1);
      nextY = drawOption(g, Strings.help.toUpperCase(), nextY, selectedIndex == 2);
      nextY = drawOption(g, Strings.missionInfo.toUpperCase(), nextY, selectedIndex == 3);
      nextY = drawOption(g, Strings.unitDetails.toUpperCase(), nextY, selectedIndex == 4);
      drawOption(g, Strings.end + " " + Strings.game.toUpperCase(), nextY, selectedIndex == 5);
   } // end of paintInGameMenu()

   // Paint the in-game settings menu
   private void paintToggleMenu(Graphics g) {
      int nextY;
      int y = getItemsTop();

      nextY = drawOption(g, Strings.vibration + ": " + (Mid.vibrationEnabled ? Strings.on : Strings.off), y, selectedIndex == 0);
      drawOption(g, Strings.sound + ": " + (Mid.soundEnabled ? Strings.on : Strings.off), nextY, selectedIndex == 1);

   } // end of paintToggleMenu()

   // Paint the in-game help topic with left/right browsing icons
   private static void paintInGameHelp(Graphics g) {
      int centerX = screenWidth >> 1;
      int textY = topMargin + (Mid.smallFont.lineHeight >> 1) + 2;

      Mid.smallFont.drawHCentered(g, Strings.helpTopics[selectedIndex], centerX, textY);

      Mid.iconFont.drawChar(g, '\u0004', 10, textY);	// left control icon
      Mid.iconFont.drawChar(g, '\u0005', screenWidth - 10 - (Mid.iconFont.charWidth('\u0005') - 1), textY);	// right control icon

      paintPageText(g);
   } // end of paintInGameHelp()


   ////////////////////////////////////////////////////////////////////////////////


   private void paintLevelInfo(Graphics g) {
      int y = getItemsTop();
      g.drawImage(BattleCanvas.menuImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);

      y = topMargin + 2;
      Mid.smallFont.drawHCentered(g, BattleCanvas.getRankName(BattleCanvas.gameMode), BattleCanvas.screenWidth >> 1, y);
   }


   ////////////////////////////////////////////////////////////////////////////////

   // Dialog form only!
   static void paintDialog(Graphics g) {
      int x, nextY;

      switch (dialogState) {
         case 0:   // opening
            dialogY += 15;

            if (dialogY > dialogTargetY) {
               dialogY = dialogTargetY;
               dialogState = 1;
            }
            break;
         case 2:   // closing
            dialogY -= 30;

            if (dialogY < dialogTargetY) {
               dialogShown = false;
               dialogImage = null;
               dialogLines = null;
               dialogTitle = null;

               if (saveOnExit) {
                  BattleCanvas.loadingLevel = true;
               }

               return;
             }
            break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      drawTiledBar(g, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), dialogY, dialogWidth, dialogBodyTop, true, true, false);

      drawTiledBar(g, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), dialogY + dialogHeight, dialogWidth, dialogTitleHeight, false, true, false);

      g.setClip(0, 0, screenWidth, screenHeight);

      x = (screenWidth >> 1) - (dialogWidth >> 1);
      nextY = dialogY + dialogBodyTop;

      g.drawImage(dialogImage, x, nextY, Graphics.TOP | Graphics.LEFT);  

      g.setClip(0, 0, screenWidth, screenHeight);

      x = screenWidth >> 1;
      nextY = dialogY + 6;
      Mid.smallFont.drawHCentered(g, dialogTitle, x, nextY - 2);

      toggleCursorBlink();
      int buttonY = dialogY + dialogHeight - (dialogTitleHeight - 2);
      int arrowPos = 0;
      switch (dialogType) {
         case 1:
            Mid.smallFont.drawHCentered(g, Strings.ok, (screenWidth >> 1), buttonY - 2);
            break;
         case 2: // YES/NO dialog (Warning Confirm)
            arrowPos = dialogWidth / 4;
            toggleCursorBlink();
            x = (screenWidth >> 1) - arrowPos;
            Mid.smallFont.drawHCentered(g, Strings.yes, x, buttonY - 2);
            if (dialogChoice && cursorOn)
               Mid.iconFont.drawChar(g, '\u0004', x + ((Mid.smallFont.stringWidth(Strings.yes) >> 1) + 1), buttonY - 1);

            x = (screenWidth >> 1) + arrowPos;
            Mid.smallFont.drawHCentered(g, Strings.no.toUpperCase(), x, buttonY - 2);
            if (!dialogChoice && cursorOn)
               Mid.iconFont.drawChar(g, '\u0005', x - (Mid.smallFont.stringWidth(Strings.no.toUpperCase()) >> 1) - 1 - Mid.iconFont.charWidth('\u0005'), buttonY - 1);
            break;

      }
   }


   ////////////////////////////////////////////////////////////////////////////////

   // Handle input associated with this state
   protected void handleKey(int key) {
      // If the dialog is active, ignore all menu input.
      if (isDialogActive()) {
         handleDialogKey(key);
         return;
      }

      // Ignore input while the dialog is opening
      if (dialogShown && dialogState == 0)
         return;

      switch (menuState) {
         case 0:
            if (!handleVerticalKey(key))
               handleSelect(key);
            break;
         case 1:
            if (!handleVerticalKey(key))
               handleSettingsKey(key);
            break;
         case 2:
            handleHelpKey(key);
            break;
         case 3:
            if (key == -21)
               setPendingState((byte) 0);
            break;
         case 4:
            if (!handleVerticalKey(key))
               handlePlayMenuKey(key);
            break;
         case 5:
            if (!handleVerticalKey(key))
               handlePlayerMenuKey(key);
            break;
         case 6:
            if (!handleNavigation(key))
               handleBriefingKey(key);
            break;
         case 7:
            if (!handleVerticalKey(key))
               handleResultKey(key);
            break;
         case 8:
            handleNameEntryKey(key);
            break;
         case 9:
            if (!handleVerticalKey(key))
               handleDifficultyKey(key);
            break;
         case 10:
            if (!handleNavigation(key))
               handleTutorialKey(key);
            break;
         case 13:
            if (!handleNavigation(key))
               handleHelpDismiss(key);
            break;
         case 17:
            if (!handleVerticalKey(key))
               handleInGameMenuKey(key);
            break;
         case 18:
            if (!handleVerticalKey(key))
               handleInGameSettingsKey(key);
            break;
         case 19:
            if (!handleNavigation(key))
               handleInGameHelpKey(key);
            break;
         case 20:
         case 21:
            if (key == -21)
               setPendingState((byte) 17);
            break;
         case 25:
            if (!handleVerticalKey(key))
               handleLanguageKey(key);
            break;
         case 98:
            setPendingState((byte) 0);
            break;
         case 99:
            if (Mid.pendingExit)
               return;
            setPendingState((byte) 99);
            break;
         default:
            break;
      }
   } // end of handleKey()


   // Scrolls a paginated text page up or down
   static boolean handleNavigation(int key) {
      if (!paginated)
         return false;

      if (key == 50 || key == -1) {
         if (pageStart - 1 >= 0) {
            pageStart--;
            pageEnd--;
         }
         return true;
      }

      if (key == 56 || key == -6) {
         if (pageEnd + 1 <= textLines.size()) {
            pageStart++;
            pageEnd++;
         }
         return true;
      }
      return false;
   } // end of handleNavigation()

   ////////////////////////////////////////////////////////////////////////////////

   // Handle input for the open dialog
   static void handleDialogKey(int key) {
      if (dialogState != 1) // Ignore input mid-transition
         return;

      switch (key) {
         case -20:
         case 53:
         case -22:
            switch (dialogType) {
               case 1: // Simple message
                  if (gameOver)
                     saveOnExit = true;

                  if (resumePending)
                     resumePending = false;
                  if (tutorialComplete) {
                     tutorialComplete = false;
                     showPendingDialog();
                  }
                  else if (newHighScore) {
                     newHighScore = false;
                     showPendingDialog();
                  }
                  else if (allLevelsComplete) {
                     allLevelsComplete = false;
                     showPendingDialog();
                  }
                  else if (levelUp) {
                     levelUp = false;
                     showPendingDialog();
                  }

                  if (BattleCanvas.screenMode == 1) {
                     BattleCanvas.screenMode = 2;
                     dismissDialog();
                     Mid.gameScreen.showNotify();
                  } else
                     dismissDialog();
                  break;
               case 2: // yes / no (Warning/confirmation)
                  if (dialogChoice) // yes
                  {
                     if (BattleCanvas.exitPrompted) {
                        BattleCanvas.exitPrompted = false;
                        BattleCanvas.pendingTurnEnd = true;
                     } else if (confirmExit) {
                        confirmExit = false;
                        BattleCanvas.loadingLevel = true;
                     } else if (confirmDelete) {
                        Mid.progress = 0;
                        Mid.saveSettings();
                        BattleCanvas.campaignId = 0;
                        setPendingState((byte) 9);
                        confirmDelete = false;
                     }
                     if (confirmQuit) {
                        confirmQuit = false;
                        BattleCanvas.running = false;
                     }
                     dismissDialog();
                   } else { // no
                        if (BattleCanvas.exitPrompted) {
                           BattleCanvas.exitPrompted = false;
                        } else if (confirmExit) {
                           confirmExit = false;
                        }
                        if (confirmQuit)
                           confirmQuit = false;
                        dismissDialog();
                  }
                  break;
            }
            break;
         case -2:
         case 52:
            if (!dialogChoice) {
               dialogChoice = true;
               resetBlink();
            }
            break;
         case -5:
         case 54:
            if (dialogChoice) {
               dialogChoice = false;
               resetBlink();
            }
            break;
      }
   } // end of handleDialogKey()

   // Handle vertical navigation of the menu items, scrolling the visible window when needed
   private boolean handleVerticalKey(int key) {
      if (key == 50 || key == -1) {
         if (scrolling) {
            if (selectedIndex == firstVisible) {
               if (firstVisible > 0) {
                  firstVisible--;
                  lastVisible--;
                  selectedIndex--;
               } else {
                  lastVisible = itemCount;
                  firstVisible = (byte) (lastVisible - visibleCount);
                  selectedIndex = (byte) (lastVisible - 1);
               }
            } else moveSelectionUp();
         } else moveSelectionUp();
         return true;
      } else if (key == 56 || key == -6) {

         if (scrolling) {
            if (selectedIndex == lastVisible - 1) { // on the last visible row...
               if (lastVisible - 1 < itemCount - 1) {
                  firstVisible++; // the topmost row scrolls off without selection
                  lastVisible++; // the last item scrolls into view
                  selectedIndex++;
               } else {
                  selectedIndex = 0;
                  firstVisible = 0;
                  lastVisible = (byte) (firstVisible + visibleCount);
               }
            } else moveSelectionDown();
         } else moveSelectionDown();
         return true;
      }
      return false;
   } // end of handleVerticalKey()


   // Handle selection input on the title menu.
   void handleSelect(int key) {
      if ((key == 53) || (key == -20) || (key == -22)) {
         boolean appropriateAction = false;

         // The action for an item depends on that item's position in the menu.
         switch (selectedIndex) {
            case 0: // play
               setPendingState((byte) 4);
               appropriateAction = true;
               break;
            case 1: // options  
               setPendingState((byte) 1);
               appropriateAction = true;
               break;
            case 2: // help
               setPendingState((byte) 2);
               showingHelp = false;
               appropriateAction = true;
               break;
            case 3: // credits                  
               setPendingState((byte) 3);
               appropriateAction = true;
               break;
         }
         if (!appropriateAction &&
                 selectedIndex == itemCount - 1) {
            confirmQuit = true;
            showChoiceDialog(Strings.exit.toUpperCase() + "?", Strings.exitConfirmText, false);
         }
      }
   } // end of handleSelect()

  // Handle selection input affecting the settings menu
   private static void handleSettingsKey(int key) {
      if (key == 53 || key == -20 || key == -22) {
         switch (selectedIndex) {
            case 0: // Vibration enable
                Mid.vibrationEnabled = !Mid.vibrationEnabled;
                Mid.saveSettings();
                break;
            case 1: // Change player name
                nameChars = Mid.playerName.toCharArray();
                setPendingState((byte) 8);
                break;
            case 2: // Sound enable
               Mid.soundEnabled = !Mid.soundEnabled;
               Mid.saveSettings();
                break;
            case 3: // Language
               setPendingState((byte) 25);
                 break;
         } // else, ignore
      } // any other key, ignore
      else if (key == -21) {
         setPendingState((byte) 0);
      }
   } // end of handleSettingsKey()

   // Handle key down on the help topic list
   private void handleHelpKey(int key) {
      if (!handleVerticalKey(key)) {
         if (key == -20 || key == 53 || key == -22) {  // View the selected information in the paginated text display
            setText(Strings.helpTexts[selectedIndex], margin, topMargin + 2, contentWidth, screenHeight - topMargin - bottomMargin, false);
            showingHelp = true;
            setPendingState((byte) 13);
         } else if (key == -21) {  // Go back to old menu
            setPendingState((byte) 0);
        }
      }
    } // end of handleHelpKey()

   // Handle selection on the play game menu
   private void handlePlayMenuKey(int key) {
      if (key == 53 || key == -20 || key == -22) {
         int i = 0;

         if (selectedIndex == i++) { // Quick battle on a random unlocked level with a random side
            BattleCanvas.campaignId = 1;
            selectedMode = (Mid.gameScreen.randomInt(2) == 0) ? BattleCanvas.sideA : BattleCanvas.sideB;
            boolean valid = false;
            while (!valid) {
                if (Mid.progress == 0) {
                    selectedLevel = Mid.progress;
                    valid = true;
                    continue;
                }
                selectedLevel = (byte) Mid.gameScreen.randomInt(Mid.progress);

               if (selectedLevel == 0) {
                  valid = true;
                  continue;
               }
               if (selectedLevel >= 0 && selectedLevel < 6) {
                  if (Mid.unlockedLevels[selectedLevel])
                     valid = true;
                  continue;
               }
               valid = false;
            }
            BattleCanvas.getUnlockCounts(selectedLevel);

            setPendingState((byte) 100);
            return;
         }
         if (selectedIndex == i++) {   // Start Tutorial
            BattleCanvas.tutorialMode = true;
            setPendingState((byte) 100);
            return;
         }
         if (hasSavedGame && selectedIndex == i++) {  // Resume campaign
            BattleCanvas.campaignId = 0;
            finished = true;

            BattleCanvas.hardMode = Mid.difficulty;
            if (Mid.progress >= 6)
               Mid.progress = 5;

            setPendingState((byte) 6);
            return;
         }
         if (selectedIndex == i++) {  // New campaign
            if (hasSavedGame) {
               confirmDelete = true;
               showChoiceDialog(Strings.overwriteTitle, Strings.overwriteText, false);
               return;
            }
            BattleCanvas.campaignId = 0;
            Mid.progress = 0;
            setPendingState((byte) 9);
            return;
         }
         if (selectedIndex == i++) {  // Custom battle
            BattleCanvas.campaignId = 1;
            setPendingState((byte) 5);
            return;
         }
      }
      if (key == -21) {
         setPendingState((byte) 0);
      }
   }

   // Handle the custom battle setup: left/right change values, select starts if the level is unlocked
   private void handlePlayerMenuKey(int key) {
      if (key == -5 || key == 54) {
         switch (selectedIndex) {
            case 0:
               if (BattleCanvas.hardMode == 0)
                  BattleCanvas.hardMode = 1;
               else
                  BattleCanvas.hardMode = 0;
               break;
            case 1:
               if (selectedLevel < 5)
                  selectedLevel++;
               else
                  selectedLevel = 0;
               break;
            case 2:
               if (selectedMode == BattleCanvas.sideA)
                  selectedMode = BattleCanvas.sideB;
               else
                  selectedMode = BattleCanvas.sideA;
               break;
         }
         return;
      }
      if (key == 52 || key == -2) {
         switch (selectedIndex) {
            case 0:
               if (BattleCanvas.hardMode == 0)
                  BattleCanvas.hardMode = 1;
               else
                  BattleCanvas.hardMode = 0;
               break;
            case 1:
               if (selectedLevel > 0)
                  selectedLevel--;
               else
                  selectedLevel = 5;
               break;
            case 2:
               if (selectedMode == BattleCanvas.sideA)
                  selectedMode = BattleCanvas.sideB;
               else
                  selectedMode = BattleCanvas.sideA;
               break;
         }
         return;
      }
      if (key == -21) {
         setPendingState((byte) 4);
         return;
      }
      if (key != -22 && key != -20 && key != 53)
         return;
      if (!Mid.unlockedLevels[selectedLevel]) {
         showDialog(Strings.lockedTitle, Strings.lockedText);
         return;
      }
      setPendingState((byte) 6);
   }

   // Handle selection on the battle results screen
   private void handleResultKey(int key) {
      if (key != 53 && key != -20 && key != -22)
         return;
      if (selectedIndex == 0) {
         if (!isWon && BattleCanvas.campaignId == 0 && battleWon) {
            hasSavedGame = false;
            Mid.saveProgress();
         }
         setPendingState((byte) 0);
         return;
      }
      if (BattleCanvas.tutorialMode) {
         setPendingState((byte) 100);
         return;
      }
      if (BattleCanvas.campaignId == 0) {
         if (battleWon) {
            returnedFromMenu = true;
            if (isWon) {
               setPendingState((byte) 6);
               return;
            }
            if (!isWon && BattleCanvas.campaignId == 0 && battleWon)
               hasSavedGame = false;
            setPendingState((byte) 3);
            return;
         }
         Mid.saveProgress();
         setPendingState((byte) 100);
         return;
      }
      setPendingState((byte) 100);
   }

   // Handle key down when text entry is active
   private void handleNameEntryKey(int key) {
      if (key == -8) {
         nameChars[cursorPos] = ' ';
         if (cursorPos > 0)
            cursorPos--;
         return;
      }
      switch (key) {
         case -22: // Accept the name
         {
            String saveName = String.valueOf(nameChars);

            if (nameEdited && saveName.compareTo(defaultName) != 0) {
               saveName.trim();
               if (defaultName.equals(saveName)) {
                  showDialog(Strings.invalidNameTitle, Strings.invalidNameText);
                  break;
               }
               Mid.playerName = saveName;
               Mid.saveSettings();
               hasSavedName = true;

               if (!inGameMenu) {
                  setPendingState(getStartState());
                  break;
               }
               setPendingState((byte) 1);
               break;
            }
            return;
         } // do nothing on bad input!

         case -21:
            if (hasSavedName)
               setPendingState((byte) 1);
            break;

         case -6:
         case 56:
         {
             nameEdited = true;
             int nextChar;
             if ((nextChar = (int) nameChars[cursorPos] - 1) < 32)
            nextChar = 90;
            else if (nextChar > 32 && nextChar < 48)
            nextChar = 32;
             else if (nextChar > 57 && nextChar < 65)
            nextChar = 57;
             nameChars[cursorPos] = (char) (nextChar);
             resetBlink();
            break;
         }
         case -5:
         case 54:
             if (cursorPos < 14) cursorPos++;
            break;
         case -2:
         case 52:
             if (cursorPos > 0) cursorPos--;
            break;
         case -1:
         case 50:
         {
             nameEdited = true;
             int nextChar;
             if ((nextChar = (int) nameChars[cursorPos] + 1) > 90)
            nextChar = 32;
            else if (nextChar > 32 && nextChar < 48)
            nextChar = 48;
             else if (nextChar > 57 && nextChar < 65)
            nextChar = 65;
             nameChars[cursorPos] = (char) (nextChar);
             resetBlink();
            break;
         }
         default:
            break;
      }

      nameText = nameChars.toString();

   } // end of handleNameEntryKey()


   // Handle language selection
   private static void handleLanguageKey(int key) {
      if ((key != 53) && (key != -20) && (key != -22)) {
         if ((key == -21) && inGameMenu)
            setPendingState((byte) 1);
         return;
      }

      Mid.currentLevel = selectedIndex;
      Mid.setLevel(Mid.currentLevel, true);

      if (inGameMenu) {
         setPendingState((byte) 1);
         return;
      }
      setPendingState(getStartState());
   } // end of handleLanguageKey()

   // Continue the tutorial from its text page
   private static void handleTutorialKey(int key) {
      if (key == -22) {
         if (BattleCanvas.tutorialMode) {
            BattleCanvas.setState(BattleCanvas.savedState);
            if (BattleCanvas.campaignStep == 0)
            {
               BattleCanvas.campaignStep++;
               BattleCanvas.advanceCampaign();   // Kickoff of tutorial...
            }
         }
      }
   }

   private static void handleDifficultyKey(int key) {
      if ((key != 53) && (key != -20) && (key != -22)) {
         if (key == -21)
            setPendingState((byte) 4);
         return;
      }
      if (selectedIndex == 0) {
         Mid.difficulty = 0;
         BattleCanvas.hardMode = 0;
      } else {
         Mid.difficulty = 1;
         BattleCanvas.hardMode = 1;
      }
      Mid.saveSettings();
      setPendingState((byte) 6);
   }

   private static void handleHelpDismiss(int key) {
      if ((key == -21)) {
         if (showingHelp) {
            setPendingState((byte) 2);
            showingHelp = false;
         }
         return;
      }

      if (showingHelp) return;
   }

   // Handle the mission briefing: back returns to the previous menu, select starts the battle
   private void handleBriefingKey(int key) {
      if (key == -21) {
         if (returnedFromMenu) {
            setPendingState((byte) 0);
            return;
         }
         if (BattleCanvas.campaignId == 0) {
            if (!finished) {
               setPendingState((byte) 9);
               return;
            }
            setPendingState((byte) 4);
            return;
         }
         setPendingState((byte) 5);
         return;
      }
      if ((key != 53) && (key != -20) && (key != -22))
         return;
      setPendingState((byte) 100);
   }

   // Handle selection on the in-game menu
   private static void handleInGameMenuKey(int key) {
      if ((key != 53) && (key != -20) && (key != -22))
         return;
      switch (selectedIndex) {
         case 0: // Resume
             Mid.gameScreen.setPaused(false);
             break;
         case 1: // Settings
             setPendingState((byte) 18);
             break;
         case 2: // Help
            setPendingState((byte) 19);
              break;
         case 3: // Mission info
            setPendingState((byte) 20);
              break;
         case 4: // Details
            setPendingState((byte) 21);
              break;
         case 5: // End the game
            confirmExit = true;
            showChoiceDialog(Strings.end + " " + Strings.game.toUpperCase() + "?", Strings.endGameText, false);
            break;
      }
   }

   // Handle selection on the in-game settings menu
   private static void handleInGameSettingsKey(int key) {
      if ((key != 53) && (key != -20) && (key != -22)) {
         if (key == -21)
            setPendingState((byte) 17);
         return;
      }
      if (selectedIndex == 0) {
          Mid.vibrationEnabled = !Mid.vibrationEnabled;
          Mid.saveSettings();
      } else if (selectedIndex == 1) {
         Mid.soundEnabled = !Mid.soundEnabled;
         Mid.saveSettings();
      }
   }

   // Browse the in-game help topics with left/right
   private void handleInGameHelpKey(int key) {
      if ((key == 52) || (key == -2)) {
         moveSelectionUp();
         setText(Strings.helpTexts[selectedIndex], margin, topMargin + Mid.smallFont.lineHeight * 2 + 2, contentWidth,
               screenHeight - bottomMargin - topMargin - Mid.smallFont.lineHeight * 2 - 2, false);
         return;
      }
      if ((key == 54) || (key == -5)) {
          moveSelectionDown();
          setText(Strings.helpTexts[selectedIndex], margin, topMargin + Mid.smallFont.lineHeight * 2 + 2, contentWidth,
                screenHeight - bottomMargin - topMargin - Mid.smallFont.lineHeight * 2 - 2, false);
          return;
      }
      if ((key == -21)) {
         setPendingState((byte) 17);
      }
   }


   ////////////////////////////////////////////////////////////////////////////////

   // Request a state change; it is applied at the end of the next paint.
   static void setPendingState(byte finalState) {
      pendingState = finalState;
      statePending = true;
   } // end of setPendingState()



   static void toggleCursorBlink() {
     if(System.currentTimeMillis() - blinkTime > blinkInterval) {
         cursorOn = !cursorOn;
         blinkTime = System.currentTimeMillis();
      }
   }

   static boolean isDialogActive() {
      if(dialogState == 1)
         return true;
      return false;
   }


   ////////////////////////////////////////////////////////////////////////////////

   // Draws a specific option at this location
   static int drawOption(Graphics g, String message, int y, boolean selected) {
      // If the menu item is selected, draw its highlight bar (behind the text)
      if (selectImage == null)
         selectImage = Mid.loadImage("/selOption.png");
      if (selected) {
         // Display the background for the currently selected menu item
         int x1 = (screenWidth >> 1) - (optionWidth >> 1);   // left of selected image, center of screen
         drawTiledBar(g, selectImage, (byte) 20, x1, y, optionWidth, optionHeight, true, true, true);
      }

      int centerX = screenWidth >> 1;
      int textY = y + itemHeight(menuState) / 2;
      Mid.smallFont.drawHCentered(g, message, centerX, textY - (Mid.smallFont.lineHeight >> 1));

      // Restore from any clip area changes made by drawing the selected item's bar.
      g.setClip(0, 0, screenWidth, screenHeight);

      if (menuState == 100)
         return y + optionHeight + 2;
      return y + itemHeight(menuState) + 2;
   } // end of drawOption()


   // Draws an option with its current value on a second line, optionally framed by arrows
   private static int drawTwoLineOption(Graphics g, int y, String text, String description, boolean selected, boolean centered) {
      int x1;
      int barWidth = contentWidth - 6;
      if (selected) {
         x1 = (screenWidth >> 1) - (barWidth >> 1);   // left of selected image, center of screen
         drawTiledBar(g, selectImage, (byte) 20, x1, y, barWidth, optionHeight, true, true, true);
      }

      int textY = y + (itemHeight((byte) 0) >> 1) - (Mid.smallFont.lineHeight >> 1);
      int centerX = screenWidth >> 1;
      Mid.smallFont.drawHCentered(g, text, centerX, textY);

      textY = y + itemHeight((byte) 0) + 1;
      toggleCursorBlink();

      // draw appropriate arrows (filled/hollow) around the value text
      if (centered) {
         int arrowSlotSize = Mid.smallFont.stringWidth(description) + 10;
         if (selected && cursorOn) {
            Mid.iconFont.drawChar(g, '\u0000', (screenWidth >> 1) - (arrowSlotSize >> 1) - Mid.iconFont.charWidth('\u0000'), textY);
            Mid.iconFont.drawChar(g, '\u0001', (screenWidth >> 1) + (arrowSlotSize >> 1), textY);
         } else {
            Mid.iconFont.drawChar(g, '\u0002', (screenWidth >> 1) - (arrowSlotSize >> 1) - Mid.iconFont.charWidth('\u0002'), textY);
            Mid.iconFont.drawChar(g, '\u0003', (screenWidth >> 1) + (arrowSlotSize >> 1), textY);
         }
      }

      // Draw the description on this line
      Mid.smallFont.drawHCentered(g, description, centerX, textY);

      return y + itemHeight(menuState) + 2;   // correspond to drawOption() mechanism
   }


   // Move the selection to the next item, wrapping around
   private static boolean moveSelectionDown() {
      if (itemCount < 2)
         return false;
      if (selectedIndex < itemCount - 1)
         selectedIndex++;
      else
         selectedIndex = 0;
      resetBlink();
      return true;
   }

   // Restart the blink cycle with the cursor visible
   static void resetBlink() {
      blinkTime = System.currentTimeMillis();
      cursorOn = true;
   }

   // Move the selection to the previous item, wrapping around
   private static void moveSelectionUp() {
      if (itemCount == 0)
         return;
      if (selectedIndex > 0)
         selectedIndex--;
      else
         selectedIndex = (byte) (itemCount - 1);
      cursorOn = true;
      blinkTime = System.currentTimeMillis();
   }

   // Decide whether the menu needs scrolling and how many items fit on screen
   static void updateScrolling(byte state) {
      if (itemCount == 0) {
         scrolling = false;
         return;
      }
      contentHeight = totalItemsHeight(state);
      int available = screenHeight - topMargin - bottomMargin - 4;
      if (contentHeight > available) {
         scrolling = true;
         int maxHeight = available - arrowHeight * 2;
         byte rowHeight = itemHeight(state);
         visibleCount = 0;
         while (visibleCount <= itemCount) {
            if (visibleCount * rowHeight + (visibleCount - 1) * 2 >= maxHeight) {
               visibleCount--;
               break;
            }
            visibleCount++;
         }
         firstVisible = 0;
         lastVisible = (byte) (firstVisible + visibleCount);
         return;
      }
      scrolling = false;
   }

   // Show a message dialog with a single OK button
   static void showDialog(String title, String message) {
      openDialog(title, message);
      dialogType = 1;
   }

   // Show a yes/no dialog
   static void showChoiceDialog(String title, String message, boolean choice) {
      openDialog(title, message);
      dialogType = 2;
      dialogChoice = choice;
   }

   // Build the dialog body and start its opening animation
   private static void openDialog(String title, String message) {
      dialogShown = true;
      dialogTitle = title.toUpperCase();
      dialogTextWidth = dialogWidth - 2 * (frameLeftImage.getWidth() + 3);
      dialogLines = Mid.smallFont.wrapText(message, dialogTextWidth);
      dialogHeight = dialogBodyTop + 3 + BitmapFont.getTotalHeight(dialogLines) + 3 + dialogTitleHeight;
      dialogImage = createDialogImage(dialogWidth, dialogHeight, dialogLines);
      dialogTargetY = screenHeight / 2 - dialogHeight / 2;
      dialogY = 0 - dialogHeight - 1;
      dialogState = 0;
   }

   // Start closing the open dialog
   static void dismissDialog() {
      if (dialogState == 1) {
         dialogState = 2;
         dialogTargetY = 0 - dialogHeight - 1;
      }
   }

   // Height of all items of the current menu including spacing
   static int totalItemsHeight(byte state) {
      int total = 0;
      if (itemCount <= 0)
         return 0;
      byte rowHeight = itemHeight(state);
      for (int i = 0; i < itemCount; i++)
         total += rowHeight;
      return total + 2 * (itemCount - 1);
   }

   // Height of one menu item in the given state
   static byte itemHeight(byte state) {
      if (state == 5)
         return (byte) (optionHeight + Mid.smallFont.lineHeight + 2);
      return (byte) optionHeight;
   }

   // Wrap the text into lines and set up paging if it doesn't fit into the given height
   static void setText(String text, int x, int y, int width, int height, boolean centered) {
      if (text == null || text == "")
         text = "YOU PASSED A NULL STRING";
      textLines = Mid.smallFont.wrapText(text, width);
      int textHeight = BitmapFont.getTotalHeight(textLines) + 4;
      centeredText = centered;
      maxTextHeight = height;
      maxTextWidth = width;
      if (textHeight > height) {
         paginated = true;
         int available = height - 2 * arrowHeight;
         linesPerPage = 0;
         while (linesPerPage < textLines.size()) {
            if (linesPerPage * Mid.smallFont.lineHeight >= available) {
               linesPerPage--;
               break;
            }
            linesPerPage++;
         }
         textLines.removeElementAt(0);
         textLines.removeElementAt(0);
         pageStart = 0;
         pageEnd = (byte) (pageStart + linesPerPage);
         int pageHeight = 4 + 2 * arrowHeight + linesPerPage * Mid.smallFont.lineHeight;
         textOffsetY = ((available + 2 * arrowHeight) - pageHeight) / 2;
         if (textOffsetY < 0)
            textOffsetY = 0;
      } else {
         paginated = false;
      }
      textX = x;
      textY = y;
   }

   // Draws the current text, or the visible page of it with blinking arrows
   static void paintPageText(Graphics g) {
      int y = textY;
      if (!paginated) {
         if (textLines == null)
            return;
         Mid.smallFont.drawLines(g, textLines, textX, y, centeredText ? Graphics.HCENTER : Graphics.LEFT);
         return;
      }
      toggleCursorBlink();
      int topY = y + textOffsetY;
      if (pageStart != 0 && cursorOn) {
         if (arrowsImage == null)
            arrowsImage = Mid.loadImage("/updownarrows.png");
         g.setClip(0, topY, screenWidth, arrowHeight);
         g.drawImage(arrowsImage, screenWidth / 2, topY, Graphics.TOP | Graphics.HCENTER);
      }
      if (pageEnd != textLines.size() && cursorOn) {
         if (arrowsImage == null)
            arrowsImage = Mid.loadImage("/updownarrows.png");
         int bottomY = textY + maxTextHeight - 2;
         g.setClip(0, bottomY - arrowHeight, screenWidth, arrowHeight);
         g.drawImage(arrowsImage, screenWidth / 2, bottomY, Graphics.BOTTOM | Graphics.HCENTER);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      int row = 0;
      for (int i = pageStart; i < pageEnd; i++) {
         String line = (String) textLines.elementAt(i);
         int lineY = textY + textOffsetY + row * Mid.smallFont.lineHeight + arrowHeight;
         if (centeredText)
            Mid.smallFont.drawHCentered(g, line, textX + maxTextWidth / 2, lineY);
         else
            Mid.smallFont.drawString(g, line, textX, lineY, Graphics.LEFT);
         row++;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // Draws the text at another vertical position
   static void paintPageTextAt(Graphics g, int y) {
      int oldY = textY;
      textY = y;
      paintPageText(g);
      textY = oldY;
   }

   // Background, title and soft key labels common to all menus
   static void paintBackground(Graphics g) {
      try {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (splashImage == null)
            splashImage = Mid.loadImage("/splashImg.png");
         g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         if (title != "" && title != null && BattleCanvas.getPhase() != 10)
            Mid.smallFont.drawHCentered(g, title.toUpperCase(), screenWidth >> 1, 7);
         if (menuState != 100 && BattleCanvas.getPhase() != 10) {
            if (!dialogShown) {
               drawFooter(g, headerTitle, true);
               drawFooter(g, headerSubtitle, false);
            } else {
               drawFooter(g, Strings.select, false);
            }
         } else if (dialogShown) {
            drawFooter(g, Strings.select, false);
         }
         g.setClip(0, 0, screenWidth, screenHeight);
      } catch (Throwable t) {
      }
   }

   // Dialog body: background color, wrapped text and framed sides
   static Image createDialogImage(int width, int height, Vector lines) {
      Image image = Image.createImage(width, height - frameMainImage.getHeight());
      Graphics g = image.getGraphics();
      g.setColor(-13224408);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      if (lines != null)
         Mid.smallFont.drawLines(g, lines, frameLeftImage.getWidth() + 3, 3, Graphics.HCENTER);
      for (int y = 0; y < image.getHeight(); y += frameLeftImage.getHeight()) {
         g.setClip(0, y, image.getWidth(), frameLeftImage.getHeight());
         g.drawImage(frameLeftImage, 0, y, Graphics.TOP | Graphics.LEFT);
         int width2 = image.getWidth();
         g.drawImage(frameRightImage, width2, y, Graphics.TOP | Graphics.RIGHT);
      }
      return image;
   }

   // Fill the name entry buffer with spaces or the saved name
   private void initNameChars() {
      cursorPos = 0;
      if (!hasSavedName) {
         nameChars = new char[15];
         for (int i = 0; i < 15; i++) {
            if (i < "               ".length())
               nameChars[i] = "               ".charAt(i);
            else
               nameChars[i] = ' ';
         }
      } else {
         nameChars = Mid.playerName.toCharArray();
      }
   }

   // Y position of the first menu item, centering the menu in the content area
   static int getItemsTop() {
      int available = screenHeight - topMargin - bottomMargin;
      if (itemCount == 0)
         return topMargin + (available >> 1);
      if (scrolling) {
         int listHeight = visibleCount * itemHeight(menuState) + (visibleCount - 1) * 2 + arrowHeight * 2;
         return topMargin + (available >> 1) - (listHeight >> 1);
      }
      return topMargin + (available >> 1) - (contentHeight >> 1);
   }

   // Text of the battle results screen
   private static String getResultText(boolean victory) {
      if (BattleCanvas.tutorialMode)
         return Strings.tutorialResult;
      StringBuffer buffer = new StringBuffer();
      buffer.append(Strings.outcome + ": " + (victory ? Strings.victory : Strings.defeat));
      buffer.append(" \n\n");
      buffer.append(Strings.turnsLabel + ": " + BattleCanvas.turnCount);
      buffer.append(" \n\n");
      buffer.append(Strings.scoreLabel + ": " + score);
      buffer.append(" \n\n");
      buffer.append(Strings.detailsLabel + ": " + details);
      return buffer.toString();
   }


   // Draw an optional message in the footer for the menu (but nothing if there's no such message)
   static void drawFooter(Graphics g, String msg, boolean center) {
      if (msg == "" || msg == null)	// If there is no footer message provided...
         return;

      int x = 2;

      if ((menuState == 100) && BattleCanvas.gameState != 6)
         x = 10;	// Shift the message text to the right

      if (center) {
         Mid.smallFont.drawString(g, msg, x, screenHeight - Mid.smallFont.lineHeight + 1, Graphics.LEFT);
      } else {
         if(menuState == 8)
         {
            String value = String.valueOf(nameChars);
            if(!nameEdited || value.compareTo(defaultName) == 0)
               return;
         }
         Mid.smallFont.drawString(g, msg, screenWidth - x - 1, screenHeight - Mid.smallFont.lineHeight + 1, Graphics.RIGHT);
      }
   } // end of drawFooter()


   // Draw a tiled top or bottom bar from the source image, with optional arrow icons near both ends
   static void drawTiledBar(Graphics g, Image source, byte tileSize, int x, int y, int width, int height, boolean top, boolean modPos, boolean longMessage) {
      int inset = 7;

      if (longMessage)
         inset += 2;
      if (top) {
         int x1 = x, y1 = y;

         // left end
         g.setClip(x1, y1, tileSize, height);
         g.drawImage(source, x1, y1, Graphics.TOP | Graphics.LEFT);

         // middle tiles
         for (int i = x1 + tileSize; i < x + width - tileSize; i += tileSize) {
            g.setClip(i, y1, tileSize, height);
            g.drawImage(source, i - tileSize, y1, Graphics.TOP | Graphics.LEFT);
         }
         // right end
         x1 = x + width;
         g.setClip(x1 - tileSize, y1, tileSize, height);
         g.drawImage(source, x1, y1, Graphics.TOP | Graphics.RIGHT);

         if (modPos) {
            drawArrowIcon(g, x + inset, y + inset);
            drawArrowIcon(g, x + width - inset, y + inset);
        }
      } else {
         int x1 = x, y1 = y;

         // left end
         g.setClip(x1, y1 - height, tileSize, height);
         g.drawImage(source, x1, y1, Graphics.BOTTOM | Graphics.LEFT);

         // middle tiles
         for (int i = x1 + tileSize; i < x + width - tileSize; i += tileSize) {
            g.setClip(i, y1 - height, tileSize, height);
            g.drawImage(source, i - tileSize, y1, Graphics.BOTTOM | Graphics.LEFT);
        }
         // right end
         x1 = x + width;
         g.setClip(x1 - tileSize, y1 - height, tileSize, height);
         g.drawImage(source, x1, y1, Graphics.BOTTOM | Graphics.RIGHT);

         if (modPos) {
            drawArrowIcon(g, x + inset, y - (inset + 1));
            drawArrowIcon(g, x + width - inset, y - (inset + 1));
        }
      }
   } // end of drawTiledBar()

   // Draw the decorative icon centered vertically on the given point
   static void drawArrowIcon(Graphics g, int x, int y) {
      x -= 2;
      int iconY = y - (Mid.iconFont.lineHeight >> 1);
      Mid.iconFont.drawChar(g, '\u001e', x, iconY);     
   }


   // Draw the blinking up arrow above or down arrow below a scrolling menu
   static int drawScrollArrows(Graphics g, int y, boolean upArrows) {
      if (arrowsImage == null)
       arrowsImage = Mid.loadImage("/updownarrows.png");

      toggleCursorBlink();
      if (upArrows) {
         if (firstVisible > 0 && cursorOn) {
            g.setClip(0, y, screenWidth, arrowHeight);
            g.drawImage(arrowsImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
         }
      } else {
         y -= 2;
         if (lastVisible < itemCount && cursorOn) {
            g.setClip(0, y, screenWidth, arrowHeight);
            g.drawImage(arrowsImage, screenWidth / 2, y + arrowHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
         }
      }

      return y + arrowHeight;
   }

   static byte getStartState() {
      if (!loaded) // Go to the splash screen
         return 99;
      if (!Mid.recordLoaded) { // choose a language first
         inGameMenu = false;
         return 25;
      }
      if (Mid.playerName.trim().length() != 0)
         return 98;
      inGameMenu = false;
      return 8;
   }


   private static void showPendingDialog() {
      if (tutorialComplete) {
         GameMenu.showDialog(Strings.tutorial.toUpperCase(), Strings.tutorialCompleteText);
         return;
      }
      if (newHighScore) {
         GameMenu.showDialog(Strings.newHighScore, Strings.newHighScoreText);
         return;
      }
      if (allLevelsComplete) {
         GameMenu.showDialog(Strings.allLevelsComplete, Strings.allLevelsCompleteText);
         return;
      }
      if (levelUp) {
         GameMenu.showDialog(Strings.levelUp, Strings.levelUpText);
      }
   }

   static void paintDialogOverlay(Graphics g) {
      int width = dialogWidth, textWidth, height, nextY;

      String title = Strings.resume, text = Strings.resume + " " + Strings.game;
      textWidth = width - ((frameLeftImage.getWidth() + 3) << 1);
      Vector lines = Mid.smallFont.wrapText(text, textWidth);
      height = dialogBodyTop + 3 + BitmapFont.getTotalHeight(lines) + 3 + dialogTitleHeight;

      Image img = createDialogImage(width, height, lines);

      int dialogY = (screenHeight / 2) - (height / 2);

      // Top corners/bar
      g.setClip(0, 0, screenWidth, screenHeight);
      drawTiledBar(g, frameMainImage, (byte) 25, (screenWidth >> 1) - (width >> 1), dialogY, width, dialogBodyTop, true, true, false);
      // Bottom corners/bar
      drawTiledBar(g, frameMainImage, (byte) 25, (screenWidth >> 1) - (width >> 1), dialogY + height, width, dialogTitleHeight, false, true, false);
      g.setClip(0, 0, screenWidth, screenHeight);

      // Draw the dialog body
      g.drawImage(img, (screenWidth >> 1) - (width >> 1), dialogY + dialogBodyTop, Graphics.TOP | Graphics.LEFT);

      g.setClip(0, 0, screenWidth, screenHeight);

      // Title
      int centerX = screenWidth >> 1;
      nextY = dialogY + 6;
      Mid.smallFont.drawHCentered(g, title.toUpperCase(), centerX, nextY - 2);

      toggleCursorBlink();
      nextY = dialogY + height - (dialogTitleHeight - 2);

      Mid.smallFont.drawHCentered(g, Strings.ok, (screenWidth >> 1), nextY - 2);
   } // end of paintDialogOverlay()


   // Draws the splash logos for two seconds each
   private void paintSplash(Graphics g) {
      currentTime = System.currentTimeMillis();
      if (currentTime < splashEndTime + 2000L) {
         g.setColor(0xffffff);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (splashLogos != null)
            g.drawImage(splashLogos[splashIndex], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
      setPendingState((byte) 99);
   }

   // Splash image with the text sliding up and then blinking
   private void paintPressKeySplash(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      if (logoImage == null)
         logoImage = Mid.loadImage("/COHLogo.png");
      g.drawImage(logoImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
      if (System.currentTimeMillis() > splashEndTime) {
         if (splashTextY > screenHeight - Mid.smallFont.lineHeight * 2) {
            splashTextY -= 2;
            paintPageTextAt(g, splashTextY);
            return;
         }
         toggleCursorBlink();
         if (cursorOn)
            paintPageTextAt(g, splashTextY);
      }
   }

}
