import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet (Game_TST_2P) inside MicroEmulator 2.0.4, headless and in this JVM, for
 * JUnit tests.
 *
 * <p>The MIDlet is started the way MicroEmulator's own {@code Headless} main does, with
 * {@code --usesystemclassloader}: the game's classes are then loaded by the class loader that
 * loads the tests, so a test reads and writes the game's static fields directly
 * ({@code Config.state}, {@code GameCore.canvas}, ...). JAD properties come from the chosen JAD
 * file ({@link #FULL_JAD} or {@link #DEMO_JAD}, written by {@code mvn package}'s
 * process-resources phase). Resources load from target/classes.
 *
 * <p>Record stores are kept in memory. {@link #start(String)} begins with empty record stores;
 * {@link #restart()} destroys the running MIDlet and starts a new instance of it with the same JAD
 * and the same record stores, like quitting and reopening the game on a phone. A restart in the
 * same JVM does not reset static fields (a phone would): whatever the MIDlet does not set again in
 * its constructor or startApp keeps its value from the first run.
 *
 * <p>Surefire gives each test class a fresh JVM (reuseForks=false), so static fields start from
 * their initial values in every test class; between the tests of one class they carry over.
 * Typical use:
 *
 * <pre>
 * &#64;Before public void up() { Emulator.start(Emulator.FULL_JAD); }
 * &#64;After public void down() { Emulator.stop(); }
 * &#64;Test public void softKeyOpensMenu() {
 *     Emulator.waitForState(SOME_STATE, 5000);
 *     Emulator.press(Emulator.SOFT_LEFT);
 *     ...
 * }
 * </pre>
 */
public final class Emulator {

    /** The full game's descriptor. Paths are relative to the project folder, Maven's working dir. */
    public static final String FULL_JAD = "target/game.jad";

    /** The trial build's descriptor: Glu-Wap-Type 2 with demo and upsell switched on. */
    public static final String DEMO_JAD = "target/game-demo.jad";

    /** The MIDlet class named by MIDlet-1. */
    public static final String MIDLET_CLASS = "Game_TST_2P";

    /** Screen size of the emulated phone. */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    // Key codes MicroEmulator's devices deliver to a Canvas (full-screen or not) for each key.
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int KEY_0 = '0';
    public static final int KEY_1 = '1';
    public static final int KEY_2 = '2';
    public static final int KEY_3 = '3';
    public static final int KEY_4 = '4';
    public static final int KEY_5 = '5';
    public static final int KEY_6 = '6';
    public static final int KEY_7 = '7';
    public static final int KEY_8 = '8';
    public static final int KEY_9 = '9';
    public static final int KEY_STAR = '*';
    public static final int KEY_POUND = '#';

    private static String currentJad;

    /** Kept across {@link #restart()}; replaced by a new, empty one on {@link #start(String)}. */
    private static MemoryRecordStoreManager recordStores;

    private Emulator() {
    }

    /** Starts the full game (target/game.jad) with empty record stores. */
    public static void start() {
        start(FULL_JAD);
    }

    /**
     * Starts the MIDlet with the properties of the given JAD and empty record stores. A MIDlet
     * that is still running is stopped first. Returns once the MIDlet's startApp has returned;
     * the game's own threads may still be loading, so follow with {@link #waitForState}.
     */
    public static void start(String jadPath) {
        if (!new File(jadPath).isFile()) {
            fail("JAD " + new File(jadPath).getAbsolutePath() + " is missing: run mvn package (or mvn process-resources)");
        }
        stop();
        recordStores = new MemoryRecordStoreManager();
        launch(jadPath);
    }

    /**
     * Quits the running MIDlet and starts it again with the same JAD and record stores, as a
     * player closing and reopening the game. Static fields are not reset (see the class comment).
     */
    public static void restart() {
        if (currentJad == null) {
            fail("restart() before start()");
        }
        String jad = currentJad;
        stop();
        launch(jad);
    }

    private static void launch(String jadPath) {
        // What Headless.main does, with our own record store manager so that restart() keeps the
        // records: Common.initParams only installs one (a new, empty one for "--rms memory") when
        // none is set yet.
        org.microemu.log.Logger.setLocationEnabled(false);
        Common common = new Common(new HeadlessContext());
        common.setRecordStoreManager(recordStores);
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--usesystemclassloader",
                "--propertiesjad", jadPath,
                "--resizableDevice", String.valueOf(WIDTH), String.valueOf(HEIGHT),
                MIDLET_CLASS));
        common.initParams(params, HeadlessContext.defaultDevice(), J2SEDevice.class);
        Object previous = GameCore.midlet;
        // Constructs the MIDlet and calls its startApp on this thread.
        common.initMIDlet(true);
        currentJad = jadPath;
        if (GameCore.midlet == previous || !isRunning()) {
            fail("MicroEmulator did not start " + MIDLET_CLASS + " from " + jadPath + " (see the log above)");
        }
    }

    /**
     * Stops the running MIDlet, if any: pauseApp (the game stops its loop thread there), then
     * destroyApp(true), as the phone's application manager does when the player quits.
     * MicroEmulator then shows its launcher. Safe to call when nothing runs.
     */
    public static void stop() {
        if (currentJad == null) {
            return;
        }
        currentJad = null;
        MIDletContext context = GameCore.midlet == null ? null : MIDletBridge.getMIDletContext(GameCore.midlet);
        if (context == null) {
            return; // the MIDlet already called notifyDestroyed
        }
        MIDletAccess access = context.getMIDletAccess();
        try {
            access.pauseApp();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Calls destroyApp(true) and starts MicroEmulator's launcher in the MIDlet's place.
        emulator.notifyDestroyed(context);
        MIDletBridge.destroyMIDletContext(context);
        // Let the game's threads see the pause and end.
        sleep(200);
    }

    /** True while the MIDlet started by {@link #start} has not been destroyed. */
    public static boolean isRunning() {
        return GameCore.midlet != null && MIDletBridge.getMIDletContext(GameCore.midlet) != null;
    }

    /** Presses and releases a key on the game's canvas (see the key constants above). */
    public static void press(int keyCode) {
        if (GameCore.canvas == null) {
            fail("press(" + keyCode + "): GameCore.canvas is null; is the MIDlet started?");
        }
        GameCore.canvas.keyPressed(keyCode);
        GameCore.canvas.keyReleased(keyCode);
    }

    /** Presses keys one after another, waiting pauseMs after each so each lands in its own frame. */
    public static void pressKeys(long pauseMs, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            sleep(pauseMs);
        }
    }

    /** Polls {@code Config.state} until it equals state; fails naming the state it is in. */
    public static void waitForState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Config.state != state) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + timeoutMs + " ms for Config.state == " + state + " but it is " + Config.state);
            }
            sleep(10);
        }
    }

    /** Polls condition until it is true; fails with "waited ... for " + description on timeout. */
    public static void waitUntil(String description, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call().booleanValue()) {
                if (System.currentTimeMillis() > end) {
                    fail("waited " + timeoutMs + " ms for " + description + " (Config.state is " + Config.state + ")");
                }
                sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("waitUntil(" + description + ") threw " + e, e);
        }
    }

    /** Names of the record stores the running MIDlet suite has. */
    public static String[] recordStoreNames() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The EmulatorContext of MicroEmulator's Headless: no window, J2SE fonts and images. */
    private static final class HeadlessContext implements org.microemu.EmulatorContext {
        private final org.microemu.DisplayComponent displayComponent = new org.microemu.app.ui.noui.NoUiDisplayComponent();
        private final org.microemu.device.InputMethod inputMethod = new org.microemu.device.j2se.J2SEInputMethod();
        private final org.microemu.device.DeviceDisplay deviceDisplay = new org.microemu.device.j2se.J2SEDeviceDisplay(this);
        private final org.microemu.device.FontManager fontManager = new org.microemu.device.j2se.J2SEFontManager();

        static org.microemu.app.util.DeviceEntry defaultDevice() {
            return new org.microemu.app.util.DeviceEntry("Default device", null,
                    org.microemu.device.impl.DeviceImpl.DEFAULT_LOCATION, true, false);
        }

        public org.microemu.DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public org.microemu.device.InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public org.microemu.device.DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public org.microemu.device.FontManager getDeviceFontManager() {
            return fontManager;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            System.out.println("MIDlet platformRequest: " + url);
            platformRequests.add(url);
            return false;
        }
    }

    /** URLs the MIDlet passed to platformRequest since the JVM started, oldest first. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
}
