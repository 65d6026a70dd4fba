import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saved records, text templates and line wrapping. */
public class RulesTest {

    @BeforeClass
    public static void up() {
        MainMenu.bootToMainMenu(Emulator.FULL_JAD);
    }

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    @Test
    public void unreadableSaveRecordIsDeletedAndDefaultsUsed() {
        synchronized (GameCore.midlet) {
            SaveStore.writeRecord(0, 1, new byte[]{1, 0, 5});
            GameCore.loadSaveData();
            assertFalse(SaveStore.hasRecord(0));
            assertFalse(Sound.vibrateEnabled);

            // the trial writes only the flag and zero padding; it reads back as an empty profile
            byte[] trialRecord = new byte[512];
            trialRecord[0] = 1;
            SaveStore.writeRecord(0, 1, trialRecord);
            GameCore.loadSaveData();
            assertTrue(SaveStore.hasRecord(0));
            assertTrue(Sound.vibrateEnabled);
            assertEquals("", SaveData.entryNames[0]);
        }
    }

    @Test
    public void templatesFillPlaceholdersAndToleratesMissingText() {
        assertEquals("A 1.0\nB", BoolParser.format("%0s %1s\n%2s", new String[]{"A", "1.0", "B"}));
        assertEquals("x\ny\nz", BoolParser.replace("x|y|z", "|", "\n"));
        assertEquals("url: ", BoolParser.replace("url: %0s", "%0s", null));
        assertNull(BoolParser.format(BoolParser.replace(null, "|", "\n"), new String[]{"u"}));
        assertTrue(BoolParser.parse(" Yes ") && BoolParser.parse("1") && !BoolParser.parse(null) && !BoolParser.parse("2"));
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlinesAndAlwaysMovesOn() {
        Font font = Game.font;
        int w = font.stringWidth("aaaa bbbb");
        char[][] lines = font.wrap("aaaa bbbb cccc\ndd", w);
        assertEquals(3, lines[1].length);
        assertEquals("aaaa bbbb", new String(lines[0], lines[1][0], lines[2][0]));
        assertEquals("cccc", new String(lines[0], lines[1][1], lines[2][1]));
        assertEquals("dd", new String(lines[0], lines[1][2], lines[2][2]));
        assertEquals(font.stringWidth("dd"), lines[3][2]);

        // narrower than one letter: one letter a line
        assertArrayEquals(new char[]{1, 1, 1}, font.wrap("abc", 1)[2]);
        // blanks and markers take no room beyond their own width
        assertEquals(1, font.stringWidth("\u0002\u0003\u000b"));
    }
}
