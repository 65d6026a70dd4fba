/** What the main menu shows and how to choose from it. */
final class MainMenu {

    private MainMenu() {
    }

    /** The string codes of the rows the current menu shows, top to bottom. */
    static int[] visibleCodes() {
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
        while (shown[row] != code) {
            row++;
        }
        while (Cursor.selectedIndex != row) {
            Emulator.pressKeys(150, Emulator.DOWN);
        }
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
    }

    /** Starts the game from jad and answers the language menu and the sound prompt. */
    static void bootToMainMenu(String jad) {
        Emulator.start(jad);
        Emulator.waitForState(4, 20000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(30, 10000);
        Emulator.pressKeys(150, Emulator.SOFT_LEFT);
        Emulator.waitForState(18, 20000);
    }
}
