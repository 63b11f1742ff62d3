/*
 * Plays the MIDI tracks named in GameData.soundFiles through one prebuilt Player per file. play
 * filters requests by the sound and music switches, then starts a short-lived MusicPlayer thread;
 * its run and stopCurrent both hold lock while they change the static curTrack and curKind, and
 * starting a track stops and releases whichever other track was current. Enabling one switch turns
 * the other off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer extends Thread {
    public static final Object lock = new Object();
    public static Player[] players;
    
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    
    /**
     * Volatile because play reads it without the lock while run threads write it.
     */
    private static volatile int curTrack = -1;
    private static int curKind = -1;
    public int trackIndex;
    public int kind;
    public static boolean busy = false;
    
	public static final void initPlayers() {
		players = new Player[GameData.soundFiles.length];
        
        for (int i = 0; i < GameData.soundFiles.length; i++) {
			players[i] = createPlayer(i);
        }
		try {
			// Entries 9 and 10 loop without end; a null player from a failed load throws here and
			// the error is ignored.
			players[9].setLoopCount(-1);
        } catch (Exception ignore) {}
		try {
			players[10].setLoopCount(-1);
        } catch (Exception ignore) {}
	}

    public static final void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (!soundOn) {
            // Kind 0 is sound and kind 1 is music. Only a current track of the disabled kind is
            // stopped.
            if (curKind == 0) stopCurrent();
	}
        // Enabling sound calls setMusicEnabled(false), which turns music off and stops a music
        // track; passing false keeps it from calling back.
        if (enabled) setMusicEnabled(false);
    }
    
    public static final boolean isSoundEnabled() { return soundOn; }

    public static final void setMusicEnabled(boolean enabled) {
        musicOn = enabled;
        if (!musicOn) {
            if (curKind == 1) stopCurrent();
	}
        if (enabled) setSoundEnabled(false);
	}

    public static final boolean isMusicEnabled() { return musicOn; }

	public static final Player createPlayer(int n) {
		try {
			// Resources load from the jar root; any failure yields null, which play later skips.
			final Player p = Manager.createPlayer("".getClass().getResourceAsStream("/" + GameData.soundFiles[n]), "audio/midi");
            p.realize();
            return p;
		} catch (Exception e) {
			return null;
		}
	}
    
	public static final void play(int trackIndex, int loops, int kind) {
		if (kind == 0 && !soundOn) return;
		if (kind == 1 && !musicOn) return;
		// A request for the current track is dropped only while that player is STARTED, so a
		// finished one-shot can play again.
		if (trackIndex < 0 || (trackIndex == curTrack && isPlaying())) return;
		if (players[trackIndex] == null) return;
		try {
			// A new thread per request keeps the caller from waiting on the lock or on
			// Player.start.
			final MusicPlayer p = new MusicPlayer(trackIndex, kind);
			p.start();
		} catch (Exception e) {
		}
	}
    
    public MusicPlayer(int trackIndex, int kind) {
        this.trackIndex = trackIndex;
        this.kind = kind;
    }
    
    public final void run() {
        // The whole switch holds the lock, so two runs and stopCurrent never interleave.
        synchronized (lock) {
        busy = true;
        // The same track requested again is restarted without a stop; a different current track is
        // stopped and deallocated first.
        if (curTrack != trackIndex && curTrack != -1) {
            try { players[curTrack].stop(); } catch (Exception e) {}
            try { players[curTrack].deallocate(); } catch (Exception e) {}
            curTrack = -1;
	}
        try {
            players[trackIndex].start();
            curTrack = trackIndex;
            curKind = kind;
        } catch (Exception e) {
            // On failure the player is released and curTrack reset, while curKind keeps its
            // previous value.
            try { players[trackIndex].stop(); } catch (Exception e2) {}
            try { players[trackIndex].deallocate(); } catch (Exception e2) {}
            curTrack = -1;
    }
        busy = false;
        }
	}

    public static final void stopCurrent() {
        // While a run is switching tracks, stopCurrent waits for it and stops the new track.
        synchronized (lock) {
	if (curTrack == -1) return;
            try { players[curTrack].stop(); } catch (Exception e) {}
            try { players[curTrack].deallocate(); } catch (Exception e) {}
            curTrack = -1;
	}
	}
    
	private static boolean isPlaying() {
        if (curTrack == -1) return false;
		try {
			final int state = players[curTrack].getState();
        if (state != Player.STARTED) return false;                

		} catch (Exception e) {
			return false;
	}
		return true;
	}

}
