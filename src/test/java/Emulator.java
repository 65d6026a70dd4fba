import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet (Game_TST_2P) inside MicroEmulator 2.0.4, headless and in this JVM, for
 * JUnit tests.
 *
 * <p>The MIDlet starts the way MicroEmulator's Headless main starts it, with
 * {@code --usesystemclassloader}: the game's classes come from the class loader of the tests, so a
 * test reads and writes the game's static fields directly ({@code Config.state},
 * {@code GameCore.canvas}, ...). JAD properties come from the chosen JAD ({@link #FULL_JAD} or
 * {@link #DEMO_JAD}, written by mvn's process-resources phase); resources from target/classes.
 *
 * <p>One start per JVM. MicroEmulator could start the MIDlet again in the same JVM, but the
 * game's static fields would keep their values (on a phone they start afresh), so the second run
 * would not begin where a real one begins. Surefire gives each test class a JVM of its own
 * (reuseForks=false): start once per test class, in a test or in {@code @BeforeClass}. To test
 * what survives quitting and reopening the game, play the first run in another JVM with
 * {@link #runInNewJvm} and start this JVM's run on the record stores it left.
 *
 * <p>Record stores are files, as in MicroEmulator's window, in a folder of their own for each run
 * under target/test-home/rms.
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
    /**
     * WIDTH and HEIGHT are passed together to --resizableDevice.
     */
    public static final int HEIGHT = 320;

    // Key codes MicroEmulator's devices deliver to a Canvas for each phone key.
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    /**
     * Number keys deliver their character code, so KEY_0 is 48.
     */
    public static final int KEY_0 = '0';

    /** Set in a JVM started by {@link #runInNewJvm}: the record store folder its run uses. */
    private static final String RMS_DIR_PROPERTY = "emulator.rms.dir";

    /** URLs the MIDlet passed to platformRequest, oldest first. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private static boolean started;


    private Emulator() {
    }

    /** Starts the full game (target/game.jad) with no record stores. */
    public static void start() {
        start(FULL_JAD);
    }

    /** Starts the MIDlet with the properties of the given JAD and no record stores. */
    public static void start(String jadPath) {
        // A JVM started by runInNewJvm finds its folder in this property, so its run uses the
        // folder that runInNewJvm returns.
        String inherited = System.getProperty(RMS_DIR_PROPERTY);
        start(jadPath, inherited != null ? new File(inherited) : newRecordStoreFolder());
    }

    /**
     * Starts the MIDlet with the properties of the given JAD and the record stores in folder (as
     * {@link #runInNewJvm} returns it). Returns once the MIDlet's startApp has returned; the game's
     * own threads go on loading, so follow with {@link #waitForState}.
     */
    public static void start(String jadPath, File folder) {
        if (started) {
            fail("Emulator.start: the MIDlet already ran in this JVM and its static fields would carry over;"
                    + " start once per test class, or play the earlier run in runInNewJvm");
        }
        if (!new File(jadPath).isFile()) {
            fail("JAD " + new File(jadPath).getAbsolutePath() + " is missing: run mvn package (or mvn process-resources)");
        }
        // Set before anything starts, so even a start that fails counts as this JVM's one start.
        started = true;

        // What Headless.main does, with a record store manager of our own (initParams keeps one
        // that is already set).
        org.microemu.log.Logger.setLocationEnabled(false);
        Common common = new Common(new HeadlessContext());
        common.setRecordStoreManager(new FolderRecordStoreManager(folder));
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--usesystemclassloader",
                "--propertiesjad", jadPath,
                "--resizableDevice", String.valueOf(WIDTH), String.valueOf(HEIGHT),
                MIDLET_CLASS));
        common.initParams(params, HeadlessContext.defaultDevice(), J2SEDevice.class);
        // Constructs the MIDlet and calls its startApp on this thread.
        common.initMIDlet(true);
        // A failure inside initMIDlet shows only in the log; this check turns it into a test
        // failure.
        if (!isRunning()) {
            fail("MicroEmulator did not start " + MIDLET_CLASS + " from " + jadPath + " (see the log above)");
        }
    }


    /**
     * Stops the MIDlet if it runs: pauseApp (the game ends its loop thread there), then
     * destroyApp(true), as a phone does when the player quits. Safe to call at any time.
     */
    public static void stop() {
        // Before the MIDlet is constructed, GameCore.midlet is null and there is nothing to stop.
        MIDletContext context = GameCore.midlet == null ? null : MIDletBridge.getMIDletContext(GameCore.midlet);
        if (context == null) {
            return; // never started, stopped, or the MIDlet called notifyDestroyed
        }
        MIDletAccess access = context.getMIDletAccess();
        try {
            // An error in pauseApp is only printed, so destroyApp still runs.
            access.pauseApp();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Calls destroyApp(true) and shows MicroEmulator's launcher in the MIDlet's place.
        MIDletBridge.getMicroEmulator().notifyDestroyed(context);
        // Removing the context makes isRunning false, and a later stop returns at once.
        MIDletBridge.destroyMIDletContext(context);
        sleep(200); // lets the game's threads see the pause and end
    }

    /** True while the MIDlet runs: started and neither stopped nor destroyed by itself. */
    public static boolean isRunning() {
        return GameCore.midlet != null && MIDletBridge.getMIDletContext(GameCore.midlet) != null;
    }

    /** Presses and releases a key on the game's canvas (see the key constants above). */
    public static void press(int keyCode) {
        if (GameCore.canvas == null) {
            fail("press(" + keyCode + "): GameCore.canvas is null; is the MIDlet started?");
        }
        // Both key calls run on the test thread, straight on the canvas.
        GameCore.canvas.keyPressed(keyCode);
        GameCore.canvas.keyReleased(keyCode);
    }

    /** Presses keys one after another, waiting pauseMs after each so each lands in its own frame. */
    public static void pressKeys(long pauseMs, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            // For example, pressKeys(150, DOWN, SOFT_LEFT) takes about 300 ms.
            sleep(pauseMs);
        }
    }

    /** Polls {@code Config.state} until it equals state; fails naming the state it is in. */
    public static void waitForState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 10 ms and checks the timeout only between polls, so a state held for less
        // than one poll can go unseen.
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
            // fail throws an AssertionError, which is not an Exception and passes this catch
            // unchanged; only exceptions from condition are wrapped.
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


    /**
     * Runs the public no-argument method testClass.methodName (static, or on a new instance) in a
     * JVM of its own, as an earlier life of the game: there, {@link #start} uses a new record store
     * folder, which this returns once that JVM has ended, for {@link #start(String, File)}. Fails
     * with the other JVM's output if the method fails or it takes over timeoutSeconds.
     */
    public static File runInNewJvm(Class<?> testClass, String methodName, long timeoutSeconds) {
        File folder = newRecordStoreFolder();
        // Under Surefire the test class path is in surefire.test.class.path. Outside it,
        // java.class.path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath,
                "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"),
                "-D" + RMS_DIR_PROPERTY + "=" + folder.getAbsolutePath(),
                Emulator.class.getName(), testClass.getName(), methodName));
        // The log sits beside the folder, for example run-123.log next to run-123. Writing to a
        // file means a full pipe cannot stall the child.
        File log = new File(folder.getPath() + ".log");
        String output;
        int exit;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            // Closing stdin lets the child see end of input at once.
            process.getOutputStream().close();
            if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                exit = process.exitValue();
            } else {
                // The method waits for the killed child so the log is complete before it is read.
                // main only exits with 0 or 1, so -1 always means a timeout.
                process.destroyForcibly().waitFor();
                exit = -1;
            }
            output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError("could not run " + methodName + " in a new JVM: " + e, e);
        }
        System.out.println("---- " + testClass.getName() + "." + methodName + " in a new JVM ----");
        System.out.print(output);
        System.out.println("---- end of " + methodName + " (exit " + exit + ") ----");
        if (exit != 0) {
            fail(testClass.getName() + "." + methodName + " failed in its JVM"
                    + (exit == -1 ? " (timed out after " + timeoutSeconds + " s)" : "") + ": see its output above");
        }
        return folder;
    }

    /** Entry point of the JVM that {@link #runInNewJvm} starts: args are class and method names. */
    public static void main(String[] args) {
        int exit = 0;
        try {
            Class<?> testClass = Class.forName(args[0]);
            Method method = testClass.getMethod(args[1]);
            // An instance method needs a public no-argument constructor.
            method.invoke(Modifier.isStatic(method.getModifiers()) ? null : testClass.getConstructor().newInstance());
            // stop runs only after success; on failure System.exit ends the threads.
            stop();
        } catch (InvocationTargetException e) {
            // The method's own exception is printed instead of the reflection wrapper.
            e.getCause().printStackTrace(System.out);
            exit = 1;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            exit = 1;
        }
        // Flushed before exit so the parent reads the whole log.
        System.out.flush();
        System.exit(exit); // the emulator's and the game's threads would keep the JVM alive
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    private static File newRecordStoreFolder() {
        File root = new File("target/test-home/rms");
        root.mkdirs();
        try {
            // createTempFile picks a unique name, and the file is then replaced by a folder of
            // that name.
            File folder = File.createTempFile("run-", "", root);
            folder.delete();
            folder.mkdirs();
            return folder;
        } catch (java.io.IOException e) {
            throw new AssertionError("cannot make a record store folder in " + root + ": " + e, e);
        }
    }

    /** MicroEmulator's file record stores, kept in the given folder instead of ~/.microemulator. */
    private static final class FolderRecordStoreManager extends FileRecordStoreManager {
        private final File folder;

        FolderRecordStoreManager(File folder) {
            this.folder = folder;
        }

        protected File getSuiteFolder() {
            return folder;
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

        public InputStream getResourceAsStream(String name) {
            // Resources are looked up through the MIDlet's class, so they come from the test class
            // path.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            System.out.println("MIDlet platformRequest: " + url);
            platformRequests.add(url);
            // By MIDP rules, false means the MIDlet need not exit for the request to be served.
            // The URL is only recorded.
            return false;
        }
    }
}
