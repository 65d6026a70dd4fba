/*
 * Boots the full game on an empty record store folder and walks each start-up screen: it picks the
 * second language, answers yes to sound, then waits past the splash to the title shown over the
 * main menu. The checks read the game's static fields directly, since the game runs on this JVM's
 * class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;

/** Boot: language menu, sound prompt, splash, menu loading, title, main menu. */
public class BootTest {

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    @Test
    public void bootsThroughLanguageAndSoundPromptToTheMainMenu() {
        Emulator.start();
        Emulator.waitForState(4, 20000);
        assertArrayEquals(new String[]{"English", "Deutsch"}, Localisation.languageNames);

        // DOWN then SOFT_LEFT chooses the second name, Deutsch; the exit row's string then reading
        // Beenden shows the German text is loaded.
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(30, 10000);
        assertEquals("Beenden", Localisation.getString(570360246));

        // the second answer of "enable sound?" is yes
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitUntil("the splash", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Config.state >= 9);
            }
        }, 10000);
        assertTrue(Sound.soundEnabled);

        Emulator.waitForState(18, 20000);
        assertTrue("title screen", MenuScreen.showSplash);
        Emulator.pressKeys(200, Emulator.FIRE);
        assertFalse("title screen", MenuScreen.showSplash);
        assertArrayEquals(new int[]{570360230, 570360232, 570360226, 570360070, 570360246}, MainMenu.visibleCodes());
    }
}
