import java.util.concurrent.Callable;

/** What the main menu shows and how to choose from it. */
final class MainMenu {

    private MainMenu() {
    }

    /** The string codes of the rows the current menu shows, top to bottom. */
    static int[] visibleCodes() {
        // Config.menu[0] holds the codes of all rows, and Cursor.itemIds picks and orders the
        // shown ones. For example, itemIds {0, 2} shows codes[0], then codes[2].
        int[] codes = (int[]) Config.menu[0];
        int[] shown = new int[Cursor.itemIds.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = codes[Cursor.itemIds[i]];
        }
        return shown;
    }

    /** From the title screen or the main menu, moves to the row showing code and selects it. */
    static void choose(int code) {
        if (MenuScreen.showSplash) {
            Emulator.pressKeys(200, Emulator.FIRE);
        }
        int[] shown = visibleCodes();
        int row = 0;
        // A code that is not shown runs past the end of the array and throws.
        while (shown[row] != code) {
            row++;
        }
        // Only DOWN is pressed, so row must be reachable by DOWN from the current selection, or
        // this never ends.
        while (Cursor.selectedIndex != row) {
            Emulator.pressKeys(150, Emulator.DOWN);
        }
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
    }

    /** Starts the game from jad and answers the language menu and the sound prompt. */
    static void bootToMainMenu(String jad) {
        Emulator.start(jad);
        answerBootQuestions();
    }

    /** Answers the language menu and the sound prompt. */
    static void answerBootQuestions() {
        Emulator.waitForState(4, 20000);
        // SOFT_LEFT alone takes the first choice, both in the language menu and at the sound
        // prompt.
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(30, 10000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(18, 20000);
    }

    /** From world select (105), loads the world and starts its level, ready for a piece. */
    static void startLevel(int world) {
        // Only RIGHT is pressed, so the selection must come round to world by moving right.
        while (Game.menu.selectedWorld != world) {
            Emulator.pressKeys(150, Emulator.RIGHT);
        }
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitUntil("the level to load", new Callable<Boolean>() {
            public Boolean call() {
                // The state alone is not enough: FIRE is pressed only once the load step also
                // reads 101.
                return Boolean.valueOf(Config.state == 107 && GameFlow.levelLoadStep == 101);
            }
        }, 10000);
        Emulator.pressKeys(150, Emulator.FIRE);
        Emulator.waitForState(101, 5000);
        waitForPieceSelect();
    }

    /** Waits until the slots are in and a piece can be chosen. */
    static void waitForPieceSelect() {
        Emulator.waitUntil("the piece select", new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold; a key pressed before the slots are in place would be lost.
                return Boolean.valueOf(Game.mode == 1 && Game.fadeDone && Game.menu.slotsInPlace);
            }
        }, 10000);
    }

    /** Moves the selector to piece and plays it. */
    static void selectPiece(int piece) {
        while (Board.selectedIndex != piece) {
            Emulator.pressKeys(150, Emulator.DOWN);
        }
        Emulator.pressKeys(150, Emulator.FIRE);
    }

    /** From the main menu: Play, and No to the tutorial, on to world select. */
    static void playWithoutTutorial() {
        choose(570360230);
        Emulator.waitForState(111, 5000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(105, 5000);
    }

    /** From the main menu: options, reset, yes, on to the notice that it is done. */
    static void resetSavedProgress() {
        choose(570360232);
        Emulator.waitForState(23, 5000);
        // Both times DOWN then SOFT_LEFT: first the reset row, then the second answer of the
        // question.
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(30, 5000);
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitForState(24, 5000);
    }

    /** From the main menu: exit, yes, and the MIDlet ends. */
    static void exitGame() {
        choose(570360246);
        Emulator.waitForState(30, 5000);
        // The second answer of the question ends the MIDlet.
        Emulator.pressKeys(150, Emulator.DOWN, Emulator.SOFT_LEFT);
        Emulator.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!Emulator.isRunning());
            }
        }, 5000);
    }
}
