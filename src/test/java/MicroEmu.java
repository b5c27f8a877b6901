import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * In-process, headless MicroEmulator 2.0.4 for JUnit: what org.microemu.app.Headless.main does,
 * but keeping the display component so tests can send keys and grab the painted screen.
 * One emulator per JVM (MicroEmulator keeps static state); start() may be called again to
 * switch MIDlet: the previous one is destroyed first.
 */
public final class MicroEmu {
    private static Common common;
    private static NoUiDisplayComponent displayComponent;
    /** The last address a MIDlet asked the phone to open with platformRequest. */
    public static volatile String lastPlatformRequest;

    private MicroEmu() {
    }

    /** Boots the emulator once (memory RMS, system class loader), then starts midletClass. */
    public static synchronized MIDlet start(String midletClass, String jadFile) {
        return start(midletClass, jadFile, -1, -1);
    }

    /** As start(midletClass, jadFile), on a resizable device whose screen is width x height (-1: default 176x220). */
    public static synchronized MIDlet start(String midletClass, String jadFile, int width, int height) {
        if (!"true".equals(System.getProperty("java.awt.headless"))) {
            System.setProperty("java.awt.headless", "true");
        }
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            destroy(previous);
        }
        displayComponent = new NoUiDisplayComponent(); // fresh screen buffer: its size is fixed at first paint
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    lastPlatformRequest = url;
                    return false;
                }
            };
            common = new Common(context);
        }
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        if (width > 0 && height > 0) {
            params.add("--resizableDevice");
            params.add(String.valueOf(width));
            params.add(String.valueOf(height));
        } else {
            params.add("--device"); // always re-create the device, so an earlier size does not stick
            params.add(DeviceImpl.DEFAULT_LOCATION);
        }
        if (jadFile != null) {
            params.add("--propertiesjad");
            params.add(new File(jadFile).getAbsolutePath());
        }
        params.add(midletClass);
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (current: " + m + ")");
        }
        if (MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null) {
            sync(); // Display.setCurrent is queued on the event thread: let it take effect
        }
        return m;
    }

    /** Calls destroyApp(true) and stops the MIDlet's Display event thread. */
    public static void destroy(MIDlet m) {
        if (MIDletBridge.getMIDletContext(m) == null) {
            return; // already destroyed (notifyDestroyed)
        }
        MIDletAccess ma = MIDletBridge.getMIDletAccess(m);
        if (ma == null) {
            return;
        }
        try {
            ma.destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static DisplayAccess displayAccess() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    public static Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Waits until every event queued so far on the Display's event thread has run. */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread did not answer in 5 s");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void keyDown(int keyCode) {
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public static void keyUp(int keyCode) {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** A press and release, like a tap on the phone key (codes: -1 up .. -4 right, -5 select, -6/-7 soft, '0'..'9'). */
    public static void key(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** Repaints the current Displayable and returns a copy of the device screen as painted. */
    public static BufferedImage capture() {
        displayAccess().repaint();
        final BufferedImage[] out = new BufferedImage[1];
        final CountDownLatch done = new CountDownLatch(1);
        displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                J2SEMutableImage screen = (J2SEMutableImage) displayComponent.getDisplayImage();
                if (screen != null) {
                    java.awt.Image src = screen.getImage();
                    BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null),
                            BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = copy.createGraphics();
                    g.drawImage(src, 0, 0, null);
                    g.dispose();
                    out[0] = copy;
                }
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return out[0];
    }

    /** Polls until cond holds (the MIDlet's own threads run in real time). */
    public static void waitFor(BooleanSupplier cond, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Records of a record store, in enumeration order, as byte arrays; empty list if the store is absent. */
    public static List<byte[]> records(String store) throws Exception {
        List<byte[]> out = new ArrayList<byte[]>();
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return out;
        }
        try {
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                out.add(en.nextRecord());
            }
        } finally {
            rs.closeRecordStore();
        }
        return out;
    }

    /** Empties the in-memory RMS (it lives as long as the JVM and is shared by every MIDlet started in it). */
    public static void clearRms() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }
}
