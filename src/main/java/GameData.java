// ce fichier contient quelques tables de valeurs en 'static final'.

public interface GameData {
	
	/**
	 * Nineteen entries that climb from 0 to 3 and fall back to 0; interface fields are implicitly
	 * public static final, so only the array contents can change.
	 */
	static int[] gateCycle = new int[] {
		0,0,0,0,
		1,1,
		2,2,
		3,3,3,3,
		2,2,
		1,1,
		0,0,0
	};
	
	// tableau à 8 valeurs
	static int[] slopeColors = new int[] {
		0xb000,0xd000,
		0xc000,0xa000,
		0x6000,0x4000,
		0x5000,0x9000
	};
	
	/**
	 * Eleven MIDI resource names; MusicPlayer builds one player per entry at the same index and
	 * sets entries 9 and 10 to loop without end.
	 */
	static final String[] soundFiles = new String[] {
		"balldrop.mid",
		"ballhit.mid",
		"ballhitwall.mid",
		"balltunnel.mid",
		"ballwarp.mid",
		"h1.mid",
		"op.mid",
		"p.mid",
		"up.mid",
		"ui_track.mid",
		"c0.mid"
	};
	
	/**
	 * Filled once by a static helper when the interface is initialised.
	 */
	static final int[][] mainMenuItems = Helpers.buildMainMenuItems();
	
	
	/**
	 * Rows of five ints as in every menu table here: the fourth column steps by 10 and the last is
	 * always 2, but in this table the second column runs 16, 17, then 1 to 5 instead of following
	 * the row index.
	 */
	static final int[][] careerMainMenuItems = new int[][] {
		{16,16,26,64,2},
		{20,17,26,74,2},
		{2,1,26,84,2},
		{3,2,26,94,2},
		{4,3,26,104,2},
		{5,4,26,114,2},
		{85,5,26,124,2},
	};
	/**
	 * The second column equals the row index and the third stays 1 in every row.
	 */
	static final int[][] optionsMenuItems = new int[][] {
		{12,0,1,64,2},
		{13,1,1,74,2},
		{14,2,1,84,2},
		{77,3,1,94,2},
		{87,4,1,104,2},
		{91,5,1,114,2}
	};
	static final int[][] pauseOptionsMenuItems = new int[][] {
		{12,0,3,57,2},
		{13,1,3,67,2},
		{14,2,3,77,2},
		{77,3,3,87,2}
	};
	static final int[][] modeMenuItems = new int[][] {
		{17,0,1,64,2},
		{94,1,1,74,2},
		{18,2,1,84,2},
	};
	static final int[][] pauseMenuItems = new int[][] {
		{28,0,3,57,2},
		{29,1,3,67,2},
		{30,2,3,77,2},
		{32,3,3,87,2},
		{5,4,3,97,2},
		{4,5,3,107,2},
	};
	static final int[][] rangeMenuItems = new int[][] {
		{99,0,26,64,2},
		{100,1,26,74,2},
	};
	static final int[][] courseMenuItems = new int[][] {
		{97,0,26,64,2},
		{98,1,26,74,2},
		{99,2,26,84,2},
		{100,3,26,94,2},
		{101,4,26,104,2},
	};
	static final int[][] helpMenuItems = new int[][] {
		{81,0,26,64,2},
		{2,1,26,74,2},
		{85,2,26,84,2},
	};
	
	/**
	 * Filled by a helper during interface initialisation, like mainMenuItems; it and golferOffsetY
	 * each have eight entries, as do the step tables.
	 */
	public static final byte[] golferOffsetX = Helpers.buildGolferOffsetX();
	
	/**
	 * Every hex literal exceeds 0x7f, so each (byte) cast yields a negative value.
	 */
	static final byte[] golferOffsetY = new byte[] {(byte)0xe2,(byte)0xe6,(byte)0xe9,(byte)0xec,(byte)0xee,
		(byte)0xe7,(byte)0xe0,(byte)0xdf
	};
	
	/**
	 * golferStepY[i] equals golferStepX[(i + 2) % 8], so golferStepY[0] = golferStepX[2] = 16384.
	 */
	static final int[] golferStepY = Helpers.buildGolferStepY();
	
	/**
	 * The largest magnitude is 16384, and 12288 is three quarters of it.
	 */
	static final int[] golferStepX = new int[] {
		0, 12288, 16384, 12288, 0, -12288, -16384, -12288
	};
	
	static final short[] linkOffsets = new short[] {
		5,5,6,6, 12,12,8,6,4, 12,8,6,14,0,6,16,-4,0,6,16,0,14,16,6,0,-4,16,6,12,12,8,8
	};
	
	
	// helpers pour initialiser ces arrays plus haut:
	
	static final class Helpers {
	/**
	 * Builds a fresh array per call; the interface calls it only once, from its static field
	 * initialiser.
	 */
	static int[][] buildMainMenuItems() {
		return new int[][] {
			{0x19,0,26,64,2},
			{2,1,26,74,2},
			{3,2,26,84,2},
			{4,3,26,94,2},
			{5,4,26,104,2},
			{85,5,26,114,2},
		};
	}
	
	static byte[] buildGolferOffsetX() {
		return new byte[] {
			-17, -22, -22, -16, -11, -2, -2, -7
		};
	}
	
	static int[] buildGolferStepY() {
		return new int[] {
			16384, 12288, 0, -12288, -16384, -12288, 0, 12288
		};
	}
	
	
	
}
}
