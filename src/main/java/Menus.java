import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Menus {
	static MIDlet midlet;

	static Image splashImage;
	private Image europeMap;
	private Image pinFlagImage;
	private Image reinforcementIcons;
	private Image bordersImage;
	private Image panelImage = null;
	static Image impactsImage;
	static Image cohLogo;
	static Image msgFrameMain;
	static Image msgFrameLeft;
	static Image msgFrameRight;
	static Image selOptionImage;
	private Image[] flagImages;
	private static Image arrowsImage;

	static boolean nameEntered = false;
	private boolean canContinue = false;
	public static boolean returnToMenu = false;
	static boolean exitRequested = false;
	static boolean saveRequested = false;
	static boolean confirmSave = false;
	private boolean hasBriefing = false;
	private boolean tutorialShown = false;
	static boolean confirmQuit = false;
	private boolean hasAdvisor = false;
	static boolean pendingRetry = false;
	static boolean showMissionIntro = false;
	static boolean showMissionAlert = false;
	static boolean showMissionWarning = false;
	static boolean showMissionNotice = false;
	static boolean splashDone = false;
	static boolean replayMission = false;
	static boolean welcomeShown = false;
	static boolean hasAssigned = false;
	static boolean hasMoved = false;

	static String titleText = "";
	static String subtitleText = "";

	byte[] flagX = { 20, 14, 13, 23, 32, 40 };
	byte[] flagY = { 20, 13, 7, 28, 27, 39 };
	static Vector textLines;
	static byte textScrollStart;
	static byte textScrollEnd;
	static boolean textScrolling = false;
	private static boolean textCentered;
	static int margin;
	static int contentWidth;
	static byte visibleLineCount;
	private static int textX;
	private static int textY;
	private static int textHeight;
	private static int textWidth;
	static int textOffsetY;
	static byte arrowHeight;
	static boolean inSubMenu = false;

	static byte firstVisibleItem;
	static byte lastVisibleItem;
	static byte visibleItemCount;
	static boolean scrollingList = false;
	private static long blinkPeriod = 400L;
	static long lastBlinkTime;
	static boolean cursorVisible = false;
	private long now;
	private long splashEndTime;
	private byte splashFrame = -1;
	private int scrollY;
	static byte popupState;
	static int popupWidth;
	static int popupHeight;
	static byte popupPhase;
	static boolean popupYesNo;
	static boolean popupVisible = false;
	static int popupY;
	static int popupTargetY;
	static String popupTitle;
	static Vector popupLines;
	static Image popupImage = null;
	static byte popupFooterHeight = 13;
	static byte popupHeaderHeight = 21;
	static int popupTextWidth = 0;
	static byte menuState;
	static byte previousMenuState;
	private int frameCounter = 0;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static boolean showLogos = true;
	static int topMargin;
	static int bottomMargin = popupFooterHeight;
	static boolean hasHeader = true;
	static boolean debugMode = false;

	static int menuWidth;
	static int rowHeight;
	private int introIndex = 0;
	private long introNextTime = 0L;
	byte tutorialIndex = -1;
	private byte reinforcementCount = 3;
	private byte selectedReinforcement = 0;
	static int iconHeight;
	static int bordersHeight;

	private byte[] unitCounts = new byte[6];
	private byte[] assignedUnits;
	private byte assignIndex = 0;
	private byte assignCursor = 0;
	private byte[] availableUnits = new byte[6];
	private byte selectedSlot = 0;
	private byte selectedOwner = 0;
	private String detailText = "";

	static char[] nameChars = null;
	private static String blankName = new String("               ");
	private int cursorPos = 0;
	static int lastKey = Integer.MAX_VALUE;

	private static String nameText;

	static byte pendingState = -1;
	static byte renderPhase = 1;
	static byte selectedIndex;
	static byte itemCount;
	static int menuHeight;
	static String titleHeader;

	static int scoreValue = 0;

	static String lastName = "";
	static byte transitionFrames = 0;
	static long transitionStart = 0L;
	static long transitionStepFast = 100L;
	static long transitionStepSlow = 50L;
	static byte[] sparkleOffsets;
	static int[] sparkleX;
	static int[] sparkleY;
	static byte defaultTransition = 0;
	static byte transitionType = defaultTransition;
	boolean hasMenu = false;

	static boolean introDone = false;
	private static boolean nameDirty = false;
	static boolean initialized = false;

	Menus(Mid midlet, int width, int height, boolean noLogos) throws Exception {
		if (midlet == null) {
			throw new Exception("Menus() - Valid MIDLET Object required upon construction!");
		}

		Menus.midlet = midlet;
		showLogos = !noLogos;
		screenWidth = width;
		screenHeight = height;
		margin = 7;
		contentWidth = screenWidth - margin * 2;
		popupWidth = screenWidth * 5 / 6;
		topMargin = 36;
		menuWidth = contentWidth - 6;
		loadImages();

		if (Mid.campaignLevel > 0) {
			canContinue = true;
		}

		setState(nextScreenState());
		lastBlinkTime = System.currentTimeMillis();
		splashEndTime = System.currentTimeMillis();
		initialized = false;
	}

	private void loadImages() {
		splashImage = Mid.loadImage("/splashImg.png");
		europeMap = Mid.loadImage("/europeMap.png");
		impactsImage = Mid.loadImage("/impacts.png");

		if (showLogos) {
			cohLogo = Mid.loadImage("/COHLogo.png");
		}

		msgFrameMain = Mid.loadImage("/msgFrameMain.png");
		msgFrameLeft = Mid.loadImage("/msgFrameLeft.png");
		msgFrameRight = Mid.loadImage("/msgFrameRight.png");
		selOptionImage = Mid.loadImage("/selOption.png");
		rowHeight = selOptionImage.getHeight();

		if (showLogos) {
			flagImages = new Image[2];
			flagImages[0] = Mid.loadImage("/THQLogo.png");
			flagImages[1] = Mid.loadImage("/goozer.png");
		}

		arrowsImage = Mid.loadImage("/updownarrows.png");
		// the arrows image holds the up and the down arrow stacked
		arrowHeight = (byte) (arrowsImage.getHeight() / 2);
		arrowsImage.getWidth();
	}

	void setState(int state) {
		selectedIndex = 0;
		itemCount = 0;
		menuHeight = 0;
		titleHeader = "";
		clearTitle();
		previousMenuState = menuState;
		menuState = (byte) state;
		markDirty();
		renderPhase = 2;

		switch (menuState) {
		case 0:
			titleHeader = Text.mainMenu.toUpperCase();
			itemCount = 5;
			menuHeight = measureMenu(menuState);
			flagImages = null;
			textLines = null;
			initialized = false;
			returnToMenu = false;
			hasBriefing = false;
			tutorialShown = false;
			Game.skirmish = false;
			Game.mode = -99;
			cohLogo = null;
			System.gc();
			Game.resumeState = 0;
			updateScrollState(menuState);
			setTitles("", Text.select);
			break;
		case 1:
			titleHeader = Text.options.toUpperCase();
			itemCount = 3;
			itemCount++;
			itemCount++;
			menuHeight = measureMenu(menuState);
			returnToMenu = true;
			setTitles(Text.back, Text.select);
			updateScrollState(menuState);
			break;
		case 2:
			titleHeader = Text.help.toUpperCase();
			if (previousMenuState == 0) {
				Text.helpTopics = new String[] { Text.helpTopic1, Text.helpTopic2, Text.helpTopic3, Text.helpTopic4,
						Text.helpTopic5, Text.helpTopic6, Text.helpTopic7, Text.helpTopic8, Text.helpTopic9,
						Text.helpTopic10, Text.helpTopic11, Text.helpTopic12, Text.helpTopic13 };
				Text.helpBodies = new String[] { Text.helpBody1, Text.helpBody2, Text.helpBody3, Text.helpBody4,
						Text.helpBody5, Text.helpBody6, Text.helpBody7, Text.helpBody8, Text.helpBody9,
						Text.helpBody10, Text.helpBody11, Text.helpBody12, Text.helpBody13 };
			}

			itemCount = (byte) Text.helpTopics.length;
			menuHeight = measureMenu(menuState);
			setTitles(Text.back, Text.select);
			updateScrollState(menuState);
			break;
		case 3:
			menuHeight = measureMenu((byte) 3);
			if (!hasBriefing) {
				setTitles(Text.back, "");
			} else {
				setTitles(Text.mainMenu, "");
			}

			introIndex = 0;
			introNextTime = System.currentTimeMillis() + 2000L;
			textLines = Mid.font.wrapText(Text.creditLines[introIndex], contentWidth);
			break;
		case 4:
			titleHeader = Text.playTitle;
			itemCount = 4;
			if (canContinue) {
				itemCount++;
			}

			menuHeight = measureMenu(menuState);
			tutorialShown = false;
			Game.mode = -99;
			updateScrollState(menuState);
			setTitles(Text.back, Text.select);
			break;
		case 5:
			titleHeader = Text.custom.toUpperCase();
			itemCount = 3;
			menuHeight = measureMenu(menuState);
			Game.difficulty = 0;
			selectedSlot = 0;
			selectedOwner = Game.firstSide;
			Mid.missionUnlocked[0] = true;
			updateScrollState(menuState);
			setTitles(Text.back, Text.next);
			break;
		case 6:
			titleHeader = Text.briefing.toUpperCase();
			if (Game.mode == 0) {
				setText(Text.mission + ": " + Game.missionName(Mid.campaignLevel) + " \n\n"
						+ Text.missionBriefings[Mid.campaignLevel], margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
			} else {
				setText(Game.missionBriefing(selectedSlot), margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
			}

			setTitles(Text.back, Text.next);
			break;
		case 7: {
			boolean settingsChanged = false;
			if (Game.skirmish) {
				titleHeader = Text.skirmish.toUpperCase();
				itemCount = 2;
				menuHeight = measureMenu(menuState);
				setText(buildSummaryText(hasHeader), margin, topMargin + 2, contentWidth,
						screenHeight - (bottomMargin + topMargin + 2) - menuHeight, true);
				Mid.skirmishUnlocked = true;
				Mid.saveSettings();
				setTitles("", Text.select);
				break;
			}

			titleHeader = Text.results.toUpperCase();
			itemCount = 2;
			menuHeight = measureMenu(menuState);
			setText(buildSummaryText(hasHeader), margin, topMargin + 2, contentWidth,
					screenHeight - (bottomMargin + topMargin + 2) - menuHeight, true);
			hasAdvisor = false;
			if (hasHeader && Game.mode == 0) {
				if (Game.currentMission == 5) {
					hasAdvisor = false;
					Mid.resetCampaign();
					Mid.campaignLevel = 0;
					Mid.saveSettings();
					showMissionWarning = true;
				} else {
					hasAdvisor = true;
					selectedIndex = 1;
					if (Mid.campaignLevel + 1 < 6) {
						Mid.campaignLevel++;
					}
				}

				Mid.missionUnlocked[Game.currentMission] = true;

				canContinue = true;
				settingsChanged = true;
			}

			if (scoreValue > Mid.highScores[Game.currentMission]) {
				showMissionAlert = true;
				Mid.highScores[Game.currentMission] = (short) scoreValue;
				settingsChanged = true;
			}

			scoreValue = 0;
			lastName = null;
			if (Game.currentMission == 0 && !Mid.skirmishUnlocked) {
				showMissionIntro = true;
				Mid.skirmishUnlocked = true;
				settingsChanged = true;
			}

			updatePopupText();
			if (settingsChanged) {
				Mid.saveSettings();
			}

			setTitles("", Text.select);
			break;
		}
		case 8:
			titleHeader = Text.enterName.toUpperCase();
			if (previousMenuState == 1) {
				setTitles(Text.cancel, Text.done);
			} else {
				setTitles("", Text.done);
			}

			resetNameChars();
			break;
		case 9:
			titleHeader = Text.difficulty.toUpperCase();
			itemCount = 2;
			menuHeight = measureMenu(menuState);
			textLines = null;
			setTitles(Text.back, Text.select);
			break;
		case 10:
			if (Game.skirmish) {
				titleHeader = Text.skirmish.toUpperCase();
				setText(Text.helpBodies[Game.tipIndex], margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
				setTitles("", Text.continueLabel);
				break;
			}

			titleHeader = Text.loadingTitle.toUpperCase();
			setTitles(Text.back, "");
			break;
		case 11:
			titleHeader = Text.soundPromptTitle;
			itemCount = 2;
			menuHeight = measureMenu(menuState);
			setText(Text.soundPromptText + " \n\n" + Text.soundPromptQuestion, margin, topMargin + 8, contentWidth,
					screenHeight - bottomMargin - (topMargin + 8), true);
			setTitles(Text.no, Text.yes);
			break;
		case 13:
			if (inSubMenu) {
				titleHeader = Text.help.toUpperCase();
				setTitles(Text.back, "");
				break;
			}

			titleHeader = Text.tutorial.toUpperCase();
			tutorialIndex++;
			if (tutorialIndex == 0) {
				Mid.campaignLevel = 0;
			}

			if (tutorialIndex < Text.tutorialPages.length) {
				setText(Text.tutorialPages[tutorialIndex], margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
			} else {
				setState(9);
			}

			setTitles(Text.back, Text.next);
			break;
		case 14:
			titleHeader = Text.map.toUpperCase();
			itemCount = 0;
			menuHeight = measureMenu(menuState);
			if (previousMenuState == 9) {
				Mid.saveSettings();
			}

			if (Game.mode == 0) {
				showMissionTitle(Mid.campaignLevel);
			} else {
				showQuickBattleInfo();
			}

			if (!hasBriefing) {
				setTitles(Text.back, Text.next);
			} else {
				setTitles(Text.mainMenu, Text.next);
			}
			break;
		case 15:
			openReinforcementMenu();
			break;
		case 16:
			titleHeader = Text.army.toUpperCase() + " " + Text.select.toUpperCase();
			hasAssigned = false;
			assignIndex = 0;
			assignCursor = 0;
			if (Game.mode == 0) {
				loadAssignments(Mid.campaignLevel);
			} else {
				loadAssignments(selectedSlot);
			}

			if (!Mid.assignHintShown) {
				showPopup(Text.assignHintTitle, Text.assignHintText);
				Mid.assignHintShown = true;
				Mid.saveSettings();
			}

			updateScrollState(menuState);
			setTitles(Text.back, Text.deploy.toUpperCase());
			break;
		case 17:
			titleHeader = Text.game.toUpperCase() + " " + Text.menu.toUpperCase();
			itemCount = 6;
			updateScrollState(menuState);
			setTitles("", Text.select);
			break;
		case 18:
			titleHeader = Text.game.toUpperCase() + " " + Text.options.toUpperCase();
			itemCount = 2;
			updateScrollState(menuState);
			setTitles(Text.back, Text.select);
			break;
		case 19:
			titleHeader = Text.help.toUpperCase();
			itemCount = (byte) Text.helpBodies.length;
			setText(Text.helpBodies[selectedIndex], margin, topMargin + Mid.font.height * 2 + 2, contentWidth,
					screenHeight - bottomMargin - topMargin - Mid.font.height * 2 - 2, false);
			setTitles(Text.back, "");
			break;
		case 20:
			titleHeader = Text.briefing.toUpperCase();
			if (Game.mode == 0) {
				setText(Text.mission + ": " + Game.missionName(Game.currentMission) + " \n\n"
						+ Text.missionBriefings[Game.currentMission], margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
			} else {
				setText(Game.missionBriefing(Game.currentMission), margin, topMargin + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - 2, false);
			}

			setTitles(Text.back, "");
			break;
		case 21:
			titleHeader = Text.overview.toUpperCase();
			Mid.canvas.mapRenderer.render(164);
			setTitles(Text.back, "");
			break;
		case 25:
			titleHeader = "";
			itemCount = 5;
			menuHeight = measureMenu(menuState);
			updateScrollState(menuState);
			if (returnToMenu) {
				setTitles(Text.back, Text.select);
			}
			break;
		case 97:
			titleHeader = Text.welcomeTitle;
			setText(Text.welcomeText, margin, topMargin + 2, contentWidth, screenHeight - bottomMargin - topMargin - 2,
					false);
			setTitles("", Text.next);
			break;
		case 98:
			flagImages = null;
			System.gc();
			splashEndTime = System.currentTimeMillis() + 300L;
			scrollY = screenHeight;
			setText(Text.pressKey, 0, scrollY, screenWidth, screenHeight, true);
			setTitles("", "");
			break;
		case 99:
			lastKey = Integer.MAX_VALUE;
			splashFrame++;
			splashEndTime = System.currentTimeMillis();
			if (splashFrame == 0) {
				return;
			}

			if (splashFrame < 2) {
				return;
			}

			splashDone = true;
			splashFrame = 1;
			if (Mid.languageChosen && !Mid.languageLoaded) {
				Mid.loadLanguage(Mid.language, false);
			}

			setState(nextScreenState());
			break;
		case 100:
			clearTitle();
			pinFlagImage = null;
			if (reinforcementIcons == null && previousMenuState != 15) {
				europeMap = null;
				if (Game.skirmish) {
					Mid.canvas.startMission((byte) -99, (byte) -99, null);
					return;
				}

				if (Game.mode == 0) {
					Mid.canvas.startMission(Mid.campaignLevel, Game.firstSide, availableUnits);
					return;
				}

				if (Game.mode == 1) {
					if (replayMission) {
						replayMission = false;
						Mid.canvas.startMission(Game.currentMission, Game.currentSide, availableUnits);
						return;
					}

					Mid.canvas.startMission(selectedSlot, selectedOwner, availableUnits);
					return;
				}
				break;
			}

			reinforcementIcons = null;
			Mid.canvas.applyReinforcement(selectedReinforcement);
			break;
		default:
			break;
		}
	}

	private static void setTitles(String subtitle, String title) {
		titleText = title;
		subtitleText = subtitle;
	}

	private void clearTitle() {
		titleText = "";
		subtitleText = "";
		detailText = "";
	}

	public void paint(Graphics g) {
		try {
			frameCounter++;
			if (menuState != 99 && menuState != 98) {
				paintCommon(g);
			} else {
				((MainCanvas) Mid.canvas).setSoftKeys(null, null);
			}

			switch (menuState) {
			case 0:
				drawMainMenu(g);
				break;
			case 1:
				drawOptionsMenu(g);
				break;
			case 2:
				drawListMenu(g);
				break;
			case 3:
				drawIntro(g);
				break;
			case 4:
				drawCampaignMenu(g);
				break;
			case 5:
				drawLevelMenu(g);
				break;
			case 6:
				drawBackground(g);
				break;
			case 7:
				drawResultsMenu(g);
				break;
			case 8:
				drawNameEntry(g);
				break;
			case 9:
				drawDifficultyMenu(g);
				break;
			case 10:
				drawLoadingScreen(g);
				break;
			case 11:
				drawBlank(g);
				break;
			case 13:
			case 97:
				drawBackground(g);
				break;
			case 14:
				drawMap(g);
				break;
			case 15:
				drawReinforcementMenu(g);
				break;
			case 16:
				drawAssignGrid(g);
				break;
			case 17:
				drawGameMenu(g);
				break;
			case 18:
				drawGameOptions(g);
				break;
			case 19:
				drawHelpPage(g);
				break;
			case 20:
				drawBackground(g);
				break;
			case 21:
				drawOverview(g);
				break;
			case 25:
				drawLanguageMenu(g);
				break;
			case 98:
				drawPressKeyScreen(g);
				break;
			case 99:
				drawSplash(g);
				break;
			default:
				break;
			}

			if (isTransitioning()) {
				switch (transitionType) {
				case 2:
					renderPhase = 1;
					break;
				case 3:
					renderPhase = 1;
					break;
				case 4:
					drawSparkles(g, 0, 0);
					break;
				default:
					break;
				}
			}

			if (renderPhase == 1) {
				setState(pendingState);
			}

			if (popupVisible) {
				drawPopup(g);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	void drawMainMenu(Graphics g) {
		int y = menuTop();
		if (scrollingList) {
			y = drawScrollArrows(g, y, true);

			String label = "";
			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				boolean itemDrawn = false;
				switch (i) {
				case 0:
					label = Text.play.toUpperCase();
					itemDrawn = true;
					break;
				case 1:
					label = Text.options.toUpperCase();
					itemDrawn = true;
					break;
				case 2:
					label = Text.help.toUpperCase();
					itemDrawn = true;
					break;
				case 3:
					label = Text.credits.toUpperCase();
					itemDrawn = true;
					break;
				default:
					break;
				}

				if (!itemDrawn && i == itemCount - 1) {
					label = Text.exit.toUpperCase();
				}

				y = drawMenuItem(g, label, y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		y = drawMenuItem(g, Text.play.toUpperCase(), y, selectedIndex == 0);
		y = drawMenuItem(g, Text.options.toUpperCase(), y, selectedIndex == 1);
		y = drawMenuItem(g, Text.help.toUpperCase(), y, selectedIndex == 2);
		y = drawMenuItem(g, Text.credits.toUpperCase(), y, selectedIndex == 3);
		drawMenuItem(g, Text.exit.toUpperCase(), y, selectedIndex == 4);
	}

	private void drawOptionsMenu(Graphics g) {
		int y = menuTop();
		if (scrollingList) {
			y = drawScrollArrows(g, y, true);

			String text = "";
			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				if (i == 0) {
					text = Text.soundLabel + ": " + (Mid.soundOn ? Text.on : Text.off);
				}

				if (i == 1) {
					text = Text.vibrationLabel + ": " + (Mid.vibrationOn ? Text.on : Text.off);
				}

				if (i == 2) {
					text = Text.changeName;
				}

				if (i == 3) {
					text = Text.tipsLabel + ": " + (Mid.tipsOn ? Text.on : Text.off);
				}

				if (i == 4) {
					text = Text.languageLabel;
				}

				y = drawMenuItem(g, text, y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		y = drawMenuItem(g, Text.soundLabel + ": " + (Mid.soundOn ? Text.on : Text.off), y, selectedIndex == 0);
		y = drawMenuItem(g, Text.vibrationLabel + ": " + (Mid.vibrationOn ? Text.on : Text.off), y,
				selectedIndex == 1);
		y = drawMenuItem(g, Text.changeName, y, selectedIndex == 2);
		y = drawMenuItem(g, Text.tipsLabel + ": " + (Mid.tipsOn ? Text.on : Text.off), y, selectedIndex == 3);
		drawMenuItem(g, Text.languageLabel, y, selectedIndex == 4);
	}

	private void drawListMenu(Graphics g) {
		int y = menuTop();
		if (scrollingList) {
			y = drawScrollArrows(g, y, true);

			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				y = drawMenuItem(g, Text.helpTopics[i], y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		for (int i = 0; i < itemCount; i++) {
			y = drawMenuItem(g, Text.helpTopics[i], y, selectedIndex == i);
		}
	}

	private void drawIntro(Graphics g) {
		if (cohLogo == null) {
			cohLogo = Mid.loadImage("/COHLogo.png");
		}

		g.drawImage(cohLogo, screenWidth >> 1, 2, 17);

		int areaHeight = screenHeight - topMargin - bottomMargin;
		if (introIndex < Text.creditLines.length) {
			int xpos = screenWidth >> 1;
			int y = topMargin + (areaHeight >> 1) - (BitmapFont.linesHeight(textLines) >> 1);
			Mid.font.drawLines(g, textLines, margin, y, 1);

			int halfLine = (contentWidth >> 1) - 20;
			int lineY = y + Mid.font.height;
			g.setColor(16777215);
			g.drawLine(xpos - halfLine, lineY, xpos + halfLine, lineY);
			// each credit page stays up for two seconds
			if (System.currentTimeMillis() > introNextTime) {
				introNextTime = System.currentTimeMillis() + 2000L;
				if (introIndex < Text.creditLines.length) {
					introIndex++;
					if (introIndex != Text.creditLines.length) {
						textLines = Mid.font.wrapText(Text.creditLines[introIndex], contentWidth);
						return;
					}

					if (Mid.versionText != null && Mid.versionText != "" && Mid.versionText.length() != 0) {
						textLines = Mid.font.wrapText(Text.supportText + " \n\n" + Text.versionLabel + " "
								+ Mid.versionText + " \n\nsupport@games.example", contentWidth);
						return;
					}

					textLines = Mid.font.wrapText(Text.supportText + " \n\nsupport@games.example", contentWidth);
				}
			}
		} else {
			int y = topMargin + (areaHeight >> 1) - (BitmapFont.linesHeight(textLines) >> 1);
			Mid.font.drawLines(g, textLines, margin, y, 1);
		}
	}

	private void drawCampaignMenu(Graphics g) {
		int y = menuTop();
		int itemCounter = 0;
		String label;

		label = Text.random + " " + Text.battle;
		y = drawMenuItem(g, label, y, selectedIndex == itemCounter++);

		label = Text.play + " " + Text.skirmish;
		y = drawMenuItem(g, label, y, selectedIndex == itemCounter++);

		if (canContinue) {
			label = Text.continueLabel + " " + Text.campaign;
			y = drawMenuItem(g, label, y, selectedIndex == itemCounter++);
		}

		label = Text.newLabel + " " + Text.campaign;
		y = drawMenuItem(g, label, y, selectedIndex == itemCounter++);

		label = Text.custom + " " + Text.battle;
		drawMenuItem(g, label, y, selectedIndex == itemCounter);
	}

	private void drawLevelMenu(Graphics g) {
		int y = menuTop();
		if (scrollingList) {
			updateAnimation();
			y = drawScrollArrows(g, y, true);
			String label = "";

			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				switch (i) {
				case 0:
					label = Text.difficulty.toUpperCase();
					if (Game.difficulty == 0) {
						detailText = Text.easy;
					} else {
						detailText = Text.hard;
					}
					break;
				case 1:
					detailText = Game.missionName(selectedSlot);
					label = Text.mission.toUpperCase();
					break;
				case 2:
					if (selectedOwner == Game.firstSide) {
						detailText = Text.firstSideName.toUpperCase();
					} else {
						detailText = Text.secondSideName.toUpperCase();
					}
					label = Text.side.toUpperCase();
					break;
				default:
					break;
				}

				y = drawMenuItemWithValue(g, y, label, detailText, selectedIndex == i, true);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		if (Game.difficulty == 0) {
			detailText = Text.easy;
		} else {
			detailText = Text.hard;
		}

		int y2 = drawMenuItemWithValue(g, y, Text.difficulty.toUpperCase(), detailText, selectedIndex == 0, true);
		detailText = Game.missionName(selectedSlot);
		y2 = drawMenuItemWithValue(g, y2, Text.mission.toUpperCase(), detailText, selectedIndex == 1, true);
		if (selectedOwner == Game.firstSide) {
			detailText = Text.firstSideName.toUpperCase();
		} else {
			detailText = Text.secondSideName.toUpperCase();
		}

		drawMenuItemWithValue(g, y2, Text.side.toUpperCase(), detailText, selectedIndex == 2, true);
	}

	private void drawReinforcementMenu(Graphics g) {
		int y = menuTop();
		int panelX = (screenWidth >> 1) - (menuWidth >> 1);
		if (selOptionImage == null) {
			selOptionImage = Mid.loadImage("/selOption.png");
		}

		drawFramed(g, selOptionImage, (byte) 20, panelX, y, menuWidth, selOptionImage.getHeight(), true, true, true);
		int xpos = screenWidth >> 1;
		int nameY = menuTop() + itemHeight((byte) 0) / 2 - (Mid.font.height >> 1);
		Mid.font.drawString(g, Text.reinforcementNames[selectedReinforcement], xpos, nameY);
		g.setClip(0, 0, screenWidth, screenHeight);

		int borderY = menuTop() + itemHeight((byte) 0) + 2;
		if (bordersImage == null) {
			bordersImage = Mid.loadImage("/borders.png");
		}

		g.drawImage(bordersImage, xpos, borderY, 17);
		borderY += 3;
		int centreX = screenWidth >> 1;
		// the icons image is a strip; clip to the selected icon
		g.setClip(centreX - iconHeight / 2, borderY, iconHeight, iconHeight);
		int refX = centreX - (iconHeight >> 1);
		g.drawImage(reinforcementIcons, refX - selectedReinforcement * iconHeight, borderY, 20);
		drawTextAt(g, menuTop() + itemHeight((byte) 0) + 2 + bordersHeight + 2);
		updateAnimation();
		if (cursorVisible) {
			int arrowY = menuTop() + itemHeight((byte) 0) + 2 + iconHeight / 2 - Mid.symbolFont.height / 2;
			int leftX = (screenWidth >> 1) - (iconHeight >> 1) - 2 - Mid.symbolFont.charWidth('\u0004');
			Mid.symbolFont.drawChar(g, '\u0004', leftX, arrowY);
			int rightX = (screenWidth >> 1) + (iconHeight >> 1) + 2;
			Mid.symbolFont.drawChar(g, '\u0005', rightX, arrowY);
		}
	}

	private void drawMap(Graphics g) {
		int vCentre = screenWidth >> 1;
		int y = topMargin + 2;
		if (europeMap == null) {
			europeMap = Mid.loadImage("/europeMap.png");
		}

		if (pinFlagImage == null) {
			pinFlagImage = Mid.loadImage("/pinflag.png");
		}

		g.drawImage(europeMap, vCentre, y, 17);
		byte addX = Game.mode == 0 ? Mid.campaignLevel : selectedSlot;
		int mapX = vCentre - (europeMap.getWidth() >> 1);
		// the pin image holds two flags side by side; the clip picks one
		if (Game.mode == 0) {
			for (int i = 0; i < 6; i++) {
				int startX = mapX + flagX[i];
				int startY = y + flagY[i];
				if (i == addX) {
					updateAnimation();
					if (!cursorVisible) {
						g.setClip(startX, startY - pinFlagImage.getHeight(), pinFlagImage.getWidth() >> 1,
								pinFlagImage.getHeight());
						g.drawImage(pinFlagImage, startX, startY, 36);
					}
				} else if (i < addX) {
					g.setClip(startX, startY - pinFlagImage.getHeight(), pinFlagImage.getWidth() >> 1,
							pinFlagImage.getHeight());
					g.drawImage(pinFlagImage, startX, startY, 36);
				} else {
					g.setClip(startX, startY - pinFlagImage.getHeight(), pinFlagImage.getWidth() >> 1,
							pinFlagImage.getHeight());
					byte shift = (byte) (pinFlagImage.getWidth() >> 1);
					g.drawImage(pinFlagImage, startX - shift, startY, 36);
				}
			}
		} else {
			int startX = mapX + flagX[addX];
			int startY = y + flagY[addX];
			g.setClip(startX, startY - pinFlagImage.getHeight(), pinFlagImage.getWidth() >> 1,
					pinFlagImage.getHeight());
			int flagOffset = selectedOwner == Game.firstSide ? 0 : pinFlagImage.getWidth() >> 1;
			g.drawImage(pinFlagImage, startX - (byte) flagOffset, startY, 36);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawText(g);
	}

	private void drawAssignGrid(Graphics g) {
		int y = menuTop();
		if (hasAssigned) {
			drawUnitPicker(g, 7);
			return;
		}

		byte playerOwner = Game.mode == 0 ? Game.firstSide : selectedOwner;
		if (scrollingList) {
			updateAnimation();
			y = drawScrollArrows(g, y, true);

			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				String unitName;
				if (assignedUnits[i] == -99) {
					unitName = Text.emptySlot;
				} else {
					unitName = Units.getName(playerOwner, assignedUnits[i]);
				}

				y = drawMenuItem(g, unitName, y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		for (int i = 0; i < itemCount; i++) {
			String unitName;
			if (assignedUnits[i] == -99) {
				unitName = Text.emptySlot;
			} else {
				unitName = Units.getName(playerOwner, assignedUnits[i]);
			}

			y = drawMenuItem(g, unitName, y, selectedIndex == i);
		}
	}

	private void drawResultsMenu(Graphics g) {
		drawText(g);
		int y = screenHeight - bottomMargin - 2 - menuHeight;
		y = drawMenuItem(g, Text.mainMenu, y, selectedIndex == 0);
		if (Game.skirmish) {
			drawMenuItem(g, Text.replay + " " + Text.skirmish, y, selectedIndex == 1);
			return;
		}

		if (Game.mode == 0) {
			if (hasHeader) {
				if (hasAdvisor) {
					drawMenuItem(g, Text.next + " " + Text.mission, y, selectedIndex == 1);
					return;
				}

				drawMenuItem(g, Text.credits.toUpperCase(), y, selectedIndex == 1);
				return;
			}

			drawMenuItem(g, Text.replay + " " + Text.mission, y, selectedIndex == 1);
			return;
		}

		drawMenuItem(g, Text.replay + " " + Text.mission, y, selectedIndex == 1);
	}

	private void drawNameEntry(Graphics g) {
		int y = topMargin + Mid.font.height * 3;
		Mid.font.drawString(g, Text.namePrompt1, screenWidth >> 1, y - 2);
		y += Mid.font.height;
		Mid.font.drawString(g, Text.namePrompt2, screenWidth >> 1, y - 2);
		y += Mid.font.height * 2;
		g.setColor(0);
		int oldMargin = margin;
		margin = 0;
		g.fillRect(margin, y - (Mid.font.height >> 1), screenWidth - margin * 2 - 1, Mid.font.height * 2 - 3);
		g.setColor(16777215);
		g.drawRect(margin, y - (Mid.font.height >> 1), screenWidth - margin * 2 - 1, Mid.font.height * 2 - 3);
		margin = oldMargin;
		int halfscreen = screenWidth >> 1;
		nameText = String.valueOf(nameChars);

		// draw with fixed character spacing so the cursor lines up
		Mid.font.charSpacing = Mid.font.charWidth('_');
		int x = halfscreen - (Mid.font.stringWidth(nameText) >> 1);

		for (int i = 0; i < 15; i++) {
			if (i == cursorPos) {
				updateAnimation();
				if (cursorVisible) {
					Mid.font.drawChar(g, nameChars[i] == ' ' ? '_' : nameChars[i], x, y);
				} else {
					Mid.font.drawChar(g, ' ', x, y);
				}
			} else {
				Mid.font.drawChar(g, nameChars[i] == ' ' ? '_' : nameChars[i], x, y);
			}

			x += nameChars[i] == ' ' ? Mid.font.charWidth('_') : Mid.font.charWidth(nameChars[i]);
		}

		Mid.font.charSpacing = 3;
	}

	private static void drawBlank(Graphics g) {
		drawText(g);
	}

	private void drawLanguageMenu(Graphics g) {
		if (cohLogo == null) {
			cohLogo = Mid.loadImage("/COHLogo.png");
		}

		g.drawImage(cohLogo, screenWidth >> 1, 2, 17);
		int y = menuTop();

		if (scrollingList) {
			y = drawScrollArrows(g, y, true);

			String label = "";
			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				switch (i) {
				case 0:
					label = "English";
					break;
				case 1:
					label = "Fran\u00e7ais";
					break;
				case 2:
					label = "Italiano";
					break;
				case 3:
					label = "Deutsch";
					break;
				case 4:
					label = "Espa\u00f1ol";
					break;
				default:
					break;
				}

				y = drawMenuItem(g, label, y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
		} else {
			y = drawMenuItem(g, "English", y, selectedIndex == 0);
			y = drawMenuItem(g, "Fran\u00e7ais", y, selectedIndex == 1);
			y = drawMenuItem(g, "Italiano", y, selectedIndex == 2);
			y = drawMenuItem(g, "Deutsch", y, selectedIndex == 3);
			drawMenuItem(g, "Espa\u00f1ol", y, selectedIndex == 4);
		}

		if (!returnToMenu) {
			TextUtil.buffer = new StringBuffer();
			TextUtil.buffer.append('\u0014');
		}
	}

	private void drawLoadingScreen(Graphics g) {
		if (Game.skirmish) {
			drawText(g);
			return;
		}

		if (!hasMenu) {
			if (introDone) {
				return;
			}

			int y = screenHeight >> 1;
			Mid.font.drawString(g, Text.loadingText, screenWidth >> 1, screenHeight >> 1);
			y += Mid.font.height * 2;
			Mid.font.drawString(g, Text.pleaseWait, screenWidth >> 1, y);
			return;
		}

		drawText(g);
	}

	private void drawDifficultyMenu(Graphics g) {
		int y = menuTop() - Mid.font.height;
		Mid.font.drawString(g, Text.select + " " + Text.difficulty + ":", screenWidth >> 1, y);
		y += Mid.font.height * 2;
		y = drawMenuItem(g, Text.easy, y, selectedIndex == 0);
		drawMenuItem(g, Text.hard, y, selectedIndex == 1);
	}

	private static void drawBackground(Graphics g) {
		drawText(g);
	}

	private void drawGameMenu(Graphics g) {
		int y = menuTop();
		updateAnimation();
		if (scrollingList) {
			y = drawScrollArrows(g, y, true);

			String label = "";
			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				switch (i) {
				case 0:
					label = Text.resume.toUpperCase();
					break;
				case 1:
					label = Text.options.toUpperCase();
					break;
				case 2:
					label = Text.help.toUpperCase();
					break;
				case 3:
					label = Text.briefing.toUpperCase();
					break;
				case 4:
					label = Text.overview.toUpperCase();
					break;
				case 5:
					label = Text.quit + " " + Text.game.toUpperCase();
					break;
				default:
					break;
				}

				y = drawMenuItem(g, label, y, selectedIndex == i);
			}

			drawScrollArrows(g, y, false);
			return;
		}

		y = drawMenuItem(g, Text.resume.toUpperCase(), y, selectedIndex == 0);
		y = drawMenuItem(g, Text.options.toUpperCase(), y, selectedIndex == 1);
		y = drawMenuItem(g, Text.help.toUpperCase(), y, selectedIndex == 2);
		y = drawMenuItem(g, Text.briefing.toUpperCase(), y, selectedIndex == 3);
		y = drawMenuItem(g, Text.overview.toUpperCase(), y, selectedIndex == 4);
		drawMenuItem(g, Text.quit + " " + Text.game.toUpperCase(), y, selectedIndex == 5);
	}

	private void drawGameOptions(Graphics g) {
		int y = menuTop();
		y = drawMenuItem(g, Text.vibrationLabel + ": " + (Mid.vibrationOn ? Text.on : Text.off), y,
				selectedIndex == 0);
		drawMenuItem(g, Text.tipsLabel + ": " + (Mid.tipsOn ? Text.on : Text.off), y, selectedIndex == 1);
	}

	private static void drawHelpPage(Graphics g) {
		int xpos = screenWidth >> 1;
		int y = topMargin + (Mid.font.height >> 1) + 2;
		Mid.font.drawString(g, Text.helpTopics[selectedIndex], xpos, y);
		Mid.symbolFont.drawChar(g, '\u0004', 10, y);
		int rightX = screenWidth - 10 - (Mid.symbolFont.charWidth('\u0005') - 1);
		Mid.symbolFont.drawChar(g, '\u0005', rightX, y);
		drawText(g);
	}

	private void drawOverview(Graphics g) {
		try {
			int y = menuTop();
			g.drawImage(Game.overviewImage, screenWidth >> 1, y, 3);
			int titleY = topMargin + 2;
			Mid.font.drawString(g, Game.missionName(Game.currentMission), Game.screenWidth >> 1, titleY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void drawPopup(Graphics g) {
		// phase 0 slides the popup in, phase 2 slides it out
		switch (popupPhase) {
		case 0:
			popupY += 15;
			if (popupY > popupTargetY) {
				popupY = popupTargetY;
				popupPhase = 1;
			}
			break;
		case 2:
			popupY -= 30;
			if (popupY < popupTargetY) {
				popupVisible = false;
				popupImage = null;
				popupLines = null;
				popupTitle = null;
				if (debugMode) {
					Game.returnToMenu = true;
				}

				return;
			}
			break;
		default:
			break;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawFramed(g, msgFrameMain, (byte) 25, (screenWidth >> 1) - (popupWidth >> 1), popupY, popupWidth,
				popupHeaderHeight, true, true, false);
		drawFramed(g, msgFrameMain, (byte) 25, (screenWidth >> 1) - (popupWidth >> 1), popupY + popupHeight,
				popupWidth, popupFooterHeight, false, true, false);
		g.setClip(0, 0, screenWidth, screenHeight);
		int imageX = (screenWidth >> 1) - (popupWidth >> 1);
		int imageY = popupY + popupHeaderHeight;
		g.drawImage(popupImage, imageX, imageY, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		int x = screenWidth >> 1;
		int titleY = popupY + 6;
		Mid.font.drawString(g, popupTitle, x, titleY - 2);
		updateAnimation();
		int y = popupY + popupHeight - (popupFooterHeight - 2);
		switch (popupState) {
		case 1:
			Mid.font.drawString(g, Text.ok, screenWidth >> 1, y - 2);
			return;
		case 2: {
			int offset = popupWidth / 4;
			updateAnimation();
			int yesX = (screenWidth >> 1) - offset;
			Mid.font.drawString(g, Text.yes, yesX, y - 2);
			if (popupYesNo && cursorVisible) {
				int arrowX = yesX + ((Mid.font.stringWidth(Text.yes) >> 1) + 1);
				Mid.symbolFont.drawChar(g, '\u0004', arrowX, y - 1);
			}

			int noX = (screenWidth >> 1) + offset;
			Mid.font.drawString(g, Text.no.toUpperCase(), noX, y - 2);
			if (!popupYesNo && cursorVisible) {
				int arrowX = noX - (Mid.font.stringWidth(Text.no.toUpperCase()) >> 1);
				arrowX--;
				arrowX -= Mid.symbolFont.charWidth('\u0005');
				Mid.symbolFont.drawChar(g, '\u0005', arrowX, y - 1);
			}
			break;
		}
		default:
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (isPopupOpening()) {
			handlePopupKey(keyCode);
			return;
		}

		if (popupVisible && popupPhase == 0) {
			return;
		}

		if (isTransitioning()) {
			return;
		}

		switch (menuState) {
		case 0:
			if (!handleNavKey(keyCode)) {
				handleMainKey(keyCode);
				return;
			}
			break;
		case 1:
			if (!handleNavKey(keyCode)) {
				handleSettingKey(keyCode);
				return;
			}
			break;
		case 2:
			handleSubKey(keyCode);
			return;
		case 3:
			if (keyCode == 105) {
				setPending((byte) 0, true);
				return;
			}
			break;
		case 4:
			if (!handleNavKey(keyCode)) {
				handleStartKey(keyCode);
				return;
			}
			break;
		case 5:
			if (!handleNavKey(keyCode)) {
				handleListKey(keyCode);
				return;
			}
			break;
		case 6:
			if (!handleTextKey(keyCode)) {
				handleBriefingKey(keyCode);
				return;
			}
			break;
		case 7:
			if (!handleNavKey(keyCode)) {
				handleResultKey(keyCode);
				return;
			}
			break;
		case 8:
			handleNameKey(keyCode);
			return;
		case 9:
			if (!handleNavKey(keyCode)) {
				handleDifficultyKey(keyCode);
				return;
			}
			break;
		case 10:
			if (!handleTextKey(keyCode)) {
				handleLoadingKey(keyCode);
				return;
			}
			break;
		case 11:
			handleToggleKey(keyCode);
			return;
		case 13:
			if (!handleTextKey(keyCode)) {
				handleTutorialKey(keyCode);
				return;
			}
			break;
		case 14:
			handleMapKey(keyCode);
			return;
		case 15:
			handleReinforcementKey(keyCode);
			return;
		case 16:
			handleAssignKey(keyCode);
			return;
		case 17:
			if (!handleNavKey(keyCode)) {
				handleGameMenuKey(keyCode);
				return;
			}
			break;
		case 18:
			if (!handleNavKey(keyCode)) {
				handleGameOptionsKey(keyCode);
				return;
			}
			break;
		case 19:
			if (!handleTextKey(keyCode)) {
				handleHelpPageKey(keyCode);
				return;
			}
			break;
		case 20:
		case 21:
			if (keyCode == 105) {
				setPending((byte) 17, true);
				return;
			}
			break;
		case 25:
			if (!handleNavKey(keyCode)) {
				handleLanguageKey(keyCode);
				return;
			}
			break;
		case 97:
			if (keyCode != 106 && keyCode != -20) {
				break;
			}

			setPending(nextScreenState(), true);
			break;
		case 98:
			setPending((byte) 0, true);
			return;
		case 99:
			if (Mid.loading) {
				return;
			}

			lastKey = -20;
			setPending((byte) 99, true);
			return;
		default:
			break;
		}
	}

	static boolean handleTextKey(int keyCode) {
		if (!textScrolling) {
			return false;
		}

		if (keyCode != 50 && keyCode != -1) {
			if (keyCode != 56 && keyCode != -6) {
				return false;
			}

			if (textScrollEnd + 1 <= textLines.size()) {
				textScrollStart++;
				textScrollEnd++;
			}

			return true;
		}

		if (textScrollStart - 1 >= 0) {
			textScrollStart--;
			textScrollEnd--;
		}

		return true;
	}

	static void handlePopupKey(int keyCode) {
		if (popupPhase != 1) {
			return;
		}

		if (keyCode != -20 && keyCode != 53 && keyCode != 106) {
			if (keyCode != -2 && keyCode != 52) {
				if (keyCode != -5 && keyCode != 54) {
					return;
				}

				if (popupYesNo) {
					popupYesNo = false;
					markDirty();
				}

				return;
			}

			if (!popupYesNo) {
				popupYesNo = true;
				markDirty();
			}

			return;
		}

		switch (popupState) {
		case 1:
			if (saveRequested) {
				debugMode = true;
			}

			if (pendingRetry) {
				pendingRetry = false;
			}

			if (showMissionIntro) {
				showMissionIntro = false;
				updatePopupText();
			} else if (showMissionAlert) {
				showMissionAlert = false;
				updatePopupText();
			} else if (showMissionWarning) {
				showMissionWarning = false;
				updatePopupText();
			} else if (showMissionNotice) {
				showMissionNotice = false;
				updatePopupText();
			}

			if (Game.resumeState == 1) {
				Game.resumeState = 2;
				advancePopup();
				Mid.canvas.showNotify();
				return;
			}

			advancePopup();
			return;
		case 2:
			if (popupYesNo) {
				if (Game.confirmingQuit) {
					Game.confirmingQuit = false;
					Game.quitConfirmed = true;
				} else if (exitRequested) {
					exitRequested = false;
					Game.returnToMenu = true;
					System.out.println("return main menu");
				} else if (confirmSave) {
					Mid.campaignLevel = 0;
					Mid.saveSettings();
					Game.mode = 0;
					setPending((byte) 13, false);
					confirmSave = false;
				}

				if (hasMoved) {
					hasMoved = false;
					setPending((byte) 100, false);
				}

				if (confirmQuit) {
					confirmQuit = false;
					Game.running = false;
				}

				advancePopup();
				return;
			}

			if (Game.confirmingQuit) {
				Game.confirmingQuit = false;
			} else if (exitRequested) {
				exitRequested = false;
			}

			if (hasMoved) {
				hasMoved = false;
			}

			if (confirmQuit) {
				confirmQuit = false;
			}

			advancePopup();
			break;
		default:
			break;
		}
	}

	private boolean handleNavKey(int keyCode) {
		if (keyCode != 50 && keyCode != -1) {
			if (keyCode != 56 && keyCode != -6) {
				return false;
			}

			if (scrollingList) {
				if (selectedIndex == lastVisibleItem - 1) {
					if (lastVisibleItem - 1 < itemCount - 1) {
						firstVisibleItem++;
						lastVisibleItem++;
						selectedIndex++;
					} else {
						selectedIndex = 0;
						firstVisibleItem = 0;
						lastVisibleItem = (byte) (firstVisibleItem + visibleItemCount);
					}
				} else {
					selectNextItem();
				}
			} else {
				selectNextItem();
			}

			return true;
		}

		if (scrollingList) {
			if (selectedIndex == firstVisibleItem) {
				if (firstVisibleItem > 0) {
					firstVisibleItem--;
					lastVisibleItem--;
					selectedIndex--;
				} else {
					lastVisibleItem = itemCount;
					firstVisibleItem = (byte) (lastVisibleItem - visibleItemCount);
					selectedIndex = (byte) (lastVisibleItem - 1);
				}
			} else {
				selectPrevItem();
			}
		} else {
			selectPrevItem();
		}

		return true;
	}

	void handleMainKey(int keyCode) {
		if (keyCode == 53 || keyCode == -20 || keyCode == 106) {
			boolean handled = false;
			switch (selectedIndex) {
			case 0:
				setPending((byte) 4, true);
				handled = true;
				break;
			case 1:
				setPending((byte) 1, true);
				handled = true;
				break;
			case 2:
				setPending((byte) 2, true);
				inSubMenu = false;
				handled = true;
				break;
			case 3:
				setPending((byte) 3, true);
				handled = true;
				break;
			default:
				break;
			}

			if (!handled && selectedIndex == itemCount - 1) {
				confirmQuit = true;
				showPopupYesNo(Text.exit.toUpperCase() + "?", Text.exitConfirm, false);
			}
		}
	}

	private static void handleSettingKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			if (keyCode == 105) {
				setPending((byte) 0, true);
			}
			return;
		}

		switch (selectedIndex) {
		case 0:
			Mid.soundOn = !Mid.soundOn;
			Mid.saveSettings();
			return;
		case 1:
			Mid.vibrationOn = !Mid.vibrationOn;
			Mid.saveSettings();
			return;
		case 2:
			nameChars = Mid.playerName.toCharArray();
			setPending((byte) 8, true);
			return;
		case 3:
			Mid.tipsOn = !Mid.tipsOn;
			Mid.saveSettings();
			return;
		case 4:
			setPending((byte) 25, true);
			break;
		default:
			break;
		}
	}

	private void handleSubKey(int keyCode) {
		if (!handleNavKey(keyCode)) {
			if (keyCode == -20 || keyCode == 53 || keyCode == 106) {
				setText(Text.helpBodies[selectedIndex], margin, topMargin + 2, contentWidth,
						screenHeight - topMargin - bottomMargin, false);
				inSubMenu = true;
				setPending((byte) 13, true);
				return;
			}

			if (keyCode == 105) {
				setPending((byte) 0, true);
			}
		}
	}

	private void handleStartKey(int keyCode) {
		if (keyCode == 53 || keyCode == -20 || keyCode == 106) {
			int counter = 0;
			counter++;
			if (selectedIndex == 0) {
				Game.mode = 1;
				selectedOwner = Mid.canvas.randomInt(2) == 0 ? Game.firstSide : Game.secondSide;
				boolean found = false;

				// pick a random mission among those already unlocked
				while (!found) {
					if (Mid.campaignLevel == 0) {
						selectedSlot = Mid.campaignLevel;
						found = true;
						continue;
					}

					selectedSlot = (byte) Mid.canvas.randomInt(Mid.campaignLevel);
					if (selectedSlot == 0) {
						found = true;
						continue;
					}

					if (selectedSlot >= 0 && selectedSlot < 6) {
						if (Mid.missionUnlocked[selectedSlot]) {
							found = true;
						}
						continue;
					}

					found = false;
				}

				availableUnits = Game.defaultUnits(selectedSlot);
				setPending((byte) 100, true);
				return;
			}

			counter++;
			if (selectedIndex == 1) {
				Game.skirmish = true;
				setPending((byte) 100, true);
				return;
			}

			if (canContinue) {
				counter++;
				if (selectedIndex == 2) {
					Game.mode = 0;
					tutorialShown = true;
					Game.difficulty = Mid.difficulty;
					if (Mid.campaignLevel >= 6) {
						Mid.campaignLevel = 5;
					}

					setPending((byte) 14, true);
					return;
				}
			}

			if (selectedIndex == counter++) {
				if (canContinue) {
					confirmSave = true;
					showPopupYesNo(Text.newCampaignTitle, Text.newCampaignText, false);
					return;
				}

				Game.mode = 0;
				Mid.campaignLevel = 0;
				tutorialIndex = -1;
				setPending((byte) 13, true);
				return;
			}

			if (selectedIndex == counter) {
				Game.mode = 1;
				setPending((byte) 5, true);
				return;
			}
		}

		if (keyCode == 105) {
			setPending((byte) 0, true);
		}
	}

	private void handleListKey(int keyCode) {
		if (keyCode != -5 && keyCode != 54) {
			if (keyCode != 52 && keyCode != -2) {
				if (keyCode == 105) {
					setPending((byte) 4, true);
					return;
				}

				if (keyCode != 106 && keyCode != -20 && keyCode != 53) {
					return;
				}

				if (!Mid.missionUnlocked[selectedSlot]) {
					showPopup(Text.lockedTitle, Text.lockedText);
					return;
				}

				setPending((byte) 6, true);
				return;
			}

			switch (selectedIndex) {
			case 0:
				if (Game.difficulty == 0) {
					Game.difficulty = 1;
				} else {
					Game.difficulty = 0;
				}
				break;
			case 1:
				if (selectedSlot > 0) {
					selectedSlot--;
				} else {
					selectedSlot = 5;
				}
				break;
			case 2:
				if (selectedOwner == Game.firstSide) {
					selectedOwner = Game.secondSide;
				} else {
					selectedOwner = Game.firstSide;
				}
				break;
			default:
				break;
			}
			return;
		}

		switch (selectedIndex) {
		case 0:
			if (Game.difficulty == 0) {
				Game.difficulty = 1;
			} else {
				Game.difficulty = 0;
			}
			break;
		case 1:
			if (selectedSlot < 5) {
				selectedSlot++;
			} else {
				selectedSlot = 0;
			}
			break;
		case 2:
			if (selectedOwner == Game.firstSide) {
				selectedOwner = Game.secondSide;
			} else {
				selectedOwner = Game.firstSide;
			}
			break;
		default:
			break;
		}
	}

	private void handleReinforcementKey(int keyCode) {
		if (keyCode != 52 && keyCode != -2) {
			if (keyCode != 54 && keyCode != -5) {
				if (keyCode == 53 || keyCode == -20 || keyCode == 106) {
					setPending((byte) 100, true);
				}
				return;
			}

			if (selectedReinforcement < reinforcementCount - 1) {
				selectedReinforcement++;
			} else {
				selectedReinforcement = 0;
			}

			setText(Text.reinforcementDescriptions[selectedReinforcement], margin, 0, contentWidth, screenHeight,
					true);
			return;
		}

		if (selectedReinforcement > 0) {
			selectedReinforcement--;
		} else {
			selectedReinforcement = (byte) (reinforcementCount - 1);
		}

		setText(Text.reinforcementDescriptions[selectedReinforcement], margin, 0, contentWidth, screenHeight, true);
	}

	private void handleMapKey(int keyCode) {
		if (!handleTextKey(keyCode)) {
			if (keyCode == 105) {
				if (Game.mode == 0) {
					if (tutorialShown) {
						tutorialShown = false;
						setPending((byte) 4, true);
					} else if (hasBriefing) {
						setPending((byte) 0, true);
					} else {
						setPending((byte) 9, true);
					}
				} else {
					setPending((byte) 5, true);
				}
			} else if (keyCode == 53 || keyCode == -20 || keyCode == 106) {
				setPending((byte) 6, true);
			}
		}
	}

	private void handleAssignKey(int keyCode) {
		if (hasAssigned) {
			// choosing a unit for the selected slot; index 6 clears it
			if (keyCode == -2 || keyCode == 52) {
				if (assignCursor > 0) {
					assignCursor--;
				} else {
					assignCursor = 6;
				}
			} else if (keyCode == -5 || keyCode == 54) {
				if (assignCursor < 6) {
					assignCursor++;
				} else {
					assignCursor = 0;
				}
			} else if (keyCode == -20 || keyCode == 53) {
				if (assignCursor == 6) {
					if (assignedUnits[assignIndex] != -99) {
						unitCounts[assignedUnits[assignIndex]]++;
					}

					assignedUnits[assignIndex] = -99;
					hasAssigned = false;
					assignCursor = 0;
					return;
				}

				if (assignedUnits[assignIndex] == assignCursor) {
					hasAssigned = false;
					assignCursor = 0;
					return;
				}

				if (unitCounts[assignCursor] > 0) {
					if (assignedUnits[assignIndex] != -99) {
						unitCounts[assignedUnits[assignIndex]]++;
					}

					unitCounts[assignCursor]--;
					assignedUnits[assignIndex] = assignCursor;
					hasAssigned = false;
					assignCursor = 0;
				}
			} else if (keyCode == 105) {
				hasAssigned = false;
				assignCursor = 0;
			}

		} else if (!handleNavKey(keyCode)) {
			if (keyCode == -20 || keyCode == 53) {
				hasAssigned = true;
				if (!Game.unitHintShown) {
					Mid.canvas.showUnitHint();
				}
			} else if (keyCode == 105) {
				setPending((byte) 6, true);
			} else if (keyCode == 106) {
				byte filled = 0;
				availableUnits = new byte[6];

				for (int i = 0; i < availableUnits.length; i++) {
					availableUnits[i] = 0;
				}

				for (int i = 0; i < assignedUnits.length; i++) {
					if (assignedUnits[i] != -99) {
						filled++;
						availableUnits[assignedUnits[i]]++;
					}
				}

				if (filled < itemCount) {
					if (filled == 0) {
						showPopup(Text.noUnitsTitle, Text.noUnitsText);
						return;
					}

					hasMoved = true;
					showPopupYesNo(Text.proceed.toUpperCase() + "?", Text.proceedText, false);
					return;
				}

				setPending((byte) 100, true);
			}
		} else {
			assignIndex = selectedIndex;
		}
	}

	private void handleResultKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			return;
		}

		if (selectedIndex == 0) {
			if (!hasAdvisor && Game.mode == 0 && hasHeader) {
				canContinue = false;
			}

			setPending((byte) 0, true);
			return;
		}

		if (Game.skirmish) {
			setPending((byte) 100, true);
			return;
		}

		if (Game.mode == 0) {
			if (hasHeader) {
				hasBriefing = true;
				if (hasAdvisor) {
					setPending((byte) 14, true);
					return;
				}

				canContinue = false;
				setPending((byte) 3, true);
				return;
			}

			setPending((byte) 100, true);
			return;
		}

		replayMission = true;
		setPending((byte) 100, true);
	}

	private void handleNameKey(int keyCode) {
		if (keyCode == -8) {
			nameChars[cursorPos] = ' ';
			if (cursorPos > 0) {
				cursorPos--;
			}
			return;
		}

		// characters cycle through space, 0-9 and A-Z
		switch (keyCode) {
		case -6:
		case 56: {
			nameDirty = true;
			int asciiCode = nameChars[cursorPos] - 1;
			if (asciiCode < 32) {
				asciiCode = 90;
			} else if (asciiCode > 32 && asciiCode < 48) {
				asciiCode = 32;
			} else if (asciiCode > 57 && asciiCode < 65) {
				asciiCode = 57;
			}

			nameChars[cursorPos] = (char) asciiCode;
			markDirty();
			break;
		}
		case -5:
		case 54:
			if (cursorPos < 14) {
				cursorPos++;
			}
			break;
		case -2:
		case 52:
			if (cursorPos > 0) {
				cursorPos--;
			}
			break;
		case -1:
		case 50: {
			nameDirty = true;
			int asciiCode = nameChars[cursorPos] + 1;
			if (asciiCode > 90) {
				asciiCode = 32;
			} else if (asciiCode > 32 && asciiCode < 48) {
				asciiCode = 48;
			} else if (asciiCode > 57 && asciiCode < 65) {
				asciiCode = 65;
			}

			nameChars[cursorPos] = (char) asciiCode;
			markDirty();
			break;
		}
		case 105:
			if (nameEntered) {
				setPending((byte) 1, true);
			}
			break;
		case 106: {
			String userName = String.valueOf(nameChars);
			userName.trim();
			if (blankName.equals(userName)) {
				showPopup(Text.invalidNameTitle, Text.invalidNameText);
				break;
			}

			Mid.playerName = userName;
			Mid.saveSettings();
			nameEntered = true;
			if (!returnToMenu) {
				setPending(nextScreenState(), true);
				break;
			}

			setPending((byte) 1, true);
			break;
		}
		default:
			break;
		}

		nameText = nameChars.toString();
	}

	private static void handleToggleKey(int keyCode) {
		boolean triggered = false;
		if (keyCode == 105) {
			Mid.soundOn = false;
			triggered = true;
			Mid.saveSettings();
		} else if (keyCode == 106) {
			Mid.soundOn = true;
			triggered = true;
			Mid.saveSettings();
		}

		if (triggered) {
			Mid.firstRun = false;
			Mid.saveSettings();
			returnToMenu = false;
			setPending(nextScreenState(), true);
		}
	}

	private static void handleLanguageKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			if (keyCode == 105 && returnToMenu) {
				setPending((byte) 1, true);
			}
			return;
		}

		Mid.language = selectedIndex;
		Mid.loadLanguage(Mid.language, true);
		if (returnToMenu) {
			setPending((byte) 1, false);
			return;
		}

		setPending(nextScreenState(), false);
	}

	private static void handleLoadingKey(int keyCode) {
		if (keyCode != 106 && keyCode != -20 && keyCode != 53) {
			return;
		}

		if (Game.skirmish) {
			Game.setState(Game.playState);
			if (Game.tipIndex == 0) {
				Game.tipIndex++;
				Game.startSkirmish();
			}
		}
	}

	private static void handleDifficultyKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			if (keyCode == 105) {
				setPending((byte) 4, true);
			}
			return;
		}

		if (selectedIndex == 0) {
			Mid.difficulty = 0;
			Game.difficulty = 0;
		} else {
			Mid.difficulty = 1;
			Game.difficulty = 1;
		}

		Mid.saveSettings();
		setPending((byte) 14, true);
	}

	private static void handleTutorialKey(int keyCode) {
		if (keyCode == 105) {
			if (inSubMenu) {
				setPending((byte) 2, true);
				inSubMenu = false;
				return;
			}

			setPending((byte) 4, true);
			return;
		}

		if (inSubMenu) {
			return;
		}

		if (keyCode == 106 || keyCode == 53 || keyCode == -20) {
			setPending((byte) 13, true);
		}
	}

	private void handleBriefingKey(int keyCode) {
		if (keyCode == 105) {
			if (hasBriefing) {
				setPending((byte) 0, true);
			} else if (Game.mode == 0) {
				setPending((byte) 14, true);
			} else {
				setPending((byte) 5, true);
			}
		} else if (keyCode == 53 || keyCode == -20 || keyCode == 106) {
			setPending((byte) 16, true);
		}
	}

	private static void handleGameMenuKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			return;
		}

		switch (selectedIndex) {
		case 0:
			Mid.canvas.closeMenu(false);
			break;
		case 1:
			setPending((byte) 18, true);
			break;
		case 2:
			setPending((byte) 19, true);
			break;
		case 3:
			setPending((byte) 20, true);
			break;
		case 4:
			setPending((byte) 21, true);
			break;
		case 5:
			exitRequested = true;
			showPopupYesNo(Text.quit + " " + Text.game.toUpperCase() + "?", Text.quitConfirm, false);
			break;
		default:
			break;
		}
	}

	private static void handleGameOptionsKey(int keyCode) {
		if (keyCode != 53 && keyCode != -20 && keyCode != 106) {
			if (keyCode == 105) {
				setPending((byte) 17, true);
			}
		} else if (selectedIndex == 0) {
			Mid.vibrationOn = !Mid.vibrationOn;
			Mid.saveSettings();
		} else if (selectedIndex == 1) {
			Mid.tipsOn = !Mid.tipsOn;
			Mid.saveSettings();
		}
	}

	private void handleHelpPageKey(int keyCode) {
		if (keyCode != 52 && keyCode != -2) {
			if (keyCode != 54 && keyCode != -5) {
				if (keyCode == 105) {
					setPending((byte) 17, true);
				}
			} else {
				selectNextItem();
				setText(Text.helpBodies[selectedIndex], margin, topMargin + Mid.font.height * 2 + 2, contentWidth,
						screenHeight - bottomMargin - topMargin - Mid.font.height * 2 - 2, false);
			}
		} else {
			selectPrevItem();
			setText(Text.helpBodies[selectedIndex], margin, topMargin + Mid.font.height * 2 + 2, contentWidth,
					screenHeight - bottomMargin - topMargin - Mid.font.height * 2 - 2, false);
		}
	}

	static void updateAnimation() {
		if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
			cursorVisible = !cursorVisible;
			lastBlinkTime = System.currentTimeMillis();
		}
	}

	static boolean isPopupOpening() {
		if (popupPhase == 1) {
			return true;
		}

		return false;
	}

	final int drawMenuItem(Graphics g, String label, int y, boolean selected) {
		if (selOptionImage == null) {
			selOptionImage = Mid.loadImage("/selOption.png");
		}

		if (selected) {
			int x = (screenWidth >> 1) - (menuWidth >> 1);
			drawFramed(g, selOptionImage, (byte) 20, x, y, menuWidth, rowHeight, true, true, true);
		}

		int xpos = screenWidth >> 1;
		int midY = y + itemHeight(menuState) / 2 - (Mid.font.height >> 1);
		Mid.font.drawString(g, label, xpos, midY);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (selected && renderPhase == 0 && transitionType == 1) {
			drawSparkles(g, (screenWidth >> 1) - (menuWidth >> 1), y);
		}

		if (menuState == 100) {
			return y + rowHeight + 2;
		}

		return y + itemHeight(menuState) + 2;
	}

	private int drawMenuItemWithValue(Graphics g, int y, String label, String value, boolean selected,
			boolean borderless) {
		int w = contentWidth - 6;

		if (selected) {
			int x = (screenWidth >> 1) - (w >> 1);
			drawFramed(g, selOptionImage, (byte) 20, x, y, w, rowHeight, true, true, true);
		}

		int labelY = y + (itemHeight((byte) 0) >> 1) - (Mid.font.height >> 1);
		int xpos = screenWidth >> 1;
		Mid.font.drawString(g, label, xpos, labelY);
		int valueY = y + itemHeight((byte) 0) + 1;
		updateAnimation();
		if (borderless) {
			int txtWidth = Mid.font.stringWidth(value) + 10;
			if (selected && cursorVisible) {
				int leftX = (screenWidth >> 1) - (txtWidth >> 1) - Mid.symbolFont.charWidth('\u0000');
				Mid.symbolFont.drawChar(g, '\u0000', leftX, valueY);
				int rightX = (screenWidth >> 1) + (txtWidth >> 1);
				Mid.symbolFont.drawChar(g, '\u0001', rightX, valueY);
			} else {
				int leftX = (screenWidth >> 1) - (txtWidth >> 1) - Mid.symbolFont.charWidth('\u0002');
				Mid.symbolFont.drawChar(g, '\u0002', leftX, valueY);
				int rightX = (screenWidth >> 1) + (txtWidth >> 1);
				Mid.symbolFont.drawChar(g, '\u0003', rightX, valueY);
			}
		}

		int valueX = screenWidth >> 1;
		Mid.font.drawString(g, value, valueX, valueY);
		if (selected && renderPhase == 0 && transitionType == 1) {
			drawSparkles(g, (screenWidth >> 1) - (w >> 1), y);
		}

		return y + itemHeight(menuState) + 2;
	}

	private void drawSplash(Graphics g) {
		now = System.currentTimeMillis();
		if (now >= splashEndTime + 2000L && (renderPhase != 0 || transitionType != 4)) {
			setPending((byte) 99, true);
			return;
		}

		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (flagImages != null) {
			g.drawImage(flagImages[splashFrame], screenWidth >> 1, screenHeight >> 1, 3);
		}
	}

	private void drawPressKeyScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
		if (cohLogo == null) {
			cohLogo = Mid.loadImage("/COHLogo.png");
		}

		g.drawImage(cohLogo, screenWidth >> 1, 2, 17);
		if (System.currentTimeMillis() > splashEndTime) {
			// scroll the text up to the middle, then blink it
			if (scrollY > screenHeight / 2) {
				scrollY -= 2;
				drawTextAt(g, scrollY);
				return;
			}

			updateAnimation();
			if (cursorVisible || isTransitioning()) {
				drawTextAt(g, scrollY);
			}
		}
	}

	private static boolean selectNextItem() {
		if (itemCount < 2) {
			return false;
		}

		if (selectedIndex < itemCount - 1) {
			selectedIndex++;
		} else {
			selectedIndex = 0;
		}

		markDirty();
		return true;
	}

	static void markDirty() {
		lastBlinkTime = System.currentTimeMillis();
		cursorVisible = true;
	}

	private static void selectPrevItem() {
		if (itemCount == 0) {
			return;
		}

		if (selectedIndex > 0) {
			selectedIndex--;
		} else {
			selectedIndex = (byte) (itemCount - 1);
		}

		cursorVisible = true;
		lastBlinkTime = System.currentTimeMillis();
	}

	static void updateScrollState(byte menuID) {
		if (itemCount == 0) {
			scrollingList = false;
			return;
		}

		menuHeight = measureMenu(menuID);
		int listHeight = screenHeight - topMargin - bottomMargin - 4;
		if (menuHeight > listHeight) {
			scrollingList = true;
			int available = listHeight - arrowHeight * 2;
			byte itemHeight = itemHeight(menuID);

			// count how many rows fit between the scroll arrows
			visibleItemCount = 0;
			while (visibleItemCount <= itemCount) {
				int currentHeight = visibleItemCount * itemHeight + (visibleItemCount - 1) * 2;
				if (currentHeight >= available) {
					visibleItemCount--;
					break;
				}
				visibleItemCount++;
			}

			firstVisibleItem = 0;
			lastVisibleItem = (byte) (firstVisibleItem + visibleItemCount);
			return;
		}

		scrollingList = false;
	}

	static void showPopup(String title, String text) {
		setupPopup(title, text);
		popupState = 1;
	}

	static void showPopupYesNo(String title, String text, boolean yesSelected) {
		setupPopup(title, text);
		popupState = 2;
		popupYesNo = yesSelected;
	}

	private static void setupPopup(String title, String text) {
		popupVisible = true;
		popupTitle = title.toUpperCase();
		popupTextWidth = popupWidth - 2 * (msgFrameLeft.getWidth() + 3);
		popupLines = Mid.font.wrapText(text, popupTextWidth);
		popupHeight = popupHeaderHeight + 3 + BitmapFont.linesHeight(popupLines) + 3 + popupFooterHeight;
		popupImage = buildPopupImage(popupWidth, popupHeight, popupLines);
		popupTargetY = screenHeight / 2 - popupHeight / 2;
		popupY = 0 - popupHeight - 1;
		popupPhase = 0;
	}

	static void advancePopup() {
		if (popupPhase == 1) {
			popupPhase = 2;
			popupTargetY = 0 - popupHeight - 1;
		}
	}

	public final void openReinforcementMenu() {
		renderPhase = 2;
		menuState = 15;
		titleHeader = Text.reinforcements.toUpperCase();
		itemCount = 1;
		if (reinforcementIcons == null || bordersImage == null) {
			if (reinforcementIcons == null) {
				reinforcementIcons = Mid.loadImage("/reinforcementIcons.png");
			}

			if (bordersImage == null) {
				bordersImage = Mid.loadImage("/borders.png");
			}

			iconHeight = reinforcementIcons.getHeight();
			reinforcementCount = (byte) (reinforcementIcons.getWidth() / iconHeight);
			bordersHeight = bordersImage.getHeight();
		}

		updateScrollState(menuState);
		selectedReinforcement = 0;
		setText(Text.reinforcementDescriptions[selectedReinforcement], margin, 0, contentWidth, screenHeight, true);
		setTitles("", Text.select);
	}

	static int measureMenu(byte menuID) {
		int h = 0;
		byte items = itemCount;
		if (items <= 0) {
			return 0;
		}

		byte itemHeight = itemHeight(menuID);
		for (int i = 0; i < items; i++) {
			h += itemHeight;
		}

		return h + 2 * (items - 1);
	}

	static byte itemHeight(byte menuID) {
		if (menuID == 15) {
			if (selOptionImage == null) {
				selOptionImage = Mid.loadImage("/selOption.png");
			}

			return (byte) (selOptionImage.getHeight() + 2 + bordersHeight + 2 + 3 * Mid.font.height);
		}

		if (menuID == 5) {
			return (byte) (rowHeight + Mid.font.height + 2);
		}

		return (byte) rowHeight;
	}

	static void setText(String text, int x, int y, int w, int h, boolean centered) {
		if (text == null || text == "") {
			text = "YOU PASSED A NULL STRING";
		}

		textLines = Mid.font.wrapText(text, w);
		int linesHeight = BitmapFont.linesHeight(textLines) + 4;
		textCentered = centered;
		textHeight = h;
		textWidth = w;
		if (linesHeight > h) {
			textScrolling = true;
			int availableHeight = h - 2 * arrowHeight;

			visibleLineCount = 0;
			while (visibleLineCount < textLines.size()) {
				if (visibleLineCount * Mid.font.height >= availableHeight) {
					visibleLineCount--;
					break;
				}
				visibleLineCount++;
			}

			textLines.removeElementAt(0);
			textLines.removeElementAt(0);
			textScrollStart = 0;
			textScrollEnd = (byte) (textScrollStart + visibleLineCount);
			int usedHeight = 4 + 2 * arrowHeight + visibleLineCount * Mid.font.height;
			int boxHeight = availableHeight + 2 * arrowHeight;
			textOffsetY = (boxHeight - usedHeight) / 2;
			if (textOffsetY < 0) {
				textOffsetY = 0;
			}
		} else {
			textScrolling = false;
		}

		textX = x;
		textY = y;
	}

	static void drawText(Graphics g) {
		int y = textY;
		if (!textScrolling) {
			if (textLines == null) {
				return;
			}

			Mid.font.drawLines(g, textLines, textX, y, textCentered ? 1 : 4);
			return;
		}

		updateAnimation();
		int top = y + textOffsetY;
		if (textScrollStart != 0 && cursorVisible) {
			if (arrowsImage == null) {
				arrowsImage = Mid.loadImage("/updownarrows.png");
			}

			g.setClip(0, top, screenWidth, arrowHeight);
			g.drawImage(arrowsImage, screenWidth / 2, top, 17);
		}

		if (textScrollEnd != textLines.size() && cursorVisible) {
			if (arrowsImage == null) {
				arrowsImage = Mid.loadImage("/updownarrows.png");
			}

			int bottom = textY + textHeight - 2;
			g.setClip(0, bottom - arrowHeight, screenWidth, arrowHeight);
			g.drawImage(arrowsImage, screenWidth / 2, bottom, 33);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		int itemCounter = 0;

		for (int i = textScrollStart; i < textScrollEnd; i++) {
			String text = (String) textLines.elementAt(i);
			int lineY = textY + textOffsetY + itemCounter * Mid.font.height + arrowHeight;
			if (textCentered) {
				Mid.font.drawString(g, text, textX + textWidth / 2, lineY);
			} else {
				Mid.font.drawStringAnchored(g, text, textX, lineY, 4);
			}

			itemCounter++;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static void drawTextAt(Graphics g, int offsetY) {
		int drawY = textY;
		textY = offsetY;
		drawText(g);
		textY = drawY;
	}

	static int getTextHeight() {
		if (textLines != null && textLines.size() != 0) {
			if (textScrolling) {
				return textLines.size() * Mid.font.height + arrowHeight;
			}

			return BitmapFont.linesHeight(textLines);
		}

		return 0;
	}

	private void showMissionTitle(byte missionIndex) {
		titleHeader = Text.mission.toUpperCase() + " " + (missionIndex + 1);
		if (europeMap == null) {
			europeMap = Mid.loadImage("/europeMap.png");
		}

		int lineTop = topMargin + 2 + europeMap.getHeight() + 2;
		int boxHeight = screenHeight - lineTop - bottomMargin;
		if (Mid.campaignLevel == -99) {
			Mid.campaignLevel = 0;
		}

		setText(Text.mission.toUpperCase() + " " + (missionIndex + 1) + ": " + Game.missionName(Mid.campaignLevel)
				+ " \n\n" + Text.missionSummaries[Mid.campaignLevel], margin, lineTop, contentWidth, boxHeight, false);
	}

	private void showQuickBattleInfo() {
		titleHeader = Text.custom.toUpperCase();
		int lineTop = topMargin + 2 + europeMap.getHeight() + 2;
		int boxHeight = screenHeight - lineTop - bottomMargin;
		setText(Text.mission.toUpperCase() + ": " + Game.missionName(selectedSlot) + " \n\n"
				+ Text.missionSummaries[selectedSlot], margin, lineTop, contentWidth, boxHeight, false);
	}

	static void paintCommon(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashImage == null) {
				splashImage = Mid.loadImage("/splashImg.png");
			}

			g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
			if (titleHeader != "" && titleHeader != null && Game.getState() != 10) {
				Mid.font.drawString(g, titleHeader.toUpperCase(), screenWidth >> 1, 7);
			}

			if (menuState != 100 && Game.getState() != 10 && Game.getState() != 16) {
				if (!popupVisible) {
					String title = titleText;
					String subtitle = subtitleText;
					if (menuState == 16 && hasAssigned) {
						title = Text.cancel.toUpperCase();
					}

					if (menuState == 8) {
						String text = String.valueOf(nameChars);
						if (!nameDirty || text.compareTo(blankName) == 0) {
							subtitle = null;
						}
					}

					if (menuState == 16 && hasAssigned) {
						subtitle = null;
					}

					if (menuState == 16 && hasAssigned) {
						subtitle = title;
						title = null;
					}

					((MainCanvas) Mid.canvas).setSoftKeys(title, subtitle);
				} else {
					((MainCanvas) Mid.canvas).setSoftKeys(Text.select, null);
				}
			} else if (Game.getState() == 16) {
				((MainCanvas) Mid.canvas).setSoftKeys(null, Text.exit);
			} else if (popupVisible) {
				((MainCanvas) Mid.canvas).setSoftKeys(Text.select, null);
			} else {
				((MainCanvas) Mid.canvas).setSoftKeys(null, null);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (Throwable ex) {
		}
	}

	static void setPending(byte state, boolean playTransition) {
		pendingState = state;
		if (playTransition) {
			setTransition(lastKey);
			return;
		}

		renderPhase = 1;
	}

	static Image buildPopupImage(int width, int height, Vector lines) {
		Image image = Image.createImage(width, height - msgFrameMain.getHeight());
		Graphics g = image.getGraphics();
		g.setColor(-13224408);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		if (lines != null) {
			Mid.font.drawLines(g, lines, msgFrameLeft.getWidth() + 3, 3, 1);
		}

		// tile the left and right frame edges down the whole height
		for (int y = 0; y < image.getHeight(); y += msgFrameLeft.getHeight()) {
			g.setClip(0, y, image.getWidth(), msgFrameLeft.getHeight());
			g.drawImage(msgFrameLeft, 0, y, 20);
			int x = image.getWidth();
			g.drawImage(msgFrameRight, x, y, 24);
		}

		return image;
	}

	private void resetNameChars() {
		cursorPos = 0;
		if (!nameEntered) {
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

	static boolean isTransitioning() {
		if (renderPhase != 2) {
			return true;
		}

		return false;
	}

	static int menuTop() {
		int listHeight = screenHeight - topMargin - bottomMargin;

		if (itemCount == 0) {
			return topMargin + (listHeight >> 1);
		}

		if (scrollingList) {
			int listHeight2 = visibleItemCount * itemHeight(menuState) + (visibleItemCount - 1) * 2;
			listHeight2 += arrowHeight * 2;
			return topMargin + (listHeight >> 1) - (listHeight2 >> 1);
		}

		return topMargin + (listHeight >> 1) - (menuHeight >> 1);
	}

	private static String buildSummaryText(boolean won) {
		if (Game.skirmish) {
			return Text.skirmishSummary;
		}

		StringBuffer sb = new StringBuffer();
		sb.append(Text.resultLabel + ": " + (won ? Text.victory : Text.defeat));
		sb.append(" \n\n");
		sb.append(Text.turnsLabel + ": " + Game.turnsTaken);
		sb.append(" \n\n");
		sb.append(Text.scoreLabel + ": " + scoreValue);
		sb.append(" \n\n");
		sb.append(Text.rankLabel + ": " + lastName);
		return sb.toString();
	}

	private void drawUnitPicker(Graphics g, int panelID) {
		if (bordersImage == null) {
			bordersImage = Mid.loadImage("/borders.png");
		}

		bordersHeight = bordersImage.getHeight();
		int iconSize = bordersHeight - 6;
		int panelHeight = popupHeaderHeight + 3 + (bordersHeight + 2 + Mid.font.height + Mid.symbolFont.height * 5)
				+ 3 + popupFooterHeight;
		if (panelImage == null) {
			panelImage = buildPopupImage(166, panelHeight, null);
		}

		int startX = (screenWidth >> 1) - 83;
		int startY = (screenHeight >> 1) - (panelHeight >> 1);

		byte assignOwner = Game.mode == 0 ? Game.firstSide : selectedOwner;

		drawFramed(g, msgFrameMain, (byte) 25, startX, startY, 166, popupHeaderHeight, true, true, false);
		drawFramed(g, msgFrameMain, (byte) 25, startX, startY + panelHeight, 166, popupFooterHeight, false, true,
				false);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(panelImage, (screenWidth >> 1) - 83, startY + popupHeaderHeight, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		Mid.font.drawString(g, Text.select.toUpperCase() + " " + Text.units.toUpperCase(), screenWidth >> 1,
				startY + 6);

		int statusY = startY + panelHeight - 11 - 1;
		int textX = screenWidth >> 1;
		// the last cursor position stands for removing the unit
		if (assignCursor == panelID - 1) {
			Mid.font.drawString(g, Text.removeUnit, textX, statusY);
		} else if (assignedUnits[assignIndex] == assignCursor) {
			Mid.font.drawString(g, "(" + Text.assigned + ")", textX, statusY);
		} else if (unitCounts[assignCursor] == 0) {
			Mid.font.drawString(g, "(" + Text.units.toUpperCase() + " " + Text.none + ")", textX, statusY);
		} else {
			Mid.font.drawString(g, Text.selectUnit, textX, statusY);
		}

		int iconY = startY + popupHeaderHeight + 3;
		int x = screenWidth >> 1;
		if (assignCursor == panelID - 1) {
			g.drawImage(bordersImage, x, iconY, 17);
			g.setColor(16777215);
			g.fillRect(x - (iconSize >> 1), iconY + 3, iconSize, iconSize);
			Mid.symbolFont.drawChar(g, '\u0013', x - (Mid.symbolFont.charWidth('\u0013') >> 1),
					iconY + 3 + 15 - (Mid.symbolFont.height >> 1));
		} else if (unitCounts[assignCursor] == 0) {
			g.drawImage(bordersImage, x, iconY, 17);
			Units.drawIcon(g, x, iconY + 15 + 3, assignCursor, assignOwner, (byte) 0);
		} else {
			g.drawImage(bordersImage, x, iconY, 17);
			Units.drawIcon(g, x, iconY + 15 + 3, assignCursor, assignOwner, unitCounts[assignCursor]);
		}

		updateAnimation();
		if (cursorVisible) {
			int arrowY = iconY + ((bordersHeight >> 1) - (Mid.symbolFont.height >> 1));
			int leftX = (screenWidth >> 1) - (iconSize >> 1) - 2 - Mid.symbolFont.charWidth('\u0004') - 1;
			Mid.symbolFont.drawChar(g, '\u0004', leftX, arrowY);
			int rightX = (screenWidth >> 1) + (iconSize >> 1) + 2 + 1;
			Mid.symbolFont.drawChar(g, '\u0005', rightX, arrowY);
		}

		int y = startY + popupHeaderHeight + 3 + bordersHeight + 2;
		x = screenWidth >> 1;
		if (assignCursor == panelID - 1) {
			Mid.font.drawString(g, Text.removeUnit, x, y + Mid.font.height * 2);
			return;
		}

		Mid.font.drawString(g, Units.getName(assignOwner, assignCursor), x, y);
		y += Mid.font.height;
		Mid.symbolFont.drawChar(g, '\u001c', x - Mid.symbolFont.charWidth('\u001c') - 2, y);
		TextUtil.buffer = new StringBuffer();
		TextUtil.buffer.append(Units.getStat(assignOwner, assignCursor, (byte) 0));
		Mid.symbolFont.drawStringAnchored(g, TextUtil.buffer.toString(), x + 2, y, 4);
		y += Mid.symbolFont.height;
		Mid.symbolFont.drawChar(g, 'B', x - Mid.symbolFont.charWidth('B') - 2, y);
		TextUtil.buffer = new StringBuffer();
		TextUtil.buffer.append(Units.getStat(assignOwner, assignCursor, (byte) 3));
		Mid.symbolFont.drawStringAnchored(g, TextUtil.buffer.toString(), x + 2, y, 4);
		y += Mid.symbolFont.height;
		Mid.symbolFont.drawChar(g, '\u001d', x - Mid.symbolFont.charWidth('\u001d') - 2, y);
		TextUtil.buffer = new StringBuffer();
		TextUtil.buffer.append(Units.getStat(assignOwner, assignCursor, (byte) 1));
		Mid.symbolFont.drawStringAnchored(g, TextUtil.buffer.toString(), x + 2, y, 4);
		y += Mid.symbolFont.height;
		Mid.symbolFont.drawChar(g, '\u001e', x - Mid.symbolFont.charWidth('\u001e') - 2, y);
		TextUtil.buffer = new StringBuffer();
		TextUtil.buffer.append(Units.getStat(assignOwner, assignCursor, (byte) 2));
		Mid.symbolFont.drawStringAnchored(g, TextUtil.buffer.toString(), x + 2, y, 4);
		y += Mid.symbolFont.height;
		Mid.symbolFont.drawChar(g, '!', x - Mid.symbolFont.charWidth('!') - 2, y);
		TextUtil.buffer = new StringBuffer();
		TextUtil.buffer.append(Units.getStat(assignOwner, assignCursor, (byte) 4));
		Mid.symbolFont.drawStringAnchored(g, TextUtil.buffer.toString(), x + 2, y, 4);
	}

	static void drawFramed(Graphics g, Image barImage, byte tileSize, int x, int y, int width, int height,
			boolean isTop, boolean sideIcons, boolean offsetIcons) {
		int state = 7;
		if (offsetIcons) {
			state += 2;
		}

		int barX;
		int barEndX;
		if (isTop) {
			barX = x;
			g.setClip(x, y, tileSize, height);
			g.drawImage(barImage, barX, y, 20);
			barX += tileSize;

			while (barX < x + width - tileSize) {
				g.setClip(barX, y, tileSize, height);
				g.drawImage(barImage, barX - tileSize, y, 20);
				barX += tileSize;
			}

			barEndX = x + width;
			g.setClip(barEndX - tileSize, y, tileSize, height);
			g.drawImage(barImage, barEndX, y, 24);
			if (sideIcons) {
				drawArrow(g, x + state, y + state);
				drawArrow(g, x + width - state, y + state);
			}
		} else {
			barX = x;
			g.setClip(x, y - height, tileSize, height);
			g.drawImage(barImage, barX, y, 36);
			barX += tileSize;

			while (barX < x + width - tileSize) {
				g.setClip(barX, y - height, tileSize, height);
				g.drawImage(barImage, barX - tileSize, y, 36);
				barX += tileSize;
			}

			barEndX = x + width;
			g.setClip(barEndX - tileSize, y - height, tileSize, height);
			g.drawImage(barImage, barEndX, y, 40);
			if (sideIcons) {
				drawArrow(g, x + state, y - (state + 1));
				drawArrow(g, x + width - state, y - (state + 1));
			}
		}
	}

	static void drawArrow(Graphics g, int x, int y) {
		x -= 2;
		y -= Mid.symbolFont.height >> 1;
		Mid.symbolFont.drawChar(g, 'D', x, y);
	}

	static void setTransition(int keyPressed) {
		renderPhase = 0;
		if (menuState == 98) {
			transitionType = 4;
			transitionFrames = 10;
		} else if (keyPressed == 106) {
			transitionType = 2;
			transitionFrames = 5;
		} else if (keyPressed == 105) {
			transitionType = 3;
			transitionFrames = 5;
		} else if (keyPressed == -20 || keyPressed == 53 || keyPressed == Integer.MAX_VALUE) {
			switch (menuState) {
			case 6:
			case 11:
			case 13:
			case 14:
			case 15:
			case 97:
			case 98:
			case 99:
				transitionType = 4;
				transitionFrames = 10;
				break;
			default:
				transitionType = 1;
				transitionFrames = 5;
				break;
			}
		} else {
			transitionType = defaultTransition;
			transitionFrames = 0;
			renderPhase = 1;
			return;
		}

		transitionStart = System.currentTimeMillis();
		int offset = 0;
		int start = 0;
		int end = 0;
		// spread the impact sprites evenly across the area, each with random jitter
		switch (transitionType) {
		case 1: {
			byte itemHeight = itemHeight(menuState);
			offset = menuWidth / transitionFrames;
			start = (impactsImage.getHeight() >> 1) - 3;
			end = itemHeight - start * 2;
			break;
		}
		case 2:
		case 3: {
			int width = screenWidth / 4;
			offset = width / transitionFrames;
			start = 0;
			end = bottomMargin;
			break;
		}
		case 4: {
			int width = screenWidth - 11;
			offset = width / transitionFrames;
			start = impactsImage.getHeight() >> 1;
			end = screenHeight - start * 2;
			break;
		}
		default:
			break;
		}

		sparkleOffsets = new byte[transitionFrames];
		sparkleX = new int[transitionFrames];
		sparkleY = new int[transitionFrames];

		for (int i = 0; i < transitionFrames; i++) {
			sparkleOffsets[i] = (byte) Mid.canvas.randomInt(3);
			sparkleX[i] = i * offset + Mid.canvas.randomInt(offset);
			sparkleY[i] = start + Mid.canvas.randomInt(end);
		}
	}

	private static void drawSparkles(Graphics g, int x, int y) {
		long transitionStep = transitionType != 4 ? transitionStepFast : transitionStepSlow;

		for (int i = 0; i < transitionFrames; i++) {
			if (System.currentTimeMillis() <= transitionStart + transitionStep * i) {
				return;
			}

			g.setClip(x + sparkleX[i], 0, 11, screenHeight);
			g.drawImage(impactsImage, x + sparkleX[i] - 11 * sparkleOffsets[i], y + sparkleY[i], 6);
			if (i == transitionFrames - 1
					&& System.currentTimeMillis() > transitionStart + (transitionFrames + 1) * transitionStep) {
				renderPhase = 1;
			}
		}
	}

	private void loadAssignments(byte missionIndex) {
		availableUnits = Game.defaultUnits(missionIndex);
		itemCount = Game.unitSlots(missionIndex);
		assignedUnits = new byte[itemCount];

		for (int i = 0; i < assignedUnits.length; i++) {
			assignedUnits[i] = -99;
		}

		unitCounts = Game.availableUnits(Game.mode == 0 ? (int) Mid.campaignLevel : (int) selectedSlot);
		int total = 0;

		for (int i = 0; i < availableUnits.length; i++) {
			total += availableUnits[i];
		}

		if (total > Game.unitSlots(missionIndex)) {
			Game.running = false;
			return;
		}

		// pre-fill the slots with the mission's default units
		assignIndex = 0;
		for (int i = 0; i < availableUnits.length; i++) {
			byte requested = availableUnits[i];
			if (unitCounts[i] < requested) {
				Game.running = false;
				return;
			}

			unitCounts[i] -= requested;

			for (int count = 0; count < requested; count++) {
				assignedUnits[assignIndex] = (byte) i;
				assignIndex++;
			}
		}

		assignIndex = 0;
	}

	static int drawScrollArrows(Graphics g, int y, boolean isTop) {
		if (arrowsImage == null) {
			arrowsImage = Mid.loadImage("/updownarrows.png");
		}

		updateAnimation();
		if (isTop) {
			if (firstVisibleItem > 0 && cursorVisible) {
				g.setClip(0, y, screenWidth, arrowHeight);
				g.drawImage(arrowsImage, screenWidth / 2, y, 17);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		} else {
			y -= 2;
			if (lastVisibleItem < itemCount && cursorVisible) {
				g.setClip(0, y, screenWidth, arrowHeight);
				g.drawImage(arrowsImage, screenWidth / 2, y + arrowHeight - 1, 33);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

		return y + arrowHeight;
	}

	static byte nextScreenState() {
		if (!splashDone) {
			return 99;
		}

		if (!Mid.languageChosen) {
			returnToMenu = false;
			return 25;
		}

		if (Mid.firstRun) {
			returnToMenu = false;
			return 11;
		}

		if (Mid.playerName.trim().length() != 0) {
			if (!welcomeShown) {
				welcomeShown = true;
				return 97;
			}

			return 98;
		}

		returnToMenu = false;
		return 8;
	}

	private static void updatePopupText() {
		if (showMissionIntro) {
			showPopup(Text.skirmish.toUpperCase(), Text.skirmishUnlockedText);
			return;
		}

		if (showMissionAlert) {
			showPopup(Text.highScore, Text.highScoreText);
			return;
		}

		if (showMissionWarning) {
			showPopup(Text.campaignComplete, Text.campaignCompleteText);
			return;
		}

		if (showMissionNotice) {
			showPopup(Text.notice, Text.noticeText);
		}
	}

	static void drawFinalPopup(Graphics g) {
		String title = Text.resume;
		String text = Text.resume + " " + Text.game;
		int width = popupWidth - 2 * (msgFrameLeft.getWidth() + 3);
		Vector lines = Mid.font.wrapText(text, width);
		int height = popupHeaderHeight + 3 + BitmapFont.linesHeight(lines) + 3 + popupFooterHeight;
		Image image = buildPopupImage(popupWidth, height, lines);
		int top = screenHeight / 2 - height / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		drawFramed(g, msgFrameMain, (byte) 25, (screenWidth >> 1) - (popupWidth >> 1), top, popupWidth,
				popupHeaderHeight, true, true, false);
		drawFramed(g, msgFrameMain, (byte) 25, (screenWidth >> 1) - (popupWidth >> 1), top + height, popupWidth,
				popupFooterHeight, false, true, false);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(image, (screenWidth >> 1) - (popupWidth >> 1), top + popupHeaderHeight, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		int x = screenWidth >> 1;
		Mid.font.drawString(g, title.toUpperCase(), x, top + 6 - 2);
		updateAnimation();
		int y = top + height - (popupFooterHeight - 2);
		Mid.font.drawString(g, Text.ok, screenWidth >> 1, y - 2);
	}
}
