import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DuelTest {
    private static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.atMainMenu();
    }

    /** Main menu, play, two players, holes 1 to 9. */
    private static void startDuel() throws Exception {
        g.modeMenu();
        g.choose(94);
        assertEquals(3, g.i("gameMode"));
        assertTrue(g.b("twoPlayer"));
        g.choose(99);
        g.await("state", 28, 2000);
        g.press(-6);
        g.await("state", 24, 2000);
    }

    @Test
    public void turnsAlternateAndAHoleInOneShowsTheResultScreen() throws Exception {
        startDuel();
        // Player 1's turn box, then the tee.
        g.await("ballState", 10, 2000);
        assertEquals(0, g.i("player"));
        g.press(-5);
        assertEquals(1, g.i("ballState"));
        g.shotFromTee();
        assertEquals(1, g.i("strokes"));
        // The shot is sunk on its way: the cup of hole 1 has its centre at (120, 60).
        g.roll(120, 66, 0, -65536);
        g.await("state", 30, 3000);
        g.press(-6);
        assertEquals(24, g.i("state"));
        g.await("ballState", 10, 2000);
        assertEquals(1, g.i("player"));
        assertEquals(0, g.i("strokes"));
        // Player 2 plays the hole out alone; the scores stay apart.
        g.playOut();
        int[] first = (int[]) g.get("holeScores");
        int[] second = (int[]) g.get("holeScores2");
        assertEquals(1, first[0]);
        assertTrue(second[0] >= 1 && second[0] <= 10);
        // Hole 2: both players take turns.
        g.press(-6);
        g.await("ballState", 10, 3000);
        assertEquals(1, g.i("holeNo"));
        assertEquals(0, g.i("player"));
        g.press(-5);
        g.shotFromTee();
        g.await("ballState", 10, 10000);
        assertEquals(1, g.i("player"));
        assertEquals(1, g.i("snapS0"));
        g.playOut();
        assertTrue(first[1] >= 1 && second[1] >= 1);
    }

    @Test
    public void theTurnPassesOnlyToAPlayerStillPlayingAndTheDuelEndsWithItsWinner() throws Exception {
        if (g.i("state") == 26) {
            g.press(-6);
        } else if (g.i("state") != 24) {
            startDuel();
        }
        g.await("ballState", 10, 3000);
        // Player 1 ends a shot: the turn passes to player 2 while they play on.
        g.setAndCall("endShot", "player", 0, "ballState", 2, "strokes", 3, "donePlayer1", 1, "snapS1", 2);
        assertEquals(1, g.i("player"));
        assertTrue(g.i("ballState") == 9 || g.i("ballState") == 10);
        assertEquals(2, g.i("strokes"));
        // Not to a player who has holed out, nor to one who has reached 10 strokes.
        g.setAndCall("endShot", "player", 0, "ballState", 2, "strokes", 4, "donePlayer1", 2, "snapS1", 2);
        assertEquals(0, g.i("player"));
        assertEquals(2, g.i("ballState"));
        g.setAndCall("endShot", "player", 1, "ballState", 2, "strokes", 5, "donePlayer0", 1, "snapS0", 10);
        assertEquals(1, g.i("player"));
        // Holing out hands the turn over and marks the player done.
        g.setAndCall("endShot", "player", 1, "ballState", 40, "strokes", 3, "donePlayer0", 1, "snapS0", 4);
        assertEquals(0, g.i("player"));
        assertEquals(2, g.i("donePlayer1"));
        assertTrue(g.i("ballState") == 9 || g.i("ballState") == 10);

        // The winner: lower total over holes 1 to 9.
        endDuel(new int[] {2, 3}, new int[] {3, 3}, 64);
        endDuel(new int[] {3, 3}, new int[] {3, 3}, 54);
        endDuel(new int[] {4, 3}, new int[] {3, 3}, 84);
    }

    private static void endDuel(int[] first, int[] second, int notice) throws Exception {
        if (g.i("state") != 24) {
            startDuel();
        }
        int[] s1 = (int[]) g.get("holeScores");
        int[] s2 = (int[]) g.get("holeScores2");
        for (int k = 0; k < first.length; k++) {
            s1[k] = first[k];
            s2[k] = second[k];
        }
        g.set("holeNo", 8);
        g.call("showScores");
        g.press(-6);
        assertEquals(21, g.i("state"));
        assertEquals(notice, g.i("messageId"));
        g.press(-6);
        assertEquals(5, g.i("state"));
        g.press(-7);
    }
}
