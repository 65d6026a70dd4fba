/*
 * Plays world 0's scripted tutorial from the main menu to the end. The test waits for world 0's
 * load step, confirms that the tutorial is running, and then advances each step in turn. A step
 * counts as reached only when the game shows it and its fade is done. Steps are advanced with
 * KEY_0 presses or piece picks. At step 21 it tries a wrong piece first, and at the end it checks
 * the stars, the tutorial flag and the finished flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;

/** The scripted tutorial of world 0, with one wrong pick, through to world select. */
public class TutorialTest {

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    /**
     * Requiring fadeDone as well as the state means the key presses that follow go out only after
     * the step has finished fading in.
     */
    private static void waitForStep(final int step) {
        Emulator.waitUntil("tutorial step " + step, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Game.state == step && Game.fadeDone);
            }
        }, 10000);
    }

    @Test
    public void walksTheTutorialToItsEnd() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
        MainMenu.choose(570360230);
        Emulator.waitForState(111, 5000);
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitUntil("world 0 to load", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(GameFlow.levelLoadStep == 101);
            }
        }, 10000);
        Emulator.pressKeys(150, Emulator.FIRE);
        Emulator.waitForState(101, 5000);
        assertTrue(Game.tutorialRunning);

        waitForStep(3);
        // Steps 3 and 9 each take two KEY_0 presses to move on, while steps 15, 27 and those after
        // take one.
        Emulator.pressKeys(200, Emulator.KEY_0, Emulator.KEY_0);
        waitForStep(9);
        Emulator.pressKeys(200, Emulator.KEY_0, Emulator.KEY_0);
        waitForStep(15);
        Emulator.pressKeys(200, Emulator.KEY_0);
        waitForStep(21);
        MainMenu.waitForPieceSelect();
        // Picking piece 1 here is the wrong pick: the selection stays on 0 and piece 1 is still
        // available.
        MainMenu.selectPiece(1);
        assertEquals("wrong pick hint", 0, Game.selection);
        assertTrue(Board.available[1]);
        // UP then FIRE plays piece 0, which the next assertion confirms by piece 0 no longer being
        // available.
        Emulator.pressKeys(150, Emulator.UP, Emulator.FIRE);
        assertFalse(Board.available[0]);
        waitForStep(27);
        Emulator.pressKeys(200, Emulator.KEY_0);
        waitForStep(33);
        MainMenu.waitForPieceSelect();
        MainMenu.selectPiece(2);
        waitForStep(39);
        MainMenu.waitForPieceSelect();
        // At step 39 the piece is played with UP and FIRE rather than selectPiece.
        Emulator.pressKeys(150, Emulator.UP, Emulator.FIRE);
        waitForStep(45);
        // Each of the three stars is 5 when every piece was played at its turn.
        assertArrayEquals("each piece played at its turn", new byte[]{5, 5, 5}, Board.stars);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(105, 10000);
        assertFalse("tutorial no longer offered", Game.offerTutorial);
        assertTrue(Game.finished);
    }
}
