/*
 * Starts the built jar twice against a fresh temporary home, so record stores begin empty and the
 * second start reads only what the first wrote. The first run turns flyby off and quits a career
 * after one tee shot. The second run checks that flyby stays off, the career menu array is in use,
 * and Continue restores hole, strokes and exact ball position. New career shows state 18 with
 * subState 1 before resetting strokes and currentHole to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void settingsAndTheCareerAreReadBackOnTheNextStart() throws Exception {
        // MicroEmulator keeps its file record stores under the user's home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Both starts use the same jar and "file" argument, so the records written here are found
        // again.
        Game g = Game.startFrom("file:target/MGTiki.jar", "file");
        g.await("state", 0, 8000);
        g.press(-5);
        g.await("state", 3, 2000);
        assertTrue(g.b("flybyOn"));
        g.choose(4);
        g.choose(77);
        assertFalse(g.b("flybyOn"));
        g.press(-7);
        // A career: one stroke on hole 1, then quit to the menu.
        g.choose(25);
        g.await("state", 28, 2000);
        g.press(-6);
        g.await("ballState", 1, 2000);
        g.shotFromTee();
        g.await("ballState", 2, 10000);
        // The ball position is taken only after ballState reaches 2, so the Continue check can
        // compare exact coordinates.
        int x = g.i("ballX");
        int y = g.i("ballY");
        g.quitToMenu();
        assertEquals(3, g.i("state"));
        g.destroy();
        Thread.sleep(500);

        g = Game.startFrom("file:target/MGTiki.jar", "file");
        g.await("state", 0, 8000);
        assertFalse(g.b("flybyOn"));
        assertTrue(g.b("hasSave"));
        g.press(-5);
        g.await("state", 3, 2000);
        // Identity, not equality: the menu must be the career array object itself.
        assertSame(g.getStatic("GameData", "careerMainMenuItems"), g.get("menuItems"));
        // Continue: the saved hole, strokes and ball.
        g.choose(16);
        g.await("state", 28, 2000);
        assertEquals(0, g.i("holeNo"));
        assertEquals(1, g.i("strokes"));
        assertEquals(x, g.i("ballX"));
        assertEquals(y, g.i("ballY"));
        g.press(-6);
        g.quitToMenu();
        // New career asks first.
        g.choose(20);
        assertEquals(18, g.i("state"));
        assertEquals(1, g.i("subState"));
        g.press(-6);
        g.await("state", 28, 2000);
        assertEquals(0, g.i("strokes"));
        assertEquals(0, g.i("currentHole"));
    }
}
