/*
 * Runs a turn-based tactical battle on a tile grid. startGame starts a game thread that calls
 * updateGame and paint every 40 ms, while key events drive a state machine held in the static
 * gameState byte and guarded by stateLock. Player input moves a cursor, selects units and picks
 * from a command list built by setUnlockedTypes; ending the turn switches to state 7, where
 * runEnemyTurn moves one enemy unit per frame until none is left and startPlayerTurn takes over
 * again. computeMoveCosts flood-fills a movement cost grid and findPath walks such a grid back
 * into a list of cells, with 16.16 fixed-point helpers for trigonometry, roots and scaled
 * division. Level loading, image loading and result scoring share static fields such as
 * supplyPoints, playerSide and the loading progress counters.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable
{
	Mid midlet;
	GameMenu dialog;
	TileMap map;
	Renderer panel;
	Unit selectedUnit;
	Thread thread;
	/**
	 * Main loop flag; once it is false, run calls midlet.destroyApp and the thread ends.
	 */
	static boolean running = true;
	long lastFrameTime;
	public long nextFrameTime;
	static int screenHeight;
	static int screenWidth;
	byte targetColumn;
	byte targetRow;
	/**
	 * When set, the next startPlayerTurn calls advanceCampaign and then clears the flag.
	 */
	public static boolean resetOnTurnEnd = false;
	static byte campaignStep;
	static boolean exitPrompted = false;
	/**
	 * Set from outside; updateGame calls endPlayerTurn on the next frame and then clears it.
	 */
	static boolean pendingTurnEnd = false;
	/**
	 * When true, updateGame tears the current level down instead of running the turn logic.
	 */
	static boolean loadingLevel = false;
	/**
	 * Starts at 10, the loading screen state, which updateGame skips and paint draws with
	 * paintLoading.
	 */
	static byte gameState = 10;
	static byte savedState = 0;
	private static byte stateBeforePause = 0;
	public static byte pausedState = 0;
	static byte gameMode;
	static byte hardMode = 0;
	static byte campaignId = -99;
	static byte sideA = 0;
	static byte sideB = 1;
	static byte playerSide = sideA;
	static byte enemySide = sideB;
	public static Image cursorImage;
	public static Image[] buildingImages;
	public static Image[] tileImages;
	public static Image menuImage;
	public static Image americanSoldierImage;
	public static Image germanSoldierImage;
	public static Image overlayImage;
	public static Image attackOverlayImage;
	public static Image americanBazookaImage;
	public static Image americanSniperImage;
	public static Image americanMachineGunImage;
	public static Image shermanImage;
	public static Image stuartImage;
	public static Image germanBazookaImage;
	public static Image germanMachineGunImage;
	public static Image germanSniperImage;
	public static Image panzerImage;
	public static Image pumaImage;
	public static Image objectiveImage;
	public static Image rubbleImage;
	byte unitTypeCount;
	/**
	 * One flag per command in the action menu (indices 0 to 5); index 5 is always set by
	 * setUnlockedTypes.
	 */
	boolean[] unlockedTypes = new boolean[6];
	/**
	 * Index into unlockedTypes of the highlighted command; handleCommandKey runs the matching
	 * action.
	 */
	static byte selectedType;
	static int frameCount = 0;
	static int turnNumber = 1;
	private Random random = new Random(System.currentTimeMillis());
	static boolean paused = false;
	Vector pendingPath;
	public Unit pendingUnit;
	/**
	 * Every read and write of gameState goes through setState and getState, which lock on this
	 * object, because the game thread and the key event thread both change the state.
	 */
	public static final Object stateLock = new Object();
	/**
	 * Position in firstSites of the unit last returned by pickNextUnit, so repeated calls cycle
	 * forward; -1 restarts the scan at the first unit.
	 */
	private byte unitScanIndex = 0;
	Unit movingUnit;
	static boolean assetsLoaded = false;
	static boolean buildingsLoaded = false;
	static boolean mapInitialized = false;
	static byte progressTarget = 0;
	static byte progressValue = 0;
	static String loadingMessage = new String();
	static boolean tutorialMode = false;
	static int supplyPoints = 0;
	/**
	 * Consulted by hideNotify and showNotify: 3 makes hideNotify do nothing, 0 lets it suspend,
	 * and showNotify moves it on to 1 or back to 0.
	 */
	static byte screenMode = 3;
	/**
	 * While true, run skips updates and painting, and paint shows only the splash and a continue
	 * prompt.
	 */
	boolean suspended;
	boolean enemyTurnStarted;
	public static Unit aiActiveUnit;
	private Unit bestTarget;
	Vector pathToTarget;
	/**
	 * Path length claimed by an AI unit for each entry of map.units during one enemy turn; 0 means
	 * unclaimed. Allocated in beginEnemyTurn and cleared in endEnemyTurn.
	 */
	byte[] objectivePathLengths;
	
	public BattleCanvas(Mid midlet)
	{
		// Passing false to GameCanvas keeps normal key events, so keyPressed receives every key
		// press.
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		// Layout uses these fixed dimensions, not the real canvas size reported by the device.
		BattleCanvas.screenHeight = 204;
		BattleCanvas.screenWidth = 176;
		// State 5 makes updateGame return at once and makes paint draw only the menu dialog until
		// a level starts.
		setState((byte)5);
	}

	private boolean loadCoreImages()
	{
		try
		{
			// The target of 23 equals the number of tickLoading calls below; tickLoading restores
			// the previous state only when the count reaches the target, so adding or removing an
			// image means changing this number too.
			BattleCanvas.showLoadingScreen(Strings.loadingText, (byte)23);
			BattleCanvas.tileImages = new Image[7];
			BattleCanvas.tileImages[0] = Mid.loadImage("/baseTiles.png");
			tickLoading();
			BattleCanvas.tileImages[1] = Mid.loadImage("/grassdirtTiles.png");
			tickLoading();
			BattleCanvas.tileImages[2] = Mid.loadImage("/concdirtTiles.png");
			tickLoading();
			BattleCanvas.tileImages[3] = Mid.loadImage("/waterTiles.png");
			tickLoading();
			BattleCanvas.tileImages[4] = Mid.loadImage("/fieldgrassTiles.png");
			tickLoading();
			BattleCanvas.tileImages[5] = Mid.loadImage("/watergrassTiles.png");
			tickLoading();
			BattleCanvas.tileImages[6] = Mid.loadImage("/roadstrip.png");
			tickLoading();
			BattleCanvas.cursorImage = Mid.loadImage("/cursorStrip.png");
			tickLoading();
			BattleCanvas.overlayImage = Mid.loadImage("/overlay.png");
			tickLoading();
			BattleCanvas.attackOverlayImage = Mid.loadImage("/attackoverlay.png");
			tickLoading();
			BattleCanvas.objectiveImage = Mid.loadImage("/objectivestrip.png");
			tickLoading();
			BattleCanvas.americanSoldierImage = Mid.loadImage("/americanSoldier.png");
			tickLoading();
			BattleCanvas.germanSoldierImage = Mid.loadImage("/germanSoldier.png");
			tickLoading();
			BattleCanvas.americanBazookaImage = Mid.loadImage("/americanBazooka.png");
			tickLoading();
			BattleCanvas.germanBazookaImage = Mid.loadImage("/germanBazooka.png");
			tickLoading();
			BattleCanvas.germanMachineGunImage = Mid.loadImage("/germanMachineGun.png");
			tickLoading();
			BattleCanvas.germanSniperImage = Mid.loadImage("/germanSniper.png");
			tickLoading();
			BattleCanvas.americanSniperImage = Mid.loadImage("/americanSniper.png");
			tickLoading();
			BattleCanvas.shermanImage = Mid.loadImage("/sherman.png");
			tickLoading();
			BattleCanvas.panzerImage = Mid.loadImage("/panzer.png");
			tickLoading();
			BattleCanvas.americanMachineGunImage = Mid
					.loadImage("/americanMachineGun.png");
			tickLoading();
			BattleCanvas.stuartImage = Mid.loadImage("/stuart.png");
			tickLoading();
			BattleCanvas.pumaImage = Mid.loadImage("/puma.png");
			tickLoading();
			// Set only after every image has loaded; if a load fails, the method returns false and
			// startLevel tries again on the next level start.
			BattleCanvas.assetsLoaded = true;
			return true;
		}
		catch (OutOfMemoryError error)
		{
			return false;
		}
		catch (Throwable error)
		{
			return false;
		}
	}

	private boolean loadBuildingImages()
	{
		// Building images are loaded only once per run; later levels reuse them.
		if (BattleCanvas.buildingsLoaded)
		{
			return true;
		}
		try
		{
			BattleCanvas.buildingImages = new Image[25];
			// 26 ticks follow: one for each of the 25 slots and one for the rubble image.
			BattleCanvas.showLoadingScreen(Strings.loadingText, (byte)26);
			BattleCanvas.buildingImages[0] = Mid.loadImage("/townhouseStrip.png");
			tickLoading();
			BattleCanvas.buildingImages[1] = Mid.loadImage("/cratermed.png");
			tickLoading();
			// Some slots are deliberately left null, so code that draws buildingImages by index
			// must cope with a missing image.
			BattleCanvas.buildingImages[2] = null;
			tickLoading();
			BattleCanvas.buildingImages[3] = Mid.loadImage("/hedgebottom.png");
			tickLoading();
			BattleCanvas.buildingImages[4] = null;
			tickLoading();
			BattleCanvas.buildingImages[5] = Mid.loadImage("/hedgetop.png");
			tickLoading();
			BattleCanvas.buildingImages[6] = Mid.loadImage("/treemany.png");
			tickLoading();
			BattleCanvas.buildingImages[7] = Mid.loadImage("/cafeStrip.png");
			tickLoading();
			BattleCanvas.buildingImages[8] = Mid.loadImage("/churchStrip1.png");
			tickLoading();
			BattleCanvas.buildingImages[9] = Mid.loadImage("/churchStrip2.png");
			tickLoading();
			BattleCanvas.buildingImages[10] = Mid.loadImage("/townhall1.png");
			tickLoading();
			BattleCanvas.buildingImages[11] = Mid.loadImage("/townhall2.png");
			tickLoading();
			BattleCanvas.buildingImages[12] = Mid.loadImage("/townhall3.png");
			tickLoading();
			BattleCanvas.buildingImages[13] = Mid.loadImage("/townhall4.png");
			tickLoading();
			BattleCanvas.buildingImages[14] = null;
			tickLoading();
			BattleCanvas.buildingImages[15] = Mid.loadImage("/hedgeleft.png");
			tickLoading();
			BattleCanvas.buildingImages[16] = Mid.loadImage("/townhouse2Strip.png");
			tickLoading();
			BattleCanvas.buildingImages[17] = null;
			tickLoading();
			BattleCanvas.buildingImages[18] = Mid.loadImage("/factory2Strip.png");
			tickLoading();
			BattleCanvas.buildingImages[19] = Mid.loadImage("/aaStrip.png");
			tickLoading();
			BattleCanvas.buildingImages[20] = null;
			tickLoading();
			BattleCanvas.buildingImages[21] = Mid.loadImage("/pillboxStrip.png");
			tickLoading();
			BattleCanvas.buildingImages[22] = null;
			tickLoading();
			BattleCanvas.buildingImages[23] = null;
			tickLoading();
			BattleCanvas.buildingImages[24] = Mid.loadImage("/crateStrip.png");
			tickLoading();
			BattleCanvas.rubbleImage = Mid.loadImage("/rubble.png");
			tickLoading();
			BattleCanvas.buildingsLoaded = true;
			return true;
		}
		catch (OutOfMemoryError error)
		{
			return false;
		}
		catch (Throwable error)
		{
			return false;
		}
	}

	public final void run()
	{
		// nextFrameTime is a schedule that moves forward 40 ms each frame, so a slow frame is not
		// added to the next one; the sleep only waits out whatever time is left.
		nextFrameTime = System.currentTimeMillis();
		while (true)
		{
			if (!suspended)
			{
				try
				{
					lastFrameTime = System.currentTimeMillis();
					if (lastFrameTime < nextFrameTime)
					{
						Thread.sleep(nextFrameTime - lastFrameTime);
					}
					updateGame();
					// one frame every 40 ms; painting is skipped when running behind
					nextFrameTime += 40L;
					// If updating took the frame past its deadline, painting is skipped so the
					// logic can catch up with the schedule.
					if (System.currentTimeMillis() <= nextFrameTime)
					{
						if (panel != null)
						{
							// The panel is updated only on frames that are painted.
							panel.update();
						}
						repaint();
						serviceRepaints();
					}
				} catch (OutOfMemoryError error) {
				}
				catch (Throwable error)
				{
					error.printStackTrace();
				}
			}
			// Checked even while suspended, so stopLoop still ends the application from a
			// suspended state.
			if (!running)
			{
				midlet.destroyApp(true);
				return;
			}
		}
	}

	protected final void hideNotify()
	{
		byte state = getState();
		// With screenMode 3, hiding the canvas has no effect.
		if (screenMode == 3)
		{
			return;
		}
		else
		{
			switch (state)
			{
				// States 5 and 6 draw menus, so hiding the canvas there does not suspend the game.
				case 5:
				case 6:
					break;
				default:
					if (screenMode == 0)
					{
						// Suspending stops update and paint in run until keyPressed clears the
						// flag.
						suspended = true;
						return;
					}

			}
		}
	}

	protected final void showNotify()
	{
		// Restarts the menu's frame clock from the current time, so the time spent hidden is not
		// counted as elapsed when menuState is 99.
		if (dialog != null && GameMenu.menuState == 99)
		{
			dialog.lastFrameTime = System.currentTimeMillis();
		}
		try
		{
			// The first call only arms pendingExit; the screenMode handling applies from the
			// second call on.
			if (!midlet.pendingExit)
			{
				midlet.pendingExit = true;
			}
			else if (getState() == 15)
			{
				if (BattleCanvas.screenMode == 0)
				{
					// In state 15 with screenMode 0, a resume dialog is shown and screenMode
					// becomes 1; with screenMode 2, the state saved in pausedState is restored.
					GameMenu.showDialog(Strings.resumeTitle, Strings.resumeTitle + " " + Strings.resumeHint);
					BattleCanvas.screenMode = 1;
				}
				else if (BattleCanvas.screenMode == 2)
				{
					setState(pausedState);
					BattleCanvas.screenMode = 0;
				}
			}
		}
		catch (OutOfMemoryError error) {
			
		}
		catch (Throwable error)
		{
			
		}
	}

	private void updateGame()
	{
		try
		{
			byte state = getState();
			// Menu (5), loading (10) and state 15 screens need no game logic; their input is
			// handled by keyPressed.
			if (state == 5 || state == 10 || state == 15)
			{
				return;
			}
			if (paused)
			{
				return;
			}
			if (pendingTurnEnd)
			{
				endPlayerTurn();
				pendingTurnEnd = false;
			}
			// GameMenu.hardMode, not the local hardMode byte, stops the turn logic here.
			if (GameMenu.hardMode)
			{
				return;
			}
			if (!loadingLevel)
			{
				// Without a teardown request, only state 7 does work: each frame moves at most one
				// enemy unit.
				switch (getState())
				{
					case 0:
					default:
						return;
					case 7:
						try
						{
							// runAiStep returns true when a unit acted; the view then follows it.
							// A false return means no enemy unit is left to act, so the turn
							// passes back to the player.
							if (runAiStep())
							{
								movingUnit = aiActiveUnit;
								panel.focusOn(movingUnit);
							}
							else
							{
								endEnemyTurn();
							}
						}
						catch (Throwable error) {}

						return;
				}
			}
			else
			{
				try
				{
					// Teardown of a finished level: the loading screen with a target of 1 is
					// shown, and the single tickLoading at the end restores the state that was
					// current before it.
					setState((byte)5);
					showLoadingScreen(Strings.exitingText, (byte)1);
					if (map != null)
					{
						// getSupplyRating may double supplyPoints in hard mode, so it must run
						// before resultSupply is read; resultSupply then holds the doubled value.
						GameMenu.resultRating = getSupplyRating();
						GameMenu.resultSupply = supplyPoints;
						map.dispose();
						map = null;
						if (pendingUnit != null)
						{
							pendingUnit.release();
							pendingUnit = null;
						}
					}
					if (panel != null)
					{
						panel.dispose();
						panel = null;
					}
					// Asks the VM to reclaim the disposed map and renderer before the menu
					// allocates its own images.
					System.gc();
					if (GameMenu.saveOnExit)
					{
						// saveOnExit picks which menu follows the level: menu 7 if set, otherwise
						// menu 0.
						GameMenu.showMenu((byte)7);
					}
					else
					{
						GameMenu.showMenu((byte)0);
					}
					loadingLevel = false;
					GameMenu.saveOnExit = false;
					GameMenu.levelRunning = false;
					tickLoading();
				}
				catch (Exception error)
				{
					error.printStackTrace();
					// A teardown failure ends the main loop and with it the application.
					stopLoop();
				}
			}
		}
		catch (Throwable error) {}
	}

	public final void paint(Graphics g)
	{
	try
	{
		// Suspended screen: black fill, centred splash and continue prompt, with no game layers.
		if (suspended)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(GameMenu.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			GameMenu.paintSuspended(g);
			GameMenu.paintCommandBar(g, Strings.continueLabel, false);
			return;
		}
		// Counts painted frames only; frames skipped in run do not increment it.
		frameCount++;
		// Each state draws its own stack of layers, terrain first so units, cursor and overlays
		// draw on top. State 2 adds the action menu, state 4 the overview, and state 7 (enemy
		// turn) shows only terrain and units.
		switch (getState())
		{
			case 0:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintCursor(g);
				panel.paintHighlights(g);
				panel.paintInfoBar(g);
				panel.paintStatusBar(g);
				panel.paintSoftkeys(g);
				break;
			case 1:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintCursor(g);
				panel.paintHighlights(g);
				panel.paintInfoBar(g);
				panel.paintStatusBar(g);
				panel.paintSoftkeys(g);
				break;
			case 2:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintCursor(g);
				panel.paintHighlights(g);
				panel.paintStatusBar(g);
				panel.paintSoftkeys(g);
				panel.paintActionMenu(g);
				break;
			case 3:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintCursor(g);
				panel.paintHighlights(g);
				panel.paintInfoBar(g);
				panel.paintStatusBar(g);
				panel.paintSoftkeys(g);
				break;
			case 4:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintOverview(g);
				break;
			case 10:
				paintLoading(g);
				break;
			case 15:
				g.setClip(0, 0, screenWidth, screenHeight);
	            g.setColor(0, 0, 0);
	            g.fillRect(0, 0, screenWidth, screenHeight);
	            g.drawImage(GameMenu.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				GameMenu.paintCommandBar(g, Strings.continueLabel, false);
				break;
			case 7:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				break;
			case 8:
			case 9:
				panel.paintTerrain(g);
				panel.paintUnits(g);
				panel.paintCursor(g);
				break;
			// Menu states return here, so the message, pause and dialog overlays below are never
			// drawn over a menu.
			case 5:
			case 6:
				if (dialog != null)
				{
					dialog.paintScreen(g);
				}
				return;
		}
		if (panel != null && panel.messageShown)
		{
			panel.paintMessage(g);
		}
		// The pause overlay centres menuImage and writes the mission name, or the tutorial title,
		// just above it.
		if (paused && getState() != 15)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			if (tutorialMode)
			{
				Mid.smallFont.drawHCentered(g, Strings.tutorialTitle.toUpperCase(), screenWidth >> 1, (screenHeight >> 1) - (menuImage.getHeight() >> 1) - Mid.smallFont.lineHeight - 2);
			}
			else
			{
				Mid.smallFont.drawHCentered(g, BattleCanvas.getRankName(gameMode), screenWidth >> 1, (screenHeight >> 1) - (menuImage.getHeight() >> 1) - Mid.smallFont.lineHeight - 2);
			}
		}
		// A dialog is drawn last so it covers the map; state 6 skips the extra overlay and the
		// command bar.
		if (GameMenu.dialogShown)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			GameMenu.paintDialog(g);
			if (getState() != 6)
			{
				if (getState() != 15)
				{
					Renderer.paintDialogOverlay(g);
				}
				GameMenu.paintCommandBar(g, Strings.continueLabel, false);
			}
		}
	}
	catch (Throwable error) {
		
	}
	}

	private void attackTarget(Unit attacker, Tile target)
	{
		// The pending list is cleared first so that, after the attack, it holds only what this
		// attack added.
		map.pendingPath.removeAllElements();
		attacker.attackUnit(target);
		map.refresh();
	}

	private void attackUnit(Unit attacker, Unit defender)
	{
		try
		{
			map.pendingPath.removeAllElements();
			// wasAttacked is set by planMove for a move-then-fire order; in that case the attacker
			// engages from the last cell of its path instead of its current one.
			if (!attacker.wasAttacked)
			{
				attacker.attackOther(defender);
			}
			else
			{
				// A path entry is a flat cell index: column = index % width and row = index /
				// width, e.g. width 10 and cell 23 give column 3, row 2.
				attacker.engage(defender, (byte)(attacker.path[attacker.path.length - 1] % map.width),
						(byte)(attacker.path[attacker.path.length - 1] / map.width));
			}
			// Every unit left in pendingPath by the attack is passed to onSiteRemoved before the
			// map refreshes.
			for (int index = 0; index < map.pendingPath.size(); ++index)
			{
				Unit removed = (Unit)map.pendingPath.elementAt(index);
				map.onSiteRemoved(removed);
			}
			map.refresh();
		}
		catch (Throwable error) {}
	}

	protected final void keyPressed(int key)
	{
		try
		{
			// While suspended, only key codes -20, 53 and -22 resume; every other key is ignored.
			if (suspended)
			{
				if (key == -20 || key == 53)
				{
					suspended = false;
				}
				else if (key == -22)
				{
					suspended = false;
				}
				if (dialog != null && GameMenu.menuState == 99)
				{
					dialog.lastFrameTime = System.currentTimeMillis();
				}
				return;
			}
			// An open dialog takes every key before any state handling.
			if (GameMenu.dialogShown)
			{
				GameMenu.dialogKeyPressed(key);
				return;
			}
			if (getState() == 15)
			{
				return;
			}
			// KEY_POUND toggles pause except in the menu, enemy turn and overview states, where
			// the key goes on to the state handlers.
			if (key == KEY_POUND && getState() != 5 && getState() != 6 && getState() != 7 && getState() != 4)
			{
				togglePause();
				return;
			}
			if (paused)
			{
				return;
			}
			// The remaining keys go to the handler of the current state; states without a case
			// ignore input.
			switch (getState())
			{
				case 0:
					handleIdleKey(key);
					break;
				case 1:
					handleMoveKey(key);
					break;
				case 2:
					handleCommandKey(key);
					break;
				case 3:
					handleFireKey(key);
					break;
				case 5:
				case 6:
					if (dialog != null)
					{
						dialog.handleKey(key);
					}
			}
		}
		catch (OutOfMemoryError error)
		{
		}
		catch (Throwable error)
		{
		}
	}

	private boolean handleCameraKey(int movement)
	{
		// Returns true when the key moved the cursor. KEY_NUM2 and code -1 move it along Y with
		// false, KEY_NUM8 and -6 along Y with true, KEY_NUM4 and -2 along X with false, KEY_NUM6
		// and -5 along X with true.
		if (movement != KEY_NUM2 && movement != -1)
		{
			if (movement != KEY_NUM8 && movement != -6)
			{
				if (movement != KEY_NUM4 && movement != -2)
				{
					if (movement == KEY_NUM6 || movement == -5)
					{
						panel.moveCursorX(true);
						return true;
					}
					return false;
				}
				panel.moveCursorX(false);
				return true;
			}
			panel.moveCursorY(true);
			return true;
		}
		panel.moveCursorY(false);
		return true;
	}

	private void handleIdleKey(int movement)
	{
		if (!handleCameraKey(movement))
		{
			if (movement == -22)
			{
				// Key -22 shows the quit prompt while the minimap is not built; otherwise the
				// player's turn ends.
				if (!Renderer.minimapBuilt)
				{
					exitPrompted = true;
					GameMenu.showChoiceDialog(Strings.quitQuestion + "?", Strings.quitMessage, false);
					return;
				}
				endPlayerTurn();
				return;
			}
			if (movement == 53 || movement == -20)
			{
				selectedUnit = panel.getBuildingAt();
				if (selectedUnit != null)
				{
					// A unit that has already acted this turn cannot be selected again. An
					// available one gets its reach and targets computed before the move state,
					// because handleMoveKey reads path and targets.
					if (!selectedUnit.ready)
					{
						selectedUnit.computeReachable();
						selectedUnit.computeTargets();
						setState((byte)1);
						panel.showMessage(Strings.unitSelectedText, 2L);
					}
					else
					{
						selectedUnit = null;
						panel.showMessage(Strings.unitDoneText, 2L);
					}
				}
			}
			if (movement == -21)
			{
				setPausedState(true);
				return;
			}
			if (movement == KEY_STAR)
			{
				selectNextUnit(true);
				return;
			}
		}
	}

	private void handleMoveKey(int movement)
	{
		if (!handleCameraKey(movement))
		{
			if (movement != 53 && movement != -20)
			{
				if (movement == -22)
				{
					cancelAction();
					return;
				}
				if (movement == -21)
				{
					setPausedState(true);
					return;
				}
			}
			else
			{
				targetColumn = panel.cursorX;
				targetRow = panel.cursorY;
				// setPath leaves path null when the cursor cell cannot be reached, and each
				// fallback branch below covers one reason for that.
				selectedUnit.setPath(targetColumn, targetRow);
				if (selectedUnit.path != null)
				{
					// setUnlockedTypes must come before unlockType, because unlockType does
					// nothing outside state 2 and setUnlockedTypes is what enters it.
					setUnlockedTypes(new byte[]{0});
					if (selectedUnit.isNotHealer())
					{
						// Command 2 is offered only when something can be reached from the chosen
						// destination.
						pendingPath = map.getReachable(selectedUnit, targetColumn, targetRow, true);
						if (pendingPath != null && pendingPath.size() != 0)
						{
							unlockType((byte)2);
						}
					}
					panel.showMessage(Strings.chooseActionText, 2L);
				}
				else if (selectedUnit.column == targetColumn && selectedUnit.row == targetRow)
				{
					setUnlockedTypes(new byte[]{4});
					panel.showMessage(Strings.chooseActionText, 2L);
				}
				else if (map.getOpponentSite(targetColumn, targetRow) != null)
				{
					panel.showMessage(Strings.tileOccupiedText, 2L);
				}
				else
				{
					// The cursor is checked against each target; a unit target also offers command
					// 3 when canAct is true, any other tile only command 1.
					for (int index = 0; index < selectedUnit.targets.size(); ++index)
					{
						Tile target = (Tile)selectedUnit.targets.elementAt(index);
						byte column = target.column;
						byte row = target.row;
						if (target instanceof Unit)
						{
							Unit targetUnit = (Unit)target;
							if (column == targetColumn && row == targetRow)
							{
								if (targetUnit.canAct())
								{
									setUnlockedTypes(new byte[]{1, 3});
								}
								else
								{
									setUnlockedTypes(new byte[]{1});
								}
								panel.showMessage(Strings.chooseActionText, 2L);
								return;
							}
						}
						else if (column == targetColumn && row == targetRow)
						{
							setUnlockedTypes(new byte[]{1});
							panel.showMessage(Strings.chooseActionText, 2L);
							return;
						}
					}
					panel.showMessage(Strings.invalidTargetText, 2L);
				}
			}
		}
	}

	private void handleCommandKey(int movement)
	{
		// Keys -2 and 52 step back through the unlocked commands, -5 and 54 step forward, and -20
		// or 53 run the highlighted one.
		if (movement != -2 && movement != 52)
		{
			if (movement != -5 && movement != 54)
			{
				if (movement == -22)
				{
					cancelAction();
					return;
				}
				if (movement != -20 && movement != 53)
				{
					if (movement == -21)
					{
						setPausedState(true);
						return;
					}
				}
				else
				{
					// Highlights are cleared before every command, so no command leaves stale
					// range overlays behind.
					panel.clearHighlights();
					switch (selectedType)
					{
						case 0:
							finishUnit(selectedUnit);
							return;
						case 1:
							performAction(selectedUnit, panel.getTargetTile());
							return;
						case 2:
							planMove(selectedUnit);
							return;
						case 3:
							engageUnit(selectedUnit, panel.getUnitAtCursor());
							return;
						case 4:
							deselectUnit(selectedUnit);
							return;
						case 5:
							cancelAction();
							return;
						default:
							return;
					}
				}
			}
			else
			{
				selectNextCommand();
			}
		}
		else
		{
			selectPrevCommand();
		}
	}

	private void handleFireKey(int movement)
	{
		if (!handleCameraKey(movement))
		{
			if (movement == -20 || movement == 53)
			{
				// In this state targets holds what planMove computed from the destination, so only
				// those units can be confirmed.
				Unit targetUnit = panel.getUnitAtCursor();
				if (targetUnit == null)
				{
					panel.showMessage(Strings.noTargetText, 2L);
					return;
				}
				if (selectedUnit.targets.contains(targetUnit))
				{
					setUnlockedTypes(new byte[]{1});
					panel.showMessage(Strings.chooseActionText, 2L);
				}
				else
				{
					panel.showMessage(Strings.invalidTargetText, 2L);
				}
			}
			if (movement == -22)
			{
				cancelAction();
				return;
			}
			if (movement == -21)
			{
				setPausedState(true);
				return;
			}
		}
	}

	public final void startGame()
	{
		try
		{
			// The main menu is the first dialog; the thread starts even when building it fails,
			// and the failure then ends the loop at once.
			dialog = new MainMenu(midlet, BattleCanvas.screenWidth, BattleCanvas.screenHeight, false);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			stopLoop();
		}
		thread = new Thread(this);
		// running is set to true before the thread starts, because a previous stopLoop may have
		// left it false.
		running = true;
		thread.start();
	}

	private static void stopLoop()
	{
		running = false;
	}

	// Flood fills movement costs from (col, row): -1 is unvisited, -128 impassable
	public final byte[] computeMoveCosts(byte col, byte row, Unit unit)
	{
		// Cost grid indexed column + row * width; -1 marks an unvisited cell and -128 a blocked
		// one.
		byte[] costs = new byte[map.width * map.height];
		for (int index = 0; index < costs.length; ++index)
		{
			costs[index] = -1;
		}
		for (int index = 0; index < costs.length; ++index)
		{
			// The listed tile type values are always impassable.
			byte tileType = map.tiles[index];
			switch (tileType)
			{
				case 4:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
					costs[index] = -128;
					break;
				default:
					break;
			}
		}
		// Set before occupied cells are marked so the moving unit's own cell stays open at cost 0.
		costs[col + row * map.width] = 0;
		Enumeration sites = map.firstSites.elements();
		while (sites.hasMoreElements())
		{
			Unit site = (Unit)sites.nextElement();
			// Every other unit of either side blocks its cell.
			if (site.column != col || site.row != row)
			{
				costs[site.column + site.row * map.width] = -128;
			}
		}
		sites = map.secondSites.elements();
		while (sites.hasMoreElements())
		{
			Unit site = (Unit)sites.nextElement();
			if (site.column != col || site.row != row)
			{
				costs[site.column + site.row * map.width] = -128;
			}
		}
		// For units whose getKind is 1, each tileInfos entry that is not ranged is blocked as
		// well.
		if (unit.getKind() == 1)
		{
			sites = map.tileInfos.elements();
			while (sites.hasMoreElements())
			{
				Tile info = (Tile)sites.nextElement();
				if (!info.isRanged())
				{
					costs[info.column + info.row * map.width] = -128;
				}
			}
		}
		// Upper bound on the search: the farther horizontal edge distance plus the farther
		// vertical one. E.g. width 5, height 4, start (1,2) gives 4 + 2 = 6, so only cells at
		// costs 0 to 5 are expanded.
		byte maxDistance = 0;
		byte columnsRight = (byte)(map.width - col);
		byte rowsBelow = (byte)(map.height - row);
		if (columnsRight > col)
		{
			maxDistance += columnsRight;
		}
		else
		{
			maxDistance += col;
		}
		if (rowsBelow > row)
		{
			maxDistance += rowsBelow;
		}
		else
		{
			maxDistance += row;
		}
		// Bucketed flood fill: each pass expands cells whose cost equals distance exactly, so
		// every cell is expanded once in increasing cost order, much like Dijkstra's algorithm
		// with byte-sized costs.
		for (int distance = 0; distance < maxDistance; ++distance)
		{
			for (int cell = 0; cell < costs.length; ++cell)
			{
				if (costs[cell] == distance)
				{
					byte stepCost;
					// Edge columns check only their one horizontal neighbour so the index never
					// wraps into the adjacent row.
					if (cell % map.width == 0)
					{
						// Entering a neighbour costs 1 unless tileInfos holds that cell, keyed as
						// column | row << 8; then its moveCost is used.
						stepCost = 1;
						if (costs[cell + 1] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell + 1) % map.width) | ((cell + 1) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							// A neighbour is updated when unvisited or when this route is cheaper;
							// blocked cells (-128) are never overwritten.
							if (costs[cell + 1] > distance + stepCost || costs[cell + 1] == -1)
							{
								costs[cell + 1] = (byte)(distance + stepCost);
							}
						}
					}
					else if (cell % map.width == map.width - 1)
					{
						stepCost = 1;
						if (costs[cell - 1] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell - 1) % map.width) | ((cell - 1) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell - 1] > distance + stepCost || costs[cell - 1] == -1)
							{
								costs[cell - 1] = (byte)(distance + stepCost);
							}
						}
					}
					else
					{
						stepCost = 1;
						if (costs[cell + 1] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell + 1) % map.width) | ((cell + 1) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell + 1] > distance + stepCost || costs[cell + 1] == -1)
							{
								costs[cell + 1] = (byte)(distance + stepCost);
							}
						}
						stepCost = 1;
						if (costs[cell - 1] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell - 1) % map.width) | ((cell - 1) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell - 1] > distance + stepCost || costs[cell - 1] == -1)
							{
								costs[cell - 1] = (byte)(distance + stepCost);
							}
						}
					}
					// Same relaxation vertically; the top and bottom rows check only the neighbour
					// inside the grid.
					if (cell / map.width == 0)
					{
						stepCost = 1;
						if (costs[cell + map.width] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell + map.width) % map.width) | ((cell + map.width) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell + map.width] > distance + stepCost || costs[cell + map.width] == -1)
							{
								costs[cell + map.width] = (byte)(distance + stepCost);
							}
						}
					}
					else if (cell / map.width == map.height - 1)
					{
						stepCost = 1;
						if (costs[cell - map.width] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell - map.width) % map.width) | ((cell - map.width) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell - map.width] > distance + stepCost || costs[cell - map.width] == -1)
							{
								costs[cell - map.width] = (byte)(distance + stepCost);
							}
						}
					}
					else
					{
						stepCost = 1;
						if (costs[cell + map.width] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell + map.width) % map.width) | ((cell + map.width) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell + map.width] > distance + stepCost || costs[cell + map.width] == -1)
							{
								costs[cell + map.width] = (byte)(distance + stepCost);
							}
						}
						stepCost = 1;
						if (costs[cell - map.width] != -128)
						{
							Object info;
							if ((info = (Tile)map.tileInfos.get(new Integer(((cell - map.width) % map.width) | ((cell - map.width) / map.width) << 8))) != null)
							{
								stepCost = ((Tile)info).moveCost;
							}
							if (costs[cell - map.width] > distance + stepCost || costs[cell - map.width] == -1)
							{
								costs[cell - map.width] = (byte)(distance + stepCost);
							}
						}
					}
				}
			}
		}
		return costs;
	}

	/**
	 * Returns the cells of a cheapest route ending at the destination, or null when the cell is
	 * blocked or unvisited; it throws for coordinates outside the map.
	 */
	public final int[] findPath(byte[] moveCosts, byte destinationColumn, byte destinationRow) throws Exception
	{
		if (destinationColumn >= 0 && destinationColumn < map.width)
		{
			if (destinationRow >= 0 && destinationRow < map.height)
			{
				byte steps;
				if ((steps = moveCosts[destinationColumn + destinationRow * map.width]) != -128 && steps != -1)
				{
					int[] path;
					(path = new int[steps])[steps - 1] = destinationColumn + destinationRow * map.width;
					for (int step = steps - 1; step > 0; --step)
					{
						int cell = path[step];
						int cellColumn = cell % map.width;
						int cellRow = cell / map.width;
						boolean found = false;
						// Tries costs from 0 upward, so the neighbour with the lowest cost wins;
						// for each cost, horizontal neighbours are checked before vertical ones.
						for (byte cost = 0; cost < moveCosts[cell]; ++cost)
						{
							if (cellColumn == 0)
							{
								if (moveCosts[cell + 1] == cost)
								{
									path[step - 1] = cell + 1;
									found = true;
									break;
								}
							}
							else if (cellColumn == map.width - 1)
							{
								if (moveCosts[cell - 1] == cost)
								{
									path[step - 1] = cell - 1;
									found = true;
									break;
								}
							}
							else
							{
								if (moveCosts[cell + 1] == cost)
								{
									path[step - 1] = cell + 1;
									found = true;
									break;
								}

								if (moveCosts[cell - 1] == cost)
								{
									path[step - 1] = cell - 1;
									found = true;
									break;
								}
							}
							if (cellRow == 0)
							{
								if (moveCosts[cell + map.width] == cost)
								{
									path[step - 1] = cell + map.width;
									found = true;
									break;
								}
							}
							else if (cellRow == map.height - 1)
							{
								if (moveCosts[cell - map.width] == cost)
								{
									path[step - 1] = cell - map.width;
									found = true;
									break;
								}
							}
							else
							{
								if (moveCosts[cell + map.width] == cost)
								{
									path[step - 1] = cell + map.width;
									found = true;
									break;
								}

								if (moveCosts[cell - map.width] == cost)
								{
									path[step - 1] = cell - map.width;
									found = true;
									break;
								}
							}
						}
						// Only the start cell, at cost 0, has no cheaper neighbour, so once the
						// walk reaches it the remaining lower slots repeat that cell. With uniform
						// cost 1 the start is left out: a destination at cost 3 yields three cells
						// at costs 1, 2, 3.
						if (!found)
						{
							path[step - 1] = path[step];
						}
					}
					return path;
				}
				return null;
			}
			throw new Exception("illegal destinationRow(" + destinationRow + ")  value");
		}
		throw new Exception("illegal destinationColumn (" + destinationColumn + ") value");
	}

	/**
	 * Disposes the map and drops the midlet and the shared image references used by the level.
	 */
	public final void releaseResources()
	{
		if (map != null)
		{
			map.dispose();
			map = null;
		}
		midlet = null;
		buildingImages = null;
		cursorImage = null;
		americanSoldierImage = null;
		germanSoldierImage = null;
		overlayImage = null;
		attackOverlayImage = null;
		objectiveImage = null;
	}

	private void setUnlockedTypes(byte[] unlockedTypes)
	{
		byte index;
		for (index = 0; index < 6; ++index)
		{
			this.unlockedTypes[index] = false;
		}
		// Each listed index must be below 6 and appear once, and index 5 must not be listed, since
		// the count below assumes exactly one extra entry.
		for (index = 0; index < unlockedTypes.length; ++index)
		{
			this.unlockedTypes[unlockedTypes[index]] = true;
		}
		// Command 5 is always on, so every action menu has a way out.
		this.unlockedTypes[5] = true;
		// E.g. {1, 3} sets flags 1, 3 and 5 and a count of 3; the default choice is then 1.
		this.unitTypeCount = (byte)(unlockedTypes.length + 1);
		this.getCurrentUnlocksSelect();
		setState((byte)2);
	}

	private void unlockType(byte type)
	{
		// Only acts while the action menu is open, and it ignores duplicates so the count stays
		// exact.
		if (getState() != 2)
		{
			return;
		}
		if (type < 6 && !this.unlockedTypes[type])
		{
			this.unlockedTypes[type] = true;
			++this.unitTypeCount;
			this.getCurrentUnlocksSelect();
		}
	}

	private void getCurrentUnlocksSelect()
	{
		// Command 2 is highlighted by default whenever it is unlocked; otherwise the lowest
		// unlocked index is.
		if (this.unlockedTypes[2])
		{
			selectedType = 2;
			return;
		}
		for (int index = 0; index < this.unlockedTypes.length; ++index)
		{
			if (this.unlockedTypes[index])
			{
				selectedType = (byte)index;
				return;
			}
		}
	}

	private void selectPrevCommand()
	{
		// With a single unlocked command there is nothing to step to, so nothing changes.
		if (this.unitTypeCount > 1)
		{
			byte candidate = selectedType;
			boolean searching = true;
			while (searching)
			{
				// Searches downward with wrap-around: below 0 the candidate resets to 6, so the
				// next pass tests 5, which is always unlocked, so the loop ends.
				if (--candidate >= 0)
				{
					if (this.unlockedTypes[candidate])
					{
						selectedType = candidate;
						searching = false;
					}
				}
				else
				{
					candidate = (byte)this.unlockedTypes.length;
					searching = true;
				}
			}
			return;
		}
	}

	private void selectNextCommand()
	{
		if (this.unitTypeCount > 1)
		{
			byte candidate = selectedType;
			boolean searching = true;
			while (searching)
			{
				// Searches upward with wrap-around: past 5 the candidate becomes -1, so the next
				// test is 0.
				if (++candidate < this.unlockedTypes.length)
				{
					if (this.unlockedTypes[candidate])
					{
						selectedType = candidate;
						searching = false;
					}
				}
				else
				{
					candidate = -1;
					searching = true;
				}
			}
			return;
		}
	}

	public final void endPlayerTurn()
	{
		// Player units that have not acted are closed off before the turn passes.
		Enumeration sites = map.firstSites.elements();
		while (sites.hasMoreElements())
		{
			Unit unit = (Unit)sites.nextElement();
			if (!unit.ready)
			{
				unit.markDone();
			}
		}
		++turnNumber;
		// Each player turn costs one supply point, which lowers the final rating from
		// getSupplyRating.
		--supplyPoints;
		beginEnemyTurn();
		Renderer.minimapBuilt = false;
	}

	private void endEnemyTurn()
	{
		// Enemy units that did not act are closed off before the player's turn begins.
		Enumeration sites = map.secondSites.elements();
		while (sites.hasMoreElements())
		{
			Unit unit = (Unit)sites.nextElement();
			if (!unit.ready)
			{
				unit.markDone();
			}
		}
		// The objective claims belong to a single enemy turn, so they are dropped here.
		objectivePathLengths = null;
		aiActiveUnit = null;
		startPlayerTurn();
	}

	private void startPlayerTurn()
	{
		Enumeration sites = map.firstSites.elements();
		while (sites.hasMoreElements())
		{
			Unit unit = (Unit)sites.nextElement();
			unit.resetTurn();
		}
		// The cursor starts on the first player unit that can still act.
		Unit firstUnit = pickNextUnit(true);
		panel.focusOn(firstUnit);
		setState((byte)0);
		panel.refreshView();
		panel.clearHighlights();
		if (!tutorialMode)
		{
			panel.showMessage(Strings.turnText + " " + turnNumber, 4L);
		}
		Renderer.minimapBuilt = false;
		// advanceCampaign must run after the state is set to 0, because it saves the current state
		// before opening menu 10.
		if (resetOnTurnEnd)
		{
			advanceCampaign();
			resetOnTurnEnd = false;
		}
	}

	private void beginEnemyTurn()
	{
		Enumeration sites = map.secondSites.elements();
		while (sites.hasMoreElements())
		{
			Unit unit = (Unit)sites.nextElement();
			unit.resetTurn();
		}
		// One claim slot per entry of map.units, in the same order findBestTargetPath enumerates
		// them.
		objectivePathLengths = new byte[Mid.gameScreen.map.units.size()];
		setState((byte)7);
		// Painted at once so the switch to state 7 appears before the first AI step.
		repaint();
		serviceRepaints();
		if (!tutorialMode)
		{
			panel.showMessage(Strings.enemyText + " " + Strings.turnText, 4L);
		}
	}

	public final void captureForPlayer()
	{
		// Type 0 items owned by the player count hits against the player's units; type 1 items run
		// checkDeath. Items that are done are skipped.
		for (int index = 0; index < map.units.size(); ++index)
		{
			Item item;
			if ((item = (Item)map.units.elementAt(index)).type == 0)
			{
				if (!item.done && item.owner == playerSide)
				{
					item.countHits(map.firstSites, playerSide);
				}
			}
			else if (item.type == 1 && !item.done && item.owner == playerSide)
			{
				item.checkDeath();
			}
		}
	}

	public final void captureForEnemy()
	{
		// Mirror of captureForPlayer for enemySide, counting against secondSites.
		for (int index = 0; index < map.units.size(); ++index)
		{
			Item item;
			if ((item = (Item)map.units.elementAt(index)).type == 0)
			{
				if (!item.done)
				{
					if (item.owner == enemySide)
					{
						item.countHits(map.secondSites, enemySide);
					}
				}
			}
			else if (item.type == 1 && !item.done && item.owner == enemySide)
			{
				item.checkDeath();
			}
		}
	}

	/**
	 * Numbers are 16.16 fixed point; the arithmetic shift floors, so -1.5 (-98304) gives -2.
	 */
	public static final int fixedToInt(int value)
	{
		return value >> 16;
	}

	public static final int intToFixed(int value)
	{
		return value << 16;
	}

	/**
	 * Shifting the dividend by 32 and the result back by 16 keeps 16 extra bits before truncating;
	 * e.g. 1.0 / 2.0 = 2^48 / 2^17 = 2^31, shifted right 16 = 32768 = 0.5. A zero divisor gives
	 * Integer.MAX_VALUE whatever the sign.
	 */
	public static final int fixedDivide(int dividend, int divisor)
	{
		if (divisor == 0)
		{
			return Integer.MAX_VALUE;
		}

		return (int) (((long)dividend << 32) / divisor >> 16);
	}

	/**
	 * The product is formed in long so it cannot overflow before rescaling; e.g. 1.5 * 2.0 = 98304
	 * * 131072 >> 16 = 196608 = 3.0.
	 */
	public static final int fixedMultiply(int left, int right)
	{
		return (int) ((long) left * right >> 16);
	}

	// angles are 16.16 fixed point radians: 102943 is PI/2, 205887 is PI, 411774 is 2*PI
	public static int atan2Fixed(int x, int y)
	{
		// Takes the angle of the absolute values, then places it by the signs of x and y: both
		// positive gives 2*PI minus the angle, x positive with y not positive gives the angle
		// itself, x not positive gives PI plus or minus the angle.
		int angle = atanFixed(Math.abs(x), Math.abs(y));
		if (x > 0)
		{
			if (y > 0)
			{
				return 411774 - angle;
			}
			return angle;
		}
		if (y > 0)
		{
			return angle + 205887;
		}
		return 205887 - angle;
	}

	public static int distanceFixed(int x1, int y1, int x2, int y2) // returns fixed
	{
		// Both inputs and the result are fixed point; the parameters x2 and y2 are reused for the
		// squared differences. If the sum wraps negative, MAX_VALUE is returned. E.g. (0,0) to
		// (3,4) gives 9 + 16 = 25, whose root is about 5.0.
		return (x2 = fixedMultiply(x2 -= x1, x2))
				+ (y2 = fixedMultiply(y2 -= y1, y2)) < 0 ? Integer.MAX_VALUE : sqrtFixed(x2 + y2);
	}

	public static final int sinFixed(int angle)
	{
		// Reduces the angle into [0, 2*PI), then folds it into [0, PI/2] with a sign so that a
		// short polynomial suffices; e.g. 3*PI/2 (308830) folds to PI/2 with sign -1.
		int reduced = angle % 411774;
		if (reduced < 0)
		{
			reduced += 411774;
		}
		int sign = 1;
		if (reduced > 102943 && reduced <= 205887)
		{
			reduced = 205887 - reduced;
		}
		else if (reduced > 205887 && reduced <= 308830)
		{
			reduced -= 205887;
			sign = -1;
		}
		else if (reduced > 308830)
		{
			reduced = 411774 - reduced;
			sign = -1;
		}

		// Odd polynomial in the folded angle, evaluated with fixedMultiply.
		int squared = fixedMultiply(reduced, reduced);
		int term = fixedMultiply(fixedMultiply(498, squared) - 10882, squared);
		return sign * fixedMultiply(term + 65536, reduced);
	}

	public static final int cosFixed(int angle)
	{
		// Same folding as sinFixed, except the sign is negative across the middle half; e.g. PI
		// (205887) folds to 0 with sign -1 and returns -65536, i.e. -1.0.
		int reduced = angle % 411774;
		if (reduced < 0)
		{
			reduced += 411774;
		}
		int sign = 1;
		if (reduced > 102943 && reduced <= 205887)
		{
			reduced = 205887 - reduced;
			sign = -1;
		}
		else if (reduced > 102943 && reduced <= 308830)
		{
			reduced -= 205887;
			sign = -1;
		}
		else if (reduced > 308830)
		{
			reduced = 411774 - reduced;
		}

		// Even polynomial in the folded angle; 65536 is the constant term 1.0.
		int squared = fixedMultiply(reduced, reduced);
		int term = fixedMultiply(fixedMultiply(2328, squared) - 32551, squared);
		return (term + 65536) * sign;
	}

	/**
	 * Odd polynomial in value, evaluated in Horner form; atanFixed uses it for ratios no larger
	 * than 1 in magnitude.
	 */
	private static int polyFixed(int value)
	{
		int squared = fixedMultiply(value, value);
		int term = fixedMultiply(1365, squared) - 5579;
		term = fixedMultiply(term, squared) + 11805;
		term = fixedMultiply(term, squared) - 21646;
		term = fixedMultiply(term, squared) + 65527;
		return fixedMultiply(term, value);
	}

	private static int atanFixed(int x, int y)
	{
		// Ratios above 1 or below -1 are handled through the reciprocal x / y offset by PI/2. E.g.
		// x = 0 and y > 0: fixedDivide returns MAX_VALUE, x / y is 0, so the angle is PI/2.
		int ratio = fixedDivide(y, x);
		int angle;
		if (ratio > 65536)
		{
			angle = 102943 - polyFixed(fixedDivide(x, y));
		}
		else if (ratio < -65536)
		{
			angle = -102943 - polyFixed(fixedDivide(x, y));
		}
		else
		{
			angle = polyFixed(ratio);
		}

		if (x < 0)
		{
			if (y < 0)
			{
				return angle - 205887;
			}
			return angle + 205887;
		}

		return angle;
	}

	private static int sqrtFixed(int value)
	{
		// Newton's method with eight fixed iterations, starting from (value + 1.0) / 2. E.g. 4.0
		// starts at 2.5, then 2.05, then close to 2.0. An input of 0 only halves the start eight
		// times and returns 128, not 0.
		int estimate = value + 65536 >> 1;

		for (int iteration = 0; iteration < 8; ++iteration)
		{
			estimate = (estimate + fixedDivide(value, estimate)) >> 1;
		}
		return estimate;
	}

	public final int randomInt(int bound)
	{
		// The remainder lies in (-bound, bound), so abs gives 0 to bound - 1 for a positive bound;
		// a bound of 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % bound);
	}

	// value * numerator / denominator, computed in fixed point
	public static final int mulDiv(int value, int numerator, int denominator)
	{
		// The result is floored; e.g. mulDiv(100, 3, 8) = 100 * 0.375 = 37.5, which gives 37. Each
		// value must stay below 32768 to survive the shift into 16.16.
		return fixedToInt(fixedMultiply(intToFixed(value), fixedDivide(intToFixed(numerator), intToFixed(denominator))));
	}

	public static void setState(byte state)
	{
		synchronized (stateLock)
		{
			gameState = state;
		}
	}

	public static byte getState()
	{
		synchronized (stateLock)
		{
			return gameState;
		}
	}
		
	static String getRankName(int levelData)
	{
		// The tutorial overrides the mission name; mission values outside 0 to 5 return null.
		if (tutorialMode)
		{
			return Strings.tutorialTitle.toUpperCase();
		}
		switch (levelData)
		{
			case 0:
				return Strings.missionName0;
			case 1:
				return Strings.missionName1;
			case 2:
				return Strings.missionName2;
			case 3:
				return Strings.missionName3;
			case 4:
				return Strings.missionName4;
			case 5:
				return Strings.missionName5;
			default:
				return null;
		}
	}

	public final void startLevel(byte campaign, byte side)
	{
		try
		{
			Strings.unitNames = new String[]
					{
							Strings.unitName0, Strings.unitName1, Strings.unitName2, Strings.unitName3, Strings.unitName4, Strings.unitName5, Strings.unitName6};
			Strings.unitDescriptions = new String[]
					{
							Strings.unitDescription0, Strings.unitDescription1, Strings.unitDescription2, Strings.unitDescription3, Strings.unitDescription4, Strings.unitDescription5, Strings.unitDescription6};
			// Campaign 0 and the tutorial always put the player on sideA; other campaigns use the
			// requested side, and the enemy takes the other one.
			if (campaignId == 0)
			{
				playerSide = sideA;
				enemySide = sideB;
			}
			else if (tutorialMode)
			{
				playerSide = sideA;
				enemySide = sideB;
			}
			else
			{
				playerSide = side;
				if (playerSide == sideA)
				{
					enemySide = sideB;
				}
				else
				{
					enemySide = sideA;
				}
			}
			byte[] unlockCounts = getUnlockCounts(campaign);
			System.gc();
			Renderer.minimapBuilt = false;
			if (!mapInitialized)
			{
				mapInitialized = true;
			}
			// Images are loaded on first use only; if loading fails, the level is not started.
			if (!assetsLoaded && !loadCoreImages())
			{
				return;
			}
			if (!buildingsLoaded && !loadBuildingImages())
			{
				return;
			}
			gameMode = campaign;
			selectedUnit = null;
			// Target 2: one tick after the renderer is built and one after the map loads, so the
			// second tick restores the earlier state.
			showLoadingScreen(Strings.loadingLevelText, (byte)2);
			panel = new Renderer(this);
			tickLoading();
			if (tutorialMode)
			{
				// The tutorial loads its own map; getUnlockCounts returns the tutorial table here
				// whatever level is passed.
				map = new TileMap("tutorial.dat", playerSide, getUnlockCounts((byte)-99));
			}
			else
			{
				map = new TileMap("CoH" + campaign + ".dat", playerSide, unlockCounts);
			}
			map.load();
			Renderer.bindMap();
			Item.init();
			tickLoading();
			// The view starts on the first player unit; a map with no player units throws here,
			// and the catch below swallows it.
			Unit firstUnit = (Unit)map.firstSites.elements().nextElement();
			panel.focusOn(firstUnit);
			turnNumber = 1;
			setState((byte)0);
			if (tutorialMode)
			{
				setState((byte)0);
				// advanceCampaign increments campaignStep first, so -1 makes the tutorial open at
				// step 0.
				campaignStep = -1;
				advanceCampaign();
			}
		}
		catch (OutOfMemoryError error)
		{
		}
		catch (Throwable error)
		{
			error.printStackTrace();
		}
	}

	static byte[] getUnlockCounts(byte level)
	{
		// Six counts per level, one per index; the tutorial allows a single index-0 entry, and an
		// unknown level returns null.
		byte[] levelInfo = new byte[6];
		if (tutorialMode)
		{
			levelInfo[0] = 1;
			levelInfo[1] = 0;
			levelInfo[2] = 0;
			levelInfo[3] = 0;
			levelInfo[4] = 0;
			levelInfo[5] = 0;
			return levelInfo;
		}
		switch (level)
		{
			case 0:
				levelInfo[0] = 3;
				levelInfo[1] = 1;
				levelInfo[2] = 1;
				levelInfo[3] = 1;
				levelInfo[4] = 0;
				levelInfo[5] = 0;
				return levelInfo;
			case 1:
				levelInfo[0] = 2;
				levelInfo[1] = 1;
				levelInfo[2] = 1;
				levelInfo[3] = 1;
				levelInfo[4] = 2;
				levelInfo[5] = 3;
				return levelInfo;
			case 2:
				levelInfo[0] = 2;
				levelInfo[1] = 2;
				levelInfo[2] = 2;
				levelInfo[3] = 2;
				levelInfo[4] = 3;
				levelInfo[5] = 3;
				return levelInfo;
			case 3:
				levelInfo[0] = 3;
				levelInfo[1] = 2;
				levelInfo[2] = 2;
				levelInfo[3] = 1;
				levelInfo[4] = 1;
				levelInfo[5] = 1;
				return levelInfo;
			case 4:
				levelInfo[0] = 2;
				levelInfo[1] = 2;
				levelInfo[2] = 2;
				levelInfo[3] = 2;
				levelInfo[4] = 3;
				levelInfo[5] = 4;
				return levelInfo;
			case 5:
				levelInfo[0] = 4;
				levelInfo[1] = 3;
				levelInfo[2] = 2;
				levelInfo[3] = 3;
				levelInfo[4] = 4;
				levelInfo[5] = 4;
				return levelInfo;
			default:
				return null;
		}
	}

	public final void setPausedState(boolean requested)
	{
		if (requested)
		{
			// Entering the pause menu saves the current state so that passing false restores it
			// exactly.
			savedState = getState();
			setState((byte)6);
			GameMenu.showMenu((byte)17);
		}
		else
		{
			setState(savedState);
			// Releases the pause image when play resumes; the renderer is then refreshed.
			menuImage = null;
			panel.refreshView();
		}
	}

	private void togglePause()
	{
		if (!paused)
		{
			// The minimap is rendered once, when pausing starts, not on every paused frame.
			panel.renderMinimap(164);
			paused = true;
		}
		else
		{
			paused = false;
		}
	}

	private void selectNextUnit(boolean playerTurnMode)
	{
		Unit next = pickNextUnit(playerTurnMode);
		panel.setCursorTile(next);
		panel.refreshView();
	}

	private Unit pickNextUnit(boolean playerTurnMode)
	{
		// In player mode this returns null while the minimap is built, and focusOn or
		// setCursorTile then receives null.
		if (playerTurnMode && Renderer.minimapBuilt)
		{
			return null;
		}
		Enumeration sites = map.firstSites.elements();
		byte index = 0;
		while (sites.hasMoreElements())
		{
			// Entries up to unitScanIndex are skipped, so each call moves on from the last unit
			// returned; e.g. with index 1, the scan starts at the third unit.
			if (unitScanIndex >= index)
			{
				++index;
				sites.nextElement();
			}
			else
			{
				Unit unit = (Unit)sites.nextElement();
				// Outside player mode any unit is returned; in player mode only one that has not
				// acted.
				if (!playerTurnMode)
				{
					unitScanIndex = index;
					return unit;
				}
				if (!unit.ready)
				{
					unitScanIndex = index;
					return unit;
				}
				++index;
			}
		}
		// The end of the list was reached, so the scan restarts from the first unit.
		unitScanIndex = -1;
		return pickNextUnit(playerTurnMode);
	}

	private void finishUnit(Unit unit)
	{
		unit.moveAlongPath();
		unit.markDone();
		unit.clearSelection();
		// During the enemy turn (7) and in state 15 the state is kept, so the AI loop continues.
		if (getState() != 7 && getState() != 15)
		{
			setState((byte)0);
		}
		selectedUnit = null;
	}

	private void performAction(Unit attacker, Tile target)
	{
		try
		{
			panel.clearHighlights();
			// A move-then-fire order moves first, so the attack is made from the new cell.
			if (attacker.wasAttacked)
			{
				attacker.moveAlongPath();
			}
			if (target instanceof Unit)
			{
				attackUnit(attacker, (Unit)target);
			}
			else
			{
				attackTarget(attacker, target);
			}
			attacker.markDone();
			attacker.clearSelection();
			if (getState() != 7 && getState() != 15)
			{
				setState((byte)0);
			}
			panel.refreshView();
			selectedUnit = null;
		}
		catch (Throwable error) {}
	}

	private void deselectUnit(Unit unit)
	{
		unit.markDone();
		unit.clearSelection();
		// Only the player's selected unit returns the game to state 0; an AI unit passing through
		// here keeps state 7.
		if (unit == selectedUnit)
		{
			selectedUnit = null;
			setState((byte)0);
		}
	}

	private void planMove(Unit unit)
	{
		if (unit == selectedUnit)
		{
			setState((byte)3);
			panel.showMessage(Strings.selectTargetText, 3L);
		}
		// Marks the order as move-then-fire and replaces targets with what can be reached from the
		// cursor, so handleFireKey and performAction work from the destination.
		unit.wasAttacked = true;
		unit.targets = map.getReachable(selectedUnit, panel.cursorX, panel.cursorY, true);
	}

	private void engageUnit(Unit unit, Unit target)
	{
		if (unit == selectedUnit)
		{
			setState((byte)0);
			selectedUnit = null;
		}
		unit.charge(target);
		unit.markDone();
		unit.clearSelection();
	}

	private void cancelAction()
	{
		setState((byte)0);
		if (selectedUnit != null)
		{
			panel.setCursorTile(selectedUnit);
			selectedUnit.clearSelection();
			// The planned path is dropped so a later selection starts without it.
			if (selectedUnit.path != null)
			{
				selectedUnit.path = null;
			}
			selectedUnit = null;
		}
		panel.refreshView();
		panel.showMessage(Strings.cancelledText, 2L);
	}

	static String buildHelpText(byte level)
	{
		String text;
		text = Strings.missionLabel + ": " + getRankName(level);
		// Mission line, then the objectives heading and the description of item kind 2.
		text = text + " \n\n" + Strings.objectivesLabel.toUpperCase() + ": \n" + Item.describeKind(2);
		return text;
	}

	public static void showLoadingScreen(String loadingMessage, byte progressTarget)
	{
		// The current state is saved so tickLoading can restore it once progress reaches the
		// target.
		stateBeforePause = getState();
		setState((byte)10);
		BattleCanvas.loadingMessage = loadingMessage;
		BattleCanvas.progressTarget = progressTarget;
		BattleCanvas.progressValue = 0;
		// Any open dialog is cleared so it is not drawn over the loading screen.
		if (GameMenu.dialogShown)
		{
			GameMenu.dialogShown = false;
			GameMenu.dialogTitle = null;
			GameMenu.dialogText = null;
			GameMenu.dialogLines = null;
		}
	}

	public final void tickLoading()
	{
		progressValue++;
		// Painted synchronously, so each step shows even though loading blocks the game loop.
		this.repaint();
		this.serviceRepaints();
		if (progressValue >= progressTarget)
		{
			setState(stateBeforePause);
		}
	}

	private void paintLoading(Graphics g)
	{
		try
		{
			GameMenu.paintBackground(g);
			if (GameMenu.logoImage == null)
			{
				// The logo is loaded lazily on the first loading frame and then kept.
				GameMenu.logoImage = Mid.loadImage("/COHLogo.png");
			}
			g.drawImage(GameMenu.logoImage, GameMenu.menuWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
			int y = (BattleCanvas.screenHeight >> 1) - Mid.smallFont.lineHeight * 2;
			Mid.smallFont.drawHCentered(g, loadingMessage, screenWidth >> 1, y);
			y += Mid.smallFont.lineHeight;
			int barWidth = 100;
			int barHeight = Mid.smallFont.lineHeight;
			// The percentage carries the loading suffix unless the midlet is changing level.
			if (!Mid.changingLevel)
			{
				Mid.smallFont.drawHCentered(g, "(" + Renderer.percent(progressValue, progressTarget) + "% " + Strings.loadingSuffix + ")",
						screenWidth >> 1, y);
			}
			else
			{
				Mid.smallFont.drawHCentered(g, Renderer.percent(progressValue, progressTarget) + "%", screenWidth >> 1, y);
			}
			y += Mid.smallFont.lineHeight * 2;
			paintProgressBar(g, screenWidth >> 1, y, barWidth, barHeight);
		}
		catch (Throwable error)
		{

		}
	}

	private static void paintProgressBar(Graphics g, int x, int y, int barWidth, int barHeight)
	{
		// The colour goes from red to orange, yellow and green by quarters of the target. E.g.
		// target 26, value 14: thresholds 19, 13 and 6 make it yellow, and the filled width is
		// mulDiv(100, 14, 26), about 53 pixels.
		if (progressValue > mulDiv(progressTarget, 3, 4))
		{
			g.setColor(0, 255, 0);
		}
		else if (progressValue > mulDiv(progressTarget, 2, 4))
		{
			g.setColor(255, 255, 0);
		}
		else if (progressValue > mulDiv(progressTarget, 1, 4))
		{
			g.setColor(255, 162, 0);
		}
		else
		{
			g.setColor(255, 0, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - (barWidth >> 1), y - (barHeight >> 1), mulDiv(barWidth, progressValue, progressTarget), barHeight);
		g.setColor(255, 255, 255);
		g.drawRect(x - (barWidth >> 1), y - (barHeight >> 1), barWidth, barHeight);
	}

	public static void advanceCampaign()
	{
		++campaignStep;
		// The current state is saved so the campaign menu (10) can return to it; the dialog state
		// 5 then stops game updates.
		savedState = getState();
		GameMenu.showMenu((byte)10);
		setState((byte)5);
	}

	static void adjustSupply(byte unitType, boolean requested, boolean displayIndicator)
	{
		int amount = 0;
		// Supply value by unit type; unlisted types change nothing. requested adds the amount,
		// otherwise it is subtracted; the display option puts the signed amount in the panel
		// counter.
		switch (unitType)
		{
			case 0:
				amount = 2;
				break;
			case 1:
			case 3:
				amount = 3;
				break;
			case 2:
				amount = 4;
				break;
			case 4:
				amount = 8;
				break;
			case 5:
				amount = 10;
		}
		if (requested)
		{
			supplyPoints += amount;
		}
		else
		{
			supplyPoints -= amount;
		}
		if (displayIndicator)
		{
			if (requested)
			{
				Mid.gameScreen.panel.counterValue = amount;
			}
			else
			{
				Mid.gameScreen.panel.counterValue = -amount;
			}
		}
	}

	static byte supplyBonus(byte kind)
	{
		// Kinds 0 and 1 add 10 points, kind 2 adds 20; the amount added is also returned.
		switch (kind)
		{
			case 0:
			case 1:
				supplyPoints += 10;
				return 10;
			case 2:
				supplyPoints += 20;
				return 20;
			default:
				return 0;
		}
	}

	private static String getSupplyRating()
	{
		// Hard mode doubles supplyPoints itself, not a copy, so calling this twice doubles it
		// twice.
		if (hardMode == 1)
		{
			supplyPoints <<= 1;
		}
		// Thresholds 80, 60, 40 and 20 give five ratings, each with one text per side. E.g. 45
		// points gives rating 3, but in hard mode 90, which gives rating 5.
		if (supplyPoints > 80)
		{
			if (playerSide == sideA)
			{
				return Strings.sideARating5;
			}
			return Strings.sideBRating5;
		}
		else if (supplyPoints > 60)
		{
			if (playerSide == sideA)
			{
				return Strings.sideARating4;
			}
			return Strings.sideBRating4;
		}
		else if (supplyPoints > 40)
		{
			if (playerSide == sideA)
			{
				return Strings.sideARating3;
			}
			return Strings.sideBRating3;
		}
		else if (supplyPoints > 20)
		{
			if (playerSide == sideA)
			{
				return Strings.sideARating2;
			}
			return Strings.sideBRating2;
		}
		else if (playerSide == sideA)
		{
			return Strings.sideARating1;
		}
		return Strings.sideBRating1;
	}

	private boolean runAiStep()
	{
		if (!enemyTurnStarted)
		{
			enemyTurnStarted = true;
		}
		repaint();
		serviceRepaints();
		return runEnemyTurn();
	}

	private int[] findMovePath(Unit unit, byte targetColumn, byte targetRow)
			throws Exception
	{
		// An occupied destination is replaced by the first free, in-bounds, reachable cell in the
		// 3x3 block around it, columns scanned before rows. A cell held by an opponent site, or
		// with no such neighbour, gives null.
		if (map.getTile(targetColumn, targetRow) != null
				|| map.getAnySite(targetColumn, targetRow) != null)
		{
			if (map.getOpponentSite(targetColumn, targetRow) == null)
			{
				int[] path;
				for (byte column = (byte)(targetColumn - 1); column <= targetColumn + 1; ++column)
				{
					for (byte row = (byte)(targetRow - 1); row <= targetRow + 1; ++row)
					{
						if (column >= 0 && column < map.width && row >= 0
								&& row < map.height
								&& map.getTile(column, row) == null
								&& map.getAnySite(column, row) == null
								&& (path = findPath(unit.reachable, column, row)) != null)
						{
							return path;
						}
					}
				}
			}
		}
		else
		{
			// A free destination is walked directly on the unit's reachable grid.
			return findPath(unit.reachable, targetColumn, targetRow);
		}
		return null;
	}

	private int[] findBestTargetPath(Unit unit)
	{
		int[] path = null;
		int shortest = Integer.MAX_VALUE;
		int[] best = null;
		bestTarget = null;
		Enumeration sites = map.firstSites.elements();
		try
		{
			// First finds the nearest player unit, which becomes bestTarget and sets the distance
			// an objective must beat.
			while (sites.hasMoreElements())
			{
				Unit site = (Unit)sites.nextElement();
				if ((path = findMovePath(unit, site.column, site.row)) != null && path.length < shortest)
				{
					shortest = path.length;
					best = path;
					bestTarget = site;
				}
			}
			byte index = 0;
			byte chosen = -1;
			Enumeration items = map.units.elements();
			while (items.hasMoreElements())
			{
				Item item = (Item)items.nextElement();
				byte itemColumn = item.getTileX();
				byte itemRow = item.getTileY();
				// A unit standing on an item claims it with -1, clearing any chosen path so it
				// stays put; a claim of -1 also fails the test below, so no other unit takes that
				// item this turn.
				if (itemColumn == unit.column && itemRow == unit.row)
				{
					chosen = index;
					shortest = -1;
					best = null;
				}
				if ((path = findMovePath(unit, itemColumn, itemRow)) != null
						&& path.length < shortest && (objectivePathLengths[index] == 0 || objectivePathLengths[index] > path.length))
				{
					chosen = index;
					shortest = path.length;
					best = path;
				}
				index++;
			}
			if (chosen != -1)
			{
				// The claim records the winning length, so later enemy units this turn must be
				// strictly closer to take the same item.
				objectivePathLengths[chosen] = (byte) shortest;
			}
		}
		catch (Exception error)
		{
		}
		return best;
	}

	private boolean runEnemyTurn()
	{
		try
		{
			// The enemy never acts in the tutorial, so its turn ends at once.
			if (tutorialMode)
			{
				return false;
			}
			Enumeration sites = map.secondSites.elements();
			Unit unit = null;
			pathToTarget = null;
			// Each call handles only the first enemy unit that is still alive and has not acted;
			// markDone on that unit makes the next call pick another one.
			while (sites.hasMoreElements())
			{
				unit = (Unit)sites.nextElement();
				if (!unit.ready && unit.health > 0)
				{
					break;
				}
				unit = null;
			}
			if (unit == null)
			{
				return false;
			}
			aiActiveUnit = unit;
			unit.computeReachable();
			unit.computeTargets();
			Unit target;
			if (unit.targets.size() > 0)
			{
				// An attack in range comes first; pickBestTarget returns only units, so tile
				// targets fall through to movement.
				if ((target = pickBestTarget(unit, unit.targets)) != null)
				{
					performAction(unit, (Tile)target);
					return true;
				}
			}
			byte bestScore = 0;
			// In hard mode, units other than healers move to a cover spot near the player unit
			// farthest from them that has cover and attack from there.
			if (hardMode == 1 && unit.isNotHealer())
			{
				sites = map.firstSites.elements();
				while (sites.hasMoreElements())
				{
					Unit enemy = (Unit)sites.nextElement();
					Vector cover = map.getCoverSpots(unit, enemy);
					if (cover.size() > 0)
					{
						byte score = Renderer.distance(unit, enemy);
						if (bestScore < score)
						{
							bestScore = score;
							bestTarget = enemy;
							pathToTarget = cover;
						}
					}
				}
				if (pathToTarget != null && pathToTarget.size() > 0)
				{
					byte[] spot = (byte[])pathToTarget.elementAt(0);
					unit.targets = map.getReachable(unit, spot[0], spot[1], true);
					unit.wasAttacked = true;
					unit.setPath(spot[0], spot[1]);
					performAction(unit, (Tile)bestTarget);
					return true;
				}
			}
			byte moveColumn = unit.column;
			byte moveRow = unit.row;
			int[] path;
			if ((path = findBestTargetPath(unit)) != null)
			{
				// stop at the path's end or at the last step the unit can still afford
				for (int step = 0; step < path.length; ++step)
				{
					// reachable holds the cost of each cell, so the walk stops at the first step
					// that costs more than the unit's movement.
					if (unit.reachable[path[step]] > unit.movement)
					{
						break;
					}
					moveColumn = (byte)(path[step] % map.width);
					moveRow = (byte)(path[step] / map.width);
				}
			}
			// If no path was found, moveColumn and moveRow remain the unit's own cell. When
			// setPath yields a path the unit moves; otherwise it only ends its turn.
			unit.setPath(moveColumn, moveRow);
			if (unit.path != null)
			{
				finishUnit(unit);
				return true;
			}
			deselectUnit(unit);
			return true;
		}
		catch (Exception error)
		{
			return false;
		}
	}

	public static byte[] getCurrentUnlocks()
	{
		// Tutorial counts allow two index-1 entries; other modes use the table of the current
		// level.
		if (tutorialMode)
		{
			return new byte[]
					{
							0, 2, 0, 0, 0, 0};
		}
		return getUnlockCounts(gameMode);
	}

	private Unit pickBestTarget(Unit unit, Vector candidates)
	{
		Unit best = null;
		// Starting at 1 means candidates at distance 1 or less are never chosen; of the rest, the
		// farthest wins and the first one wins on ties.
		byte bestScore = 1;
		int size = candidates.size();
		for (int index = 0; index < size; ++index)
		{
			Tile candidate = (Tile)candidates.elementAt(index);
			byte score;
			if (candidate instanceof Unit && (score = Renderer.distance(unit,
					(Unit)candidate)) > bestScore)
			{
				bestScore = score;
				best = (Unit)candidate;
			}
		}
		return best;
	}
}
