/*
 * Boots and drives the game. loadConfig reads descriptor properties into static settings,
 * createCanvas builds the canvas and sizes the off-screen buffer, and loadSaveData and saveGame
 * keep a fixed 512-byte record in SaveStore. resumeGame starts a thread over the canvas, and
 * runGameLoop lets only the current gameThread run the loop. Each tick feeds pending keys to
 * Config.updateState and forces a repaint, and paint renders through Config.render; both hold the
 * midlet lock, so an update and a render never interleave. The paused, dirty and interrupted flags
 * and the gameThread/activeThread pair are shared by the loop, paint, suspendGame and resumeGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    /**
     * Feature switches set by loadConfig: index 0 enables the upsell link and index 2 demo mode,
     * which loadSaveData and saveGame branch on.
     */
    public static final boolean[] features = new boolean[3];
    public static GameCanvas canvas;
    public static Game_TST_2P midlet;
    private static int idleThreshold = 0;
    public static Thread[] threads = new Thread[4];
    public static int threadIndex;
    /**
     * Set by each running tick and cleared by paint, so a repaint requested between ticks draws
     * nothing.
     */
    private static boolean dirty = true;
    /**
     * Starts true, so nothing updates or draws until resumeGame; suspendGame(true) sets it again.
     */
    private static boolean paused = true;
    /**
     * Set by suspendGame and cleared at the start of each tick; while set, paint blanks the target
     * instead of showing the rendered frame.
     */
    private static boolean interrupted = false;
    public static Display display;
    public static int bufferHeight;
    public static int bufferWidth;
    public static int halfHeight;
    public static int halfWidth;
    private static boolean doubleBuffer;
    private static Image bufferImage = null;
    public static String pendingUrl = null;
    private static long lastTickTime;
    private static long frameDelta;
    private static long totalTime;
    public static int busyThreads = 0;
    /**
     * gameThread is the thread allowed to run the loop and activeThread the one currently inside
     * it; nulling or replacing gameThread makes the loop exit after its current tick.
     */
    private static Thread gameThread;
    private static Thread activeThread;
    public static String demoUrl;
    public static int demoLevels;
    public static int startLevel;
    public static int demoDuration;
    public static String defaultSaveName;
    public static String upsellValue;
    public static String upsellUrl;
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    public static String version;
    public static boolean firstFrame = true;

    /**
     * setBufferSize only builds the buffer image when doubleBuffer is already set, so loadConfig
     * must run first for double buffering to start with an image.
     */
    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
        setBufferSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    /**
     * Missing properties fall back to defaults, but a present non-numeric key code, idle threshold
     * or demo value makes Integer.parseInt throw.
     */
    public static void loadConfig(boolean flag) {
        version = midlet.getPropertyOrDefault("MIDlet-Version", "0.0.0");
        Input.leftKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Left-Key-Code", String.valueOf(-6)));
        Input.rightKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Right-Key-Code", String.valueOf(-7)));
        Input.backKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Back-Key-Code", String.valueOf(-11)));
        Input.setSoftkeyReversed(BoolParser.parse(midlet.getPropertyOrDefault("Glu-Softkey-Reverse", null)));
        ignoreNotify = BoolParser.parse(midlet.getPropertyOrDefault("Glu-Ignore-Notify", null));
        upsellValue = midlet.getPropertyOrDefault("Glu-Upsell", "0");
        upsellUrl = midlet.getPropertyOrDefault("Glu-Upsell-URL", null);
        features[0] = !"0".equals(upsellValue);
        BoolParser.parse(midlet.getPropertyOrDefault("Glu-No-Vibration", null));
        doubleBuffer = BoolParser.parse(midlet.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
        BoolParser.parse(midlet.getPropertyOrDefault("Glu-Cheats-Enable", null));
        Localisation.testMode = BoolParser.parse(midlet.getPropertyOrDefault("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Idle-Threshold", "0"));
        String locale = midlet.getPropertyOrDefault("Glu-Locale", null);
        Localisation.setLocale(locale);
        String[] upsellKeys = new String[]{"Glu-Upsell-Enabled", "Glu-Upsell-URL"};
        String[] demoKeys = new String[]{"Glu-Demo-Enabled", "Glu-Demo-URL", "ms-demoDuration", "ms-demoLevels"};
        String value;
        // Upsell and demo can only be on when the wap type property is exactly "2"; otherwise both
        // switches are cleared, overriding the earlier upsell value test. Each also needs its URL
        // property, or it is switched off.
        if ((value = midlet.getPropertyOrDefault("Glu-Wap-Type", null)) == null ? false : value.equals("2")) {
            features[0] = BoolParser.parse(midlet.getPropertyOrDefault(upsellKeys[0], null));
            if (features[0]) {
                upsellUrl = midlet.getPropertyOrDefault(upsellKeys[1], null);
                upsellValue = "1";
                if (upsellUrl == null) {
                    features[0] = false;
                }
            }

            features[2] = BoolParser.parse(midlet.getPropertyOrDefault(demoKeys[0], null));
            if (features[2]) {
                demoUrl = midlet.getPropertyOrDefault(demoKeys[1], null);
                if (demoUrl == null) {
                    features[2] = false;
                } else {
                    value = midlet.getPropertyOrDefault(demoKeys[3], null);
                    demoLevels = value == null ? -1 : Integer.parseInt(value);
                    value = midlet.getPropertyOrDefault(demoKeys[2], null);
                    demoDuration = value == null ? -1 : Integer.parseInt(value);
                    // With neither levels nor duration given, the demo allows 2 levels; with both
                    // positive, levels win and duration becomes -1. For example levels 3 and
                    // duration 300 leave levels 3 and duration -1; a lone or non-positive value
                    // stays as read.
                    if (demoLevels == -1 && demoDuration == -1) {
                        demoLevels = 2;
                    } else {
                        if (demoLevels > 0 && demoDuration > 0) {
                            demoDuration = -1;
                        }

                    }
                }
            }
        } else {
            features[2] = false;
            features[0] = false;
        }

    }

    /**
     * Record 0 starts with the vibration flag, followed by SaveData's fields. If reading fails the
     * store is deleted and defaults apply: vibration off, the default save name and
     * SaveData.reset. In demo mode the first byte of record 2, if present, sets the start level,
     * else demoLevels does.
     */
    public static void loadSaveData() {
        int loadedSave = 0;

        byte[] record;
        DataInputStream input;
        if (SaveStore.hasRecord(0)) {
            try {
                record = SaveStore.readRecord(0, 1);
                Sound.vibrateEnabled = (input = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
                SaveData.load(input);
                loadedSave = 1;
            } catch (IOException e) {
                SaveStore.deleteStore(0);
            }
        }

        if (loadedSave == 0) {
            Sound.vibrateEnabled = false;
            SaveData.saveName = defaultSaveName;
            SaveData.reset();
        }

        if (features[2]) {
            if (SaveStore.hasRecord(2)) {
                record = SaveStore.readRecord(2, 1);
                startLevel = record[0];
            } else {
                startLevel = demoLevels;
            }
        }

    }

    public static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeBoolean(Sound.vibrateEnabled);
            // In demo mode only the vibration flag is written, so demo progress never reaches
            // record 0.
            if (!features[2]) {
                SaveData.save(output);
            }

            // pad the record to a fixed size of 512 bytes
            int padding;
            // If SaveData wrote 512 bytes or more the loop does not run and the record keeps its
            // natural size; write failures below are ignored, leaving the previous record.
            for (padding = 512 - bytes.size(); padding-- > 0; bytes.write(0)) {
            }

            bytes.close();
            SaveStore.writeRecord(0, 1, bytes.toByteArray());
        } catch (IOException e) {
        }

    }

    /**
     * Height includes the descriptor's canvas variance. The image is only replaced when missing or
     * when the new size is larger on either axis, so shrinking keeps the bigger image and only the
     * stored sizes drop. Halves use an unsigned shift: a width of 240 gives 120.
     */
    public static void setBufferSize(int width, int height) {
        height += canvasVariance;
        if (doubleBuffer && (bufferImage == null || height > bufferHeight || width > bufferWidth)) {
            bufferImage = null;
            bufferImage = Image.createImage(width, height);
        }

        bufferWidth = width;
        halfWidth = width >>> 1;
        bufferHeight = height;
        halfHeight = height >>> 1;
    }

    /**
     * Under the canvas lock, while another thread is inside the loop, any thread but gameThread
     * returns, and gameThread polls every 50 ms until the old loop clears activeThread. This lets
     * resumeGame start a new thread while the old one finishes its tick.
     */
    public static void runGameLoop() {
        Thread current = Thread.currentThread();
        synchronized (canvas) {
            while (activeThread != null) {
                if (gameThread != current) {
                    return;
                }

                Random.sleep(50L);
            }

            activeThread = current;
        }

        do {
            interrupted = false;

            // wait until at least 10 ms have passed since the last tick
            long delta;
            for (delta = System.currentTimeMillis(); delta - lastTickTime < 10L; delta = System.currentTimeMillis()) {
            }

            delta -= lastTickTime;
            lastTickTime += delta;
            // delta is the real time since the last tick; a gap above a positive idle threshold
            // soft-suspends the game without stopping the loop.
            if (idleThreshold > 0 && delta > idleThreshold) {
                suspendGame(false);
            }

            // Gaps over a second reuse the previous frame's delta, so a 3000 ms stall advances the
            // game by the last step rather than three seconds; resumeGame seeds frameDelta with
            // 1000 for this case.
            if (delta > 1000L) {
                delta = frameDelta;
            }

            frameDelta = delta;
            if (paused) {
                Random.sleep(50L);
            } else {
                // Pending keys are taken and cleared in one step under the midlet lock, the same
                // lock paint holds while rendering.
                synchronized (midlet) {
                    Input.keys = Input.pendingKeys;
                    Input.pendingKeys = 0;
                    Config.updateState((int) delta);
                }

                // When Config.state is 38 the app shuts down: clearing gameThread stops this loop
                // after the tick. With a pending URL, thread slot 3 is started before the platform
                // request; if the request throws, the midlet is destroyed.
                if (Config.state == 38) {
                    gameThread = null;
                    if (pendingUrl != null) {
                        String url = pendingUrl;
                        try {
                            startThread(3);
                            midlet.platformRequest(url);
                        } catch (Exception e) {
                            midlet.notifyDestroyed();
                        }
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }

            if (!paused) {
                // Marking dirty first lets paint draw, and serviceRepaints makes that paint finish
                // before the tick sleeps.
                dirty = true;
                canvas.repaint();
                canvas.serviceRepaints();
            }

            long sleepTime = 100L;
            // While busyThreads is non-zero, each tick sleeps 100 ms.
            if (busyThreads == 0) {
                sleepTime = Math.max(0L - delta, 60L);
            }

            totalTime += delta;
            if (sleepTime > 0L) {
                Random.sleep(sleepTime);
            }
        } while (gameThread == activeThread);
        // The loop has ended because gameThread was nulled or replaced; clearing activeThread lets
        // a waiting gameThread enter.
        activeThread = null;
    }

    /**
     * Draws into the buffer image when double buffering has one, otherwise straight to the screen.
     * The first frame after start or a suspend is cleared to colour 0 under a full-buffer clip
     * before rendering.
     */
    public static void paint(Graphics graphics) {
        if (!dirty) {
            return;
        } else {
            try {
                Graphics target;
                if (doubleBuffer && bufferImage != null) {
                    target = bufferImage.getGraphics();
                } else {
                    target = graphics;
                }

                if (firstFrame) {
                    ScreenClip.resetClip(target);
                    ScreenClip.fillBackground(target, 0);
                    firstFrame = false;
                }

                synchronized (midlet) {
                    Config.render(target);
                }

                // After an interruption the target is blanked and the buffer is not copied, so the
                // frame just rendered is not shown.
                if (interrupted) {
                    ScreenClip.resetClip(target);
                    ScreenClip.fillBackground(target, 0);
                } else if (doubleBuffer && bufferImage != null) {
                    graphics.drawImage(bufferImage, 0, 0, 0);
                }

                dirty = false;
            } catch (Exception e) {
                // Any render error clears gameThread, which ends the game loop after its current
                // tick.
                gameThread = null;
            }

        }
    }

    /**
     * fullStop ends the loop and pauses the game; without it the loop keeps ticking. Either way,
     * when not already paused, game flow is paused, keys reset and the next paint starts from a
     * cleared frame. interrupted is set on every call.
     */
    protected static void suspendGame(boolean fullStop) {
        if (!paused) {
            if (fullStop) {
                gameThread = null;
                paused = true;
                Localisation.stopped = true;
            }

            GameFlow.paused = true;
            Input.resetKeys(-1);
            firstFrame = true;
            Cursor.visible = true;
        }

        interrupted = true;
    }

    /**
     * Only acts when paused, so repeated calls start one thread. Resetting lastTickTime keeps the
     * first delta small; the new thread becomes gameThread, and an old loop still running exits at
     * its next check.
     */
    protected static void resumeGame() {
        Cursor.visible = true;
        if (paused) {
            paused = false;
            Localisation.stopped = false;
            lastTickTime = System.currentTimeMillis();
            frameDelta = 1000L;
            (gameThread = new Thread(canvas)).start();
        }

    }

    /**
     * Each call overwrites threadIndex and the slot; the new thread runs the midlet as its
     * Runnable.
     */
    public static void startThread(int index) {
        threadIndex = index;
        threads[index] = new Thread(midlet);
        threads[index].start();
    }
}
