/*
 * Covers one launch to exit: state 2 with string 0 "Main menu", then state 0, then a key press
 * into state 3 with GameData's six-item main menu. Key -7 opens state 18 with subState 7, and -6
 * there clears running. The test then polls for up to five seconds until the bridge's current
 * MIDlet is no longer this one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingTitleMainMenuAndExit() throws Exception {
        Game g = Game.start();
        assertEquals(2, g.i("state"));
        assertEquals("Main menu", g.string(0));
        // The loading screen's three cycles, then the title, which a key skips.
        g.await("state", 0, 8000);
        g.press(-5);
        g.await("state", 3, 2000);
        // assertSame requires the exact GameData array, not a copy.
        assertSame(g.getStatic("GameData", "mainMenuItems"), g.get("menuItems"));
        assertEquals(6, g.i("menuCount"));
        g.press(-7);
        assertEquals(18, g.i("state"));
        assertEquals(7, g.i("subState"));
        g.press(-6);
        assertFalse((Boolean) g.getStatic("MiningCanvas", "running"));
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != g.midlet);
    }
}
