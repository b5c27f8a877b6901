/*
 * Opens the main menu's fourth row, the Credits, and waits up to 4 s for each credit page in array
 * order and then the support page, which must carry the support text, the version label and the
 * version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Credits: each credit page in turn, then the support page with the version. */
public class CreditsTest {

    @Test
    public void creditsRollToTheSupportPage() throws Exception {
        HelpTest.toMainMenuAndPick(3, 3);
        for (String page : TextResources.creditLines) {
            // Play.shownText drops all whitespace, so each page is compared with its whitespace
            // removed too.
            MicroEmu.waitFor(() -> Play.shownText().equals(page.replaceAll("\\s", "")), 4000);
        }
        MicroEmu.waitFor(() -> Play.shownText().contains("help@support.example"), 4000);
        assertTrue(Play.shownText(), Play.shownText().contains(
                (TextResources.supportText + TextResources.versionLabel + "1.0.0").replaceAll("\\s", "")));
        Play.key(Play.SOFT_RIGHT);
        Play.waitScreen(0);
    }
}
