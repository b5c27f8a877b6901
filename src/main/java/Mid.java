/*
 * Starts the game as a MIDlet, holds the settings and progress that other classes read through
 * static fields, and saves them to a record store. The constructor loads the saved record first,
 * then builds the three bitmap fonts, creates the game screen, starts its thread and makes it
 * current, so restored values are in place before the game screen is built. saveRecord and
 * loadRecord write and read one record whose fields follow a fixed order, so a change to one must
 * be mirrored in the other. setLanguage loads the text resources and can save the choice at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Mid extends MIDlet
{	
	public boolean paused = false;
	static boolean tutorialDone = false;
	static String appVersion = "";

	static boolean slotHelpShown;
	static boolean soundOn;
	static boolean soundEnabled = true;
	static boolean firstLaunch = true;
	static boolean hintsEnabled = true;
	static boolean languageChosen;

	public static TextResources texts;

	public static GameScreen gameScreen;
	public static Display display;
	static String playerName = "";

	static ImageFont smallFont, iconFont, titleFont;

	/**
	 * Index 0 is the first map. Only indices 1 to 5 are written to the record, and loadRecord sets
	 * index 0 to true whenever it reads a record.
	 */
	static boolean[] unlocked = new boolean[6];
	static byte fastBattle = 0;
	static byte stage = 0;
	/**
	 * One score per level, stored as six shorts in the record; loadRecord replaces the array with
	 * a new one before filling it.
	 */
	static short[] levelScores = new short[6];
	static byte language = 0;
	/**
	 * True only while setLanguage is loading the texts.
	 */
	static boolean busy = false;
	/**
	 * Set at the end of every setLanguage call, whether or not the choice is saved.
	 */
	static boolean languageLoaded = false;
	static boolean useShortNames;
	
	/**
	 * Order matters here: loadRecord runs before the game screen exists, so language, sound and
	 * progress are already restored when GameScreen is built, and the screen's thread is started
	 * before the screen is shown.
	 */
	public Mid()
	{
		// Cache application version
		appVersion = getAppProperty("MIDlet-Version");
		
		// Reset state
		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = false;
		}
		
		// Reset unlocked levels
		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = false;
		}
		
		// Load save data
		loadRecord();
		
		// Create fonts
		initFonts();
		
		// Create the game screen
		gameScreen = new GameScreen(this);
		
		// Start the game screen
		gameScreen.startGameThread();
		
		// Show the game screen
		display = Display.getDisplay(this);
		display.setCurrent(gameScreen);
	}

	/**
	 * Drops the game screen, display, small and title fonts and texts so the garbage collector can
	 * reclaim them; after this, vibrate and anything else that reads display must not run.
	 */
	private void releaseResources()
	{
		if (gameScreen != null)
		{
			gameScreen.releaseResources();
			gameScreen = null;
		}
		
		display = null;
		smallFont = null;
		titleFont = null;
		texts = null;
		
		System.gc();
	}

	/**
	 * Writes the save at once, so the stage of 0 survives a restart.
	 */
	static void resetStage()
	{
		stage = 0;
		
		// Force save game
		saveRecord();
	}

	/**
	 * While the game thread is running, this only clears GameScreen.running and returns. The app
	 * is released and notifyDestroyed called only on a later call made after the thread has
	 * stopped with unconditional true. A call with unconditional false and the thread stopped does
	 * nothing.
	 */
	protected void destroyApp(boolean unconditional)
	{
		if (GameScreen.running)
		{
			GameScreen.running = false;
		}
		else
		{
			if (unconditional)
			{
				releaseResources();
				this.notifyDestroyed();
			}
		}
	}

	private void initFonts()
	{
		// Each font loads in its own try, so a failure leaves just that font null and the others
		// still load; code that draws with a font must allow for null.
		try
		{
			smallFont = new ImageFont("/smallFont.png", "_!#$%*,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()'+@àâçéñôäöüáí¡ó¿úÀÄßÜÁÉÓùèïÍÈÜêÚ", new int[] { 0, 7, 11, 20, 28, 38, 46, 51, 57, 61, 67, 75, 80, 88, 96, 104, 112, 120, 127, 135, 142, 146, 151, 157, 164, 170, 177, 185, 193, 201, 209, 217, 225, 233, 241, 245, 252, 260, 267, 278, 286, 294, 302, 310, 318, 326, 334, 342, 350, 361, 369, 377, 385, 392, 399, 406, 413, 420, 426, 433, 440, 444, 449, 456, 460, 470, 477, 484, 491, 498, 504, 511, 517, 524, 531, 541, 548, 555, 561, 567, 573, 576, 583, 593, 600, 607, 614, 621, 628, 635, 642, 649, 656, 663, 667, 671, 678, 685, 692, 700, 708, 716, 724, 732, 740, 748, 755, 762, 767, 773, 781, 789, 796 }, 0, 3);
		}
		catch (Exception err)
		{
			// Unable to load small bitmap font
		}
		
		try
		{
			// Control characters 0-31 select icon glyphs
			char leftArrowBlink = 0;
			char rightArrowBlink = 1;
			char leftArrow = 2;
			char rightArrow = 3;
			char leftMarker = 4;
			char rightMarker = 5;
			char upMarker = 6;
			char downMarker = 7;
			char lowBarStart = 8;
			char lowBarSegment = 9;
			char lowBarEnd = 10;
			char midBarStart = 11;
			char midBarSegment = 12;
			char midBarEnd = 13;
			char highBarStart = 14;
			char highBarSegment = 15;
			char highBarEnd = 16;
			char healthHighActive = 17;
			char healthMidActive = 18;
			char healthLowActive = 19;
			char healthHigh = 20;
			char healthMid = 21;
			char healthLow = 22;
			char moraleMark2 = 23;
			char moraleMark1 = 24;
			char moraleMark0 = 25;
			char playerIcon = 26;
			char enemyIcon = 27;
			char healthIcon = 28;
			char attackIcon = 29;
			char defenseIcon = 30;
			char tileDefenseIcon = 31;
			// chars ends up with 52 characters: the twelve digits and signs, the 32 icon codes in
			// order 0 to 31, a space, two punctuation marks and A to E. activeIndices below has 52
			// entries to match.
			String chars = new StringBuffer().append("%0123456789:").append(leftArrowBlink).toString();
			chars = new StringBuffer().append(chars).append(rightArrowBlink).toString();
			chars = new StringBuffer().append(chars).append(leftArrow).toString();
			chars = new StringBuffer().append(chars).append(rightArrow).toString();
			chars = new StringBuffer().append(chars).append(leftMarker).toString();
			chars = new StringBuffer().append(chars).append(rightMarker).toString();
			chars = new StringBuffer().append(chars).append(upMarker).toString();
			chars = new StringBuffer().append(chars).append(downMarker).toString();
			chars = new StringBuffer().append(chars).append(lowBarStart).toString();
			chars = new StringBuffer().append(chars).append(lowBarSegment).toString();
			chars = new StringBuffer().append(chars).append(lowBarEnd).toString();
			chars = new StringBuffer().append(chars).append(midBarStart).toString();
			chars = new StringBuffer().append(chars).append(midBarSegment).toString();
			chars = new StringBuffer().append(chars).append(midBarEnd).toString();
			chars = new StringBuffer().append(chars).append(highBarStart).toString();
			chars = new StringBuffer().append(chars).append(highBarSegment).toString();
			chars = new StringBuffer().append(chars).append(highBarEnd).toString();
			chars = new StringBuffer().append(chars).append(healthHighActive).toString();
			chars = new StringBuffer().append(chars).append(healthMidActive).toString();
			chars = new StringBuffer().append(chars).append(healthLowActive).toString();
			chars = new StringBuffer().append(chars).append(healthHigh).toString();
			chars = new StringBuffer().append(chars).append(healthMid).toString();
			chars = new StringBuffer().append(chars).append(healthLow).toString();
			chars = new StringBuffer().append(chars).append(moraleMark2).toString();
			chars = new StringBuffer().append(chars).append(moraleMark1).toString();
			chars = new StringBuffer().append(chars).append(moraleMark0).toString();
			chars = new StringBuffer().append(chars).append(playerIcon).toString();
			chars = new StringBuffer().append(chars).append(enemyIcon).toString();
			chars = new StringBuffer().append(chars).append(healthIcon).toString();
			chars = new StringBuffer().append(chars).append(attackIcon).toString();
			chars = new StringBuffer().append(chars).append(defenseIcon).toString();
			chars = new StringBuffer().append(chars).append(tileDefenseIcon).toString();
			chars = new StringBuffer().append(chars).append(' ').toString();
			chars = new StringBuffer().append(chars).append('!').toString();
			chars = new StringBuffer().append(chars).append('"').toString();
			chars = new StringBuffer().append(chars).append('A').toString();
			chars = new StringBuffer().append(chars).append('B').toString();
			chars = new StringBuffer().append(chars).append('C').toString();
			chars = new StringBuffer().append(chars).append('D').toString();
			chars = new StringBuffer().append(chars).append('E').toString();
			int[] activeIndices = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 58, 65, 72, 79, 86, 96, 106, 117, 128, 132, 136, 140, 144, 148, 152, 156, 160, 164, 173, 182, 191, 201, 211, 221, 225, 229, 233, 242, 251, 260, 269, 278, 285, 297, 310, 321, 340, 352, 361, 365};
			iconFont = new ImageFont("/iconStrip.png", chars, activeIndices, 0, 1);
		}
		catch (Exception err)
		{
			// Unable to load icon font
		}
		
		try
		{
			titleFont = new ImageFont("/titleFont.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", new int[] { 0, 11, 22, 33, 43, 51, 59, 70, 80, 84, 90, 100, 107, 121, 131, 142, 151, 161, 171, 181, 191, 201, 213, 231, 241, 252, 260, 270, 277, 286, 296, 307, 317, 327, 335, 346 }, 1, 3);
		}
		catch (Exception err)
		{
			// Unable to load title bitmap font
		}
	}

	// Helpers
	static Image loadImage(String path)
	{
		// Stays null when createImage fails for any reason, so callers get null instead of an
		// exception and must check for it.
		Image generic = null;
		
		try
		{
			generic = Image.createImage(path);
		}
		catch (Exception err)
		{
			// Unable to create image; invalid path?
		}
		
		return generic;
	}

	/**
	 * The first call creates TextResources and later calls reload the same object for the new
	 * language. Only with save true is the choice marked as made and the whole record rewritten.
	 */
	static void setLanguage(byte lang, boolean save)
	{
		// Mark resources as busy while loading
		busy = true;
		
		language = lang;
		
		// Load language resources
		if (texts != null)
		{
			texts.loadLanguage(language);
		}
		else
		{
			texts = new TextResources(language);
		}
		
		busy = false;
		
		if (save)
		{
			languageChosen = true;
			saveRecord();
		}
		
		languageLoaded = true;
	}

	// (De)serialization
	static void loadRecord()
	{
		// The not-found handler must stay before the RecordStoreException handler because it
		// catches a subclass. With no store, only languageChosen is reset and every other field
		// keeps the value it already had.
		RecordStore rs = null;
		try
		{
			// Passing false means a missing store is not created; the open raises
			// RecordStoreNotFoundException instead.
			rs = RecordStore.openRecordStore("MD", false);
			// Only the first record is read, and saveRecord keeps the store at one record. An
			// empty store makes nextRecord throw, which lands in the RecordStoreException handler.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			
			if (dis != null)
			{
				try
				{
					// Fields must be read in exactly the order saveRecord writes them: two flags,
					// the name, the stage, five unlock flags, six scores, then the settings and
					// language.
					firstLaunch = dis.readBoolean();
					tutorialDone = dis.readBoolean();
					
					String candidate = dis.readUTF();
					
					if (candidate != null)
					{
						// A name of fifteen spaces counts as no name entered; any other value is
						// kept in upper case.
						if (!candidate.equals("               "))
						{
							Menu.nameEntered = true;
							playerName = candidate.toUpperCase();
						}
						else
						{
							Menu.nameEntered = false;
						}
					}
					
					if (candidate.length() == 0)
					{
						Menu.nameEntered = false;
						playerName = "               ";
					}
					
					stage = dis.readByte();
					
					// Reads five flags into indices 1 to 5; index 0 is not stored and is set to
					// true on each pass.
					for (int i = 0; i < unlocked.length - 1; i++)
					{
						// First map is always unlocked
						unlocked[0] = true;
						
						// Read saved bit for current map
						unlocked[i + 1] = dis.readBoolean();
					}
					
					levelScores = new short[6];
					
					for (int i = 0; i < levelScores.length; i++)
					{
						levelScores[i] = dis.readShort();
					}
					
					soundEnabled = dis.readBoolean();
					soundOn = dis.readBoolean();
					fastBattle = dis.readByte();
					slotHelpShown = dis.readBoolean();
					hintsEnabled = dis.readBoolean();
					languageChosen = dis.readBoolean();
					language = dis.readByte();
				}
				catch (IOException ioe)
				{
					// If the record ends early, the fields read so far keep their new values, the
					// rest keep their defaults, and the store is still closed below.
					ioe.printStackTrace();
				}
			}
			else
			{
				Menu.nameEntered = false;
				
				for (int i = 0; i < unlocked.length - 1; i++)
				{
					// First map is always unlocked
					if (i == 0)
					{
						unlocked[i] = true;
					}
					else
					{
						unlocked[i] = false;
					}
				}
				
				for (int i = 0; i < levelScores.length; i++)
				{
					levelScores[i] = 0;
				}
				
				return;
			}
			
			// Close the record store to prevent record locking
			rs.closeRecordStore();
		}
		catch (RecordStoreNotFoundException rsnfe)
		{
			// No record store found
			languageChosen = false;
		}
		catch (RecordStoreException rse)
		{
			// Error loading record store
			rse.printStackTrace();
			
			// Clean defaults for this corner case
			stage = 0;
			languageChosen = false;
			
			// Close the record store if it was opened before the failure
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
		}
	}

	static void vibrate(int ms)
	{
		// Vibration follows the sound setting. display must still be set, so this cannot be used
		// after releaseResources.
		if (soundEnabled)
		{
			display.vibrate(ms);
		}
	}

	protected void pauseApp()
	{
		
	}

	static void saveRecord()
	{
		try
		{
			// The whole record is built in memory first. With a 15-character ASCII name it is 44
			// bytes: 2 for the flags, 17 for the UTF name (2-byte length plus text), 1 for the
			// stage, 5 for the unlock flags, 12 for the scores and 7 for the settings.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(firstLaunch);
			dos.writeBoolean(tutorialDone);
			dos.writeUTF(playerName);
			dos.writeByte(stage);
			
			// Store unlock flags for every level after the first
			for (int i = 0; i < unlocked.length - 1; i++)
			{
				dos.writeBoolean(unlocked[i + 1]);
			}
			
			// Store level scores
			for (int i = 0; i < levelScores.length; i++)
			{
				dos.writeShort(levelScores[i]);
			}
			
			// Cache sound setting
			dos.writeBoolean(soundEnabled);
			
			// Cache whether or not sound is on
			dos.writeBoolean(soundOn);
			
			// Cache battle speed
			dos.writeByte(fastBattle);
			
			// Cache whether or not the deploy help was shown
			dos.writeBoolean(slotHelpShown);
			
			// Cache hints enabled state
			dos.writeBoolean(hintsEnabled);
			
			// Cache language settings
			dos.writeBoolean(languageChosen);
			dos.writeByte(language);
			
			// Deleting and recreating the store leaves it with a single record, which is all
			// loadRecord reads.
			try
			{
				// Delete our record for reiteration
				RecordStore.deleteRecordStore("MD");
			}
			catch (RecordStoreException ex)
			{
				// The record store may not exist yet
			}

			// Open the record store again, but this time with
			// the intention to manipulate it:
			RecordStore rs = RecordStore.openRecordStore("MD", true);
			
			try
			{
				// Add the record:
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			}
			finally
			{
				// Done manipulating, so close it, also when the add failed:
				rs.closeRecordStore();
			}
		}
		catch (Exception ignore)
		{
			// Fail silently and attempt to continue
		}
	}

	/**
	 * All setup happens in the constructor, so nothing is done when the platform starts or resumes
	 * the app.
	 */
	protected void startApp()
	{
		
	}
}
