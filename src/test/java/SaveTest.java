/*
 * Plays world 1 in one JVM and then checks the saved results in a second JVM. The first JVM
 * declines the tutorial, picks four pieces, waits for a positive best score and exits. The record
 * stores it leaves behind are given to a fresh emulator start. The test then checks that the world
 * 1 best score and the declined tutorial survived the restart, resets saved progress, and checks
 * that both are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/** A best score and the tutorial flag outlive a restart; the options' reset clears them. */
public class SaveTest {

    @AfterClass
    public static void down() {
        // JUnit runs this after the class's tests even when an assertion fails, so the emulator is
        // always stopped.
        Emulator.stop();
    }

    /** The first run, in a JVM of its own: decline the tutorial, play world 1, exit. */
    public static void firstLife() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
        MainMenu.playWithoutTutorial();
        MainMenu.startLevel(1);
        // Pieces 0 to 3 are picked in order, with a wait for the next piece select only between
        // picks; after the fourth pick the game goes on to state 104.
        for (int piece = 0; piece < 4; piece++) {
            MainMenu.selectPiece(piece);
            if (piece < 3) {
                MainMenu.waitForPieceSelect();
            }
        }
        Emulator.waitForState(104, 15000);
        assertTrue(Game.bestScores[1] > 0);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(109, 5000);
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(18, 10000);
        MainMenu.exitGame();
    }

    @Test
    public void progressSurvivesARestartUntilReset() {
        // firstLife runs in its own JVM with a limit of 120, and its record stores are reused by
        // start below, so this session boots from that saved data.
        File stores = Emulator.runInNewJvm(SaveTest.class, "firstLife", 120);
        Emulator.start(Emulator.FULL_JAD, stores);
        MainMenu.answerBootQuestions();
        assertTrue("best score of world 1", Game.bestScores[1] > 0);
        assertFalse("tutorial no longer offered", Game.offerTutorial);
        MainMenu.choose(570360230);
        Emulator.waitForState(105, 5000);

        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(18, 10000);
        MainMenu.resetSavedProgress();
        // The reset must clear both the stored record 1 and the in-memory copies of the score and
        // tutorial flag.
        assertFalse(SaveStore.hasRecord(1));
        assertEquals(0, Game.bestScores[1]);
        assertTrue("tutorial offered again", Game.offerTutorial);
    }
}
