/**
 * Holds constant layout data as static arrays: menu, button, label, option, list and dialog tables
 * whose rows each hold five ints, two eight-entry byte tables, eight-step cosine and sine tables
 * scaled so 16384 is the peak, and a 98-entry glyph width table. Classes read these fields
 * directly, and nothing here is computed except mainMenuRows.
 */
public interface LayoutTables
{


	/**
	 * Evaluated once when the interface is initialized, so a later change to MG.moreGamesEnabled
	 * does not alter it; 7 and 6 equal the row counts of menuTableA and menuTableC.
	 */
	static final int mainMenuRows = MG.moreGamesEnabled ?
        7 : //with more-games
        6;  //without more-games

	/**
	 * Two rows of five ints; its fourth column (61, 75) matches the first two rows of optionTable
	 * and buttonTableB.
	 */
	static final int[][] introTable = new int[][]{
		{
		113,
		0,
		20,
		61,
		2
		},

		{
		0,
		1,
		20,
		75,
		2
		}
	};

    /**
     * menuTableC is this table without its last row, and menuTableD is menuTableB without its last
     * row; in all four the fourth column rises by 15 per row from 78.
     */
    static final int[][]    menuTableA = {
	{	25,	   0,     22,              78,              34 },
	{   2,	   1,     20,              93,              34 },
	{	3,	   2,     20,              108,             34 },
	{	4,     3,     20,              123,             34 },
	{   5,     4,     20,              138,             34 },
	{   85,    5,     20,              153,             34 },
	{   176,   6,     20,              168,             34 }
	};

	static final int[][]    menuTableB = {
	{	1,	    16,   20,              78,              34 },
	{	20,	    17,   20,              93,              34 },
	{   2,	    1,	  20,              108,             34 },
	{	3,      2,	  20,              123,             34 },
	{   4,      3,	  20,              138,             34 },
	{   5,      4,	  20,              153,             34 },
	{   85,      5,	  20,              168,             34 },
	{   176,     6,	  20,              183,             34 }
	};

    static final int[][]    menuTableC = {
	{	25,	   0,     22,              78,              34 },
	{   2,	   1,     20,              93,              34 },
	{	3,	   2,     20,              108,             34 },
	{	4,     3,     20,              123,             34 },
	{   5,     4,     20,              138,             34 },
	{   85,    5,     20,              153,             34 }
	};

	static final int[][]    menuTableD = {
	{	1,	    16,   20,              78,              34 },
	{	20,	    17,   20,              93,              34 },
	{   2,	    1,	  20,              108,             34 },
	{	3,      2,	  20,              123,             34 },
	{   4,      3,	  20,              138,             34 },
	{   5,      4,	  20,              153,             34 },
	{   85,     5,	  20,              168,             34 }
	};


	static final int[][]    buttonTableA = {
	{   12,         0,      18,         78,      18 },
	{   13,         1,      18,         93,      18 },
	{   14,         2,      18,         108,     18 },
	{   77,         3,      18,         123,     18 },
	{   87,         4,      18,         138,     18 },
	{   91,         5,      18,         153,     18 }
	};
	/**
	 * Unlike buttonTableA, the fourth column steps by 14 from 61, and the second column jumps from
	 * 3 to 5 in the last row, so it differs from the row index there.
	 */
	static final int[][]    buttonTableB = {
	{   12,         0,      20,         61,     18 },
	{   13,         1,      20,         75,     18 },
	{   14,         2,      20,         89,     18 },
	{   77,         3,      20,         103,    18 },
    {   91,         5,      20,         117,    18 }
    };

	static final int[][]    labelTable = {
	{   115,        0,      18,         78,     34 },
	{   116,        1,      18,         93,     34 },
	{   18,         2,      18,         108,    34 }
	};

    static final int[][]    optionTable = {
	{   28,         0,      20,         61,    34 },
	{   29,         1,      20,         75,    34 },
	{   30,         2,      20,         89,    34 },
	{   32,         3,      20,         103,    34 },
	{   5,          4,      20,         117,    34 },
	{   4,          5,      20,         131,    34 }
	};

    static final int[][]    shortTable = {
	{   99,         0,      18,         78,     34 },
	{   100,        1,      18,         93,     34 }
	};

	/**
	 * The first column runs 97 to 101; shortTable reuses 99 and 100 from it but with the second
	 * and fourth columns of this table's first two rows.
	 */
	static final int[][]    listTable = {
	{   97,        0,      18,         78,    34 },
	{   98,        1,      18,         93,    34 },
	{   99,        2,      18,        108,    34 },
	{   100,       3,      18,        123,    34 },
	{   101,       4,      18,        138,    34 }
	};

    static final int[][]    dialogTable = {
	{   81,         0,      21,         78,     34 },
	{   2,          1,      21,         93,     34 }
	};

    static final byte[]       wrapTableA = {
        -17,
        -22,
        -22,
        -16,
        -11,
        -2,
        -2,
        -7};

    static final byte[]       wrapTableB = {
        -30,
        -26,
        -23,
        -20,
        -18,
        -25,
        -32,
        -33};

	/**
	 * sineTable holds the same values shifted: sineTable[i] == cosineTable[(i + 6) % 8], e.g. i =
	 * 2 gives cosineTable[0] = 16384.
	 */
	static final int[]      cosineTable = {
	//       0      1      2       3       4       5       6      7
			 16384, 12288, 0,	   -12288, -16384, -12288, 0,     12288
	};

    static final int[]      sineTable = {
    //       0      1       2      3       4      5       6       7
             0,     12288,  16384, 12288,  0,    -12288, -16384, -12288
    };

	/**
	 * 98 entries, so indexes 0 to 97 are valid; index 60 holds 0.
	 */
	static final int[]      glyphWidths = {
		4,  3,  6,  11, 11, 11, 9,  3,  6,  6,  9,  9,  5,  9,  3,  10, 11, 5,  11, 11,
		11, 11, 11, 11, 11, 11, 3,  5,  7,  9,  7,  11, 11, 11, 11, 10, 11, 11, 11, 11,
		11, 5,  11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
		0,  11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 7,  12, 12, 12,
		12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12
	};

}
