/*
 * Plays the trial build three times in one JVM: the first two plays reach world select and the
 * third ends at the purchase request. Each play starts from the main menu through playDemo, and
 * the checks follow a byte the game keeps in record store 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;

/** The trial JAD: its menu, the world limit, and the end of the trial after its two plays. */
public class DemoTest {

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    /** Chooses the demo play item and goes on from the levels-left screen to world select. */
    private static void playDemo() {
        MainMenu.choose(570360255);
        Emulator.waitForState(42, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
    }

    @Test
    public void trialEndsAtItsLimit() {
        MainMenu.bootToMainMenu(Emulator.DEMO_JAD);
        assertArrayEquals(new int[]{570360077, 570360255, 570360196, 570360232, 570360226, 570360070, 570360246},
                MainMenu.visibleCodes());

        playDemo();
        Emulator.waitForState(111, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(105, 5000);
        // The first byte of record 1 in store 2 is 1 after the first play and 0 after the second.
        assertEquals(1, SaveStore.readRecord(2, 1)[0]);
        // As the message says, only worlds 0 and 1 are open, so pressing RIGHT here ends on world
        // 0.
        Emulator.pressKeys(150, Emulator.RIGHT);
        assertEquals("only worlds 0 and 1", 0, Game.menu.selectedWorld);
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(18, 10000);

        playDemo();
        Emulator.waitForState(105, 5000);
        assertEquals(0, SaveStore.readRecord(2, 1)[0]);
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(18, 10000);

        // Once that byte is 0, the third play stops at state 110, and SOFT_LEFT there passes the
        // buy URL to platformRequest, which the emulator records.
        playDemo();
        Emulator.waitForState(110, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitUntil("the buy link", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.platformRequests.contains("http://localhost/buy"));
            }
        }, 5000);
        assertTrue(Config.state == 38);
    }
}
