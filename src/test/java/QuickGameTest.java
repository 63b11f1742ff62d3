/*
 * Runs the course modes against one Game opened at the main menu, so each test leaves it where
 * courseMenu can start again. Every test opens the course menu, picks a course kind and checks
 * holeOrder, a run of hole indexes closed by -1. One test plays three holes for real. The other
 * test calls endCourse, which writes the scores straight into holeScores and calls showScores. The
 * closing notice's messageId depends on the total against par: 112 under, 105 at, 102 over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuickGameTest {
    /**
     * Shared and static, so game state carries from one test method into the next.
     */
    private static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.atMainMenu();
    }

    /** From the main menu or from play, opens the one-player course menu. */
    private static void courseMenu() throws Exception {
        g.modeMenu();
        assertEquals(23, g.i("messageId"));
        assertEquals(5, g.i("state"));
        g.choose(17);
        assertEquals(9, g.i("state"));
        assertEquals(2, g.i("gameMode"));
    }

    private static int[] order() throws Exception {
        return (int[]) g.get("holeOrder");
    }

    @Test
    public void threeRandomHolesArePlayedToTheCourseNotice() throws Exception {
        courseMenu();
        g.choose(97);
        int first = order()[0];
        assertTrue(first >= 0 && first <= 14);
        // Random courses are consecutive holes from the first: with first = 14 the order is 14,
        // 15, 16, -1.
        assertEquals(first + 1, order()[1]);
        assertEquals(first + 2, order()[2]);
        assertEquals(-1, order()[3]);
        g.await("state", 28, 2000);
        g.press(-6);
        int total = 0;
        int par = 0;
        // Each pass checks holeNo, plays the hole out, keeps its 1 to 10 strokes and adds that
        // hole's par from holePars.
        for (int k = 0; k < 3; k++) {
            assertEquals(first + k, g.i("holeNo"));
            g.playOut();
            int strokes = ((int[]) g.get("holeScores"))[first + k];
            assertTrue(strokes >= 1 && strokes <= 10);
            total += strokes;
            par += ((int[]) g.getStatic("MiningCanvas", "holePars"))[first + k];
            g.press(-6);
        }
        g.await("state", 21, 2000);
        // Example: 11 strokes against a par of 12 picks 112; an equal total picks 105.
        assertEquals(total < par ? 112 : total == par ? 105 : 102, g.i("messageId"));
        g.press(-6);
        assertEquals(5, g.i("state"));
    }

    @Test
    public void eachCourseKindListsItsHolesAndEndsAfterTheLast() throws Exception {
        int[] pars = (int[]) g.getStatic("MiningCanvas", "holePars");
        // 6 random holes: six in a row from 0..11.
        courseMenu();
        g.choose(98);
        int first = order()[0];
        // With six holes the start is capped at 11, so the run never goes past index 16.
        assertTrue(first >= 0 && first <= 11);
        for (int k = 0; k < 6; k++) {
            assertEquals(first + k, order()[k]);
        }
        assertEquals(-1, order()[6]);
        g.press(-6);
        // Holes 1 to 9, ending under par.
        courseMenu();
        g.choose(99);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, java.util.Arrays.copyOf(order(), 10));
        g.press(-6);
        // Index 8 is the last of the nine holes, and one stroke under par must give notice 112.
        endCourse(8, 9, pars, -1, 112);
        // Holes 10 to 18, ending over par.
        courseMenu();
        g.choose(100);
        assertArrayEquals(new int[] {9, 10, 11, 12, 13, 14, 15, 16, 17, -1}, java.util.Arrays.copyOf(order(), 10));
        assertEquals(9, g.i("holeNo"));
        g.press(-6);
        // Same course length ending one stroke over par, which expects 102.
        endCourse(17, 9, pars, 1, 102);
        // All 18 holes, ending at par.
        courseMenu();
        g.choose(101);
        for (int k = 0; k < 18; k++) {
            assertEquals(k, order()[k]);
        }
        g.press(-6);
        endCourse(17, 18, pars, 0, 105);
    }

    /** Puts the course on its last hole with scores off par by diff, and takes the score table's key. */
    private static void endCourse(int last, int count, int[] pars, int diff, int notice) throws Exception {
        g.await("state", 24, 2000);
        int[] scores = (int[]) g.get("holeScores");
        int[] order = order();
        // Every listed hole first gets exactly its par, so after the shift below the course total
        // is par plus diff.
        for (int k = 0; k < count; k++) {
            scores[order[k]] = pars[order[k]];
        }
        scores[last] += diff;
        // Jumping holeNo to the last index and calling showScores stands in for playing every
        // hole.
        g.set("holeNo", last);
        g.call("showScores");
        g.press(-6);
        assertEquals(21, g.i("state"));
        assertEquals(notice, g.i("messageId"));
        g.press(-6);
        assertEquals(5, g.i("state"));
        g.press(-7);
    }
}
