import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/** The start-up chain (language, sound prompt, name entry) and the Options screen, with the save record. */
public class StartupAndOptionsTest {
    static final String[] FILES = { "english", "french", "italian", "german", "spanish" };

    /** Line n (1-based; line 1 is the count) of a language file. */
    static String line(int lang, int n) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(
                StartupAndOptionsTest.class.getResourceAsStream("/S60_text_" + FILES[lang] + ".txt"), "ISO-8859-1"));
        String s = null;
        for (int i = 0; i < n; i++) {
            s = r.readLine();
        }
        return s;
    }

    /**
     * The texts now shown come from language file lang, read to its end (help, line 16, differs in
     * all five; the last help page is entry 264 of 286).
     */
    static void assertLanguage(int lang) throws Exception {
        assertEquals(FILES[lang], line(lang, 16), TextResources.help);
        assertEquals(FILES[lang], line(lang, 265), TextResources.helpText13);
    }

    /** The settings in the one "MD" save record, in Mid.saveRecord's order. */
    static String saved() throws Exception {
        java.util.List<byte[]> recs = MicroEmu.records("MD");
        assertEquals(1, recs.size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(recs.get(0)));
        String s = "firstLaunch=" + in.readBoolean();
        in.readBoolean();
        s += " name=" + in.readUTF().trim();
        in.skipBytes(1 + 5 + 12);
        s += " effects=" + in.readBoolean() + " music=" + in.readBoolean();
        in.skipBytes(3);
        return s + " langChosen=" + in.readBoolean() + " lang=" + in.readByte();
    }

    /** Starts Mid (with fresh, on an empty record store) up to the first screen after the splash. */
    static void start(boolean fresh) throws Exception {
        Play.start(fresh);
        Play.skipSplash();
    }

    /** Starts Mid again on the same save; it goes past language, sound and name to the welcome text. */
    static void restart() throws Exception {
        start(false);
        assertTrue("no language, sound or name prompt again: " + Menu.screenId, Menu.screenId >= 97);
    }

    @Test
    public void languageAtFirstStartAndFromOptionsIsKept() throws Exception {
        start(true);
        Play.waitScreen(25);
        Play.key(Play.DOWN, Play.SOFT_LEFT); // Français
        Play.waitScreen(11);
        assertLanguage(1);
        Play.toMainMenu();
        assertEquals(line(1, 13).toUpperCase(), Menu.titleText);

        Play.key(Play.DOWN, Play.SELECT);
        Play.waitScreen(1);
        for (int lang : new int[] { 2, 3, 4, 0, 2 }) {
            Play.key(Play.UP, Play.SELECT); // Language, the last row
            Play.waitScreen(25);
            for (int i = 0; i < lang; i++) {
                MicroEmu.key(Play.DOWN); // no screen change to wait for
            }
            Play.key(Play.SELECT);
            Play.waitScreen(1);
            assertLanguage(lang);
            assertEquals(line(lang, 15).toUpperCase(), Menu.titleText);
        }
        Play.key(Play.UP, Play.SELECT);
        Play.waitScreen(25);
        Play.key(Play.DOWN, Play.SOFT_RIGHT); // back: the language stays
        Play.waitScreen(1);
        assertLanguage(2);
        restart();
        assertLanguage(2);
        Play.toMainMenu();
        assertEquals(line(2, 13).toUpperCase(), Menu.titleText);
        assertTrue(saved(), saved().endsWith("langChosen=true lang=2"));
    }

    @Test
    public void soundPromptAndOptionsAreSavedAndReadBack() throws Exception {
        start(true);
        Play.waitScreen(25);
        Play.key(Play.SOFT_RIGHT, Play.SOFT_LEFT); // back does nothing at the first start
        Play.waitScreen(11);
        Play.key(Play.SELECT); // only the soft keys answer the prompt
        assertEquals(11, Menu.screenId);
        Play.key(Play.SOFT_RIGHT); // no music
        assertFalse(Mid.soundOn);
        assertEquals("firstLaunch=false name= effects=true music=false langChosen=true lang=0", saved());
        Play.toMainMenu();

        Play.key(Play.DOWN, Play.SELECT);
        Play.waitScreen(1);
        Play.key(Play.SELECT); // music on
        assertTrue(saved(), saved().contains("music=true"));
        Play.key(Play.DOWN, Play.DOWN, Play.SELECT); // effects off
        assertTrue(saved(), saved().contains("effects=false"));
        Play.key(Play.UP, Play.SELECT); // player name "A" -> "B", then cancel: stays "A"
        Play.waitScreen(8);
        Play.key(Play.UP, Play.SOFT_RIGHT);
        Play.waitScreen(1);
        assertEquals("A", Mid.playerName.trim());
        Play.key(Play.DOWN, Play.SELECT);
        Play.waitScreen(8);
        Play.key(Play.UP, Play.SOFT_LEFT);
        Play.waitScreen(1);
        assertEquals("firstLaunch=false name=B effects=false music=true langChosen=true lang=0", saved());

        restart();
        assertTrue(Mid.soundOn);
        assertFalse(Mid.soundEnabled);
        assertEquals("B", Mid.playerName.trim());
    }

    @Test
    public void theNameIsAskedAgainUntilOneIsTyped() throws Exception {
        start(true);
        Play.key(Play.SOFT_LEFT); // English
        Play.waitScreen(11);
        start(false); // quit at the sound prompt: it comes again
        Play.waitScreen(11);
        Play.key(Play.SOFT_LEFT); // saves the blank name
        Play.waitScreen(8);
        start(false); // quit at the name prompt: it comes again
        Play.waitScreen(8);
        assertFalse(Menu.nameEntered);
    }

    @Test
    public void blankNameIsRefusedAndATypedNameIsSaved() throws Exception {
        start(true);
        Play.key(Play.SOFT_LEFT, Play.SOFT_LEFT); // English, music on
        Play.waitScreen(8);
        Play.key(Play.SOFT_LEFT);
        assertEquals(TextResources.invalidNameTitle.toUpperCase(), Menu.popupTitle);
        Play.key(Play.SELECT);
        MicroEmu.waitFor(() -> !Menu.popupVisible, 8000);
        assertEquals(8, Menu.screenId);
        assertEquals("", Mid.playerName);

        Play.key(Play.DOWN, Play.RIGHT); // space wraps down to Z
        for (int i = 0; i < 11; i++) {
            MicroEmu.key(Play.UP); // space, 0..9, then A
        }
        Play.key(Play.SOFT_LEFT);
        Play.waitScreen(97);
        assertEquals("ZA", Mid.playerName.trim());
        assertTrue(saved(), saved().contains(" name=ZA "));
    }
}
