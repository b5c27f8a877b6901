/*
 * Checks what DebugMidlet lists when it starts: each message logged earlier as its own StringItem
 * or, after the store is emptied, one item whose text names RecordStore. Each test starts
 * DebugMidlet first so that clearRms has an RMS manager, then starts it again to read the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class DebugMidletTest {
    static final String JAD = "src/main/jad/game.jad";

    static String text(Form form, int i) {
        return ((StringItem) form.get(i)).getText();
    }

    @Test
    public void listsTheLoggedMessages() {
        MicroEmu.start("DebugMidlet", JAD);
        MicroEmu.clearRms();
        DebugMidlet.log("first message");
        DebugMidlet.log("second message");
        MicroEmu.start("DebugMidlet", JAD);
        Form form = (Form) MicroEmu.current();
        assertEquals(2, form.size());
        // Both items are joined so that the check holds in either listing order.
        String all = text(form, 0) + "|" + text(form, 1);
        assertTrue(all, all.contains("first message") && all.contains("second message"));
    }

    @Test
    public void nothingLoggedShowsTheException() {
        MicroEmu.start("DebugMidlet", JAD);
        MicroEmu.clearRms();
        MicroEmu.start("DebugMidlet", JAD);
        Form form = (Form) MicroEmu.current();
        assertEquals(1, form.size());
        assertTrue(text(form, 0), text(form, 0).contains("RecordStore"));
    }
}
