/*
 * Pauses and resumes a world 1 level that up starts once, then quits it. Name order matters here:
 * b_ expects the level to still be running where a_ left it, in state 101.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu during play: resume (also after an interruption) and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void up() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
        MainMenu.playWithoutTutorial();
        MainMenu.startLevel(1);
    }

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    @Test
    public void a_resumeReturnsToTheLevel() {
        // A piece is played first so the resume checks can see that the level kept its state: slot
        // 1 stays used and progress stays at 1.
        MainMenu.selectPiece(1);
        MainMenu.waitForPieceSelect();
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(29, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(101, 5000);
        assertFalse("the played piece stays used", Board.available[1]);

        // hidden and shown again, as when a call comes in: the game comes back paused
        GameCore.canvas.hideNotify();
        GameCore.canvas.showNotify();
        // The game pauses on its own after showNotify, and from this pause SOFT_RIGHT also leads
        // back to play.
        Emulator.waitForState(29, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(101, 5000);
        assertEquals(1, Game.scene.progress);
    }

    @Test
    public void b_quitTearsTheLevelDownAndReturnsToTheMenus() {
        Emulator.pressKeys(150, Emulator.SOFT_RIGHT);
        Emulator.waitForState(29, 5000);
        // The fifth pause row asks a question; DOWN then SOFT_LEFT answers yes, which ends the
        // level, clears Game.board.ring and returns to the main menu.
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(30, 5000);
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(18, 10000);
        assertTrue("level torn down", Game.board.ring == null);
    }
}
