/*
 * Plays world 1 from the main menu through to its results, then plays it again from the results
 * screen. The world choice starts on 1, and two LEFT presses land on 5, so the choice wraps from 0
 * to 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** World select, loading, playing every piece of world 1, results, and playing it again. */
public class PlayTest {

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    @Test
    public void playsAWorldThroughToItsResults() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
        MainMenu.playWithoutTutorial();
        assertEquals(1, Game.menu.selectedWorld);
        Emulator.pressKeys(150, Emulator.LEFT, Emulator.LEFT);
        assertEquals(5, Game.menu.selectedWorld);
        MainMenu.startLevel(1);
        assertEquals(4, Game.scene.pieceCount);

        for (int piece = 0; piece < 4; piece++) {
            MainMenu.selectPiece(piece);
            assertEquals("piece " + piece + " plays", 2, Game.mode);
            assertTrue("its slot empties", !Board.available[piece]);
            // There is no wait after the last piece, because the level then moves on to its
            // results, state 104, rather than the piece select.
            if (piece < 3) {
                MainMenu.waitForPieceSelect();
            }
        }
        Emulator.waitForState(104, 15000);
        // played in slot order, the map's orders {2, 0, 3, 1} are 2, 1, 1 and 2 turns away
        assertArrayEquals(new byte[]{1, 3, 3, 1}, Board.stars);
        assertEquals(4, Game.scene.progress);
        // 8 is the sum of the stars: 1+3+3+1.
        assertEquals("best score of world 1", 8, Game.bestScores[1]);

        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(109, 5000);
        // The second row of the menu after the results replays the level, which brings every piece
        // back and resets progress to 0.
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(101, 5000);
        MainMenu.waitForPieceSelect();
        assertTrue("pieces back", Board.available[0] && Board.available[3]);
        assertEquals(0, Game.scene.progress);
    }
}
