/*
 * Runs every screen outside actual play as a state machine keyed by screenId, from the start-up
 * splash through menus, briefing and army setup to the result screen and the in-game menus. A key
 * press goes from handleKey to a per-screen handler, which calls setScreen; that stores
 * pendingState and starts an impact animation through startImpacts. paint draws the shared
 * backdrop and the current screen, then plays the impact frames, and once animState reaches 1 it
 * calls enterScreen(pendingState), which resets the list and sets the title, soft-key labels and
 * text for the new screen. Popups overlay any screen: showPopup builds and slides them in,
 * drawPopup animates them, and handlePopupKey takes all keys while one is open and acts on the
 * pending flags. Nearly all state is static and shared with Mid and GameScreen, and loadImages
 * must run before any layout because row and arrow sizes come from image heights.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 *
 * The Menu class handles all of the application except the actual game play
 *
 */
public class Menu {

	/**
	 * Milliseconds between blink toggles; updateBlink flips blinkOn only once more than this has
	 * passed, so with 400 the arrows and cursors alternate at a little over 400 ms.
	 */
	private static long blinkInterval;
	/**
	 * Height of borders.png, set lazily by drawSlotDialog and showReinforcement;
	 * getOptionHeight(15) adds it to the row height, so it has to be set before screen 15 lays out
	 * its list.
	 */
	static int borderHeight;
	static Image logoImage;
	private final int timeoutMillis;
	/**
	 * Mode value meaning no impact animation; startImpacts assigns it when a key should change
	 * screens with no effect at all.
	 */
	static byte impactNone;
	static long fullScreenImpactStep;
	static long impactStep;
	// left soft key text
	static String leftKeyText;
	/**
	 * Heights of the bottom and top frame strips drawn around popups and the unit chooser; popup
	 * heights add both of them plus 3 px of padding above and below the text.
	 */
	static byte frameBottomHeight;
	static byte frameTopHeight;
	/**
	 * Popup width, five sixths of the screen after integer division; a 176-px screen gives 880 / 6
	 * = 146 px.
	 */
	static int dialogWidth;
	final byte defaultSpacing;
	/**
	 * Number of reinforcement choices, recomputed as icon strip width over strip height when the
	 * strip loads; handleReinforceKey wraps reinforcementIndex within it.
	 */
	private byte iconCount;
	/**
	 * Side of one square reinforcement icon, taken from the height of the icon strip.
	 */
	static int reinforceIconSize;
	// right soft key text
	static String rightKeyText;
	/**
	 * Height of the footer band kept free for the soft-key labels; the static block makes it equal
	 * to frameBottomHeight.
	 */
	static int footerHeight;
	/**
	 * Half the height of updownarrows.png. The image holds the up arrow in its top half and the
	 * down arrow in its bottom half, so clipping to this height shows just one of them. Scrolling
	 * lists and scrolling text keep one such band above and one below their rows for the arrows.
	 */
	static byte arrowHalfHeight;
	static byte arrowWidth;
	/**
	 * Rank text that buildStatsText prints on the result screen; enterScreen(7) sets it to null
	 * once the text is built.
	 */
	static String statusText;
	/**
	 * Shared scratch buffer; each use replaces it with a new StringBuffer before appending, so
	 * nothing carries over between draws.
	 */
	static class Common { static StringBuffer buffer; }
	/**
	 * Score of the last battle; screen 7 compares it with Mid.levelScores for the played level and
	 * then resets it to 0.
	 */
	static int score;
	/**
	 * Passed to buildStatsText as the won flag; on screen 7 it also decides whether the campaign
	 * advances and which row 1 label and action handleContinueKey and drawResultMenu use.
	 */
	static boolean hasSavedGame;
	private Image bordersImage;
	/**
	 * Exclusive end index of the text lines shown while text scrolls; textScrollIndex is the
	 * first, and the two always move together by one line.
	 */
	static byte textLastIndex;
	/**
	 * Exclusive end of the visible list rows while a list scrolls; visibleFirst is the first.
	 * isOptionKey shifts both together, so the window always spans visibleCount rows.
	 */
	static byte lastVisibleIndex;
	static int sideMargin;
	private static boolean textCentered;
	static boolean exitConfirmPending;
	static boolean confirmPending;
	private String valueText;
	private boolean resumedGame;
	/**
	 * Index into TextResources.creditLines of the credit on show; once it equals the array length
	 * the support text replaces the credits and stays.
	 */
	private int creditIndex;
	static boolean blinkOn;
	/**
	 * Highlighted row of the current list; enterScreen resets it to 0 and every list handler reads
	 * it to pick its action.
	 */
	static byte selectedIndex;
	/**
	 * Chosen reinforcement, used as an index into the icon strip and into the reinforcement name
	 * and text arrays, and passed to applyReinforcement when screen 100 is entered.
	 */
	private byte reinforcementIndex;
	/**
	 * Current screen: 0 main menu, 1 options, 2 help topics, 3 credits, 4 mode select, 5 custom
	 * battle, 6 briefing, 7 result, 8 name entry, 9 battle mode, 10 loading or tutorial text, 11
	 * sound prompt, 13 text page, 14 map, 15 reinforcements, 16 army, 17 to 21 in-game menu
	 * screens, 25 language, 97 welcome, 98 intro, 99 splash, 100 gameplay.
	 */
	static byte screenId;
	private long currentTime;
	static byte lastState;
	/**
	 * Index into slotAssigned of the army slot being edited; in list mode it follows the list
	 * selection on screen 16.
	 */
	private byte currentSlot;
	/**
	 * Entry highlighted in the unit chooser, 0 to 6: entries 0 to 5 are unit types that index
	 * slotCounts, and 6 is the clear entry.
	 */
	private byte selectedSlot;
	/**
	 * Current top y of the popup while it slides; drawPopup moves it toward popupTargetY on each
	 * paint.
	 */
	static int popupY;
	private int cursorPos;
	/**
	 * Where the slide stops: the centred y while opening, or -(popupHeight + 1) while closing,
	 * which leaves the whole popup above the screen.
	 */
	static int popupTargetY;
	/**
	 * For yes/no popups, true while YES is highlighted; handlePopupKey reads it when accept is
	 * pressed.
	 */
	static boolean popupConfirm;
	static boolean logoEnabled;
	private Image pinImage;
	/**
	 * Set on screen 7 when a campaign win moved Mid.stage on; row 1 of the result menu then leads
	 * to the next mission instead of the credits.
	 */
	private boolean levelAdvanced;
	/**
	 * True once the campaign has progress; it adds the continue row to screen 4, which shifts the
	 * row numbers that come after it in handleModeKey.
	 */
	private boolean campaignStarted;
	boolean showingMap;
	/**
	 * Kind of impact animation: 1 over the selected row, 2 over the left quarter of the footer, 3
	 * over the right quarter, 4 over the whole screen, or impactNone.
	 */
	static byte impactMode;
	// 0 = impacts running, 1 = switch to the pending screen, 2 = idle
	static byte animState;
	/**
	 * Per frame: which 11-px column of impacts.png to show. posWeightsX and posWeightsY hold each
	 * frame's x and y offsets from the origin of the animated area; startImpacts fills all three
	 * arrays with impactFrameCount entries.
	 */
	static byte[] impactOffsets;
	static int[] posWeightsX;
	static int[] posWeightsY;
	static Image impactImage;
	/**
	 * Time the current impact animation began; drawImpactFrames shows frame i only after i steps
	 * have passed since then.
	 */
	static long impactStartTime;
	static boolean introDone;
	private boolean tutorialSeen;
	public static boolean fromOptions;
	static boolean enabled;
	byte storyPage;
	static long lastBlinkTime;
	/**
	 * Last key code handled; startImpacts chooses the animation from it. The static block and
	 * enterScreen(99) set it to Integer.MAX_VALUE, which startImpacts treats like an accept key.
	 */
	static int lastKeyCode;
	static boolean nameEntered = false;
	/**
	 * Index of the splash image on show; -1 until the constructor's enterScreen(99) raises it to
	 * 0. When it reaches 2 the splash ends and it is set back to 1.
	 */
	private byte splashStage;
	private Image[] splashImages;
	static boolean splashDone;
	static MIDlet midlet;
	private Image mapImage;
	static int popupHeight;
	static Image popupImage;
	static Vector popupLines;
	static String popupTitle;
	static byte popupType;
	static int popupWidth;
	static Image frameLeftImage;
	static Image frameMainImage;
	static Image frameRightImage;
	private static boolean nameEdited;
	/**
	 * Editable name buffer for screen 8, one char per field position; handleNameKey and
	 * drawNameEntry index it at cursorPos, which stays within 0 to 14.
	 */
	static char[] nameChars;
	private static String nameText;
	private long creditStartTime;
	/**
	 * Fifteen spaces, the blank field; resetName fills new names from it and handleNameKey rejects
	 * a name equal to it.
	 */
	private static String blankName;
	/**
	 * Number of impact frames: 5 for modes 1 to 3, 10 for mode 4, and 0 when no animation plays.
	 */
	static byte impactFrameCount;
	/**
	 * Row count of the current list; 0 on text-only screens, where getContentY centres on the free
	 * area and layoutList turns scrolling off.
	 */
	static byte itemCount;
	/**
	 * Rows that fit on screen when the list scrolls, counted by layoutList.
	 */
	static byte visibleCount;
	/**
	 * Pin positions on the map image for the six missions, x from the map's left edge and y from
	 * its top, indexed by mission number in drawMapScreen.
	 */
	byte[] mapXs;
	byte[] mapYs;
	/**
	 * Height of selOption.png, the base row height that getOptionHeight extends on screens 5 and
	 * 15.
	 */
	static int optionHeight;
	/**
	 * Height of all rows plus their 2-px gaps, from getMenuHeight; getContentY centres the list
	 * with it and layoutList compares it with the free height.
	 */
	static int contentHeight;
	static int contentWidth;
	/**
	 * True when the list is taller than the free area; the list drawers then show only rows
	 * visibleFirst to lastVisibleIndex - 1 between the arrows.
	 */
	static boolean scrollable;
	static boolean resetPending;
	private int tickCount;
	static boolean resumedFlag;
	/**
	 * Screen shown before the current one; enterScreen reads it to vary setup, such as the soft
	 * keys on screen 8 or the save when entering screen 14.
	 */
	static byte previousScreen;
	private Image reinforcementIcons;
	static boolean replayPending;
	static boolean unlockPending;
	static int screenHeight;
	static String titleText;
	/**
	 * Screen that paint enters once the transition animation ends; setScreen stores it and paint
	 * applies it when animState becomes 1.
	 */
	static byte pendingState;
	static int screenWidth;
	// 0 = sliding in, 1 = open, 2 = sliding out
	static byte popupState;
	static Image selOptionImage;
	static boolean exitRequested;
	static boolean campaignCompletePending;
	static boolean highScorePending;
	static boolean firstWinPending;
	static boolean exitOnClose;
	static boolean quitPending;
	static boolean deployConfirmPending;
	static boolean popupVisible;
	static boolean resumePending;
	/**
	 * True while the unit chooser of screen 16 is open; handleSlotKey and drawSlotList switch
	 * between list and chooser on it, and drawFooterText swaps the footer labels.
	 */
	static boolean slotSelecting;
	static boolean warnedOnce;
	private static byte selectedSide;
	private static byte selectedMission;
	static Image splashImage;
	/**
	 * Top y of the intro text; it starts at the screen height and drawIntroScreen lifts it 2 px
	 * per paint until it reaches mid-screen.
	 */
	private int splashY;
	private long splashStart;
	static Vector textLines;
	/**
	 * Vertical offset that centres a scrolling text window inside its area; setText computes it
	 * and never lets it go below 0.
	 */
	static int textOffsetY;
	private static int textX;
	private static int textY;
	private static int textHeight;
	private static int textWidth;
	private static Image arrowsImage;
	static boolean textScrollable;
	static int titleBarHeight;
	/**
	 * First text line shown while text scrolls; handleTextScroll moves it by one line at a time.
	 */
	static byte textScrollIndex;
	/**
	 * First visible list row while a list scrolls.
	 */
	static byte visibleFirst;
	/**
	 * Cached body image for the unit chooser; its size depends only on the screen and fonts, so
	 * one image serves every entry.
	 */
	private Image slotDialogImage = null;
	/**
	 * Unit type in each army slot, -99 for an empty slot; its length is the army size.
	 */
	private byte[] slotAssigned;
	/**
	 * Units of each type still in the pool; placing a unit in a slot takes one from here, and
	 * removing it gives one back.
	 */
	private byte[] slotCounts;
	/**
	 * Per-type unit counts: initSlots loads the mission's required counts into it, deploying on
	 * screen 16 rebuilds it from the slots, and startGame receives it.
	 */
	private byte[] slotLimits;
	/**
	 * True when screen 13 shows a help topic rather than a story page; it changes the title, soft
	 * keys and key handling of screen 13.
	 */
	static boolean helpTextShown;
	/**
	 * Number of text lines that fit in the window while text scrolls, counted by setText.
	 */
	static byte textVisibleCount;
	static int menuWidth;

	static {
		fromOptions = false;
		quitPending = false;
		exitOnClose = false;
		confirmPending = false;
		resetPending = false;
		exitConfirmPending = false;
		resumePending = false;
		enabled = true;
		firstWinPending = false;
		highScorePending = false;
		campaignCompletePending = false;
		unlockPending = false;
		splashDone = false;
		replayPending = false;
		warnedOnce = false;
		slotSelecting = false;
		deployConfirmPending = false;
		leftKeyText = "";
		rightKeyText = "";
		textScrollable = false;
		helpTextShown = false;
		scrollable = false;
		blinkInterval = 400L;
		blinkOn = false;
		popupVisible = false;
		popupImage = null;
		frameBottomHeight = 13;
		frameTopHeight = 21;
		popupWidth = 0;
		screenWidth = 0;
		screenHeight = 0;
		logoEnabled = true;
		footerHeight = frameBottomHeight;
		hasSavedGame = true;
		exitRequested = false;
		selectedMission = 0;
		selectedSide = 0;
		nameChars = null;
		// The name field is fifteen characters long, the same size resetName and drawNameEntry
		// use.
		blankName = new String("               ");
		lastKeyCode = Integer.MAX_VALUE;
		pendingState = -1;
		animState = 1;
		score = 0;
		statusText = "";
		impactFrameCount = 0;
		impactStartTime = 0L;
		impactStep = 100L;
		fullScreenImpactStep = 50L;
		impactNone = 0;
		impactMode = impactNone;
		resumedFlag = false;
		nameEdited = false;
		introDone = false;
		lastState = 0;
	}

	/**
	 * Requires a non-null midlet and stores it statically. It derives the layout from the screen
	 * size and loads the images, then enters the first start-up screen. noLogo turns off the logo
	 * image and both splash images.
	 */
	Menu(Mid midlet, int width, int height, boolean noLogo) throws Exception {
		campaignStarted = false;
		tutorialSeen = false;
		resumedGame = false;
		levelAdvanced = false;
		mapXs = new byte[] { 20, 14, 13, 23, 32, 40 };
		mapYs = new byte[] { 20, 13, 7, 28, 27, 39 };
		timeoutMillis = 2000;
		splashStage = -1;
		tickCount = 0;
		defaultSpacing = 2;
		creditIndex = 0;
		creditStartTime = 0L;
		storyPage = -1;
		iconCount = 3;
		reinforcementIndex = 0;
		slotCounts = new byte[6];
		currentSlot = 0;
		selectedSlot = 0;
		slotLimits = new byte[6];
		valueText = "";
		cursorPos = 0;
		showingMap = false;
		if (midlet == null)
			throw new Exception("Menus() - Valid MIDLET Object required"
					+ " upon construction!");

		Menu.midlet = midlet;

		logoEnabled = !noLogo;

		screenWidth = width;
		screenHeight = height;

		// A 7-px margin on each side gives menuWidth, and content rows sit 3 px further in; a
		// 176-px screen gives 162 px for menus, 146 for dialogs and 156 for rows.
		sideMargin = 7;
		menuWidth = screenWidth - sideMargin * 2;
		dialogWidth = screenWidth * 5 / 6;
		titleBarHeight = 36;
		contentWidth = menuWidth - 6;

		// Has to come before enterScreen, because list layout reads optionHeight and
		// arrowHalfHeight, which loadImages sets.
		loadImages();

		// A saved stage above 0 means the campaign has progress, which adds the continue row to
		// screen 4.
		if (Mid.stage > 0)
			campaignStarted = true;

		// The splash is not done yet, so this enters screen 99, which raises splashStage from -1
		// to 0 and shows the first splash image.
		enterScreen(getStartupState());

		lastBlinkTime = System.currentTimeMillis();
		splashStart = System.currentTimeMillis();
		introDone = false;
	}

	/**
	 * Fills the army slots for a mission. slotAssigned has one entry per unit of the army size, with -99
	 * meaning empty. slotLimits is the required count per unit type, and slotCounts is the
	 * available pool. If the requirements exceed the army size or the pool, GameScreen.running
	 * is cleared and filling stops. Otherwise required units are pre-placed in type order and
	 * taken from the pool. For example, limits {2,1,0,0,0,0} give slots {0,0,1,-99,...}.
	 */
	private void initSlots(byte sideIndex) {
		slotLimits = GameScreen.getLevelArmy(sideIndex);

		itemCount = GameScreen.getArmySize(sideIndex);

		slotAssigned = new byte[itemCount];

		for (int i = 0; i < slotAssigned.length; ++i)
			slotAssigned[i] = (byte) -99;

		// The pool comes from the current campaign stage in campaign mode, or from the chosen
		// custom mission otherwise.
		slotCounts = GameScreen.getArmyPool(GameScreen.gameMode == 0 ? Mid.stage
				: selectedMission);

		int total = 0;

		for (int i = 0; i < slotLimits.length; ++i) {
			total += slotLimits[i];
		}

		if (total > GameScreen.getArmySize(sideIndex)) {
			GameScreen.running = false;
			return;
		}

		// currentSlot serves as the fill cursor while required units are placed, and is reset to 0
		// afterwards so editing starts at the first slot.
		currentSlot = 0;

		for (int i = 0; i < slotLimits.length; ++i) {
			byte b = slotLimits[i];

			if (slotCounts[i] < b) {
				GameScreen.running = false;
				return;
			}

			slotCounts[i] -= b;

			for (int k = 0; k < b; ++k) {
				slotAssigned[currentSlot] = (byte) i;
				currentSlot++;
			}
		}

		currentSlot = 0;
	}

	/**
	 * Decides whether the current list scrolls. The free height is the screen minus title bar,
	 * footer and 4 px. If the rows exceed it, one arrow band is kept above and one below, and as
	 * many rows are shown as fit in the rest. For example, with a 208-px screen, a 36-px title and
	 * a 13-px footer there are 155 px; 6-px arrow bands leave 143 px.
	 */
	void layoutList(byte index) {

		if (itemCount == 0) {
			scrollable = false;
			return;
		}

		contentHeight = getMenuHeight(index);

		int i = screenHeight - titleBarHeight - footerHeight - 4;

		if (contentHeight > i) {

			scrollable = true;

			int j = i - arrowHalfHeight * 2;

			byte k = getOptionHeight(index);

			// Counts upward until n rows with 2-px gaps no longer fit, then steps back one. With
			// 20-px rows and 143 px of room, 7 rows need 152 px, so 6 are shown. The loop always
			// breaks before passing itemCount, because the whole list is known to be too tall.
			visibleCount = 0;
			while (visibleCount <= itemCount) {
				if (visibleCount * k + (visibleCount - 1) * 2 >= j) {
					visibleCount--;
					break;
				}
				visibleCount++;
			}

			// A fresh layout always starts at the top of the list.
			visibleFirst = 0;

			lastVisibleIndex = (byte) (visibleFirst + visibleCount);

			int i2 = visibleCount * k + (visibleCount - 1) * 2 + 2 * arrowHalfHeight;

			int i3 = screenHeight - titleBarHeight - footerHeight - 4;

			return;
		}

		scrollable = false;
	}

	/**
	 * Shows the first queued end-of-battle popup, checking tutorial hint, high score, campaign
	 * complete and unlock in that order. handlePopupKey clears that flag on OK and calls this
	 * again, so several queued popups appear one after another.
	 */
	private static void showPendingPopup() {
		if (firstWinPending) {
			showInfoPopup(TextResources.tutorial.toUpperCase(), TextResources.tutorialHint);
		}
		else if (highScorePending) {
			showInfoPopup(TextResources.highScoreTitle, TextResources.highScoreText);
		}
		else if (campaignCompletePending) {
			showInfoPopup(TextResources.campaignCompleteTitle, TextResources.campaignCompleteText);
		}
		else if (unlockPending) {
			showInfoPopup(TextResources.unlockTitle, TextResources.unlockText);
		}
	}

	/**
	 * Builds the static body of a popup. The image is shorter than the requested height by the
	 * height of frameMainImage, the strip that drawPopup tiles above and below it. It fills the
	 * background, writes the lines if any, and draws the left and right borders.
	 */
	static Image createPopupImage(int width, int height, Vector lines) {

		Image image = Image.createImage(width, height - frameMainImage.getHeight());
		Graphics g = image.getGraphics();

		g.setColor(0xff363628);

		g.fillRect(0, 0, image.getWidth(), image.getHeight());

		if (lines != null) {
			// Text starts 3 px inside the left border image, the same inset that showPopup
			// subtracts on both sides when wrapping the message.
			Mid.smallFont.drawLines(g, lines, frameLeftImage.getWidth() + 3, 3, 1);
		}

		// Tiles the left and right border images down both edges, one image height per row, each
		// row clipped to itself; anchors 16|4 and 16|8 are top-left and top-right.
		for (int imageY = 0; imageY < image.getHeight(); imageY += frameLeftImage.getHeight()) {
			int imageX = 0;

			g.setClip(imageX, imageY, image.getWidth(), frameLeftImage.getHeight());

			g.drawImage(frameLeftImage, imageX, imageY, 16 | 4);

			imageX = image.getWidth();

			g.drawImage(frameRightImage, imageX, imageY, 16 | 8);
		}
		return image;
	}

	/**
	 * Starts the slide-out only from the fully open state, so a popup still sliding in, or one
	 * just opened by showPendingPopup, is left alone. The target lies above the screen, so
	 * drawPopup removes the popup once it is out of sight.
	 */
	static void closePopup() {

		if (popupState == 1) {
			popupState = 2;

			popupTargetY = 0 - popupHeight - 1;
		}
	}

	/**
	 * Unit chooser drawn over the slot list. Entry optionCount - 1 is the clear entry. Other
	 * entries show the unit icon with its remaining count, its name and five stats. The body image
	 * is kept in slotDialogImage until screen 100 clears it.
	 */
	private void drawSlotDialog(Graphics g, int optionCount) {
		if (bordersImage == null)
			bordersImage = Mid.loadImage("/borders.png");

		borderHeight = bordersImage.getHeight();

		// Inner square of the icon border, 3 px in from each side; the clear entry fills it white.
		int boxSize = borderHeight - 6;

		int boxWidth = contentWidth;

		// The height holds the top frame, 3 px of padding, the icon border plus 2 px, one name
		// line, five stat lines, another 3 px and the bottom frame.
		int dialogHeight = frameTopHeight + 3 + (borderHeight + 2
				+ Mid.smallFont.height + Mid.iconFont.height * 5)
				+ 3
				+ frameBottomHeight;

		if (slotDialogImage == null)
			slotDialogImage = createPopupImage(boxWidth, dialogHeight, null);

		int dialogX = (screenWidth >> 1) - (boxWidth >> 1);
		int dialogY = (screenHeight >> 1) - (dialogHeight >> 1);

		int startY = dialogY;

		// Unit names and stats depend on the side: the allied side in a campaign, otherwise the
		// side chosen for the custom battle.
		byte side = GameScreen.gameMode == 0 ? GameScreen.alliedSide
				: selectedSide;

		drawFrame(g, frameMainImage, (byte) 25, dialogX, dialogY, boxWidth,
				frameTopHeight, true, true, false);

		drawFrame(g, frameMainImage, (byte) 25, dialogX, dialogY + dialogHeight,
				boxWidth, frameBottomHeight, false, true, false);

		g.setClip(0, 0, screenWidth, screenHeight);

		int imgX = (screenWidth >> 1) - (boxWidth >> 1);
		int imgY = startY + frameTopHeight;

		g.drawImage(slotDialogImage, imgX, imgY, 20);

		g.setClip(0, 0, screenWidth, screenHeight);

		Mid.smallFont.drawCentered(g, TextResources.units.toUpperCase(),
				screenWidth >> 1, startY + 6);

		// Status line just above the bottom frame: clear hint, already-selected note, depleted
		// note, or the select hint, in that order of priority.
		int footerY = startY + dialogHeight - 11 - 1;

		int centerX = screenWidth >> 1;

		if (selectedSlot == optionCount - 1)

			Mid.smallFont.drawCentered(g, TextResources.clearSlot, centerX, footerY);

		else if (slotAssigned[currentSlot] == selectedSlot)

			Mid.smallFont.drawCentered(g, "(" + TextResources.selectedLabel
					+ ")", centerX, footerY);

		else if (slotCounts[selectedSlot] == 0)

			Mid.smallFont.drawCentered(g, "("
					+ TextResources.units.toUpperCase() + " "
					+ TextResources.depleted + ")", centerX, footerY);

		else

			Mid.smallFont.drawCentered(g, TextResources.selectHint, centerX, footerY);

		int iconY = startY + frameTopHeight + 3;

		// The icon box shows the clear glyph for the clear entry, the unit with a count of 0 when
		// none remain, or the unit with its remaining count.
		if (selectedSlot == optionCount - 1) {

			g.drawImage(bordersImage, centerX, iconY, 1 | 16);

			g.setColor(0xffffff);

			g.fillRect(centerX - (boxSize >> 1), iconY + 3, boxSize, boxSize);

			Mid.iconFont.drawChar(g, (char) 19, centerX
					- (Mid.iconFont.charWidth((char) 19) >> 1),
					iconY + 3 + 15 - (Mid.iconFont.height >> 1));

		}
		else if (slotCounts[selectedSlot] == 0) {

			g.drawImage(bordersImage, centerX, iconY, 1 | 16);

			GameUnit.drawUnit(g, centerX, iconY + 15 + 3,
					selectedSlot, side, (byte) 0);

		}
		else {

			g.drawImage(bordersImage, centerX, iconY, 1 | 16);

			GameUnit.drawUnit(g, centerX, iconY + 15 + 3,
					selectedSlot, side, slotCounts[selectedSlot]);

		}

		// Blinking glyphs on both sides of the icon box show that left and right cycle through the
		// entries.
		updateBlink();
		if (blinkOn) {
			int ymidpoint = iconY
					+ ((borderHeight >> 1) - (Mid.iconFont.height >> 1));

			int arrowX = (screenWidth >> 1) - (boxSize >> 1) - 2
					- Mid.iconFont.charWidth((char) 4) - 1;

			Mid.iconFont.drawChar(g, (char) 4, arrowX, ymidpoint);

			arrowX = (screenWidth >> 1) + (boxSize >> 1) + 2 + 1;

			Mid.iconFont.drawChar(g, (char) 5, arrowX, ymidpoint);
		}

		startY += frameTopHeight + 3 + borderHeight + 2;

		if (selectedSlot == optionCount - 1) {
			startY += Mid.smallFont.height * 2;

			Mid.smallFont.drawCentered(g, TextResources.clearSlot, centerX, startY);
		}
		else {

			Mid.smallFont.drawCentered(g, GameUnit.getName(side, selectedSlot), centerX, startY);

			startY += Mid.smallFont.height;

			// Each stat row pairs an icon glyph, ending 2 px left of centre, with the value from
			// GameUnit.getStat, starting 2 px right of centre; the stat indexes appear in the
			// order 0, 3, 1, 2, 4.
			char c = (char) 28;

			Mid.iconFont.drawChar(g, c, centerX - Mid.iconFont.charWidth(c) - 2, startY);

			Common.buffer = new StringBuffer();

			Common.buffer.append(GameUnit.getStat(side, selectedSlot, (byte) 0));

			Mid.iconFont.drawString(g, Common.buffer.toString(), centerX + 2, startY, 4);

			startY += Mid.iconFont.height;

			c = 'B';

			Mid.iconFont.drawChar(g, c, centerX - Mid.iconFont.charWidth(c) - 2, startY);

			Common.buffer = new StringBuffer();

			Common.buffer.append(GameUnit.getStat(side, selectedSlot, (byte) 3));

			Mid.iconFont.drawString(g, Common.buffer.toString(), centerX + 2, startY, 4);

			startY += Mid.iconFont.height;

			c = (char) 29;

			Mid.iconFont.drawChar(g, c, centerX - Mid.iconFont.charWidth(c) - 2, startY);

			Common.buffer = new StringBuffer();

			Common.buffer.append(GameUnit.getStat(side, selectedSlot, (byte) 1));

			Mid.iconFont.drawString(g, Common.buffer.toString(), centerX + 2, startY, 4);

			startY += Mid.iconFont.height;

			c = (char) 30;

			Mid.iconFont.drawChar(g, c, centerX - Mid.iconFont.charWidth(c) - 2, startY);

			Common.buffer = new StringBuffer();

			Common.buffer.append(GameUnit.getStat(side, selectedSlot, (byte) 2));

			Mid.iconFont.drawString(g, Common.buffer.toString(), centerX + 2, startY, 4);

			startY += Mid.iconFont.height;

			c = (char) 33;

			Mid.iconFont.drawChar(g, c, centerX - Mid.iconFont.charWidth(c) - 2, startY);

			Common.buffer = new StringBuffer();

			Common.buffer.append(GameUnit.getStat(side, selectedSlot, (byte) 4));

			Mid.iconFont.drawString(g, Common.buffer.toString(), centerX + 2, startY, 4);
		}
	}

	/**
	 * Draws one list row with its label centred and returns the y of the next row: this row's
	 * height plus a 2-px gap. A selected row (drawBox) gets the selOption frame with corner
	 * markers. While a mode 1 impact runs, the impact frames are drawn over the selected row, so
	 * the accept animation plays on the chosen entry.
	 */
	int drawOption(Graphics g, String text, int offsetY, boolean drawBox,
			boolean animateBox) {

		boolean drawFirstLine = true;

		if (selOptionImage == null)
			selOptionImage = Mid.loadImage("/selOption.png");

		if (drawBox && drawFirstLine) {

			int imageX = (screenWidth >> 1) - (contentWidth >> 1);

			drawFrame(g, selOptionImage, (byte) 20, imageX, offsetY,
					contentWidth, optionHeight, true, true, true);
		}

		int imageX = screenWidth >> 1;

		int contentY0 = offsetY + getOptionHeight(screenId) / 2
				- (Mid.smallFont.height >> 1);

		Mid.smallFont.drawCentered(g, text, imageX, contentY0);

		g.setClip(0, 0, screenWidth, screenHeight);

		if (drawFirstLine && drawBox && (animState == 0 && impactMode == 1)) {
			drawImpactFrames(g, (screenWidth >> 1) - (contentWidth >> 1), offsetY);
		}

		// Screen 100 uses the base row height; other screens use their per-screen height, so rows
		// on screens 5 and 15 leave room for their extra content.
		if (screenId == 100)
			return offsetY + optionHeight + 2;

		return offsetY + getOptionHeight(screenId) + 2;
	}

	/**
	 * Draws the backdrop shared by every screen except 98 and 99: a black fill, the centred splash
	 * image, the title at y 7 and the soft-key labels. While a popup shows, only the select label
	 * is drawn. On game state 16 only exit is drawn. On screen 100 or game state 10 nothing is
	 * drawn unless a popup shows. Any Throwable is caught and dropped.
	 */
	static void drawSplash(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);

			g.setColor(0);

			g.fillRect(0, 0, screenWidth, screenHeight);

			if (splashImage == null)
				splashImage = Mid.loadImage("/splashImg.png");

			g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);

			if (titleText != "" && titleText != null
					&& GameScreen.getState() != 10)
				Mid.titleFont.drawCentered(g, titleText.toUpperCase(),
						screenWidth >> 1, 7);

			else if (titleText == null)
				;

			if (screenId != 100 && GameScreen.getState() != 10
					&& GameScreen.getState() != 16) {

				if (!popupVisible) {
					drawFooterText(g, leftKeyText, true);
					drawFooterText(g, rightKeyText, false);
				}
				else {
					drawFooterText(g, TextResources.select, true);
				}
			}
			else if (GameScreen.getState() == 16)
				drawFooterText(g, TextResources.exit, false);

			else if (popupVisible)
				drawFooterText(g, TextResources.select, true);

			g.setClip(0, 0, screenWidth, screenHeight);

		}
		catch (Throwable e) {
		}
	}

	/**
	 * Reveals frames one by one: frame i appears once the time is past impactStartTime + i steps,
	 * and the loop returns at the first frame not yet due. With mode 1 at 100 ms steps and 5
	 * frames, frames appear after 0, 100, 200, 300 and 400 ms, and the switch comes after 600 ms.
	 */
	private void drawImpactFrames(Graphics g, int imageX, int imageY) {

		// Mode 4 (full screen, 10 frames) steps every fullScreenImpactStep, 50 ms. The other modes step
		// every impactStep, 100 ms.
		long impactDuration = impactMode != 4 ? impactStep : fullScreenImpactStep;

		for (int i = 0; i < impactFrameCount; ++i) {

			if (System.currentTimeMillis() <= impactStartTime
					+ impactDuration * i)
				return;

			// Each frame is clipped to one 11-px column, and impacts.png is shifted left by 11 px
			// times the frame's offset, so the chosen column shows at that spot.
			g.setClip(imageX + posWeightsX[i], 0, 11, screenHeight);

			g.drawImage(impactImage, imageX + posWeightsX[i]
					- 11 * impactOffsets[i], imageY + posWeightsY[i],
					Graphics.LEFT | Graphics.VCENTER);

			// One extra step after the last frame, animState 1 tells paint to enter the pending
			// screen.
			if (i == impactFrameCount - 1
					&& System.currentTimeMillis() > impactStartTime
							+ (impactFrameCount + 1) * impactDuration)
				animState = 1;
		}
	}

	/**
	 * Moves the popup and draws it. State 0 slides down 15 px per paint and clamps at the target,
	 * then becomes open. For a popup 80 px high on a 208-px screen, the target is 104 - 40 = 64
	 * and the start is -81; ten paints reach 69, so the popup clamps to 64. State 2 slides up 30
	 * px per paint and drops the popup once it passes its target. The body is framed top and
	 * bottom, the title goes on top, and the button row matches popupType.
	 */
	static void drawPopup(Graphics g) {

		switch (popupState) {
		case 0:
			popupY += 15;

			if (popupY > popupTargetY) {
				popupY = popupTargetY;
				popupState = 1;
			}
			break;
		case 2:
			popupY -= 30;

			if (popupY < popupTargetY) {

				popupVisible = false;

				popupImage = null;

				popupLines = null;

				popupTitle = null;

				// A popup closed with exitOnClose set raises GameScreen.restarting only after its
				// slide-out has finished.
				if (exitRequested)
					GameScreen.restarting = true;

				return;
			}
			break;
		default:
			break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrame(g, frameMainImage, (byte) 25, (screenWidth >> 1)
				- (dialogWidth >> 1), popupY, dialogWidth,
				frameTopHeight, true, true, false);

		drawFrame(g, frameMainImage, (byte) 25, (screenWidth >> 1)
				- (dialogWidth >> 1), popupY + popupHeight, dialogWidth,
				frameBottomHeight, false, true, false);

		g.setClip(0, 0, screenWidth, screenHeight);

		int contentX = (screenWidth >> 1) - (dialogWidth >> 1);
		int contentY = popupY + frameTopHeight;
		g.drawImage(popupImage, contentX, contentY, 4 | 16);

		g.setClip(0, 0, screenWidth, screenHeight);

		contentX = screenWidth >> 1;
		contentY = popupY + 6;

		Mid.smallFont.drawCentered(g, popupTitle, contentX, contentY - 2);
		updateBlink();

		int arrowDrop = 1;

		// Baseline for the button row, inside the bottom frame.
		int offsetY = popupY + popupHeight - (frameBottomHeight - 2);

		switch (popupType) {

		case 1:
			Mid.smallFont.drawCentered(g, TextResources.ok,
					screenWidth >> 1, offsetY - 2);
			break;

		case 2: {
			// YES and NO sit a quarter of the dialog width left and right of centre; the blinking
			// arrow goes on the inner side of whichever one is highlighted.
			int quarter = dialogWidth / 4;

			updateBlink();
			int i3 = (screenWidth >> 1) - quarter;

			Mid.smallFont.drawCentered(g, TextResources.yes.toUpperCase(),
					i3, offsetY - 2);

			if (popupConfirm && blinkOn) {
				int arrowX = i3 + ((Mid.smallFont.stringWidth(TextResources.yes
						.toUpperCase()) >> 1) + 1);

				Mid.iconFont.drawChar(g, (char) 4, arrowX, offsetY - arrowDrop);
			}
			i3 = (screenWidth >> 1) + quarter;

			Mid.smallFont.drawCentered(g, TextResources.no.toUpperCase(),
					i3, offsetY - 2);

			if (!popupConfirm && blinkOn) {
				int arrowX = i3 - (Mid.smallFont.stringWidth(TextResources.no
						.toUpperCase()) >> 1);
				arrowX--;

				int charX = arrowX - Mid.iconFont.charWidth((char) 5);

				Mid.iconFont.drawChar(g, (char) 5, charX, offsetY - arrowDrop);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a fixed resume message centred on screen with an OK label and no slide; the body image
	 * is rebuilt on every call.
	 */
	static void drawMessageBox(Graphics g) {
		String title = TextResources.resume;

		String messageText = TextResources.resume + " " + TextResources.game;

		int maxWidth = dialogWidth - 2 * (frameLeftImage.getWidth() + 3);
		Vector lines = Mid.smallFont.wrap(messageText, maxWidth);
		int requiredHeight = frameTopHeight + 3
				+ ImageFont.getTextHeight(lines) + 3
				+ frameBottomHeight;

		Image boxImage = createPopupImage(dialogWidth, requiredHeight, lines);

		int targetPopupY = screenHeight / 2 - requiredHeight / 2;

		int lastPopupY = 0 - requiredHeight - 1;

		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrame(g, frameMainImage, (byte) 25,
				(screenWidth >> 1) - (dialogWidth >> 1), targetPopupY,
				dialogWidth, frameTopHeight, true, true, false);

		drawFrame(g, frameMainImage, (byte) 25, (screenWidth >> 1)
				- (dialogWidth >> 1), targetPopupY + requiredHeight,
				dialogWidth, frameBottomHeight, false, true, false);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(boxImage, (screenWidth >> 1) - (dialogWidth >> 1),
				targetPopupY + frameTopHeight, 4 | 16);

		g.setClip(0, 0, screenWidth, screenHeight);

		int popupX = screenWidth >> 1;

		Mid.smallFont.drawCentered(g, title.toUpperCase(), popupX,
				targetPopupY + 6 - 2);

		updateBlink();

		int footerY = targetPopupY + requiredHeight - (frameBottomHeight - 2);

		Mid.smallFont.drawCentered(g, TextResources.ok, screenWidth >> 1,
				footerY - 2);
	}

	/**
	 * Draws the blinking top or bottom scroll arrow and returns the y just past the arrow band.
	 * The top arrow shows only when rows are hidden above (visibleFirst > 0); the bottom one only
	 * when rows remain below (lastVisibleIndex < itemCount). The band is kept even when no arrow
	 * is drawn, so rows do not jump.
	 */
	public int drawScrollArrows(Graphics g, int imageY, boolean drawTop) {
		if (arrowsImage == null)
			arrowsImage = Mid.loadImage("/updownarrows.png");

		updateBlink();

		if (drawTop) {
			if (visibleFirst > 0 && blinkOn) {
				g.setClip(0, imageY, screenWidth, arrowHalfHeight);

				g.drawImage(arrowsImage, screenWidth / 2, imageY, 16 | 1);

				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		else {
			imageY -= 2;

			if (lastVisibleIndex < itemCount && blinkOn) {

				g.setClip(0, imageY, screenWidth, arrowHalfHeight);

				g.drawImage(arrowsImage, screenWidth / 2,
						imageY + arrowHalfHeight - 1, 32 | 1);

				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

		return imageY + arrowHalfHeight;
	}

	/**
	 * The left label sits at a 2-px margin and the right label is right-aligned at the same
	 * margin. In game the margin is 10 unless GameScreen.getState() is 6. While choosing a unit on screen
	 * 16, the left label becomes cancel at the right edge and the right label is hidden.
	 */
	static void drawFooterText(Graphics g, String text, boolean isLeft) {

		if (text == "" || text == null)
			return;

		int defaultBaseline = 1;

		int i2 = 2;

		if (screenId == 100 && GameScreen.getState() != 6)
			i2 = 10;

		if (isLeft) {

			if (screenId == 16 && slotSelecting)
				text = TextResources.cancel.toUpperCase();

			if (screenId == 16 && slotSelecting)

				Mid.smallFont.drawString(g, text, screenWidth,
						(screenHeight - Mid.smallFont.height) + defaultBaseline, 8);

			else

				Mid.smallFont.drawString(g, text, i2,
						(screenHeight - Mid.smallFont.height) + defaultBaseline, 4);
		}
		else {

			if (screenId == 8)
				;

			if (screenId == 16 && slotSelecting)
				return;

			Mid.smallFont.drawString(g, text, screenWidth - i2 - 1,
					(screenHeight - Mid.smallFont.height) + defaultBaseline, 8);
		}
	}

	/**
	 * Draws the 'D' glyph of iconFont vertically centred on argY and starting 2 px left of argX;
	 * drawFrame uses it for the corner markers.
	 */
	static void drawSelectorChar(Graphics g, int argX, int argY) {
		int charX = argX - 2;
		int charY = argY - (Mid.iconFont.height >> 1);

		Mid.iconFont.drawChar(g, 'D', charX, charY);
	}

	/**
	 * Draws the current text with its top at i for this call only, then restores textY so the
	 * position set by setText still holds for other draws.
	 */
	static void drawTextBlock(Graphics g, int i) {
		int j = textY;
		textY = i;
		drawTextLines(g);
		textY = j;
	}

	/**
	 * Draws the text set by setText. Scrolling text shows lines textScrollIndex to textLastIndex -
	 * 1, one font height apart below the top arrow band and offset by textOffsetY. It has blinking
	 * arrows only where more lines exist above or below. Other text goes to drawLines with
	 * alignment 1 when centred or 4 when left-aligned.
	 */
	static void drawTextLines(Graphics g) {

		int offsetY = textY;

		if (textScrollable) {
			updateBlink();
			int y = offsetY + textOffsetY;
			if (textScrollIndex != 0 && blinkOn) {
				if (arrowsImage == null)
					arrowsImage = Mid.loadImage("/updownarrows.png");
				g.setClip(0, y, screenWidth, arrowHalfHeight);
				g.drawImage(arrowsImage, screenWidth / 2, y, 16 | 1);
			}
			if (textLastIndex != textLines.size() && blinkOn) {
				if (arrowsImage == null)
					arrowsImage = Mid.loadImage("/updownarrows.png");
				// The down arrow is anchored by its bottom (32|1) 2 px above the bottom of the
				// text area, and clipped to the band just above that point.
				int j1 = textY + textHeight - 2;
				g.setClip(0, j1 - arrowHalfHeight, screenWidth, arrowHalfHeight);
				g.drawImage(arrowsImage, screenWidth / 2, j1, 32 | 1);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			int k = 0;
			for (int n = textScrollIndex; n < textLastIndex; n++) {
				String text = (String) textLines.elementAt(n);
				int lineY = textY + textOffsetY + k * Mid.smallFont.height + arrowHalfHeight;
				if (textCentered) {
					Mid.smallFont.drawCentered(g, text, textX + textWidth / 2, lineY);
				}
				else {
					Mid.smallFont.drawString(g, text, textX, lineY, 4);
				}
				k++;
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		if (textLines == null)
			return;
		Mid.smallFont.drawLines(g, textLines, textX, offsetY,
				textCentered ? 1 : 4);
	}

	/**
	 * Draws a label row with its value on the line below, flanked by arrow glyphs when drawArrows
	 * is set, and returns the next row's y. It uses getOptionHeight(screenId), which on screen 5
	 * includes the value line, so rows do not overlap.
	 */
	private int drawLabelValue(Graphics g, int offsetY, String itemText,
			String valueText, boolean drawBox, boolean drawArrows) {
		int boxWidth = menuWidth - 6;

		if (drawBox) {
			int imageX = (screenWidth >> 1) - (boxWidth >> 1);

			drawFrame(g, selOptionImage, (byte) 20, imageX, offsetY,
					boxWidth, optionHeight, true, true, true);
		}

		int contentY = offsetY + (getOptionHeight((byte) 0) >> 1)
				- (Mid.smallFont.height >> 1);

		Mid.smallFont.drawCentered(g, itemText, screenWidth >> 1, contentY);

		contentY = offsetY + getOptionHeight((byte) 0) + 1;

		updateBlink();

		if (drawArrows) {
			int valueWidth = Mid.smallFont.stringWidth(valueText) + 10;
			// A selected row shows glyphs 0 and 1 while blinkOn, and other rows show 2 and 3. Both
			// pairs sit either side of the value with 5 px spare on each side.
			if (drawBox && blinkOn) {
				int i2 = (screenWidth >> 1) - (valueWidth >> 1)
						- Mid.iconFont.charWidth((char) 0);

				Mid.iconFont.drawChar(g, (char) 0, i2, contentY);

				i2 = (screenWidth >> 1) + (valueWidth >> 1);

				Mid.iconFont.drawChar(g, (char) 1, i2, contentY);
			}
			else {
				int i2 = (screenWidth >> 1) - (valueWidth >> 1)
						- Mid.iconFont.charWidth((char) 2);

				Mid.iconFont.drawChar(g, (char) 2, i2, contentY);

				i2 = (screenWidth >> 1) + (valueWidth >> 1);

				Mid.iconFont.drawChar(g, (char) 3, i2, contentY);
			}
		}

		Mid.smallFont.drawCentered(g, valueText, screenWidth >> 1, contentY);

		if (drawBox && (animState == 0 && impactMode == 1)) {
			drawImpactFrames(g, (screenWidth >> 1) - (boxWidth >> 1), offsetY);
		}

		return offsetY + getOptionHeight(screenId) + 2;
	}

	/**
	 * True while animState is 0 (frames playing) or 1 (switch due); only the idle state 2 lets
	 * handleKey act.
	 */
	static boolean isImpactActive() {

		if (animState != 2)
			return true;

		return false;
	}

	/**
	 * Builds the result text as label: value pairs in the order result, turns, score, rank, each
	 * separated by a space and a blank line. The tutorial shows a fixed text instead.
	 */
	private String buildStatsText(boolean won) {

		if (GameScreen.tutorial)
			return TextResources.tutorialResult;

		StringBuffer sb = new StringBuffer();

		sb.append(TextResources.resultLabel + ": "
				+ (won ? TextResources.victory : TextResources.defeat));

		sb.append(" \n\n");

		sb.append(TextResources.turnsLabel + ": " + GameScreen.turnNumber);

		sb.append(" \n\n");

		sb.append(TextResources.scoreLabel + ": " + score);

		sb.append(" \n\n");

		sb.append(TextResources.rankLabel + ": " + statusText);

		return sb.toString();
	}

	/**
	 * Start-up runs as a chain. Each screen in it calls back here when done, and this returns the
	 * first step whose condition still holds: splash (99), then 25 while Mid.languageChosen is false, then
	 * 11 on first launch, then 8 while the name is empty or 15 spaces, then 97, then 98. Steps 25,
	 * 11 and 8 clear fromOptions so they continue the chain instead of returning to options.
	 */
	static byte getStartupState() {

		if (!splashDone)
			return 99;

		if (!Mid.languageChosen) {
			fromOptions = false;
			return 25;
		}

		if (Mid.firstLaunch) {
			fromOptions = false;
			return 11;
		}

		if (Mid.playerName.trim().length() == 0) {
			fromOptions = false;
			return 8;
		}

		if (!warnedOnce) {
			warnedOnce = true;
			return 97;
		}

		return 98;
	}

	/**
	 * Row height for a screen. Screen 15 stacks the frame, 2 px, the icon border, 2 px and three
	 * text lines. Screen 5 adds one text line plus 2 px for the value, so with 20-px rows and a
	 * 10-px font its rows are 32 px. The result is cast to byte, so each height must stay below
	 * 128.
	 */
	static byte getOptionHeight(byte screenIndex) {

		if (screenIndex == 15) {

			if (selOptionImage == null)
				selOptionImage = Mid.loadImage("/selOption.png");

			return (byte) (selOptionImage.getHeight() + 2 + borderHeight + 2
					+ 3 * Mid.smallFont.height);
		}

		if (screenIndex == 5)
			return (byte) (optionHeight + Mid.smallFont.height + 2);

		return (byte) optionHeight;
	}

	/**
	 * Top y of the list, centred in the area between title bar and footer. On a 208-px screen with
	 * a 36-px title and a 13-px footer the area is 159 px, so a 108-px list starts at 36 + 79 - 54
	 * = 61. A scrolling list is centred with only its visible rows and arrow bands. An empty list
	 * returns the centre itself.
	 */
	public int getContentY() {

		int totalHeight = screenHeight - titleBarHeight - footerHeight;

		if (itemCount == 0)
			return titleBarHeight + (totalHeight >> 1);

		if (scrollable) {

			int listHeight = visibleCount * getOptionHeight(screenId)
					+ (visibleCount - 1) * 2 + arrowHalfHeight * 2;

			return titleBarHeight + (totalHeight >> 1) - (listHeight >> 1);
		}

		return titleBarHeight + (totalHeight >> 1) - (contentHeight >> 1);
	}

	/**
	 * Scrolling text counts every line at font height plus one arrow band; other text is measured
	 * by ImageFont. Null or empty text gives 0.
	 */
	static int getTextHeight() {

		if (textLines == null || textLines.size() == 0)
			return 0;

		if (textScrollable)
			return textLines.size() * Mid.smallFont.height + arrowHalfHeight;

		return ImageFont.getTextHeight(textLines);
	}

	/**
	 * Adds itemCount rows of the screen's row height plus a 2-px gap between neighbours; 5 rows of
	 * 20 px give 100 + 8 = 108. A count of 0 or less gives 0.
	 */
	static int getMenuHeight(byte screenIndex) {

		int height = 0;

		byte count = itemCount;

		if (count <= 0)
			return height;

		byte itemHeight = getOptionHeight(screenIndex);

		for (int i = 0; i < count; i++) {
			height += itemHeight;
		}

		return height + 2 * (count - 1);
	}

	/**
	 * Only the fully open state counts. While sliding in, handleKey drops keys separately; while
	 * sliding out, keys reach the screen underneath.
	 */
	static boolean isPopupOpen() {

		if (popupState == 1)
			return true;

		return false;
	}

	/**
	 * Picks and lays out the transition animation. Screen 98 always uses full-screen mode 4. The
	 * left soft key (-6) animates the left quarter of the footer and the right soft key (-7) the
	 * right quarter. Accept keys and timed changes use mode 4 on the text and splash screens
	 * listed, and mode 1 on the selected row elsewhere.
	 */
	static void startImpacts(int keyCode) {

		animState = 0;

		if (screenId == 98) {
			impactMode = 4;
			impactFrameCount = 10;
		}
		else if (keyCode == -6) {
			impactMode = 2;
			impactFrameCount = 5;
		}
		else if (keyCode == -7) {
			impactMode = 3;
			impactFrameCount = 5;
		}
		else {
			// Any other key switches screens at once, with no animation.
			if (keyCode != -5 && keyCode != 53 && keyCode != Integer.MAX_VALUE) {
				impactMode = impactNone;
				impactFrameCount = 0;
				animState = 1;
				return;
			}

			switch (screenId) {
			case 6:
			case 11:
			case 13:
			case 14:
			case 15:
			case 97:
			case 98:
			case 99:
				impactMode = 4;
				impactFrameCount = 10;
				break;
			default:
				impactMode = 1;
				impactFrameCount = 5;
				break;
			}
		}

		// Frames are spread over impactFrameCount equal strips: frame i gets x = i * stripWidth
		// plus randomInt(stripWidth), and y = offsetY plus randomInt(range). For mode 4 on a
		// 176-px screen the strip is (176 - 11) / 10 = 16 px, so frame 3 starts from x 48.
		impactStartTime = System.currentTimeMillis();

		int stripWidth = 0, offsetY = 0, range = 0;

		switch (impactMode) {

		case 1: {
			int width = contentWidth;
			byte itemHeight = getOptionHeight(screenId);
			stripWidth = width / impactFrameCount;
			// Mode 1 keeps frames within the selected row, leaving half the impact image height
			// minus 3 px clear at the top and bottom.
			offsetY = (impactImage.getHeight() >> 1) - 3;
			range = itemHeight - offsetY * 2;
			break;
		}

		case 2:
		case 3: {
			int width = screenWidth / 4;
			stripWidth = width / impactFrameCount;
			offsetY = 0;
			range = footerHeight;
			break;
		}

		case 4: {
			int width = screenWidth - 11;
			stripWidth = width / impactFrameCount;
			offsetY = impactImage.getHeight() >> 1;
			range = screenHeight - offsetY * 2;
			break;
		}

		default:
			break;
		}

		impactOffsets = new byte[impactFrameCount];

		posWeightsX = new int[impactFrameCount];

		posWeightsY = new int[impactFrameCount];

		for (int i = 0; i < impactFrameCount; i++) {

			impactOffsets[i] = (byte) Mid.gameScreen.randomInt(3);

			posWeightsX[i] = i * stripWidth + Mid.gameScreen.randomInt(stripWidth);

			posWeightsY[i] = offsetY + Mid.gameScreen.randomInt(range);
		}
	}

	/**
	 * Sets the title and text for the campaign map. The text sits 2 px below the map image and
	 * fills the space down to the footer. Mid.stage -99 is first mapped to 0, since the stage
	 * indexes missionDescriptions.
	 */
	private void showCampaignMission(byte index) {

		titleText = TextResources.mission.toUpperCase() + " " + (index + 1);

		if (mapImage == null)
			mapImage = Mid.loadImage("/europeMap.png");

		int startY = titleBarHeight + 2 + mapImage.getHeight() + 2;

		int extraHeight = screenHeight - startY - footerHeight;

		if (Mid.stage == -99)
			Mid.stage = 0;

		setText(TextResources.mission.toUpperCase() + " " + (index + 1)
				+ ": " + GameScreen.getLevelName(Mid.stage) + " \n\n"
				+ TextResources.missionDescriptions[Mid.stage], sideMargin, startY, menuWidth,
				extraHeight, false);
	}

	/**
	 * Prepares a popup to slide in. Text is wrapped to the dialog width minus the border images
	 * and 3 px on each side. The height is top frame + 3 + text + 3 + bottom frame. The popup
	 * starts one pixel above its own height above the screen, in state 0. Callers set popupType
	 * right after.
	 */
	private static void showPopup(String title, String message) {

		popupVisible = true;

		popupTitle = title.toUpperCase();

		popupWidth = dialogWidth - 2 * (frameLeftImage.getWidth() + 3);

		popupLines = Mid.smallFont.wrap(message, popupWidth);

		popupHeight = frameTopHeight + 3
				+ ImageFont.getTextHeight(popupLines) + 3
				+ frameBottomHeight;

		popupImage = createPopupImage(dialogWidth, popupHeight, popupLines);

		popupTargetY = screenHeight / 2 - popupHeight / 2;

		popupY = 0 - popupHeight - 1;

		popupState = 0;
	}

	/**
	 * Enters screen 15 directly, with no transition, since screenId and animState are set here
	 * rather than through setScreen. The icon strip and borders load on first use, and iconCount
	 * becomes strip width over height, so a 96 x 32 strip gives 3 choices. The text is set at y 0
	 * because drawReinforcementScreen places it with drawTextBlock.
	 */
	public void showReinforcement() {
		animState = 2;
		screenId = 15;
		titleText = TextResources.reinforcements.toUpperCase();
		itemCount = 1;

		if (reinforcementIcons == null || bordersImage == null) {
			if (reinforcementIcons == null)
				reinforcementIcons = Mid.loadImage("/reinforcementIcons.png");
			if (bordersImage == null)
				bordersImage = Mid.loadImage("/borders.png");

			reinforceIconSize = reinforcementIcons.getHeight();

			iconCount = (byte) (reinforcementIcons.getWidth() / reinforceIconSize);
			borderHeight = bordersImage.getHeight();
			if (TextResources.reinforcementNames.length == iconCount
					&& TextResources.reinforcementTexts.length == iconCount) {
			}
		}

		layoutList(screenId);

		reinforcementIndex = 0;

		setText(TextResources.reinforcementTexts[reinforcementIndex],
				sideMargin, 0, menuWidth, screenHeight, true);

		setSoftKeyTexts("", TextResources.select);
	}

	/**
	 * Same layout as showCampaignMission but for selectedMission; mapImage has to be loaded
	 * already, since its height sets where the text starts.
	 */
	private void showCustomMission() {
		titleText = TextResources.custom.toUpperCase();
		int startY = titleBarHeight + 2 + mapImage.getHeight() + 2;
		int extraHeight = screenHeight - startY - footerHeight;
		setText(TextResources.mission.toUpperCase() + ": "
				+ GameScreen.getLevelName(selectedMission)
				+ " \n\n" + TextResources.missionDescriptions[selectedMission], sideMargin, startY,
				menuWidth, extraHeight, false);
	}

	static void setText(String text, int targetX, int targetY, int targetWidth, int targetHeight, boolean centered) {
		// Null or empty text is replaced with a fixed warning line, so wrapping always has input.
		if (text == null || text == "") {
			text = "YOU PASSED A NULL STRING";
		}
		textLines = Mid.smallFont.wrap(text, targetWidth);
		int textHeight2 = ImageFont.getTextHeight(textLines) + 4;
		textCentered = centered;
		textHeight = targetHeight;
		textWidth = targetWidth;
		if (textHeight2 > targetHeight) {
			textScrollable = true;
			// With a 150-px area, 6-px arrow bands and a 10-px font there are 138 px; 14 lines
			// need 140, so 13 lines are visible, 146 px are used, and textOffsetY = (138 + 12 -
			// 146) / 2 = 2.
			int extraHeight = targetHeight - 2 * arrowHalfHeight;
			textVisibleCount = 0;
			while (textVisibleCount < textLines.size()) {
				if (textVisibleCount * Mid.smallFont.height >= extraHeight) {
					textVisibleCount--;
					break;
				}
				textVisibleCount++;
			}
			textLines.removeElementAt(0);
			textLines.removeElementAt(0);
			textScrollIndex = 0;
			textLastIndex = (byte) (textScrollIndex + textVisibleCount);
			int usedHeight = 4 + 2 * arrowHalfHeight + textVisibleCount * Mid.smallFont.height;

			textOffsetY = (extraHeight + 2 * arrowHalfHeight - usedHeight) / 2;
			if (textOffsetY < 0) {
				textOffsetY = 0;
			}
		}
		else {
			textScrollable = false;
		}
		textX = targetX;
		textY = targetY;
	}

	/**
	 * Routes a key to the open popup or to the current screen's handler. Key codes used
	 * throughout: 50 or -1 up, 56 or -2 down, 52 or -3 left, 54 or -4 right, 53 or -5 accept, -6
	 * left soft key, -7 right soft key, -8 clear. The code is kept in lastKeyCode, which later
	 * picks the transition animation.
	 */
	protected void handleKey(int key) {

		lastKeyCode = key;

		if (isPopupOpen()) {
			handlePopupKey(key);
			return;
		}

		// Keys are dropped while a popup slides in and during any screen transition.
		if (popupVisible && popupState == 0)
			return;

		if (isImpactActive())
			return;

		// List screens try isOptionKey first for up and down; only other keys reach the screen
		// handler, and text screens likewise try handleTextScroll first.
		switch (screenId) {
		case 0:
			if (!isOptionKey(key))
				handleMainKey(key);
			break;

		case 1:
			if (!isOptionKey(key))
				handleOptionsKey(key);
			break;

		case 2:
			handleHelpTopicsKey(key);
			break;

		case 3:
			if (key == -7) {
				setScreen((byte) 0, true);
			}
			break;

		case 4:
			if (!isOptionKey(key))
				handleModeKey(key);
			break;

		case 5:
			if (!isOptionKey(key))
				handleSideSelectKey(key);
			break;

		case 6:
			if (!handleTextScroll(key))
				handleTextScrollKey(key);
			break;

		case 7:
			if (!isOptionKey(key))
				handleContinueKey(key);
			break;

		case 8:
			handleNameKey(key);
			break;

		case 9:
			if (!isOptionKey(key))
				handleBattleModeKey(key);
			break;

		case 10:
			if (!handleTextScroll(key))
				handleTutorialKey(key);
			break;

		case 11:
			handleSoundPromptKey(key);
			break;

		case 13:
			if (!handleTextScroll(key))
				handleTextPageKey(key);
			break;

		case 14:
			handleMapScreenKey(key);
			break;

		case 15:
			handleReinforceKey(key);
			break;

		case 16:
			handleSlotKey(key);
			break;

		case 17:
			if (!isOptionKey(key))
				handleGameMenuKey(key);
			break;

		case 18:
			if (!isOptionKey(key))
				handleToggleKey(key);
			break;

		case 19:
			if (!handleTextScroll(key))
				handleHelpKey(key);
			break;

		case 20:
		case 21:
			if (key == -7) {
				setScreen((byte) 17, true);
			}
			break;

		case 25:
			if (!isOptionKey(key))
				handleLanguageKey(key);
			break;

		case 97:
			// The welcome screen continues the start-up chain only on -6 or -5.
			if (key != -6 && key != -5)
				break;
			setScreen(getStartupState(), true);
			break;

		case 98:
			setScreen((byte) 0, true);
			break;

		case 99:
			if (Mid.busy)
				return;
			// A key press skips the splash as if it were -5, which gives the same mode 4 impact as
			// the timed advance, unless Mid.busy is set.
			lastKeyCode = -5;
			setScreen((byte) 99, true);
			break;

		default:
			break;
		}
	}

	/**
	 * Result menu. Row 0 returns to the main menu. Row 1 replays the tutorial, opens the map for
	 * the next campaign mission, goes to the credits after the final mission, retries a lost
	 * campaign mission, or replays a custom battle via replayPending. Only accept keys act.
	 */
	private void handleContinueKey(int key) {
		if (key != 53 && key != -5 && key != -6)
			return;

		if (selectedIndex == 0) {
			System.out.println(hasSavedGame);
			// After winning the final campaign mission, going to the main menu also resets the
			// stage and the campaign's started flag.
			if (!levelAdvanced && GameScreen.gameMode == 0 && hasSavedGame) {
				Mid.resetStage();
				campaignStarted = false;
			}

			setScreen((byte) 0, true);
			return;
		}

		if (GameScreen.tutorial) {
			setScreen((byte) 100, true);
		}
		else if (GameScreen.gameMode == 0) {
			if (hasSavedGame) {
				tutorialSeen = true;
				if (levelAdvanced) {
					setScreen((byte) 14, true);
				}
				else {
					campaignStarted = false;
					Mid.resetStage();
					setScreen((byte) 3, true);
				}
			}
			else {
				setScreen((byte) 100, true);
			}
		}
		else {
			replayPending = true;
			setScreen((byte) 100, true);
		}
	}

	/**
	 * Ends a tutorial text page by returning GameScreen to returnState; on step 0 it also moves
	 * tutorialStep to 1 and shows the next page. Only accept keys act.
	 */
	private void handleTutorialKey(int key) {
		if (key != -6 && key != -5 && key != 53)
			return;

		if (GameScreen.tutorial) {
			GameScreen.setState(GameScreen.returnState);
			if (GameScreen.tutorialStep == 0) {
				GameScreen.tutorialStep++;
				Mid.gameScreen.showNextTutorialPage();
			}
			return;
		}
	}

	/**
	 * Row 0 picks normal and row 1 fast battles, stored in both Mid and GameScreen and saved
	 * before the map opens; -7 returns to mode select.
	 */
	private void handleBattleModeKey(int key) {
		if (key != 53 && key != -5 && key != -6) {
			if (key == -7) {
				setScreen((byte) 4, true);
			}
			return;
		}

		if (selectedIndex == 0) {
			Mid.fastBattle = 0;
			GameScreen.fastMode = 0;
		}
		else {
			Mid.fastBattle = 1;
			GameScreen.fastMode = 1;
		}

		Mid.saveRecord();
		setScreen((byte) 14, true);
	}

	/**
	 * Screen 16 has two modes. In the chooser, left and right cycle entries 0 to 6 with wrap,
	 * accept applies the entry, and -7 closes it. In the list, up and down move through the slots,
	 * accept opens the chooser, -7 returns to the briefing and -6 deploys.
	 */
	private void handleSlotKey(int key) {
		int maxCount = 7;
		if (slotSelecting) {
			if (key == -3 || key == 52) {
				if (selectedSlot > 0) {
					selectedSlot--;
				}
				else {
					selectedSlot = (byte) (maxCount - 1);
				}
			}
			else if (key == -4 || key == 54) {
				if (selectedSlot < maxCount - 1) {
					selectedSlot++;
				}
				else {
					selectedSlot = 0;
				}
			}
			else if (key == -5 || key == 53) {
				// Clear entry: the slot's unit, if any, goes back to the pool and the slot becomes
				// empty.
				if (selectedSlot == maxCount - 1) {
					if (slotAssigned[currentSlot] != -99) {
						slotCounts[slotAssigned[currentSlot]]++;
					}
					slotAssigned[currentSlot] = (byte) -99;
					slotSelecting = false;
					selectedSlot = 0;
				}
				else if (slotAssigned[currentSlot] == selectedSlot) {
					slotSelecting = false;
					selectedSlot = 0;
				}
				else if (slotCounts[selectedSlot] > 0) {
					if (slotAssigned[currentSlot] != -99) {
						slotCounts[slotAssigned[currentSlot]]++;
					}
					slotCounts[selectedSlot]--;
					slotAssigned[currentSlot] = selectedSlot;

					slotSelecting = false;
					selectedSlot = 0;
				}
			}
			else if (key == -7) {
				slotSelecting = false;
				selectedSlot = 0;
			}
		}
		else if (!isOptionKey(key)) {
			if (key == -5 || key == 53) {
				slotSelecting = true;
				if (!GameScreen.unitImagesLoaded) {
					Mid.gameScreen.loadUnitImages();
				}
			}
			else if (key == -7) {
				setScreen((byte) 6, true);
			}
			else if (key == -6) {
				// Deploying rebuilds slotLimits as a count per type. Slots {0, 0, 2, -99} give {2,
				// 0, 1, 0, 0, 0}, and 3 of 4 slots filled asks for confirmation; no units shows a
				// notice, and a full army starts the game.
				byte n = 0;
				slotLimits = new byte[6];

				for (int i = 0; i < slotLimits.length; i++) {
					slotLimits[i] = 0;
				}

				for (int i = 0; i < slotAssigned.length; i++) {
					if (slotAssigned[i] != -99) {
						n++;
						slotLimits[slotAssigned[i]]++;
					}
				}
				if (n < itemCount) {
					if (n == 0) {
						showInfoPopup(TextResources.noUnitsTitle,
								TextResources.noUnitsText);
					}
					else {
						deployConfirmPending = true;
						showConfirmPopup(TextResources.deploy.toUpperCase()
								+ "?", TextResources.deployIncompleteText, false);
					}
				}
				else {
					setScreen((byte) 100, true);
				}
			}
		}
		else {
			// Up or down moved the list selection, so the edited slot follows it.
			currentSlot = selectedIndex;
		}
	}

	/**
	 * Row numbers come from index++ in this order: quick battle, tutorial, continue campaign (only
	 * when campaignStarted), new campaign, custom battle. With no campaign progress, selectedIndex
	 * 2 is the new campaign.
	 */
	private void handleModeKey(int key) {
		if (key == 53 || key == -5 || key == -6) {
			int index = 0;
			if (selectedIndex == index++) {
				GameScreen.gameMode = 1;

				selectedSide = Mid.gameScreen.randomInt(2) == 0 ? GameScreen.alliedSide
						: GameScreen.axisSide;
				boolean loopbreak = false;

				// Quick battle draws random missions below Mid.stage until it gets 0 or an
				// unlocked one. With Mid.stage 0 it takes 0 at once.
				loop: while (!loopbreak) {
					if (Mid.stage == 0) {
						selectedMission = Mid.stage;
						loopbreak = true;
						continue loop;
					}
					selectedMission = (byte) Mid.gameScreen.randomInt(Mid.stage);
					if (selectedMission == 0) {
						loopbreak = true;
						continue loop;
					}
					if (selectedMission >= 0 && selectedMission < 6) {
						if (Mid.unlocked[selectedMission]) {
							loopbreak = true;
						}
						continue loop;
					}
					loopbreak = false;
				}

				slotLimits = GameScreen.getLevelArmy(selectedMission);

				setScreen((byte) 100, true);
				return;
			}
			if (selectedIndex == index++) {
				GameScreen.tutorial = true;
				setScreen((byte) 100, true);
				return;
			}
			// When campaignStarted is false the && stops before index++, so the continue row takes
			// no number and the rows below it move up by one.
			if (campaignStarted && selectedIndex == index++) {
				GameScreen.gameMode = 0;
				resumedGame = true;
				GameScreen.fastMode = Mid.fastBattle;

				// Clamps the stage to 5, the last mission, because map pins and briefing arrays
				// are indexed by it.
				if (Mid.stage >= 6)
					Mid.stage = 5;

				setScreen((byte) 14, true);
				return;
			}
			if (selectedIndex == index++) {
				// A new campaign asks before wiping progress; without progress it starts the story
				// with storyPage -1, which enterScreen(13) raises to page 0.
				if (campaignStarted) {
					resetPending = true;
					showConfirmPopup(TextResources.resetCampaignTitle,
							TextResources.resetCampaignText, false);
				}
				else {
					GameScreen.gameMode = 0;
					Mid.stage = 0;
					storyPage = -1;
					setScreen((byte) 13, true);
				}
				return;
			}
			if (selectedIndex == index++) {
				GameScreen.gameMode = 1;
				setScreen((byte) 5, true);
				return;
			}
		}
		if (key == -7) {
			setScreen((byte) 0, true);
			return;
		}
	}

	/**
	 * Accept shows the chosen topic's text on screen 13 with helpTextShown set, using the whole
	 * area below the title; -7 returns to the main menu.
	 */
	private void handleHelpTopicsKey(int key) {
		if (!isOptionKey(key)) {
			if (key == -5 || key == 53 || key == -6) {
				setText(TextResources.helpTexts[selectedIndex], sideMargin,
						titleBarHeight + 2, menuWidth, screenHeight - titleBarHeight - footerHeight,
						false);
				helpTextShown = true;
				setScreen((byte) 13, true);
				return;
			}
			if (key == -7) {
				setScreen((byte) 0, true);
				return;
			}
		}
	}

	/**
	 * In-game help pages through topics with left and right, wrapping through previousOption and
	 * nextOption. It re-wraps the text below the two-line header that drawNoticeScreen draws. -7
	 * returns to the game menu.
	 */
	private void handleHelpKey(int key) {
		if (key == 52 || key == -3) {
			previousOption();

			setText(TextResources.helpTexts[selectedIndex], sideMargin,
					titleBarHeight + Mid.smallFont.height * 2 + 2, menuWidth,
					screenHeight - footerHeight - titleBarHeight - Mid.smallFont.height * 2 - 2,
					false);
		}
		else if (key == 54 || key == -4) {
			nextOption();

			setText(TextResources.helpTexts[selectedIndex], sideMargin,
					titleBarHeight + Mid.smallFont.height * 2 + 2, menuWidth,
					screenHeight - footerHeight - titleBarHeight - Mid.smallFont.height * 2 - 2,
					false);
		}
		else if (key == -7) {
			setScreen((byte) 17, true);
		}
	}

	/**
	 * Rows match drawGameMenu: resume, options, help, briefing, unit guide, and quit, which asks
	 * for confirmation through quitPending.
	 */
	private void handleGameMenuKey(int key) {
		if (key != 53 && key != -5 && key != -6)
			return;

		switch (selectedIndex) {
		case 0:
			Mid.gameScreen.togglePause(false);
			break;
		case 1:
			setScreen((byte) 18, true);
			break;
		case 2:
			setScreen((byte) 19, true);
			break;
		case 3:
			setScreen((byte) 20, true);
			break;
		case 4:
			setScreen((byte) 21, true);
			break;
		case 5:
			quitPending = true;
			showConfirmPopup(TextResources.quit + " "
					+ TextResources.game.toUpperCase() + "?",
					TextResources.quitGameText, false);
			break;
		default:
			break;
		}
	}

	/**
	 * The single row toggles sound effects and saves; -7 returns to the game menu.
	 */
	private void handleToggleKey(int key) {
		int index = 0;

		if (key != 53 && key != -5 && key != -6) {
			if (key == -7) {
				setScreen((byte) 17, true);
			}
			return;
		}
		if (selectedIndex == index++) {
			Mid.soundEnabled = !Mid.soundEnabled;
			Mid.saveRecord();
		}
	}

	/**
	 * Screen 13 serves both help text and story pages. For help (helpTextShown), accept does
	 * nothing and back returns to the topic list. For the story, accept re-enters 13 for the next
	 * page.
	 */
	private void handleTextPageKey(int key) {
		if (key == -7) {
			if (helpTextShown) {
				setScreen((byte) 2, true);
				helpTextShown = false;
			}
			else {
				setScreen((byte) 4, true);
			}
			return;
		}
		if (helpTextShown)
			return;
		if (key != -6 && key != 53 && key != -5)
			return;
		setScreen((byte) 13, true);
	}

	/**
	 * Screen 25 stores the chosen row as Mid.language through Mid.setLanguage. When reached
	 * from options (fromOptions), it returns there and allows -7 back. During start-up it
	 * continues the chain.
	 */
	private void handleLanguageKey(int key) {
		if (key != 53 && key != -5 && key != -6) {
			if (key == -7 && fromOptions) {
				setScreen((byte) 1, true);
			}
			return;
		}
		Mid.language = selectedIndex;
		Mid.setLanguage(Mid.language, true);
		if (fromOptions) {
			setScreen((byte) 1, false);
		}
		else {
			setScreen(getStartupState(), false);
		}
	}

	/**
	 * Rows 0 to 3 open mode select, options, help topics and credits. The last row asks to exit
	 * with exitConfirmPending set, and a yes in handlePopupKey clears GameScreen.running. Entering
	 * help clears helpTextShown, so screen 13 acts as a help page only once a topic is picked.
	 */
	void handleMainKey(int key) {
		if (key == 53 || key == -5 || key == -6) {

			boolean flag = false;
			switch (selectedIndex) {
			case 0:
				setScreen((byte) 4, true);
				flag = true;
				break;
			case 1:
				setScreen((byte) 1, true);
				flag = true;
				break;
			case 2:
				setScreen((byte) 2, true);
				helpTextShown = false;
				flag = true;
				break;
			case 3:
				setScreen((byte) 3, true);
				flag = true;
				break;
			default:
				break;
			}
			if (!flag && selectedIndex == itemCount - 1) {
				exitConfirmPending = true;
				showConfirmPopup(TextResources.exit.toUpperCase() + "?",
						TextResources.exitConfirmText, false);
				return;
			}
		}
	}

	/**
	 * Handles keys while a popup is fully open. For an info popup, accept closes it and shows the
	 * next queued popup. For a yes/no popup, accept acts on the pending flags when YES is
	 * highlighted and clears them when NO is. Left and right move the highlight.
	 */
	static void handlePopupKey(int key) {

		if (popupState != 1) {
			return;
		}
		if (key == -5 || key == 53 || key == -6) {
			switch (popupType) {

			case 1:

				// exitRequested takes effect in drawPopup once the slide-out ends.
				if (exitOnClose)
					exitRequested = true;

				if (resumePending)
					resumePending = false;

				// Clears the first queued flag and opens the next queued popup, which resets
				// popupState to 0; the closePopup below then sees a state other than 1 and leaves
				// the new popup open.
				if (firstWinPending) {
					firstWinPending = false;
					showPendingPopup();
				}
				else if (highScorePending) {
					highScorePending = false;
					showPendingPopup();
				}
				else if (campaignCompletePending) {
					campaignCompletePending = false;
					showPendingPopup();
				}
				else if (unlockPending) {
					unlockPending = false;
					showPendingPopup();
				}

				// A popup shown in resumeState 1 moves it to 2 and hands control back through
				// GameScreen.showNotify.
				if (GameScreen.resumeState == 1) {
					GameScreen.resumeState = 2;
					closePopup();
					Mid.gameScreen.showNotify();
					return;
				}

				closePopup();
				break;

			case 2:

				// endTurnPending, quitPending and resetPending are exclusive, checked in that order.
				// deployConfirmPending and exitConfirmPending are each checked on their own.
				if (popupConfirm) {

					if (GameScreen.endTurnPending) {
						GameScreen.endTurnPending = false;
						GameScreen.turnAdvancePending = true;
					}
					else if (quitPending) {
						quitPending = false;
						GameScreen.restarting = true;
					}
					else if (resetPending) {
						Mid.stage = 0;
						Mid.saveRecord();
						GameScreen.gameMode = 0;
						setScreen((byte) 13, false);
						resetPending = false;
					}
					if (deployConfirmPending) {
						deployConfirmPending = false;
						setScreen((byte) 100, false);
					}
					if (exitConfirmPending) {
						exitConfirmPending = false;
						GameScreen.running = false;
					}
					closePopup();
					break;
				}

				if (GameScreen.endTurnPending) {
					GameScreen.endTurnPending = false;
				}
				else if (quitPending) {
					quitPending = false;
				}

				if (deployConfirmPending) {
					deployConfirmPending = false;
				}
				if (exitConfirmPending) {
					exitConfirmPending = false;
				}

				closePopup();
				break;

			default:
				break;
			}
		}
		else if (key == -3 || key == 52) {
			if (!popupConfirm) {
				popupConfirm = true;
				resetBlink();
			}
		}
		else if (key == -4 || key == 54) {
			if (popupConfirm) {
				popupConfirm = false;
				resetBlink();
			}
		}
	}

	/**
	 * Map screen: scroll keys move the text first. Accept opens the briefing. Back goes to the
	 * main menu for a resumed campaign or after tutorialSeen, to the battle-mode screen otherwise
	 * in a campaign, or to the custom setup.
	 */
	private void handleMapScreenKey(int key) {
		if (handleTextScroll(key)) {
			return;
		}
		if (key == -7) {
			if (GameScreen.gameMode == 0) {
				if (resumedGame) {
					resumedGame = false;
					setScreen((byte) 0, true);
				}
				else if (tutorialSeen) {
					setScreen((byte) 0, true);
				}
				else {
					setScreen((byte) 9, true);
				}
			}
			else {
				setScreen((byte) 5, true);
			}
		}
		else if (key == 53 || key == -5 || key == -6) {
			setScreen((byte) 6, true);
		}
	}

	/**
	 * Edits the fixed 15-char name. Left and right move the cursor within 0 to 14, and up and down
	 * cycle the char under it through space, 0 to 9 and A to Z. -6 accepts unless the name is all
	 * blanks, saves it, and returns to options or continues the start-up chain.
	 */
	private void handleNameKey(int key) {
		// Clear blanks the char under the cursor and then steps back, so repeated presses erase
		// toward the left.
		if (key == -8) {
			nameChars[cursorPos] = ' ';
			if (cursorPos > 0) {
				cursorPos--;
			}
			return;
		}
		switch (key) {
		case -7:
			// Back is allowed only once a name has been accepted.
			if (nameEntered) {
				setScreen((byte) 1, true);
			}
			break;
		case -6: {
			String name = String.valueOf(nameChars);
			name.trim();
			if (blankName.equals(name)) {
				showInfoPopup(TextResources.invalidNameTitle,
						TextResources.invalidNameText);
				break;
			}
			Mid.playerName = name;
			Mid.saveRecord();
			nameEntered = true;
			if (fromOptions) {
				setScreen((byte) 1, true);
			}
			else {
				setScreen(getStartupState(), true);
			}
			break;
		}
		case -4:
		case 54:
			if (cursorPos < 15 - 1) {
				cursorPos++;
			}
			break;
		case -3:
		case 52:
			if (cursorPos > 0) {
				cursorPos--;
			}
			break;
		case -2:
		case 56: {
			nameEdited = true;
			// Stepping down skips the gaps: space - 1 wraps to 'Z', '0' - 1 ('/') becomes space,
			// and 'A' - 1 ('@') becomes '9'. Stepping up mirrors it: 'Z' + 1 wraps to space, '!'
			// becomes '0', and ':' becomes 'A'.
			int char0 = nameChars[cursorPos] - 1;
			if (char0 < ' ')
				char0 = 'Z';
			else if (char0 > ' ' && char0 < '0') {
				char0 = ' ';
			}
			else if (char0 > '9' && char0 < 'A') {
				char0 = '9';
			}
			nameChars[cursorPos] = (char) char0;
			resetBlink();
			break;
		}
		case -1:
		case 50: {
			nameEdited = true;
			int char0 = nameChars[cursorPos] + 1;
			if (char0 > 'Z')
				char0 = ' ';
			else if (char0 > ' ' && char0 < '0') {
				char0 = '0';
			}
			else if (char0 > '9' && char0 < 'A') {
				char0 = 'A';
			}
			nameChars[cursorPos] = (char) char0;
			resetBlink();
			break;
		}
		default:
			break;
		}
		nameText = nameChars.toString();
	}

	/**
	 * Briefing screen 6: accept opens the army screen. Back goes to the main menu when
	 * tutorialSeen is set, otherwise to the map in a campaign or to the custom setup.
	 */
	private void handleTextScrollKey(int key) {
		if (key == -7) {
			if (tutorialSeen) {
				setScreen((byte) 0, true);
			}
			else if (GameScreen.gameMode == 0) {
				setScreen((byte) 14, true);
			}
			else {
				setScreen((byte) 5, true);
			}
		}
		else if (key == 53 || key == -5 || key == -6) {
			setScreen((byte) 16, true);
		}
	}

	/**
	 * Rows match drawSettingsScreen: 0 toggles Mid.soundOn, 1 copies the current name into
	 * nameChars and opens name entry, 2 toggles effects and 3 opens the language list. Toggles are
	 * saved at once.
	 */
	private void handleOptionsKey(int key) {
		if (key == 53 || key == -5 || key == -6) {
			switch (selectedIndex) {
			case 0:
				Mid.soundOn = !Mid.soundOn;
				if (Mid.soundOn) {
				}
				Mid.saveRecord();
				break;
			case 1:
				nameChars = Mid.playerName.toCharArray();
				setScreen((byte) 8, true);
				break;
			case 2:
				Mid.soundEnabled = !Mid.soundEnabled;
				Mid.saveRecord();
				break;
			case 3:
				setScreen((byte) 25, true);
				break;
			default:
				break;
			}
		}
		else if (key == -7) {
			setScreen((byte) 0, true);
		}
	}

	/**
	 * Left and right cycle the reinforcement with wrap over iconCount entries and re-wrap its
	 * description; accept goes to screen 100, where it is applied.
	 */
	private void handleReinforceKey(int key) {
		if (key == 52 || key == -3) {
			if (reinforcementIndex > 0) {
				reinforcementIndex--;
			}
			else {
				reinforcementIndex = (byte) (iconCount - 1);
			}
			setText(TextResources.reinforcementTexts[reinforcementIndex], sideMargin, 0, menuWidth, screenHeight, true);
		}
		else if (key == 54 || key == -4) {
			if (reinforcementIndex < iconCount - 1) {
				reinforcementIndex++;
			}
			else {
				reinforcementIndex = 0;
			}
			setText(TextResources.reinforcementTexts[reinforcementIndex], sideMargin, 0, menuWidth, screenHeight, true);
		}
		else if (key == 53 || key == -5 || key == -6) {
			setScreen((byte) 100, true);
		}
	}

	/**
	 * On row 0 and row 2, left and right both toggle the value. The mission on row 1 steps through
	 * 0 to 5 with wrap. Accept on a locked mission shows a popup instead of continuing.
	 */
	private void handleSideSelectKey(int key) {
		if (key == -4 || key == 54) {
			switch (selectedIndex) {
			case 0:
				if (GameScreen.fastMode == 0)
					GameScreen.fastMode = 1;
				else
					GameScreen.fastMode = 0;
				break;
			case 1:
				if (selectedMission < 5) {
					selectedMission++;
				}
				else {
					selectedMission = 0;
				}
				break;
			case 2:
				if (selectedSide == GameScreen.alliedSide)
					selectedSide = GameScreen.axisSide;
				else
					selectedSide = GameScreen.alliedSide;
				break;
			default:
				break;
			}
		}
		else if (key == 52 || key == -3) {
			switch (selectedIndex) {
			case 0:
				if (GameScreen.fastMode == 0)
					GameScreen.fastMode = 1;
				else
					GameScreen.fastMode = 0;
				break;
			case 1:
				if (selectedMission > 0) {
					selectedMission--;
				}
				else {
					selectedMission = 5;
				}
				break;
			case 2:
				if (selectedSide == GameScreen.alliedSide)
					selectedSide = GameScreen.axisSide;
				else
					selectedSide = GameScreen.alliedSide;
				break;
			default:
				break;
			}
		}
		else if (key == -7) {
			setScreen((byte) 4, true);
		}
		else if (key == -6 || key == -5 || key == 53) {

			if (!Mid.unlocked[selectedMission]) {
				showInfoPopup(TextResources.lockedTitle,
						TextResources.lockedText);
			}
			else
				setScreen((byte) 6, true);
		}
	}

	/**
	 * First-launch sound prompt: -7 answers no and -6 yes; other keys are ignored. An answer
	 * clears Mid.firstLaunch, saves, and continues the start-up chain.
	 */
	private void handleSoundPromptKey(int key) {
		boolean answered = false;
		if (key == -7) {
			Mid.soundOn = false;
			answered = true;
			Mid.saveRecord();
		}
		else if (key == -6) {
			Mid.soundOn = true;
			answered = true;
			Mid.saveRecord();
		}

		if (answered) {
			Mid.firstLaunch = false;
			Mid.saveRecord();
			fromOptions = false;
			setScreen(getStartupState(), true);
		}
	}

	/**
	 * Handles up and down on lists and returns true when it used the key. On a scrolling list,
	 * moving past the window edge shifts the window by one row, or wraps to the other end. With 13
	 * rows and 6 visible, up from row 0 shows rows 7 to 12 with row 12 selected; down from row 12
	 * returns to rows 0 to 5.
	 */
	private boolean isOptionKey(int key) {
		if (key == 50 || key == -1) {
			if (scrollable) {
				if (selectedIndex == visibleFirst) {
					if (visibleFirst > 0) {
						visibleFirst = (byte) (visibleFirst - 1);
						lastVisibleIndex = (byte) (lastVisibleIndex - 1);
						selectedIndex = (byte) (selectedIndex - 1);
					}
					else {
						lastVisibleIndex = itemCount;
						visibleFirst = (byte) (lastVisibleIndex - visibleCount);
						selectedIndex = (byte) (lastVisibleIndex - 1);
					}
				}
				else {
					previousOption();
				}
			}
			else {
				previousOption();
			}
			return true;
		}
		else if (key == 56 || key == -2) {
			if (scrollable) {
				if (selectedIndex == lastVisibleIndex - 1) {
					if (lastVisibleIndex - 1 < itemCount - 1) {
						visibleFirst = (byte) (visibleFirst + 1);
						lastVisibleIndex = (byte) (lastVisibleIndex + 1);
						selectedIndex = (byte) (selectedIndex + 1);
					}
					else {
						selectedIndex = 0;
						visibleFirst = 0;
						lastVisibleIndex = (byte) (visibleFirst + visibleCount);
					}
				}
				else {
					nextOption();
				}
			}
			else {
				nextOption();
			}
			return true;
		}
		return false;
	}

	/**
	 * Loads the images every screen needs and derives optionHeight, arrowHalfHeight and arrowWidth
	 * from them. The two splash images load only when the logo is enabled; otherwise
	 * drawSplashStage shows a plain white screen.
	 */
	private void loadImages() {

		splashImage = Mid.loadImage("/splashImg.png");

		mapImage = Mid.loadImage("/europeMap.png");

		Menu.impactImage = Mid.loadImage("/impacts.png");

		if (Menu.logoEnabled)
			Menu.logoImage = Mid.loadImage("/COHLogo.png");

		Menu.frameMainImage = Mid.loadImage("/msgFrameMain.png");

		Menu.frameLeftImage = Mid.loadImage("/msgFrameLeft.png");

		Menu.frameRightImage = Mid.loadImage("/msgFrameRight.png");

		Menu.selOptionImage = Mid.loadImage("/selOption.png");

		Menu.optionHeight = Menu.selOptionImage.getHeight();

		if (logoEnabled) {

			splashImages = new Image[2];

			splashImages[0] = Mid.loadImage("/THQLogo.png");

			splashImages[1] = Mid.loadImage("/goozer.png");
		}
		arrowsImage = Mid.loadImage("/updownarrows.png");

		arrowHalfHeight = (byte) (arrowsImage.getHeight() / 2);

		arrowWidth = (byte) arrowsImage.getWidth();
	}

	/**
	 * Starts name entry with the cursor at 0, from fifteen blanks before a name has been accepted,
	 * otherwise from Mid.playerName.
	 */
	private void resetName() {
		int fieldSize = 15;
		cursorPos = 0;
		if (!nameEntered) {

			nameChars = new char[fieldSize];
			for (int i = 0; i < fieldSize; i++) {
				if (i < blankName.length())
					nameChars[i] = blankName.charAt(i);
				else
					nameChars[i] = ' ';
			}
			return;
		}
		nameChars = Mid.playerName.toCharArray();
	}

	/**
	 * Draws one frame in a fixed order: backdrop (except on 98 and 99), screen body, footer or
	 * full-screen impact frames, then the pending screen switch, then the popup on top. Mode 1
	 * frames are drawn inside the rows instead. Because enterScreen runs after drawing, a new
	 * screen first shows on the next paint.
	 */
	public void paint(Graphics g) {
		try {

			tickCount++;

			if (screenId != 99 && screenId != 98) {
				drawSplash(g);
			}
			switch (screenId) {

			case 0:
				drawMainMenu(g);
				break;

			case 1:
				drawSettingsScreen(g);
				break;

			case 2:
				drawHelpTopics(g);
				break;

			case 3:
				drawCredits(g);
				break;

			case 4:
				drawStartMenu(g);
				break;

			case 5:
				drawSideMenu(g);
				break;

			case 6:
				drawTextScreen(g);
				break;

			case 7:
				drawResultMenu(g);
				break;

			case 8:
				drawNameEntry(g);
				break;

			case 9:
				drawBattleModeMenu(g);
				break;

			case 10:
				drawStatusScreen(g);
				break;

			case 11:
				drawPromptScreen(g);
				break;

			case 13:
			case 97:
				drawTextScreen(g);
				break;

			case 14:
				drawMapScreen(g);
				break;

			case 15:
				drawReinforcementScreen(g);
				break;

			case 16:
				drawSlotList(g);
				break;

			case 17:
				drawGameMenu(g);
				break;

			case 18:
				drawToggleScreen(g);
				break;

			case 19:
				drawNoticeScreen(g);
				break;

			case 20:
				drawTextScreen(g);
				break;

			case 21:
				drawUnitGuide(g);
				break;

			case 25:
				drawLanguageMenu(g);
				break;

			case 98:
				drawIntroScreen(g);
				break;

			case 99:
				drawSplashStage(g);
				break;

			default:
				break;
			}
			if (isImpactActive()) {

				switch (impactMode) {

				case 2:
					drawImpactFrames(g, 0, screenHeight - footerHeight);
					break;

				case 3:
					drawImpactFrames(g, screenWidth - screenWidth / 4,
							screenHeight - footerHeight);
					break;

				case 4:
					drawImpactFrames(g, 0, 0);
					break;

				default:
					break;
				}
			}
			if (animState == 1)
				enterScreen(pendingState);

			if (popupVisible)
				drawPopup(g);

		}
		catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Shows one credit line at a time with a line under it, moving on every 2 s. After the last
	 * credit it shows the support text, with the version when Mid.appVersion is set, and that text
	 * then stays.
	 */
	private void drawCredits(Graphics g) {
		if (Menu.logoImage == null)
			Menu.logoImage = Mid.loadImage("/COHLogo.png");
		g.drawImage(Menu.logoImage, screenWidth >> 1, 2, 16 | 1);

		int extraHeight = screenHeight - titleBarHeight - footerHeight;
		if (creditIndex < TextResources.creditLines.length) {
			int startX = screenWidth >> 1;
			int startY = titleBarHeight + (extraHeight >> 1)
					- (ImageFont.getTextHeight(textLines) >> 1);
			Mid.smallFont.drawLines(g, textLines, sideMargin, startY, 1);

			int lineHalfLen = (menuWidth >> 1) - 20;
			startY += Mid.smallFont.height;
			g.setColor(0xffffff);
			g.drawLine(startX - lineHalfLen, startY, startX + lineHalfLen, startY);

			// creditStartTime holds the time of the next change, 2 s ahead of the last one.
			if (System.currentTimeMillis() > creditStartTime) {
				creditStartTime = System.currentTimeMillis() + 2000L;

				if (creditIndex < TextResources.creditLines.length) {
					++creditIndex;

					if (creditIndex != TextResources.creditLines.length)
						textLines = Mid.smallFont.wrap(
								TextResources.creditLines[creditIndex], menuWidth);
					else if (Mid.appVersion != null
							&& Mid.appVersion != ""
							&& Mid.appVersion.length() != 0)
						textLines = Mid.smallFont.wrap(
								TextResources.supportText + " \n\n"
										+ TextResources.versionLabel + " "
										+ Mid.appVersion + " \n\nhelp@support.example", menuWidth);
					else
						textLines = Mid.smallFont.wrap(
								TextResources.supportText + " \n\nhelp@support.example", menuWidth);
				}
			}
		}
		else {

			int startY = titleBarHeight + (extraHeight >> 1)
					- (ImageFont.getTextHeight(textLines) >> 1);
			Mid.smallFont.drawLines(g, textLines, sideMargin, startY, 1);
		}
	}

	/**
	 * Draws the result text, then two rows anchored just above the footer. Row 1's label follows
	 * the same cases as handleContinueKey: retry tutorial, next mission, credits, or retry
	 * mission.
	 */
	private void drawResultMenu(Graphics g) {
		drawTextLines(g);

		int itemIndex = 0;
		int offsetY = screenHeight - footerHeight - 2 - contentHeight;
		offsetY = drawOption(g, TextResources.mainMenu, offsetY,
				selectedIndex == itemIndex++, false);

		if (GameScreen.tutorial)

			drawOption(g, TextResources.retry + " " + TextResources.tutorial,
					offsetY, selectedIndex == itemIndex++, false);

		else if (GameScreen.gameMode == 0) {
			if (hasSavedGame) {
				if (levelAdvanced) {
					drawOption(g, TextResources.next + " " + TextResources.mission,
							offsetY, selectedIndex == itemIndex++, false);
				}
				else {
					drawOption(g, TextResources.credits.toUpperCase(), offsetY,
							selectedIndex == itemIndex++, false);
				}
			}
			else {
				drawOption(g, TextResources.retry + " " + TextResources.mission,
						offsetY, selectedIndex == itemIndex++, false);
			}
		}
		else

			drawOption(g, TextResources.retry + " " + TextResources.mission,
					offsetY, selectedIndex == itemIndex++, false);
	}

	/**
	 * Loading or tutorial screen: the tutorial shows its text. Otherwise a waiting message is
	 * centred unless showingMap is set, in which case the text is drawn instead.
	 */
	private void drawStatusScreen(Graphics g) {
		if (GameScreen.tutorial) {
			drawTextLines(g);
			return;
		}
		if (!showingMap) {
			if (!resumedFlag) {
				int offsetY = screenHeight >> 1;
				Mid.smallFont.drawCentered(g, TextResources.waitTitle,
						screenWidth >> 1, screenHeight >> 1);

				offsetY += Mid.smallFont.height * 2;
				Mid.smallFont.drawCentered(g, TextResources.waitText,
						screenWidth >> 1, offsetY);
			}
			return;
		}
		drawTextLines(g);
	}

	/**
	 * Draws a heading one font height above the list origin, then the normal and fast rows one
	 * blank line below it.
	 */
	private void drawBattleModeMenu(Graphics g) {
		int offsetY = getContentY() - Mid.smallFont.height;
		Mid.smallFont.drawCentered(g, TextResources.battleMode + ":",
				screenWidth >> 1, offsetY);

		offsetY += Mid.smallFont.height * 2;

		offsetY = drawOption(g, TextResources.normal, offsetY,
				selectedIndex == 0, false);
		drawOption(g, TextResources.fast, offsetY, selectedIndex == 1, false);
	}

	/**
	 * Shows the army slots, with empty ones labelled, while the chooser is closed. While it is
	 * open, the chooser is drawn with 7 entries: six unit types and the clear entry.
	 */
	private void drawSlotList(Graphics g) {
		int offsetY = getContentY();
		if (!slotSelecting) {
			byte side = GameScreen.gameMode == 0 ? GameScreen.alliedSide : selectedSide;
			if (scrollable) {
				updateBlink();
				int y = drawScrollArrows(g, offsetY, true);
				for (int i = visibleFirst; i < lastVisibleIndex; i++) {
					String text;
					if (slotAssigned[i] == -99) {
						text = TextResources.emptySlot;
					}
					else {
						text = GameUnit.getName(side, slotAssigned[i]);
					}
					y = drawOption(g, text, y, selectedIndex == i, false);
				}
				drawScrollArrows(g, y, false);
				return;
			}
			for (int i = 0; i < itemCount; i++) {
				String text;
				if (slotAssigned[i] == -99) {
					text = TextResources.emptySlot;
				}
				else {
					text = GameUnit.getName(side, slotAssigned[i]);
				}
				offsetY = drawOption(g, text, offsetY, selectedIndex == i, false);
			}
			return;
		}
		drawSlotDialog(g, 7);
	}

	/**
	 * The continue row appears only when campaignStarted, matching the row numbering in
	 * handleModeKey.
	 */
	private void drawStartMenu(Graphics g) {
		int offsetY = getContentY();
		int itemIndex = 0;
		offsetY = drawOption(g, TextResources.quick + " " + TextResources.battle,
				offsetY, selectedIndex == itemIndex++, false);
		offsetY = drawOption(g, TextResources.play + " " + TextResources.tutorial,
				offsetY, selectedIndex == itemIndex++, false);
		if (campaignStarted) {
			offsetY = drawOption(g, TextResources.continueLabel + " " + TextResources.campaign,
					offsetY, selectedIndex == itemIndex++, false);
		}
		offsetY = drawOption(g, TextResources.newLabel + " " + TextResources.campaign,
				offsetY, selectedIndex == itemIndex++, false);
		drawOption(g, TextResources.custom + " " + TextResources.battle,
				offsetY, selectedIndex == itemIndex++, false);
	}

	private void drawHelpTopics(Graphics g) {
		int itemIndex = 0;
		int offsetY = getContentY();
		if (scrollable) {
			int y = drawScrollArrows(g, offsetY, true);
			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				y = drawOption(g, TextResources.helpTopics[i], y, selectedIndex == i, false);
			}
			drawScrollArrows(g, y, false);
			return;
		}
		while (itemIndex < itemCount) {
			offsetY = drawOption(g, TextResources.helpTopics[itemIndex], offsetY,
					selectedIndex == itemIndex++, false);
		}
	}

	/**
	 * Draws the in-game help header: the topic name centred, with left and right glyphs 10 px from
	 * each edge, then the topic text below.
	 */
	private void drawNoticeScreen(Graphics g) {
		int centerX = screenWidth >> 1;
		int offsetY = titleBarHeight + (Mid.smallFont.height >> 1) + 2;
		Mid.smallFont.drawCentered(g, TextResources.helpTopics[selectedIndex], centerX, offsetY);
		Mid.iconFont.drawChar(g, (char) 4, 10, offsetY);
		int rightX = screenWidth - 10 - (Mid.iconFont.charWidth((char) 5) - 1);
		Mid.iconFont.drawChar(g, (char) 5, rightX, offsetY);
		drawTextLines(g);
	}

	private void drawGameMenu(Graphics g) {
		int itemIndex = 0;
		int offsetY = getContentY();
		updateBlink();

		if (scrollable) {
			offsetY = drawScrollArrows(g, offsetY, true);

			String text = "";

			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				switch (i) {
				case 0:
					text = TextResources.resume.toUpperCase();
					break;
				case 1:
					text = TextResources.options.toUpperCase();
					break;
				case 2:
					text = TextResources.help.toUpperCase();
					break;
				case 3:
					text = TextResources.briefing.toUpperCase();
					break;
				case 4:
					text = TextResources.unitGuide.toUpperCase();
					break;
				case 5:
					text = TextResources.quit + " "
							+ TextResources.game.toUpperCase();
					break;
				default:
					break;
				}
				offsetY = drawOption(g, text, offsetY, selectedIndex == i, false);
			}
			drawScrollArrows(g, offsetY, false);
			return;
		}

		offsetY = drawOption(g, TextResources.resume.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.options.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.help.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.briefing.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.unitGuide.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		drawOption(g, TextResources.quit + " " + TextResources.game.toUpperCase(),
				offsetY, selectedIndex == itemIndex++, false);
	}

	/**
	 * Centres GameScreen.helpImage, prepared by prepareHelp when the screen was entered, on the
	 * list origin, and writes the current level's name under the title bar.
	 */
	private void drawUnitGuide(Graphics g) {
		int offsetY = getContentY();

		g.drawImage(GameScreen.helpImage, screenWidth >> 1, offsetY,
				Graphics.HCENTER | Graphics.VCENTER);

		int titleY = titleBarHeight + 2;

		Mid.smallFont.drawCentered(g, GameScreen.getLevelName(GameScreen.level),
				GameScreen.canvasWidth >> 1, titleY);
	}

	private void drawToggleScreen(Graphics g) {
		int offsetY = getContentY();

		int itemIndex = 0;

		drawOption(g, TextResources.effectsLabel + ": "
				+ (Mid.soundEnabled ? TextResources.on : TextResources.off),
				offsetY, selectedIndex == itemIndex++, false);
	}

	private void drawTextScreen(Graphics g) {
		drawTextLines(g);
	}

	/**
	 * Lists the languages in the order that handleLanguageKey stores as Mid.language, so row i
	 * selects language i. During start-up, glyph 20 is drawn in the bottom-left corner.
	 */
	private void drawLanguageMenu(Graphics g) {
		if (Menu.logoImage == null)
			Menu.logoImage = Mid.loadImage("/COHLogo.png");
		g.drawImage(Menu.logoImage, screenWidth >> 1, 2, 16 | 1);

		int offsetY = getContentY();
		if (scrollable) {
			offsetY = drawScrollArrows(g, offsetY, true);

			String text = "";
			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				switch (i) {
				case 0:
					text = "English";
					break;
				case 1:
					text = "Fran\u00e7ais";
					break;
				case 2:
					text = "Italiano";
					break;
				case 3:
					text = "Deutsch";
					break;
				case 4:
					text = "Espa\u00f1ol";
					break;
				default:
					break;
				}
				offsetY = drawOption(g, text, offsetY, selectedIndex == i, false);
			}
			drawScrollArrows(g, offsetY, false);
		}
		else {
			int itemIndex = 0;

			offsetY = drawOption(g, "English", offsetY,
					selectedIndex == itemIndex++, false);

			offsetY = drawOption(g, "Fran\u00e7ais", offsetY,
					selectedIndex == itemIndex++, false);

			offsetY = drawOption(g, "Italiano", offsetY,
					selectedIndex == itemIndex++, false);

			offsetY = drawOption(g, "Deutsch", offsetY,
					selectedIndex == itemIndex++, false);

			drawOption(g, "Espa\u00f1ol", offsetY,
					selectedIndex == itemIndex++, false);
		}
		if (!fromOptions) {
			offsetY = screenHeight - Mid.iconFont.height;
			Common.buffer = new StringBuffer();
			Common.buffer.append((char) 20);
			Mid.iconFont.drawString(g, Common.buffer.toString(), 1, offsetY, 4);
		}
	}

	/**
	 * Shows the current splash image on white for 2 s. After that, setScreen(99) starts a
	 * full-screen impact, and the following enterScreen(99) moves to the next image. The check on
	 * animState and impactMode stops the impact from restarting on every paint while it plays.
	 */
	private void drawSplashStage(Graphics g) {

		currentTime = System.currentTimeMillis();
		if (currentTime >= splashStart + 2000L
				&& (animState != 0 || impactMode != 4)) {

			setScreen((byte) 99, true);
		}
		else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashImages != null)
				g.drawImage(splashImages[splashStage], screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * The last row, itemCount - 1, is always exit, matching handleMainKey's check.
	 */
	void drawMainMenu(Graphics g) {
		int itemIndex = 0;
		int offsetY = getContentY();
		if (scrollable) {
			offsetY = drawScrollArrows(g, offsetY, true);

			String text = "";
			boolean flag;
			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				flag = false;
				switch (i) {
				case 0:
					flag = true;
					text = TextResources.play.toUpperCase();
					break;
				case 1:
					flag = true;
					text = TextResources.options.toUpperCase();
					break;
				case 2:
					flag = true;
					text = TextResources.help.toUpperCase();
					break;
				case 3:
					flag = true;
					text = TextResources.credits.toUpperCase();
					break;
				default:
					break;
				}
				if (!flag && i == itemCount - 1) {
					text = TextResources.exit.toUpperCase();
				}
				offsetY = drawOption(g, text, offsetY, selectedIndex == i, false);
			}
			drawScrollArrows(g, offsetY, false);
			return;
		}

		offsetY = drawOption(g, TextResources.play.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.options.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.help.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.credits.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);

		drawOption(g, TextResources.exit.toUpperCase(), offsetY,
				selectedIndex == itemIndex++, false);
	}

	/**
	 * Draws the map with a pin per mission. The pin image holds two flags side by side, and the
	 * clip shows one half. In a campaign, finished missions and the current one (which blinks)
	 * show the left half, and later missions show the right half. A custom battle shows one pin,
	 * whose half depends on the chosen side.
	 */
	private void drawMapScreen(Graphics g) {
		int imageX = screenWidth >> 1;
		int mapOffsetY = titleBarHeight + 2;

		if (mapImage == null)
			mapImage = Mid.loadImage("/europeMap.png");

		if (pinImage == null)
			pinImage = Mid.loadImage("/pinflag.png");

		g.drawImage(mapImage, imageX, mapOffsetY, Graphics.HCENTER | Graphics.TOP);

		// b indexes mapXs and mapYs, so Mid.stage or selectedMission must be 0 to 5 here.
		byte b = GameScreen.gameMode == 0 ? Mid.stage : selectedMission;

		int startX = imageX - (mapImage.getWidth() >> 1);

		int pinX, pinY;

		if (GameScreen.gameMode == 0) {

			for (int i = 0; i < 6; i++) {

				pinX = startX + mapXs[i];
				pinY = mapOffsetY + mapYs[i];

				if (i == b) {

					updateBlink();
					if (!blinkOn) {

						g.setClip(pinX, pinY - pinImage.getHeight(),
								pinImage.getWidth() >> 1, pinImage.getHeight());

						g.drawImage(pinImage, pinX, pinY, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
				else if (i < b) {

					g.setClip(pinX, pinY - pinImage.getHeight(),
							pinImage.getWidth() >> 1, pinImage.getHeight());

					g.drawImage(pinImage, pinX, pinY, Graphics.LEFT | Graphics.BOTTOM);
				}
				else {

					g.setClip(pinX, pinY - pinImage.getHeight(),
							pinImage.getWidth() >> 1, pinImage.getHeight());

					byte halfWidth = (byte) (pinImage.getWidth() >> 1);

					g.drawImage(pinImage, pinX - halfWidth, pinY,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
		else {

			pinX = startX + mapXs[b];

			pinY = mapOffsetY + mapYs[b];

			g.setClip(pinX, pinY - pinImage.getHeight(),
					pinImage.getWidth() >> 1, pinImage.getHeight());

			int shift = selectedSide == GameScreen.alliedSide ? 0 : pinImage.getWidth() >> 1;

			g.drawImage(pinImage, pinX - (byte) shift, pinY,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		drawTextLines(g);
	}

	/**
	 * Draws a full-width black box with a white outline, setting sideMargin to 0 for the box and
	 * restoring it. Inside, the 15 chars appear centred, blanks shown as '_', with the char at the
	 * cursor blinking.
	 */
	private void drawNameEntry(Graphics g) {
		int baseY = titleBarHeight + Mid.smallFont.height * 3;
		Mid.smallFont.drawCentered(g, TextResources.namePrompt,
				screenWidth >> 1, baseY - 2);

		baseY += Mid.smallFont.height;
		Mid.smallFont.drawCentered(g, TextResources.nameHint,
				screenWidth >> 1, baseY - 2);

		baseY += Mid.smallFont.height * 2;

		g.setColor(0);
		int inset = 3;
		int i2 = sideMargin;
		sideMargin = 0;
		g.fillRect(sideMargin, baseY - (Mid.smallFont.height >> 1),
				screenWidth - sideMargin * 2 - 1, Mid.smallFont.height * 2 - inset);
		g.setColor(0xffffff);

		g.drawRect(sideMargin, baseY - (Mid.smallFont.height >> 1),
				screenWidth - sideMargin * 2 - 1, Mid.smallFont.height * 2 - inset);
		sideMargin = i2;

		int baseX = screenWidth >> 1;
		nameText = String.valueOf(nameChars);
		int maxLength = 15;
		// spaceWidth is set to the width of '_' while measuring, so the centring matches the '_'
		// drawn for blanks, and is set back to 3 afterwards.
		Mid.smallFont.spaceWidth = Mid.smallFont.charWidth('_');
		int textStartX = baseX - (Mid.smallFont.stringWidth(nameText) >> 1);

		for (int i = 0; i < maxLength; i++) {
			if (i == cursorPos) {
				updateBlink();
				if (blinkOn) {
					Mid.smallFont.drawChar(g,
							nameChars[i] == ' ' ? '_' : nameChars[i],
							textStartX, baseY);
				}
				else {
					Mid.smallFont.drawChar(g, ' ', textStartX, baseY);
				}
			}
			else {
				Mid.smallFont.drawChar(g,
						nameChars[i] == ' ' ? '_' : nameChars[i],
						textStartX, baseY);
			}
			textStartX += nameChars[i] == ' ' ? Mid.smallFont.charWidth('_')
					: Mid.smallFont.charWidth(nameChars[i]);
		}
		Mid.smallFont.spaceWidth = 3;
	}

	/**
	 * Rows match handleOptionsKey: sound, player name, effects, language.
	 */
	private void drawSettingsScreen(Graphics g) {
		int offsetY = getContentY();

		int itemIndex = 0;
		if (scrollable) {
			offsetY = drawScrollArrows(g, offsetY, true);

			String text = "";
			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				int flag = 0;
				if (i == flag++) {
					text = TextResources.soundLabel + ": "
							+ (Mid.soundOn ? TextResources.on : TextResources.off);
				}
				if (i == flag++) {
					text = TextResources.playerNameLabel;
				}
				if (i == flag++) {
					text = TextResources.effectsLabel + ": "
							+ (Mid.soundEnabled ? TextResources.on : TextResources.off);
				}
				if (i == flag++) {
					text = TextResources.language;
				}
				offsetY = drawOption(g, text, offsetY, selectedIndex == i, false);
			}
			drawScrollArrows(g, offsetY, false);
			return;
		}

		offsetY = drawOption(g, TextResources.soundLabel + ": "
				+ (Mid.soundOn ? TextResources.on : TextResources.off), offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.playerNameLabel, offsetY,
				selectedIndex == itemIndex++, false);

		offsetY = drawOption(g, TextResources.effectsLabel + ": "
				+ (Mid.soundEnabled ? TextResources.on : TextResources.off), offsetY,
				selectedIndex == itemIndex++, false);

		drawOption(g, TextResources.language, offsetY, selectedIndex == itemIndex++, false);
	}

	/**
	 * Draws the reinforcement name in a selected frame, the icon inside the border box, the
	 * description below, and blinking arrows beside the icon. The strip is shifted left by index
	 * times icon size within a one-icon clip; with 32-px icons, index 2 shifts it 64 px, so the
	 * third icon shows.
	 */
	private void drawReinforcementScreen(Graphics g) {
		int imageY = getContentY();
		int imageX = (screenWidth >> 1) - (contentWidth >> 1);

		if (selOptionImage == null)
			selOptionImage = Mid.loadImage("/selOption.png");

		drawFrame(g, selOptionImage, (byte) 20, imageX, imageY,
				contentWidth, selOptionImage.getHeight(), true, true, true);

		imageX = screenWidth >> 1;
		imageY = getContentY() + getOptionHeight((byte) 0) / 2
				- (Mid.smallFont.height >> 1);

		Mid.smallFont.drawCentered(g,
				TextResources.reinforcementNames[reinforcementIndex], imageX, imageY);

		g.setClip(0, 0, screenWidth, screenHeight);

		imageY = getContentY() + getOptionHeight((byte) 0) + 2;
		if (bordersImage == null)
			bordersImage = Mid.loadImage("/borders.png");

		g.drawImage(bordersImage, imageX, imageY, 1 | 16);

		imageY += 3;

		int iconX = screenWidth >> 1;

		g.setClip(iconX - reinforceIconSize / 2, imageY,
				reinforceIconSize, reinforceIconSize);

		int stripX = iconX - (reinforceIconSize >> 1);

		g.drawImage(reinforcementIcons, stripX - reinforcementIndex
				* reinforceIconSize, imageY, 16 | 4);

		drawTextBlock(g, getContentY() + getOptionHeight((byte) 0) + 2
				+ borderHeight + 2);

		updateBlink();
		if (blinkOn) {
			int arrowY = getContentY() + getOptionHeight((byte) 0) + 2
					+ reinforceIconSize / 2 - Mid.iconFont.height / 2;
			int i2 = (screenWidth >> 1) - (reinforceIconSize >> 1) - 2
					- Mid.iconFont.charWidth((char) 4);

			Mid.iconFont.drawChar(g, (char) 4, i2, arrowY);

			i2 = (screenWidth >> 1) + (reinforceIconSize >> 1) + 2;

			Mid.iconFont.drawChar(g, (char) 5, i2, arrowY);
		}
	}

	/**
	 * Rows match handleSideSelectKey: battle mode, mission and side, each with its current value
	 * shown under the label.
	 */
	private void drawSideMenu(Graphics g) {
		int itemIndex = 0;
		int offsetY = getContentY();

		if (scrollable) {

			updateBlink();

			offsetY = drawScrollArrows(g, offsetY, true);

			String text = "";

			for (int i = visibleFirst; i < lastVisibleIndex; i++) {
				switch (i) {

				case 0:
					text = TextResources.battleMode.toUpperCase();

					if (GameScreen.fastMode == 0)
						valueText = TextResources.normal;
					else
						valueText = TextResources.fast;
					break;

				case 1:
					valueText = GameScreen.getLevelName(selectedMission);

					text = TextResources.mission.toUpperCase();
					break;

				case 2:
					if (selectedSide == GameScreen.alliedSide)
						valueText = TextResources.allies.toUpperCase();
					else
						valueText = TextResources.axis.toUpperCase();

					text = TextResources.side.toUpperCase();
					break;

				default:
					break;
				}

				offsetY = drawLabelValue(g, offsetY, text, valueText,
						selectedIndex == i, true);
			}

			drawScrollArrows(g, offsetY, false);
			return;
		}

		if (GameScreen.fastMode == 0)
			valueText = TextResources.normal;
		else
			valueText = TextResources.fast;

		offsetY = drawLabelValue(g, offsetY, TextResources.battleMode.toUpperCase(),
				valueText, selectedIndex == itemIndex++, true);

		valueText = GameScreen.getLevelName(selectedMission);

		offsetY = drawLabelValue(g, offsetY, TextResources.mission.toUpperCase(),
				valueText, selectedIndex == itemIndex++, true);

		if (selectedSide == GameScreen.alliedSide)
			valueText = TextResources.allies.toUpperCase();
		else
			valueText = TextResources.axis.toUpperCase();

		drawLabelValue(g, offsetY, TextResources.side.toUpperCase(), valueText,
				selectedIndex == itemIndex++, true);
	}

	private void drawPromptScreen(Graphics g) {
		drawTextLines(g);
	}

	/**
	 * After a 300 ms delay the intro text rises 2 px per paint from the bottom until it passes
	 * mid-screen. From then on it blinks, but stays visible while an impact animation runs.
	 */
	private void drawIntroScreen(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.VCENTER);

		if (logoImage == null)
			logoImage = Mid.loadImage("/COHLogo.png");
		g.drawImage(logoImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);

		if (System.currentTimeMillis() > splashStart) {
			if (splashY > screenHeight / 2) {
				splashY -= 2;
				drawTextBlock(g, splashY);
			}
			else {
				updateBlink();

				if (blinkOn || isImpactActive())
					drawTextBlock(g, splashY);
			}
		}
	}

	/**
	 * Restarts the blink phase with the marker shown, so a moved cursor is visible at once.
	 */
	static void resetBlink() {

		lastBlinkTime = System.currentTimeMillis();

		blinkOn = true;
	}

	private void clearTexts() {
		leftKeyText = "";
		rightKeyText = "";
		valueText = "";
	}

	/**
	 * Moves the selection down, wrapping to row 0; with fewer than two rows it does nothing and
	 * returns false.
	 */
	private boolean nextOption() {
		if (itemCount < 2)
			return false;
		if (selectedIndex < itemCount - 1) {
			selectedIndex = (byte) (selectedIndex + 1);
		}
		else {
			selectedIndex = 0;
		}
		resetBlink();
		return true;
	}

	/**
	 * Moves the selection up, wrapping to the last row, and restarts the blink in the same way as
	 * resetBlink.
	 */
	private void previousOption() {
		if (itemCount == 0)
			return;
		if (selectedIndex > 0) {
			selectedIndex = (byte) (selectedIndex - 1);
		}
		else {
			selectedIndex = (byte) (itemCount - 1);
		}
		blinkOn = true;
		lastBlinkTime = System.currentTimeMillis();
	}

	/**
	 * Makes screenIndex current. It resets the selection, the row count, the title and the labels,
	 * records the previous screen and marks the transition idle, then applies the screen's own
	 * setup. Some cases enter another screen directly by calling this again, such as 13 past the
	 * last story page and 99 at the end of the splash.
	 */
	void enterScreen(int screenIndex) {
		selectedIndex = 0;
		itemCount = 0;
		contentHeight = 0;

		titleText = "";
		clearTexts();

		previousScreen = screenId;
		screenId = (byte) screenIndex;

		resetBlink();

		animState = 2;

		switch (screenId) {
		case 0:
			titleText = TextResources.mainMenu.toUpperCase();

			itemCount = 5;

			contentHeight = getMenuHeight(screenId);

			// The main menu frees the splash images, the text and the logo, and resets the session
			// flags and game mode before collecting garbage.
			splashImages = null;
			textLines = null;

			introDone = false;
			fromOptions = false;
			tutorialSeen = false;
			resumedGame = false;

			GameScreen.tutorial = false;
			GameScreen.gameMode = -99;
			Menu.logoImage = null;

			System.gc();
			GameScreen.resumeState = 0;

			layoutList(screenId);

			setSoftKeyTexts("", TextResources.select);
			break;

		case 1:
			titleText = TextResources.options.toUpperCase();

			itemCount = 2;
			itemCount++;
			itemCount++;

			contentHeight = getMenuHeight(screenId);

			fromOptions = true;

			setSoftKeyTexts(TextResources.back, TextResources.select);

			layoutList(screenId);
			break;

		case 2:
			titleText = TextResources.help.toUpperCase();

			// Topic arrays are rebuilt only when coming from the main menu, so they pick up the
			// current language's strings.
			if (previousScreen == 0) {

				TextResources.helpTopics = new String[] { TextResources.helpTopic1,
						TextResources.helpTopic2, TextResources.helpTopic3, TextResources.helpTopic4,
						TextResources.helpTopic5, TextResources.helpTopic6, TextResources.helpTopic7,
						TextResources.helpTopic8, TextResources.helpTopic9, TextResources.helpTopic10,
						TextResources.helpTopic11, TextResources.helpTopic12, TextResources.helpTopic13 };

				TextResources.helpTexts = new String[] { TextResources.helpText1,
						TextResources.helpText2, TextResources.helpText3, TextResources.helpText4,
						TextResources.helpText5, TextResources.helpText6, TextResources.helpText7,
						TextResources.helpText8, TextResources.helpText9, TextResources.helpText10,
						TextResources.helpText11, TextResources.helpText12, TextResources.helpText13 };
			}

			itemCount = (byte) TextResources.helpTopics.length;

			contentHeight = getMenuHeight(screenId);

			setSoftKeyTexts(TextResources.back, TextResources.select);

			layoutList(screenId);
			break;

		case 3:
			contentHeight = getMenuHeight((byte) 3);

			if (!tutorialSeen)
				setSoftKeyTexts(TextResources.back, "");
			else
				setSoftKeyTexts(TextResources.mainMenu, "");

			creditIndex = 0;

			// The first credit changes 2 s after entry.
			creditStartTime = System.currentTimeMillis() + 2000L;

			textLines = Mid.smallFont.wrap(TextResources.creditLines[creditIndex], menuWidth);
			break;

		case 4:
			titleText = TextResources.selectMode;

			itemCount = 4;

			if (campaignStarted)
				itemCount++;

			contentHeight = getMenuHeight(screenId);

			resumedGame = false;

			GameScreen.gameMode = -99;

			layoutList(screenId);

			setSoftKeyTexts(TextResources.back, TextResources.select);
			break;

		case 5:
			titleText = TextResources.custom.toUpperCase();

			itemCount = 3;

			contentHeight = getMenuHeight(screenId);

			GameScreen.fastMode = 0;
			selectedMission = 0;
			selectedSide = GameScreen.alliedSide;

			// Mission 0 is always playable in a custom battle.
			Mid.unlocked[0] = true;

			layoutList(screenId);

			setSoftKeyTexts(TextResources.back, TextResources.next);
			break;

		case 6:
			titleText = TextResources.briefing.toUpperCase();

			if (GameScreen.gameMode == 0)

				setText(TextResources.mission + ": " + GameScreen.getLevelName(Mid.stage)
						+ " \n\n" + TextResources.missionBriefings[Mid.stage],
						sideMargin, titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);

			else

				setText(GameScreen.buildStatusText(selectedMission), sideMargin,
						titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);

			setSoftKeyTexts(TextResources.back, TextResources.next);
			break;

		case 7: {
			boolean save = false;
			if (GameScreen.tutorial) {
				titleText = TextResources.tutorial.toUpperCase();
				itemCount = 2;
				contentHeight = getMenuHeight(screenId);
				setText(buildStatsText(hasSavedGame), sideMargin, titleBarHeight + 2, menuWidth,
						screenHeight - (footerHeight + titleBarHeight + 2) - contentHeight, true);
				Mid.tutorialDone = true;
				Mid.saveRecord();
				setSoftKeyTexts("", TextResources.select);
				break;
			}
			titleText = TextResources.missionResult.toUpperCase();
			itemCount = 2;
			contentHeight = getMenuHeight(screenId);
			setText(buildStatsText(hasSavedGame), sideMargin, titleBarHeight + 2, menuWidth,
					screenHeight - (footerHeight + titleBarHeight + 2) - contentHeight, true);
			levelAdvanced = false;
			// A campaign result unlocks the mission's level and advances Mid.stage only while it
			// is below 5. Level 5, the last of the six, instead resets it to 0 and queues the
			// campaign-complete popup.
			if (hasSavedGame && GameScreen.gameMode == 0) {
				// the last mission completes the campaign
				if (GameScreen.level == 5) {
					levelAdvanced = false;
					Mid.resetStage();
					Mid.stage = 0;
					Mid.saveRecord();
					campaignCompletePending = true;
				}
				else {
					levelAdvanced = true;
					selectedIndex = 1;
					if (Mid.stage + 1 < 6) {
						Mid.stage++;
					}
				}
				unlockPending = !Mid.unlocked[GameScreen.level];
				Mid.unlocked[GameScreen.level] = true;
				campaignStarted = true;
				save = true;
			}
			// A score above the level's best is stored as a short and queues the high-score popup.
			if (score > Mid.levelScores[GameScreen.level]) {
				highScorePending = true;
				Mid.levelScores[GameScreen.level] = (short) score;
				save = true;
			}
			score = 0;
			statusText = null;
			// Finishing level 0 before the tutorial is marked done queues the tutorial hint popup
			// and marks it done.
			if (GameScreen.level == 0 && !Mid.tutorialDone) {
				firstWinPending = true;
				Mid.tutorialDone = true;
				save = true;
			}
			showPendingPopup();
			if (save) {
				Mid.saveRecord();
			}
			setSoftKeyTexts("", TextResources.select);
			break;
		}

		case 8:
			titleText = TextResources.enterName.toUpperCase();
			// Cancel is offered only when name entry was opened from options.
			if (previousScreen == 1) {
				setSoftKeyTexts(TextResources.cancel, TextResources.done);
			}
			else {
				setSoftKeyTexts("", TextResources.done);
			}
			resetName();
			break;

		case 9:
			titleText = TextResources.battleMode.toUpperCase();
			itemCount = 2;
			contentHeight = getMenuHeight(screenId);
			textLines = null;
			setSoftKeyTexts(TextResources.back, TextResources.select);
			break;

		case 10:
			if (GameScreen.tutorial) {
				titleText = TextResources.tutorial.toUpperCase();
				setText(TextResources.helpTexts[GameScreen.tutorialStep], sideMargin,
						titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);
				setSoftKeyTexts("", TextResources.continueLabel);
				break;
			}
			titleText = TextResources.loadingTitle.toUpperCase();
			setSoftKeyTexts(TextResources.back, "");
			break;

		case 11:
			titleText = TextResources.soundLabel;
			itemCount = 2;
			contentHeight = getMenuHeight(screenId);
			setText(TextResources.soundPromptText + " \n\n" + TextResources.soundPromptQuestion,
					sideMargin, titleBarHeight + 8, menuWidth,
					screenHeight - footerHeight - (titleBarHeight + 8), true);
			setSoftKeyTexts(TextResources.no, TextResources.yes);
			break;

		case 13:
			if (helpTextShown) {
				titleText = TextResources.help.toUpperCase();
				setSoftKeyTexts(TextResources.back, "");
				break;
			}
			titleText = TextResources.storyTitle.toUpperCase();
			// Each entry moves to the next story page; page 0 also resets the campaign stage.
			storyPage++;
			if (storyPage == 0) {
				Mid.stage = 0;
			}
			if (storyPage < TextResources.storyPages.length) {
				setText(TextResources.storyPages[storyPage], sideMargin,
						titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);
			}
			else {
				// Past the last page the story hands over to the battle-mode screen directly, with
				// no transition.
				enterScreen(9);
				break;
			}
			setSoftKeyTexts(TextResources.back, TextResources.next);
			break;

		case 14:
			titleText = TextResources.campaignMap.toUpperCase();
			itemCount = 0;
			contentHeight = getMenuHeight(screenId);
			// Coming from the battle-mode screen saves the fast-battle choice that
			// handleBattleModeKey stored.
			if (previousScreen == 9) {
				Mid.saveRecord();
			}
			if (GameScreen.gameMode == 0) {
				showCampaignMission(Mid.stage);
			}
			else {
				showCustomMission();
			}
			if (!tutorialSeen) {
				setSoftKeyTexts(TextResources.back, TextResources.next);
				break;
			}
			setSoftKeyTexts(TextResources.mainMenu, TextResources.next);
			break;

		case 15:
			showReinforcement();
			break;

		case 16:
			titleText = TextResources.army.toUpperCase();
			slotSelecting = false;
			currentSlot = 0;
			selectedSlot = 0;
			if (GameScreen.gameMode == 0) {
				initSlots(Mid.stage);
			}
			else {
				initSlots(selectedMission);
			}
			// The deployment help popup appears only the first time, and that fact is saved.
			if (!Mid.slotHelpShown) {
				showInfoPopup(TextResources.deployHelpTitle, TextResources.deployHelpText);
				Mid.slotHelpShown = true;
				Mid.saveRecord();
			}
			layoutList(screenId);
			setSoftKeyTexts(TextResources.back, TextResources.start.toUpperCase());
			break;

		case 17:
			titleText = TextResources.game.toUpperCase() + " " + TextResources.menu.toUpperCase();
			itemCount = 6;
			layoutList(screenId);
			setSoftKeyTexts("", TextResources.select);
			break;

		case 18:
			titleText = TextResources.game.toUpperCase() + " " + TextResources.options.toUpperCase();
			itemCount = 1;
			layoutList(screenId);
			setSoftKeyTexts(TextResources.back, TextResources.select);
			break;

		case 19:
			titleText = TextResources.help.toUpperCase();
			itemCount = (byte) TextResources.helpTexts.length;
			setText(TextResources.helpTexts[selectedIndex], sideMargin,
					titleBarHeight + Mid.smallFont.height * 2 + 2, menuWidth,
					screenHeight - footerHeight - titleBarHeight - Mid.smallFont.height * 2 - 2, false);
			setSoftKeyTexts(TextResources.back, "");
			break;

		case 20:
			titleText = TextResources.briefing.toUpperCase();
			if (GameScreen.gameMode == 0) {
				setText(TextResources.mission + ": " + GameScreen.getLevelName(GameScreen.level)
						+ " \n\n" + TextResources.missionBriefings[GameScreen.level],
						sideMargin, titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);
			}
			else {
				setText(GameScreen.buildStatusText(GameScreen.level), sideMargin,
						titleBarHeight + 2, menuWidth,
						screenHeight - footerHeight - titleBarHeight - 2, false);
			}
			setSoftKeyTexts(TextResources.back, "");
			break;

		case 21:
			titleText = TextResources.unitGuide.toUpperCase();
			Mid.gameScreen.player.prepareHelp(menuWidth,
					screenHeight - titleBarHeight - footerHeight - 20);
			setSoftKeyTexts(TextResources.back, "");
			break;

		case 25:
			titleText = "";
			itemCount = 5;
			contentHeight = getMenuHeight(screenId);
			layoutList(screenId);
			if (fromOptions) {
				setSoftKeyTexts(TextResources.back, TextResources.select);
			}
			break;

		case 97:
			titleText = TextResources.welcomeTitle;
			setText(TextResources.welcomeText, sideMargin, titleBarHeight + 2, menuWidth,
					screenHeight - footerHeight - titleBarHeight - 2, false);
			setSoftKeyTexts("", TextResources.next);
			break;

		case 98:
			splashImages = null;
			System.gc();
			// The intro text starts just below the screen and begins rising 300 ms after entry.
			splashStart = System.currentTimeMillis() + 300L;
			splashY = screenHeight;
			setText(TextResources.introText, 0, splashY, screenWidth, screenHeight, true);
			setSoftKeyTexts("", "");
			break;

		// Each entry moves to the next splash image and restarts its 2-s timer. Stage 0 is the
		// first image and stage 1 the second. At stage 2 the splash is marked done, the saved
		// language is loaded if needed, and the start-up chain continues at once.
		case 99:
			lastKeyCode = Integer.MAX_VALUE;
			splashStage++;
			splashStart = System.currentTimeMillis();
			if (splashStage == 0) {
				return;
			}
			if (splashStage < 2) {
				break;
			}
			splashDone = true;
			splashStage = 1;
			if (Mid.languageChosen && !Mid.languageLoaded) {
				Mid.setLanguage(Mid.language, false);
			}
			enterScreen(getStartupState());
			break;

		case 100:
			clearTexts();
			slotDialogImage = null;
			// With no reinforcement icons loaded and screen 15 not just shown, this starts a game
			// for the tutorial, the campaign stage, a replayed custom battle or a new custom
			// battle. Otherwise it applies the chosen reinforcement and frees the icon strip.
			if (reinforcementIcons == null && previousScreen != 15) {
				mapImage = null;
				if (GameScreen.tutorial) {
					Mid.gameScreen.startGame((byte) -99, (byte) -99, null);
					break;
				}
				if (GameScreen.gameMode == 0) {
					Mid.gameScreen.startGame(Mid.stage, GameScreen.alliedSide, slotLimits);
					break;
				}
				if (GameScreen.gameMode == 1) {
					if (replayPending) {
						replayPending = false;
						Mid.gameScreen.startGame(GameScreen.level, GameScreen.currentSide, slotLimits);
						break;
					}
					Mid.gameScreen.startGame(selectedMission, selectedSide, slotLimits);
				}
				break;
			}
			reinforcementIcons = null;
			Mid.gameScreen.applyReinforcement(reinforcementIndex);
			return;

		default:
			break;
		}
	}

	/**
	 * The first argument is the label drawn at the right edge, for the -7 key, and the second the
	 * label drawn at the left, for the -6 key; callers pass back first and select second.
	 */
	private void setSoftKeyTexts(String rightText, String leftText) {
		leftKeyText = leftText;
		rightKeyText = rightText;
	}

	/**
	 * Opens a popup with a single OK action.
	 */
	static void showInfoPopup(String title, String message) {
		showPopup(title, message);
		popupType = 1;
	}

	/**
	 * Opens a yes/no popup; confirm sets the first highlight, and every caller here passes false,
	 * so NO starts highlighted.
	 */
	static void showConfirmPopup(String title, String message, boolean confirm) {
		showPopup(title, message);
		popupType = 2;
		popupConfirm = confirm;
	}

	/**
	 * Scrolls text one line on up or down and returns true for those keys even at either end; it
	 * returns false for other keys or when the text does not scroll.
	 */
	static boolean handleTextScroll(int key) {
		if (!textScrollable)
			return false;
		if (key != 50 && key != -1) {
			if (key != 56 && key != -2)
				return false;
			if (textLastIndex + 1 <= textLines.size()) {
				textScrollIndex++;
				textLastIndex++;
			}
			return true;
		}
		if (textScrollIndex - 1 >= 0) {
			textScrollIndex--;
			textLastIndex--;
		}
		return true;
	}

	// Tiles the frame image horizontally; the top variant hangs below y, the
	// bottom variant sits above y.
	static void drawFrame(Graphics g, Image image, byte tileWidth, int x, int y,
			int width, int height, boolean top, boolean markers, boolean selected) {
		// Corner markers sit 7 px in from the edges, or 9 px on a selected row.
		int inset = 7;
		if (selected)
			inset += 2;
		if (top) {
			g.setClip(x, y, tileWidth, height);
			g.drawImage(image, x, y, 20);
			// The image holds a left cap, a repeatable middle and a right cap, each tileWidth
			// wide. Middle tiles draw the image shifted left by one tile inside a one-tile clip,
			// so only the middle shows. The right cap is anchored at the right edge (24 =
			// top-right; 36 and 40 are the bottom-left and bottom-right forms).
			for (int tileX = x + tileWidth; tileX < x + width - tileWidth; tileX += tileWidth) {
				g.setClip(tileX, y, tileWidth, height);
				g.drawImage(image, tileX - tileWidth, y, 20);
			}
			int rightX = x + width;
			g.setClip(rightX - tileWidth, y, tileWidth, height);
			g.drawImage(image, rightX, y, 24);
			if (markers) {
				drawSelectorChar(g, x + inset, y + inset);
				drawSelectorChar(g, x + width - inset, y + inset);
			}
			return;
		}
		g.setClip(x, y - height, tileWidth, height);
		g.drawImage(image, x, y, 36);
		for (int tileX = x + tileWidth; tileX < x + width - tileWidth; tileX += tileWidth) {
			g.setClip(tileX, y - height, tileWidth, height);
			g.drawImage(image, tileX - tileWidth, y, 36);
		}
		int rightX = x + width;
		g.setClip(rightX - tileWidth, y - height, tileWidth, height);
		g.drawImage(image, rightX, y, 40);
		if (markers) {
			drawSelectorChar(g, x + inset, y - (inset + 1));
			drawSelectorChar(g, x + width - inset, y - (inset + 1));
		}
	}

	/**
	 * With anim set, the switch waits for the impact animation chosen from lastKeyCode. Without
	 * it, animState 1 makes the next paint enter the screen at once.
	 */
	static void setScreen(byte state, boolean anim) {
		pendingState = state;

		if (anim)
			startImpacts(lastKeyCode);
		else
			animState = 1;
	}

	/**
	 * Flips blinkOn once more than blinkInterval has passed since the last flip; every blinking
	 * element calls this while drawing, so they share one phase.
	 */
	static void updateBlink() {
		if (System.currentTimeMillis() - lastBlinkTime > blinkInterval) {
			blinkOn = !blinkOn;
			lastBlinkTime = System.currentTimeMillis();
		}
	}
}
