import javax.microedition.lcdui.Canvas;

/** Drives the game MIDlet in the emulator as a player would, with the phone's keys. */
final class Play {
    static final String JAD = "src/main/jad/game.jad";
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    private Play() {
    }

    /** Starts Mid; with fresh, on an empty record store (a first start). */
    static Mid start(boolean fresh) throws Exception {
        if (fresh && javax.microedition.midlet.MIDlet.class != null) {
            MicroEmu.start("DebugMidlet", JAD);
            MicroEmu.clearRms();
        }
        Mid mid = (Mid) MicroEmu.start("Mid", JAD);
        settle();
        return mid;
    }

    /** Waits until no screen change, impact or popup slide is under way. */
    static void settle() throws InterruptedException {
        MicroEmu.waitFor(() -> Menu.animState == 2 && (!Menu.popupVisible || Menu.popupState != 0), 8000);
        Thread.sleep(120);
    }

    /** Presses each key in turn, letting each take effect. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            MicroEmu.key(code);
            settle();
        }
    }

    /** Leaves the splash (99) with select once it takes keys. */
    static void skipSplash() throws InterruptedException {
        for (int i = 0; i < 100 && Menu.screenId == 99; i++) {
            MicroEmu.key(SELECT);
            Thread.sleep(100);
        }
        settle();
    }

    /**
     * Walks the start-up chain to the main menu: splash, language (English), sound prompt (music
     * on), name entry ("A"), welcome text, intro.
     */
    static void toMainMenu() throws InterruptedException {
        skipSplash();
        for (int i = 0; i < 12 && Menu.screenId != 0; i++) {
            switch (Menu.screenId) {
            case 25:
                key(SOFT_LEFT);
                break;
            case 11:
                key(SOFT_LEFT);
                break;
            case 8:
                key(UP, UP, UP, UP, UP, UP, UP, UP, UP, UP, UP, SOFT_LEFT);
                break;
            default:
                key(SOFT_LEFT);
            }
        }
        waitScreen(0);
    }

    static void waitScreen(int id) throws InterruptedException {
        MicroEmu.waitFor(() -> Menu.screenId == id && Menu.animState == 2, 8000);
        settle();
    }
}
