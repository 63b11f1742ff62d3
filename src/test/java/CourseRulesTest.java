/*
 * Checks the course rules, each on the practice hole that holds its feature. Each test opens the
 * hole through the menus with practice() and waits for the tee (ball state 1). It then places the
 * ball with roll, at pixel coordinates and a 16.16 speed, in rolling state 20. Most tests wait for
 * the outcome state, such as 2 at rest, 8 lost, 23 in a tunnel or 26 at the score table. Slope and
 * cup checks instead run a single physicsStep through setCallAndRead, so no frame runs between
 * setting the fields and reading the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, each on the practice hole that holds its feature. */
public class CourseRulesTest {
    private static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.atMainMenu();
    }

    private static void awaitTee() throws Exception {
        // Allows 5 s because the fly-by runs before the tee is reached.
        g.await("ballState", 1, 5000);
    }

    @Test
    public void flyByHandsOverToTheTeeAndTheCupTakesASlowBall() throws Exception {
        // Practice hole 0 is hole 1, which opens in the fly-by (ball state 50).
        g.practice(0);
        assertEquals(50, g.i("ballState"));
        awaitTee();
        assertEquals(0, g.i("pathIndex"));
        assertEquals(g.i("teeX"), g.i("ballX"));
        // Strokes are set to 3 so that the score stored for the hole is known.
        g.set("strokes", 3);
        // The cup of hole 1 is at (116, 56), 8 x 8: its centre is (120, 60).
        g.roll(120, 66, 0, -65536);
        g.await("state", 26, 3000);
        assertEquals(3, ((int[]) g.get("holeScores"))[0]);
        // A fast ball runs over the cup within one step.
        g.practice(0);
        awaitTee();
        // From (120, 64) at 8 px per step, one physicsStep leaves the ball in state 20: it passed
        // over the cup without sinking.
        assertEquals(20, g.setCallAndRead("physicsStep", "ballState", "ballX", 120 << 16, "ballY", 64 << 16, "velX", 0,
                "velY", -8 * 65536, "ballState", 20));
        // Stops the ball, so the following steps do not roll it on.
        g.setAll("velY", 0, "ballState", 2);
    }

    @Test
    public void waterLosesTheBallAndTheBridgeBandCarriesIt() throws Exception {
        g.practice(3);
        awaitTee();
        // The bridge column 7 is safe on pixels 118..121 only.
        g.roll(120, 130, 0, -3 * 65536);
        g.await("ballState", 2, 5000);
        assertTrue("" + (g.i("ballY") >> 16), g.i("ballY") >> 16 < 96);
        // At x 116, outside the band, the ball is lost (8), and fire puts it back at the tee.
        g.roll(116, 130, 0, -2 * 65536);
        g.await("ballState", 8, 3000);
        g.press(-5);
        assertEquals(g.i("teeX"), g.i("ballX"));
        assertEquals(g.i("teeY"), g.i("ballY"));
        // Plain water on either side.
        awaitTee();
        g.roll(104, 112, 0, 0);
        g.await("ballState", 8, 3000);
    }

    @Test
    public void thePitOfTile56TakesTheBallOnlyInItsMiddle() throws Exception {
        // On hole 6 a still ball at x 113 stays at rest (2), while one at x 120 is lost (8).
        g.practice(5);
        awaitTee();
        g.roll(113, 104, 0, 0);
        g.await("ballState", 2, 5000);
        g.roll(120, 104, 0, 0);
        g.await("ballState", 8, 3000);
    }

    @Test
    public void aTunnelCarriesTheBallToItsExit() throws Exception {
        g.practice(8);
        awaitTee();
        // The ball rolls up into the tunnel entrance, is carried in state 23, and comes out
        // rolling (20) at pixel x 184.
        g.roll(56, 44, 0, -2 * 65536);
        g.await("ballState", 23, 3000);
        g.await("ballState", 20, 3000);
        // The exit is column 11, row 2, leaving downwards.
        assertEquals(184, g.i("ballX") >> 16);
        g.await("ballState", 2, 5000);
        // The ball leaves downwards, so it comes to rest below y 40.
        assertTrue(g.i("ballY") >> 16 > 40);
    }

    @Test
    public void aBumperThrowsTheBallBack() throws Exception {
        g.practice(6);
        awaitTee();
        g.roll(120, 140, 0, -3 * 65536);
        // Polls every 5 ms, for up to 3 s, until the upward speed turns downward; after that the
        // ball must rest below y 112, behind its start line.
        long end = System.currentTimeMillis() + 3000;
        while (g.i("velY") <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(g.i("velY") > 0);
        g.await("ballState", 2, 5000);
        assertTrue(g.i("ballY") >> 16 > 112);
    }

    @Test
    public void theTimedGateStopsTheBallOnlyWhileShut() throws Exception {
        g.practice(7);
        awaitTee();
        // GameData.gateCycle shuts the gate (value above 1) from animation frame 6 to 13.
        g.setAll("animFrame", 6, "animTime", 1);
        g.roll(120, 112, 0, -65536);
        g.await("ballState", 2, 3000);
        int y = g.i("ballY") >> 16;
        assertTrue("" + y, y >= 91 && y < 103);
        // Frame 0 leaves the gate open, and a ball at 3 px per step passes above y 88.
        g.setAll("animFrame", 0, "animTime", 1);
        g.roll(120, 112, 0, -3 * 65536);
        g.await("ballState", 2, 5000);
        assertTrue(g.i("ballY") >> 16 < 88);
    }

    @Test
    public void slopesPushTheBallTheirWay() throws Exception {
        g.practice(2);
        awaitTee();
        // Hole 3: rows 5 and 6 lean right, rows 8 and 9 lean left and harder.
        int right = g.setCallAndRead("physicsStep", "velX", "ballX", 120 << 16, "ballY", 88 << 16, "velX", 0, "velY", 0,
                "ballState", 20);
        int left = g.setCallAndRead("physicsStep", "velX", "ballX", 120 << 16, "ballY", 136 << 16, "velX", 0, "velY", 0,
                "ballState", 20);
        assertTrue(right > 0);
        assertTrue(left < 0 && -left > right);
        // Puts the ball back at rest, so it does not roll on after the checks.
        g.setAll("ballState", 2, "velX", 0);
    }

    @Test
    public void lookAroundMovesTheViewWithinTheHoleAndMinus7EndsIt() throws Exception {
        g.practice(4);
        awaitTee();
        // Look-around is entered from the standing state 2 by holding key 54, which switches ball
        // state to 102.
        g.press(-5);
        assertEquals(2, g.i("ballState"));
        g.hold(54, 600);
        assertEquals(102, g.i("ballState"));
        // After 600 ms the view has reached its farthest x, maxX - viewW, and focus is kept in
        // 16.16.
        assertEquals(g.i("maxX") - g.i("viewW") << 16, g.i("focusX"));
        int focusY = g.i("focusY");
        g.hold(50, 200);
        assertTrue(g.i("focusY") < focusY);
        // Holding key 52 for 1.5 s moves the view back to minX, and key -7 returns to state 2.
        g.hold(52, 1500);
        assertEquals(g.i("minX") << 16, g.i("focusX"));
        g.press(-7);
        assertEquals(2, g.i("ballState"));
    }

    @Test
    public void restartingTheHoleFromThePauseMenuReplaysTheFlyBy() throws Exception {
        g.practice(1);
        awaitTee();
        // A ball in mid-hole with one stroke shows that the restart resets both position and the
        // fly-by.
        g.setAll("ballX", 56 << 16, "ballY", 120 << 16, "ballState", 2, "strokes", 1);
        g.press(-6);
        assertEquals(25, g.i("state"));
        // Row 30 of the pause menu asks a question (state 18), and key -6 confirms the restart.
        g.choose(30);
        assertEquals(18, g.i("state"));
        g.press(-6);
        assertEquals(24, g.i("state"));
        assertEquals(50, g.i("ballState"));
        assertEquals(g.i("teeX"), g.i("ballX"));
        awaitTee();
    }
}
