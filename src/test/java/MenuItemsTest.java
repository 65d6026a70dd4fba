/*
 * Checks the options and exit rows of the main menu against the one MIDlet started in up. The
 * methods run in name order, and each starts at the main menu where the one before it stopped, so
 * renaming or reordering them changes what they see. Because c_ ends the MIDlet, down then has
 * nothing to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu items: options (sound, reset) and exit, each back at the main menu when done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuItemsTest {

    @BeforeClass
    public static void up() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
    }

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    @Test
    public void a_optionsTogglesSound() {
        MainMenu.choose(570360232);
        Emulator.waitForState(23, 5000);
        boolean before = Sound.soundEnabled;
        // SOFT_LEFT on the first options row flips sound; SOFT_RIGHT then leaves options with the
        // cursor on the options row, index 1.
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        assertEquals(!before, Sound.soundEnabled);
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(18, 5000);
        assertEquals("back on the options row", 1, Cursor.selectedIndex);
    }

    @Test
    public void b_resetWipesSavedProgress() {
        // Saving a best score of 7 for world 1 creates store 1, so the reset has a record to
        // delete.
        Game.bestScores[1] = 7;
        Game.saveSettings();
        assertTrue(SaveStore.hasRecord(1));
        MainMenu.resetSavedProgress();
        assertFalse(SaveStore.hasRecord(1));
        assertEquals(0, Game.bestScores[1]);
        assertTrue("notice shown", MenuScreen.showWaitMessage);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(23, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(18, 5000);
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() {
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(30, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(18, 5000);
        assertTrue(Emulator.isRunning());
        MainMenu.exitGame();
    }
}
