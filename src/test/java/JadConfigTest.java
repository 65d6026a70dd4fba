import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The two JADs switch the trial and upsell paths as GameCore.loadConfig reads them. */
public class JadConfigTest {

    @After
    public void down() {
        Emulator.stop();
    }

    /** Starts the game from jad and waits until loadConfig (start-up state 3) has run. */
    private static void startAndLoadConfig(String jad) {
        GameCore.version = null; // loadConfig sets it first, under the MIDlet's lock
        Emulator.start(jad);
        Emulator.waitUntil("GameCore.loadConfig to run", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (GameCore.midlet) {
                    return Boolean.valueOf(GameCore.version != null);
                }
            }
        }, 20000);
    }

    @Test
    public void fullJadLeavesTrialAndUpsellOff() {
        startAndLoadConfig(Emulator.FULL_JAD);
        synchronized (GameCore.midlet) {
            assertEquals("1.0.0", GameCore.version);
            assertFalse("upsell", GameCore.features[0]);
            assertFalse("demo", GameCore.features[2]);
        }
        assertNull(GameCore.midlet.getAppProperty("Glu-Locale"));
    }

    @Test
    public void demoJadSwitchesTrialAndUpsellOn() {
        startAndLoadConfig(Emulator.DEMO_JAD);
        synchronized (GameCore.midlet) {
            assertTrue("upsell", GameCore.features[0]);
            assertEquals("http://localhost/more", GameCore.upsellUrl);
            assertTrue("demo", GameCore.features[2]);
            assertEquals("http://localhost/buy", GameCore.demoUrl);
            assertEquals(2, GameCore.demoLevels);
        }
        assertNull(GameCore.midlet.getAppProperty("Glu-Locale"));
    }
}
