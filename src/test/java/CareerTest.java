/*
 * Drives career mode through one emulated game that is started once at the main menu and shared by
 * both tests. The first test plays hole 1 through its message, fly-by, tee, aim, power meter and
 * shot. It then plays the hole out and checks that the score and the next hole reach the saved
 * record. The second test forces the state before hole 18 and checks the best total, the closing
 * notice and the cleared save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    private static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.atMainMenu();
    }

    @Test
    public void firstHoleIsPlayedAndTheCareerMovesOnToHoleTwo() throws Exception {
        // On the main menu (state 3), key -6 picks the selected row; the test expects it to start
        // the career at hole 0 with gameMode 1.
        g.await("state", 3, 2000);
        g.press(-6);
        // The first hole of a course opens with its message over the game.
        g.await("state", 28, 2000);
        assertEquals(0, g.i("holeNo"));
        assertEquals(1, g.i("gameMode"));
        g.press(-6);
        g.await("state", 24, 2000);
        // The fly-by runs first; fire hands over to the tee.
        assertEquals(50, g.i("ballState"));
        g.press(-5);
        assertEquals(1, g.i("ballState"));
        assertEquals(g.i("teeX"), g.i("ballX"));
        // The second fire goes to ball state 2, and holding key -3 for 300 ms must move the
        // heading off 64.
        g.press(-5);
        assertEquals(2, g.i("ballState"));
        g.hold(-3, 300);
        assertNotEquals(64, g.i("heading"));
        // Ball state 3 is the power meter; the 300 ms sleep lets it rise before the next fire
        // shoots and counts stroke 1.
        g.press(-5);
        assertEquals(3, g.i("ballState"));
        Thread.sleep(300);
        g.press(-5);
        assertEquals(1, g.i("strokes"));
        // Waits up to 10 s until the ball rests (2), is lost (8) or play leaves state 24; a rest
        // must come with zero velocity, and rolling adds no stroke.
        long end = System.currentTimeMillis() + 10000;
        while (g.i("ballState") != 2 && g.i("ballState") != 8 && g.i("state") == 24 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(g.i("velX") == 0 && g.i("velY") == 0 || g.i("ballState") != 2);
        assertEquals(1, g.i("strokes"));

        g.playOut();
        int[] scores = (int[]) g.get("holeScores");
        assertTrue(scores[0] >= 1 && scores[0] <= 10);
        // Key -6 leaves the score table for hole 2 (holeNo 1).
        g.press(-6);
        g.await("state", 24, 3000);
        assertEquals(1, g.i("holeNo"));
        // Setting currentHole to 0 before loadRecord shows that the value 1 and the hole 1 score
        // come from the stored record.
        g.set("currentHole", 0);
        g.call("loadRecord");
        assertEquals(1, g.i("currentHole"));
        assertEquals(scores[0], ((int[]) g.get("careerScores"))[0]);
    }

    @Test
    public void afterHole18TheBestTotalIsKeptAndTheNoticeComparesWithPar() throws Exception {
        int[] pars = (int[]) g.getStatic("MiningCanvas", "holePars");
        int[] saved = (int[]) g.get("careerScores");
        // Holes 1 to 17 at par and hole 18 at par minus 1 give a total of -1 against par, which
        // beats the stored best of 3.
        for (int k = 0; k < 17; k++) {
            saved[k] = pars[k];
        }
        // Hole 18 in one under par, after a best of 3 over.
        g.setAndCall("showScores", "gameMode", 1, "hasSave", true, "currentHole", 17, "holeNo", 17,
                "strokes", pars[17] - 1, "bestTotal", 3);
        g.press(-6);
        assertEquals(21, g.i("state"));
        assertEquals(109, g.i("messageId"));
        assertEquals(-1, g.i("bestTotal"));
        assertEquals(0, g.i("currentHole"));
        g.press(-6);
        assertEquals(3, g.i("state"));
        assertFalse(g.b("hasSave"));
        // bestTotal is first set to 200, so the -1 that loadRecord brings back must have been
        // written when the career ended.
        g.set("bestTotal", 200);
        g.call("loadRecord");
        assertEquals(-1, g.i("bestTotal"));
        assertFalse(g.b("hasSave"));
    }
}
