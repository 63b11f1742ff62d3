/*
 * Walks the pause menu, options, statistics, help and about screens, using one game started at the
 * main menu. Each test first returns to the main menu with toMainMenu. Menu rows are picked with
 * choose by string id, and results are checked through state numbers and fields. text() reads the
 * zero-terminated textBuffer as ISO-8859-1, so screens can be compared with entries of the strings
 * table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu, options, statistics, help and about. */
public class MenusTest {
    private static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.atMainMenu();
    }

    private static void toMainMenu() throws Exception {
        // Up to 4 back presses (key -7) reach the main menu from a nested screen; the assertion
        // fails if they do not.
        for (int k = 0; k < 4 && g.i("state") != 3; k++) {
            g.press(-7);
        }
        assertEquals(3, g.i("state"));
    }

    private static String text() throws Exception {
        byte[] b = (byte[]) g.get("textBuffer");
        int n = 0;
        while (b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, "ISO-8859-1");
    }

    @Test
    public void thePauseMenuOpensEachOfItsScreensAndQuitKeepsTheCareer() throws Exception {
        toMainMenu();
        // Row 25 enters play with the course message (state 28); one shot then leaves the ball at
        // rest.
        g.choose(25);
        g.await("state", 28, 2000);
        g.press(-6);
        g.await("ballState", 1, 5000);
        g.shotFromTee();
        g.await("ballState", 2, 10000);
        int x = g.i("ballX");
        // Key -6 pauses play (state 25, ball state 90); choosing 28 resumes with the ball in state
        // 2 and at the same x.
        g.press(-6);
        assertEquals(25, g.i("state"));
        assertEquals(90, g.i("ballState"));
        g.choose(28);
        assertEquals(24, g.i("state"));
        assertEquals(2, g.i("ballState"));
        assertEquals(x, g.i("ballX"));

        // Row 29 shows the score table (26), and key -6 returns to the pause menu.
        g.press(-6);
        g.choose(29);
        assertEquals(26, g.i("state"));
        g.press(-6);
        assertEquals(25, g.i("state"));
        g.choose(5);
        assertEquals(13, g.i("state"));
        g.choose(81);
        assertEquals(14, g.i("state"));
        g.press(-6);
        assertEquals(13, g.i("state"));
        g.press(-7);
        assertEquals(25, g.i("state"));
        // Options opened during play list 4 rows, against 6 from the main menu with a save.
        g.choose(4);
        assertEquals(4, g.i("state"));
        assertEquals(4, g.i("menuCount"));
        g.press(-7);
        assertEquals(25, g.i("state"));
        // Row 30 asks the question of string 45 (state 18, subState 2); key -7 declines it.
        g.choose(30);
        assertEquals(18, g.i("state"));
        assertEquals(2, g.i("subState"));
        assertEquals(g.string(45), text());
        g.press(-7);
        assertEquals(25, g.i("state"));
        // Quitting asks string 47, and confirming returns to the main menu with the stroke saved
        // and the career main-menu rows.
        g.choose(32);
        assertEquals(g.string(47), text());
        g.press(-6);
        assertEquals(3, g.i("state"));
        assertEquals(1, g.i("savedStrokes"));
        assertTrue(g.b("hasSave"));
        assertSame(g.getStatic("GameData", "careerMainMenuItems"), g.get("menuItems"));
    }

    @Test
    public void optionsToggleAndCycleTheirValuesAndDeleteTheCareer() throws Exception {
        toMainMenu();
        // With hasSave true, showMainMenu rebuilds the menu, so options offers the career delete
        // row.
        g.set("hasSave", true);
        g.call("showMainMenu");
        g.choose(4);
        assertEquals(4, g.i("state"));
        assertEquals(6, g.i("menuCount"));
        boolean music = (Boolean) g.call("isMusicOn");
        g.press(-6);
        assertEquals(!music, g.call("isMusicOn"));
        // Within 1.2 s of the last change the music row does not toggle again.
        g.press(-6);
        assertEquals(!music, g.call("isMusicOn"));
        g.press(-2);
        boolean sound = (Boolean) g.call("isSoundOn");
        g.press(-6);
        assertEquals(!sound, g.call("isSoundOn"));
        // Sound has no such guard, so the second press turns it back.
        g.press(-6);
        assertEquals(sound, g.call("isSoundOn"));
        g.press(-2);
        boolean vibrate = g.b("vibrateOn");
        g.press(-6);
        assertEquals(!vibrate, g.b("vibrateOn"));
        g.press(-2);
        boolean flyby = g.b("flybyOn");
        g.press(-6);
        assertEquals(!flyby, g.b("flybyOn"));
        g.press(-2);
        int player = g.i("golferChoice");
        // golferChoice wraps modulo 3, so three presses return to the start value.
        for (int k = 1; k <= 3; k++) {
            g.press(-6);
            assertEquals((player + k) % 3, g.i("golferChoice"));
        }
        // The last row asks string 92; confirming clears the save, shows string 93 (state 19), and
        // key -6 returns to options.
        g.press(-2);
        g.press(-6);
        assertEquals(18, g.i("state"));
        assertEquals(g.string(92), text());
        g.press(-6);
        assertFalse(g.b("hasSave"));
        assertEquals(19, g.i("state"));
        assertEquals(g.string(93), text());
        g.press(-6);
        assertEquals(4, g.i("state"));
        // loadRecord must leave hasSave false and restore the toggled fly-by, which proves both
        // were stored.
        g.set("hasSave", false);
        g.call("loadRecord");
        assertFalse(g.b("hasSave"));
        assertEquals(!flyby, g.b("flybyOn"));
        g.press(-7);
    }

    @Test
    public void statisticsShowTheRecordAndResetAfterAsking() throws Exception {
        toMainMenu();
        g.setAll("playCount", 7, "holeInOneCount", 2, "bestTotal", -3, "underParCount", 4);
        g.choose(3);
        assertEquals(12, g.i("state"));
        // Lines are separated by backquotes, each a string followed by its value: play count,
        // holes in one, best total and holes under par.
        assertEquals("`" + g.string(62) + " 7``" + g.string(63) + " 2``" + g.string(65) + " -3``" + g.string(66) + " 4", text());
        g.press(-7);
        assertEquals(18, g.i("state"));
        assertEquals(g.string(48), text());
        g.press(-6);
        assertEquals(19, g.i("state"));
        assertEquals(g.string(49), text());
        g.press(-6);
        assertEquals(12, g.i("state"));
        // After the reset, a missing best total shows string 116 in place of a number.
        assertEquals("`" + g.string(62) + " 0``" + g.string(63) + " 0``" + g.string(65) + " " + g.string(116) + "``"
                + g.string(66) + " 0", text());
        // A one-line question with no forced break keeps its line.
        byte[][] strings = (byte[][]) g.getStatic("MiningCanvas", "strings");
        byte[] question = strings[48];
        strings[48] = "Reset?\0".getBytes("ISO-8859-1");
        g.press(-7);
        strings[48] = question;
        int[] lines = (int[]) g.get("lineOffsets");
        assertEquals(0, lines[0]);
        assertEquals("Reset?".length() + 1, lines[1]);
        // Key -7 declines the reset question, and key -6 leaves statistics for the main menu.
        g.press(-7);
        assertEquals(12, g.i("state"));
        g.press(-6);
        assertEquals(3, g.i("state"));
    }

    @Test
    public void helpAndAboutOpenAndReturn() throws Exception {
        toMainMenu();
        g.choose(5);
        assertEquals(13, g.i("state"));
        assertSame(g.getStatic("GameData", "helpMenuItems"), g.get("menuItems"));
        // Help row 81 shows string 82; row 2 opens state 15 with string 10; key -6 returns to help
        // each time.
        g.choose(81);
        assertEquals(g.string(82), text());
        g.press(-6);
        g.choose(2);
        assertEquals(15, g.i("state"));
        assertEquals(g.string(10), text());
        g.press(-6);
        assertEquals(13, g.i("state"));
        g.press(-7);
        assertEquals(3, g.i("state"));
        // About (row 85, state 17) shows 1.0.0 between strings 115 and 86.
        g.choose(85);
        assertEquals(17, g.i("state"));
        assertEquals(g.string(115) + "1.0.0" + g.string(86), text());
        g.press(-6);
        assertEquals(3, g.i("state"));
    }
}
