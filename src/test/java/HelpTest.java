/*
 * Opens Help and visits each of its 13 topics by the shorter way round the wrapping list. For each
 * topic it opens the page, checks the title and text, and goes back to the list; at the end it
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Help topics and each topic's page. */
public class HelpTest {

    /**
     * Shared with CreditsTest: a first start, then down row times from the top row, select, and a
     * wait for the screen.
     */
    static void toMainMenuAndPick(int row, int screen) throws Exception {
        StartupAndOptionsTest.start(true);
        Play.toMainMenu();
        for (int i = 0; i < row; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.SELECT);
        Play.waitScreen(screen);
    }

    @Test
    public void helpListsTheTopicsAndShowsEachPage() throws Exception {
        toMainMenuAndPick(2, 2);
        assertEquals(13, Menu.itemCount);
        assertTrue("13 topics do not fit: the list scrolls", Menu.scrollable);
        for (int i = 0; i < 13; i++) {
            // Counts from row 0, so the list must come back to row 0 after each page; for example
            // topic 9 takes 4 ups: 0, 12, 11, 10, 9.
            for (int k = 0; k < Math.min(i, 13 - i); k++) {
                MicroEmu.key(i <= 6 ? Play.DOWN : Play.UP); // the list wraps; no screen change to wait for
            }
            assertEquals(i, Menu.selectedIndex);
            assertTrue("topic " + i + " is in view", Menu.visibleFirst <= i && i < Menu.lastVisibleIndex);
            // Alternating covers both keys that open a topic.
            Play.key(i % 2 == 0 ? Play.SELECT : Play.SOFT_LEFT);
            Play.waitScreen(13);
            assertEquals(TextResources.help.toUpperCase(), Menu.titleText);
            assertEquals("topic " + i, TextResources.helpTexts[i].replaceAll("\\s", ""), Play.shownText());
            if (i == 0) {
                Play.key(Play.SOFT_LEFT); // accept does nothing on a help page
                assertEquals(13, Menu.screenId);
            }
            Play.key(Play.SOFT_RIGHT);
            Play.waitScreen(2);
        }
        Play.key(Play.SOFT_RIGHT);
        Play.waitScreen(0);
    }
}
