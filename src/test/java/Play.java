import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Drives the game MIDlet in the emulator as a player would, with the phone's keys. */
final class Play {
    static final String JAD = "src/main/jad/game.jad";
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    private Play() {
    }

    private static Map<Field, Object> initialStatics;

    /**
     * On the phone a restart is a new VM; here the game's statics stay. The first call records
     * them (before any Mid starts), later calls put them back.
     */
    private static void newVm() throws Exception {
        boolean record = initialStatics == null;
        if (record) {
            initialStatics = new HashMap<Field, Object>();
        }
        for (File f : new File("target/classes").listFiles()) {
            if (!f.getName().endsWith(".class")) {
                continue;
            }
            for (Field field : Class.forName(f.getName().replace(".class", "")).getDeclaredFields()) {
                int m = field.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                    continue;
                }
                field.setAccessible(true);
                Object v = field.get(null);
                if (record) {
                    initialStatics.put(field, v instanceof Object[] ? ((Object[]) v).clone()
                            : v instanceof boolean[] ? ((boolean[]) v).clone()
                            : v instanceof short[] ? ((short[]) v).clone()
                            : v instanceof byte[] ? ((byte[]) v).clone() : v);
                } else {
                    field.set(null, initialStatics.get(field));
                }
            }
        }
    }

    private static Mid mid;
    private static Thread gameThread;

    /**
     * Ends a running Mid as the phone does (its destroyApp, not MicroEmu.destroy: that stops the
     * event thread the game thread's serviceRepaints waits on) and waits until its game thread has
     * ended, notifyDestroyed included, so no old thread runs beside the next MIDlet, as after a
     * real restart; also after a Mid that ended itself (Exit).
     */
    static void stop() throws InterruptedException {
        if (Mid.gameScreen != null) {
            mid.destroyApp(true);
        }
        if (gameThread != null) {
            gameThread.join(10000);
        }
    }

    /** Starts Mid; with fresh, on an empty record store (a first start). */
    static Mid start(boolean fresh) throws Exception {
        stop();
        newVm();
        if (fresh) {
            MicroEmu.start("DebugMidlet", JAD);
            MicroEmu.clearRms();
        }
        mid = (Mid) MicroEmu.start("Mid", JAD);
        gameThread = Mid.gameScreen.gameThread;
        settle();
        return mid;
    }

    /** Waits until no screen change, impact or popup slide (in or out) is under way. */
    static void settle() throws InterruptedException {
        MicroEmu.waitFor(() -> Menu.animState == 2 && (!Menu.popupVisible || Menu.popupState == 1), 8000);
        Thread.sleep(120);
    }

    /** Presses each key in turn, letting each take effect. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            MicroEmu.key(code);
            settle();
        }
    }

    /** Leaves the splash (99) with select, pressing only while no screen change is under way. */
    static void skipSplash() throws InterruptedException {
        for (int i = 0; i < 100 && Menu.screenId == 99; i++) {
            if (Menu.animState == 2) {
                MicroEmu.key(SELECT);
            }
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

    /**
     * From the main menu into a started battle at the player's turn (GameScreen state 0): with
     * tutorial, Play tutorial and its opening pages; otherwise Quick battle, ending deployment
     * with the right soft key.
     */
    static void toBattle(boolean tutorial) throws InterruptedException {
        key(SOFT_LEFT);
        key(tutorial ? DOWN : SOFT_LEFT);
        if (tutorial) {
            key(SOFT_LEFT);
        }
        if (tutorial) {
            waitScreen(10);
        } else {
            MicroEmu.waitFor(() -> GameScreen.getState() == 12, 8000);
        }
        for (int i = 0; i < 5 && GameScreen.getState() != 0; i++) {
            key(tutorial ? SOFT_LEFT : SOFT_RIGHT);
        }
        MicroEmu.waitFor(() -> GameScreen.getState() == 0, 8000);
    }

    /**
     * Rewrites the saved record ("MD") with the campaign at stage and the given levels (1..5)
     * unlocked, then restarts Mid to the main menu: progress a player only reaches by winning
     * missions. Call it once a record exists (after toMainMenu).
     */
    static Mid restartWithProgress(int stage, int... unlockedLevels) throws Exception {
        byte[] r = MicroEmu.records("MD").get(0);
        int at = stageOffset(r);
        r[at] = (byte) stage;
        for (int level : unlockedLevels) {
            r[at + level] = 1; // unlocked[1..5] follow the stage
        }
        RecordStore.deleteRecordStore("MD");
        RecordStore rs = RecordStore.openRecordStore("MD", true);
        rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
        Mid mid = start(false);
        toMainMenu();
        return mid;
    }

    /** Where the campaign stage stands in the saved record: after two booleans and the name (UTF). */
    static int stageOffset(byte[] r) {
        return 4 + ((r[2] & 0xff) << 8 | (r[3] & 0xff));
    }

    /** The words now wrapped into Menu.textLines, without blanks (lines may wrap anywhere). */
    static String shownText() {
        StringBuilder b = new StringBuilder();
        for (Object o : Menu.textLines) {
            if (o instanceof String) {
                b.append(o);
            }
        }
        return b.toString().replaceAll("\\s", "");
    }

    /** Moves the map cursor to a cell with the arrow keys (each handled at once, no animation). */
    static void cursorTo(int x, int y) throws InterruptedException {
        Renderer r = Mid.gameScreen.player;
        while (r.cursorTileX != x) {
            MicroEmu.key(r.cursorTileX < x ? RIGHT : LEFT);
        }
        while (r.cursorTileY != y) {
            MicroEmu.key(r.cursorTileY < y ? DOWN : UP);
        }
    }

    static void waitScreen(int id) throws InterruptedException {
        MicroEmu.waitFor(() -> Menu.screenId == id && Menu.animState == 2, 8000);
        settle();
    }
}
