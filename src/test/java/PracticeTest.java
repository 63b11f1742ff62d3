/*
 * Walks from the main menu into practice through the mode menu and the hole list. It picks the row
 * whose code is 11, plays that hole, and checks that hole 11 is offered again with its holeScores
 * entry still 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void theHoleListShowsTheNamesAndTheChosenHoleComesAgain() throws Exception {
        Game g = Game.atMainMenu();
        g.modeMenu();
        g.choose(18);
        assertEquals(4, g.i("gameMode"));
        assertEquals(10, g.i("state"));
        g.choose(100);
        assertEquals(11, g.i("state"));
        byte[][] names = (byte[][]) g.getStatic("MiningCanvas", "holeNames");
        int[][] rows = (int[][]) g.get("menuItems");
        assertEquals(9, g.i("menuCount"));
        // The rows' second column runs upward from 9, so row 2 holds 11, the code chosen below.
        for (int r = 0; r < 9; r++) {
            assertEquals(9 + r, rows[r][1]);
        }
        assertEquals("Tunnel", new String(names[8], 0, 6, "ISO-8859-1"));
        // Row 0's first column is an index into holeNames, and the name it selects here is "Out of
        // bounds".
        assertEquals("Out of bounds", new String(names[rows[0][0]], 0, 13, "ISO-8859-1"));
        g.choose(11);
        g.await("state", 28, 2000);
        assertEquals(11, g.i("holeNo"));
        g.press(-6);
        g.playOut();
        g.press(-6);
        g.await("state", 24, 3000);
        assertEquals(11, g.i("holeNo"));
        assertEquals(0, ((int[]) g.get("holeScores"))[11]);
        // Only the practised hole is queued: holeOrder holds 11 and then the -1 end mark.
        assertEquals(11, ((int[]) g.get("holeOrder"))[0]);
        assertEquals(-1, ((int[]) g.get("holeOrder"))[1]);
    }
}
