import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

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

    /** The game's ticks waiting in the display's event queue, counted between two events. */
    private static int ticksQueued(Game g) throws Exception {
        final int[] n = new int[1];
        g.onEventThread(() -> {
            try {
                Object dispatcher = field(g.display(), "eventDispatcher");
                for (Object e = field(dispatcher, "head"); e != null; e = field(e, "next")) {
                    if (e.getClass().getSimpleName().equals("RunnableEvent") && field(e, "runnable") == g.canvas) {
                        n[0]++;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return n[0];
    }

    private static Object field(Object o, String name) throws Exception {
        return Game.field(o.getClass(), name).get(o);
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
        // Two switches started at once run one after the other: the first track is stopped when
        // the second starts, and the menu's track comes back after both. Unordered, they left a
        // track playing about one time in three.
        Method play = g.canvas.getClass().getClassLoader().loadClass("MusicPlayer").getMethod("play", int.class,
                int.class, int.class);
        for (int k = 0; k < 20; k++) {
            g.onEventThread(() -> {
                try {
                    play.invoke(null, 10, -1, 1);
                    play.invoke(null, 0, 1, 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(100);
            awaitTrack(g, 9);
            assertNotEquals(Player.STARTED, ((Player) players[10]).getState());
        }
        g.practice(0);
        awaitTrack(g, 10);

        // The host pauses the MIDlet in play: the pause menu opens and the track stops.
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        assertEquals(25, g.i("state"));
        assertTrue((Boolean) g.getStatic("MiningCanvas", "paused"));
        assertEquals(-1, track(g));
        // Resumed and shown again, ticking resumes 2 s later, still as one chain of ticks.
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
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
        assertEquals(1, ticksQueued(g));

        // Options over the game: the music flag off stops the track and keeps it off.
        g.choose(4);
        g.press(-6);
        assertFalse((Boolean) g.getStatic("MusicPlayer", "musicOn"));
        awaitTrack(g, -1);
        Thread.sleep(300);
        assertEquals(-1, track(g));
        // The sound flag gates the effects; by MusicPlayer's rule only one flag is on at a time.
        g.press(-2);
        g.press(-6);
        assertTrue((Boolean) g.getStatic("MusicPlayer", "soundOn"));
        g.press(-6);
        assertFalse((Boolean) g.getStatic("MusicPlayer", "soundOn"));

        // The host ends the MIDlet.
        g.destroy();
        assertFalse((Boolean) g.getStatic("MiningCanvas", "running"));
    }
}
