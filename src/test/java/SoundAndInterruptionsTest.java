import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundAndInterruptionsTest {

    private static int track(Game g) throws Exception {
        return (Integer) g.getStatic("MusicPlayer", "curTrack");
    }

    private static void awaitTrack(Game g, int track) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (track(g) != track && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(track, track(g));
    }

    @Test
    public void tracksFollowTheStateAndTheFlagsAndTheHostPausesAndEndsTheGame() throws Exception {
        Game g = Game.atMainMenu();
        Object[] players = (Object[]) g.getStatic("MusicPlayer", "players");
        assertEquals(11, players.length);
        for (Object p : players) {
            assertNotNull(p);
        }
        awaitTrack(g, 9);
        g.practice(0);
        awaitTrack(g, 10);

        // The host pauses the MIDlet in play: the pause menu opens and the track stops.
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        assertEquals(25, g.i("state"));
        assertTrue((Boolean) g.getStatic("MiningCanvas", "paused"));
        assertEquals(-1, track(g));
        // Shown again, ticking resumes 2 s later.
        g.call("showNotify");
        assertTrue((Boolean) g.getStatic("MiningCanvas", "resumePending"));
        Thread.sleep(2500);
        assertFalse((Boolean) g.getStatic("MiningCanvas", "paused"));
        g.choose(28);
        assertEquals(24, g.i("state"));
        g.call("hideNotify");
        assertEquals(25, g.i("state"));
        g.call("showNotify");
        Thread.sleep(2500);
        awaitTrack(g, 10);

        // Options over the game: the music flag off stops the track and keeps it off.
        g.choose(4);
        g.press(-6);
        assertFalse((Boolean) g.getStatic("MusicPlayer", "soundOn"));
        awaitTrack(g, -1);
        Thread.sleep(300);
        assertEquals(-1, track(g));
        // The sound flag gates the effects; by MusicPlayer's rule only one flag is on at a time.
        g.press(-2);
        g.press(-6);
        assertTrue((Boolean) g.getStatic("MusicPlayer", "musicOn"));
        g.press(-6);
        assertFalse((Boolean) g.getStatic("MusicPlayer", "musicOn"));

        // The host ends the MIDlet.
        g.destroy();
        assertFalse((Boolean) g.getStatic("MiningCanvas", "running"));
    }
}
