/*
 * Runs a top-down golf game on a 128×160 MIDP canvas: menus, text screens, a 16×16-tile course
 * with ball physics, one or two players and a saved career. start() loads the saved record and
 * begins a tick chain in which each run() advances play through updateFrame while state is 24,
 * repaints, and requeues itself with callSerially. Keys and painting are both routed on the screen
 * field state; inside play, ballState drives a second state machine for aiming, swinging, rolling,
 * transfers and hole endings. Fields are shared openly, positions and velocities are 16.16 fixed
 * point, and text is zero-terminated bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable here means one tick per run() call rather than a loop: run() rearms itself through
 * Display.callSerially, so updates and paints are queued with the event thread instead of racing
 * it.
 */
public final class MiningCanvas extends Canvas implements Runnable, GameData {

    /**
     * Set when the power meter starts (ballState 2 to 3); the next computePower call consumes it
     * and restarts the swing phase from nextTimer.
     */
    public boolean shotPending = false;

    /**
     * Forces the opening fly-by in resetBall even after strokes have been played; set by the
     * restart confirmation and cleared when the fly-by starts or a level loads.
     */
    public boolean replayRequested = false;

    /**
     * Receives the first 85 bytes of resource "/m" in the constructor.
     */
    private byte[] menuData = new byte[85];

    /**
     * Per-character widths indexed by byte value minus 32. The low three bits give the advance in
     * the large font, the bits from 3 up the advance in the small font (align bit 0x10). The
     * constructor reads 64 entries and then sets entries 62..94 to 7.
     */
    public static byte[] glyphWidths = new byte[95];

    /**
     * An 8×8 grid of bit masks over a 16×16 tile at 2-pixel resolution; testTile checks one mask
     * bit per cell, and different bits describe different tile shapes.
     */
    private byte[] tileFlags = new byte[64];

    /**
     * Per tile kind (low six bits of mapTile). The low two bits are the ground kind read by
     * updateBall and the tee walk: 0 loses the ball, 2 is where the ball may be walked in state 1,
     * 3 is tested by shape. Bits 2 and up give the collision class used by collideBall.
     */
    private byte[] tileTypes = new byte[64];

    /**
     * Par for each hole index 0..17, compared with strokes for sounds, statistics, notices and the
     * score table.
     */
    public static int[] holePars = new int[18];

    /**
     * Set to 1 for a hole when paintGame processes its end.
     */
    private byte[] holeDone = new byte[18];

    /**
     * Nine x, y pairs in units of 4 pixels, a 3×3 grid built by loadHoleData. updateFrame moves
     * the camera target to whichever stop lies nearest the wanted view centre.
     */
    private int[] cameraStops = new int[18];

    public boolean fromLevelSelect;

    /**
     * Text id of the last notice from showNotice; handleMessageKey decides where to go next from
     * it.
     */
    public int messageId = 0;

    /**
     * Consecutive bounces in the same 16-pixel cell, tracked through curTile and prevTile. More
     * than four ends the shot in updateFrame, so a ball wedged in a corner stops being simulated.
     */
    public int stuckCount = 0;

    /**
     * Cell of the latest bounce, packed from pixel coordinates as (x & 0xf0) | (y >> 4); handleKey
     * seeds it with -1 and prevTile with -2 so the first bounce of a shot never counts as a
     * repeat.
     */
    public int curTile = -1;

    public int prevTile = -1;

    /**
     * True while a career is in progress; showMainMenu then uses the seven-row menu with a
     * continue entry.
     */
    public boolean hasSave;

    public boolean vibrateOn;

    public boolean flybyOn;

    /**
     * 0 picks the golfer image at random per hole, 1 and 2 pick a fixed one; the options menu
     * cycles it.
     */
    public int golferChoice;

    public int mode;

    public int playCount;

    public int holeInOneCount;

    public int savedStrokes;

    /**
     * Best finished career score relative to par. 200 means no career finished yet, so statistics
     * show string 116 instead of a number, and any real result replaces it.
     */
    public int bestTotal;

    public int underParCount;

    public int totalStrokesAll;

    /**
     * Index of the next career hole to play; recordHoleScore advances it and wraps it to 0 after
     * the eighteenth.
     */
    public int currentHole;

    /**
     * Career strokes per hole, persisted in the record and copied into holeScores when a career
     * continues.
     */
    public int[] careerScores = new int[18];

    /**
     * Career resume point. savedFlag 1 means savedX and savedY hold a mid-hole ball position that
     * loadLevel restores; 0 means the hole restarts at the tee.
     */
    public int savedX;

    public int savedY;

    public int savedFlag;

    /**
     * Sixteen map objects, three shorts each: x and y in pixels, then a kind whose low five bits
     * index spriteInfo; 31 marks an empty slot.
     */
    private short[] objectData = new short[48];

    private final Random random = new Random();

    /**
     * Cleared to end the application: the next run() tick calls destroyApp instead of rescheduling
     * itself.
     */
    public static boolean running;

    /**
     * Start offsets of wrapped lines in textBuffer from wrapText, plus a final end entry, so the
     * length of line i is lineOffsets[i + 1] - lineOffsets[i].
     */
    public int[] lineOffsets = new int[128];

    /**
     * Rows of five ints for list screens; paintList documents the columns.
     */
    public int[][] menuItems;

    /**
     * Backing rows for the hole picker, rebuilt by showLevelMenu each time it opens.
     */
    public int[][] levelMenu = new int[9][5];

    public int golfer;

    /**
     * Zero-terminated text for the text screens, read by wrapText and paintTextScreen. paintList
     * and paintScoreTable also write numbers and prefixes into it while drawing.
     */
    public byte[] textBuffer = new byte[2048];

    /**
     * Holds one wrapped line or one formatted number at a time while drawing.
     */
    public byte[] scratchText = new byte[2048];

    /**
     * Small zero-terminated buffer for HUD numbers and the one-glyph scroll markers.
     */
    public byte[] numBuf = new byte[8];

    /**
     * Zero-terminated byte strings indexed by text id; drawText stops at the first zero and treats
     * byte 96 as a line break.
     */
    public static byte[][] strings = null;

    public static byte[][] holeNames = null;

    /**
     * Loading and title timing: splashStart marks the start of the current step, splashCount
     * counts the 1.5 s loading steps.
     */
    public long splashStart;

    public int splashCount;

    /**
     * List window: menuTop is the first visible row, menuSel the selected row (or the first line
     * shown on text screens), menuCount the row count and visibleRows the window height, capped at
     * 8.
     */
    public int menuTop;

    public int menuSel;

    public int menuCount;

    public int visibleRows;

    /**
     * Text id of the screen title, or a negative value for none.
     */
    public int titleStr;

    /**
     * How many wrapped lines the text handlers keep below the scroll position; it bounds how far
     * down menuSel may move.
     */
    public int menuInset;

    /**
     * Counts key steps not yet painted. Handlers move the selection only while it is 3 or less,
     * and each list, text or table paint decrements it, so held keys cannot run far ahead of the
     * screen.
     */
    public int keyRepeat;

    /**
     * Screen state. paintState and keyPressed dispatch on it; 24 is active play, where run() also
     * calls updateFrame.
     */
    public int state;

    /**
     * Aim angle in steps of 1/256 of a turn; sinFixed and cosFixed mask it, so it may run past 255
     * or below 0.
     */
    public int heading;

    /**
     * Play sub-state inside screen state 24. Adding 100 gives the look-around variant of states
     * 1..3; 90 freezes play behind an overlay; 40 ends the hole.
     */
    public int ballState;

    /**
     * Frames spent in the current ballState; the flash, slide, swing and settle logic compare it
     * with small limits.
     */
    public int timer;

    /**
     * Ball frame selector: 0 draws the rolling frame, 1..3 the flash frames, and 4 hides the ball
     * during a slide.
     */
    public int flashPhase;

    /**
     * Turning speed while left or right is held; cleared on key release and by up or down.
     */
    public int turnSpeed;

    /**
     * 16.16 factor from traced aim distance to drawn aim length; loadLevel sets 49152, which is
     * 0.75.
     */
    public int aimScale;

    /**
     * Length in pixels of the dotted aim line, at least 15; a line shorter than 30 can also select
     * the single-frame golfer sprite.
     */
    public int aimLength;

    /**
     * Selects which handler handleMenuKey calls for the confirm and cancel keys on list and text
     * screens.
     */
    public int menuKind;

    /**
     * Queued timer for after the flash sequence; while aiming it also holds lastTick at the moment
     * the power meter started, the reference computePower measures the swing from.
     */
    public int nextTimer;

    public int nextBallState;

    /**
     * Chooses between two info-line texts in states 1 and 2; set once the player has moved the
     * ball or turned the aim.
     */
    public int shotFlag;

    /**
     * Tee position in 16.16 pixels from loadHoleData; resetBall returns the ball here.
     */
    public int teeX;

    public int teeY;

    /**
     * Camera position the back buffer was last rendered for. drawMap re-renders only when this
     * changes, and loadLevel sets -1 to force a redraw.
     */
    public int lastCamX;

    public int lastCamY;

    /**
     * Ball velocity in 16.16 pixels per frame; updateBall moves by velX >> shift per substep.
     */
    public int velX;

    public int velY;

    /**
     * Ball position in 16.16 pixels on the 256×256-pixel map, so ballX >> 20 is the tile column.
     */
    public int ballX;

    public int ballY;

    /**
     * Running sum of squared speed while rolling; bits 16..17 choose the ball frame.
     */
    public int rollAcc;

    /**
     * Scroll bounds in pixels from the hole data; the view and look-around focus are clamped to
     * them.
     */
    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    /**
     * Number of fly-by points in pathX and pathY; resetBall starts the fly-by on its own only when
     * there are two or more.
     */
    public int flybyPoints;

    public int[] pathX = new int[8];

    public int[] pathY = new int[8];

    /**
     * Fly-by camera centre in 16.16, moved by camStepX and camStepY for camSteps frames toward the
     * next path point.
     */
    public int camX;

    public int camY;

    public int pathIndex;

    public int camStepX;

    public int camStepY;

    public int camSteps;

    /**
     * Slide endpoints in 16.16 for a transfer between linked tiles; state 23 interpolates between
     * them.
     */
    public int startX;

    public int startY;

    public int endX;

    public int endY;

    /**
     * Length of a slide in frames, a quarter of the distance in pixels and at least 8.
     */
    public int slideFrames;

    public int strokes;

    /**
     * animFrame counts animation steps 0..255 and advances each time animTime wraps; animLen comes
     * from the hole data.
     */
    public int animFrame;

    public int animLen;

    public int animTime;

    /**
     * Camera target in 16.16, chosen in updateFrame and then clamped into viewShortX and
     * viewShortY.
     */
    public int targetX;

    public int targetY;

    /**
     * Wanted top-left of the view in 16.16 before camera stops apply; look-around moves it
     * directly.
     */
    public int focusX;

    public int focusY;

    /**
     * Current viewport in screen pixels; menus replace it, and the saved copy restores the play
     * view when an overlay closes.
     */
    public int viewX;

    public int savedViewX;

    public int viewY;

    public int savedViewY;

    public int viewW;

    public int savedViewW;

    public int viewH;

    public int savedViewH;

    /**
     * 1 hides the top HUD; setViewport clears it.
     */
    public int hideHud;

    /**
     * Aim tracer settings set by loadLevel and read by the aim trace in updateFrame and the aim
     * dots in paintGame.
     */
    public int maxSpread;

    public int spreadStep;

    public int aimStart;

    public int aimStep;

    public int dotStart;

    public int dotStep;

    /**
     * Ball position at the swing; while the ball travels, the golfer sprite stays drawn here.
     */
    public int ballScreenX;

    public int ballScreenY;

    /**
     * Per-hole physics constants from loadHoleData as 16.16 fractions: restitution scales speed
     * after a bounce, friction scales it every frame.
     */
    public int restitution;

    public int friction;

    /**
     * Per-hole shot strength; the swing velocity is the power scaled by powerBase / 128.
     */
    public int powerBase;

    /**
     * Slope pull at the strongest and weakest of the three slope grades; updateBall blends them.
     */
    public int swingMax;

    public int swingMin;

    public int holeNo;

    public int holePar;

    /**
     * Position in holeOrder for course kinds 0 and 1.
     */
    public int listPos;

    /**
     * Text ids for the soft-key labels; -1 hides a label and makes handleListKey and handleTextKey
     * ignore that key.
     */
    public int leftSoftKey;

    public int rightSoftKey;

    /**
     * Which confirmation is open (the argument of showChoice); handleConfirmKey branches on it.
     */
    public int subState;

    /**
     * How the next hole is chosen: 0 and 1 follow holeOrder, 2 plays holes 0..8, 3 holes 9..17, 4
     * all eighteen.
     */
    public int courseKind;

    public int savedBallState;

    /**
     * 1 is the career, 2 a one-player course, 3 a two-player course, 4 a single chosen hole;
     * nextHole and saving branch on it.
     */
    public int gameMode;

    /**
     * Graphics of images[11] while a hole is loaded; drawMap renders the visible map into it.
     */
    public Graphics backBuffer;

    public boolean twoPlayer;

    public boolean inPause;

    public boolean showingMsg;

    public boolean statsReset;

    /**
     * 1 until the first swing of a turn, which lets key 0 step back from aiming to placing.
     */
    public int shotKind;

    /**
     * Time of the last frame in ms; frameDelta is the gap, replaced by 130 when it is zero,
     * negative or over 10 s.
     */
    public long lastTick;

    public int frameDelta;

    /**
     * 256 signed shorts read little-endian from "/cg"; the periodic lookup table behind sinFixed
     * and cosFixed.
     */
    public short[] sineTable = new short[256];

    /**
     * Hole indices of the current course in play order, ended by -1 when fewer than 18.
     */
    public int[] holeOrder = new int[18];

    /**
     * Strokes per hole for the first and second player; 0 means not played.
     */
    public int[] holeScores = new int[18];

    public int[] holeScores2 = new int[18];

    /**
     * Index of the player whose turn it is in two-player games.
     */
    public int player = 0;

    /**
     * Per player: 0 has not teed off this hole, 1 has, 2 has holed out.
     */
    public int donePlayer0;

    public int donePlayer1;

    /**
     * Per-player snapshot of ball x, y, heading and strokes, written by saveState and read by
     * restoreState when turns change.
     */
    public int snapX0;

    public int snapX1;

    public int snapY0;

    public int snapY1;

    public int snapT0;

    public int snapT1;

    public int snapS0;

    public int snapS1;

    /**
     * Four redraw switches: [0] the top HUD, [1] the info bar, [2] the soft-key bar. resetBall
     * sets all four.
     */
    public byte[] flags = null;

    /**
     * Active areas of the current hole, five shorts each as described in updateBall; hazardCount
     * is the number of entries.
     */
    public short[] hazards = null;

    public int hazardCount;

    /**
     * Four linked-tile records of four bytes: tile column and row, then byte 2 with the exit
     * column (low nibble) and entry point (high nibble), and byte 3 with the exit row (low) and
     * exit direction (high).
     */
    public byte[] linkData = new byte[16];

    /**
     * Sixteen sprite kinds, four bytes each: flags (low three bits pick image 14 + n, 8 bakes the
     * sprite into the map, 0x10 makes it an active area), width, height, then frame count in the
     * low nibble and area type in the high nibble.
     */
    public byte[] spriteInfo = new byte[64];

    public int infoIndex;

    /**
     * 64-entry ring of recent ball pixel positions, filled while a roll is fast-forwarded and
     * replayed after a capture.
     */
    public int[] trailX = null;

    public int[] trailY = null;

    public int trailHead;

    public int trailCount;

    /**
     * Image slots by role as used here: 0 large font, 1 tile sheet, 2 golfer, 3 ball frames, 4 tee
     * sprite, 5 look-around arrows, 6 power meter, 7 meter marker, 8 bar tile, 9 HUD icon, 11 map
     * back buffer or full-screen background, 13 loading image, 14..18 object sheets, 20
     * single-frame golfer.
     */
    private Image[] images = null;

    /**
     * Key held during play for per-frame actions (arrows other than FIRE and digits other than 5);
     * 65535 means none.
     */
    public int pendingKey;

    /**
     * The application object; its display is used for setCurrent, callSerially and vibrate.
     */
    public static MGTiki midlet;

    /**
     * The hole's 16×16 tile map, index row * 16 + column. The low six bits are the tile kind and
     * bit 0x40 swaps the tile's axes; mapFlags holds the slope in its low five bits and bits 0x20
     * and 0x40 that mirror x and y.
     */
    private byte[] mapTile = new byte[256];

    private byte[] mapFlags = new byte[256];

    /**
     * Time of the last key press accepted outside play.
     */
    private long lastKeyTime = 0L;

    /**
     * Info-line scroller: curInfo is the active text id or -1, scrollOffset the pixel shift,
     * infoLen the string length, and scrollCounter the frames to wait before scrolling starts.
     */
    public int curInfo = -1;

    public int scrollOffset = 0;

    public int infoLen = 0;

    public int lastInfo = 0;

    public int scrollDelay = 20;

    public int scrollCounter = scrollDelay;

    /**
     * Surface normal of the last collision as an 8.8 unit vector (256 is 1.0), set by collideBall
     * and used by the bounce in updateBall.
     */
    public int dirX;

    public int dirY;

    /**
     * Swing phase counter for the power meter; computePower advances it by 54 per drawn meter
     * frame.
     */
    public int swingAngle = 0;

    /**
     * Final camera top-left in pixels after clamping; drawMap and all sprites use it.
     */
    public short viewShortX;

    public short viewShortY;

    /**
     * Set by updateFrame; paintGame draws only when it is set, so each update is painted once.
     */
    public boolean drawPending = false;

    /**
     * Background blink for the result screen, toggled every 400 ms.
     */
    public int blinkPhase = 0;

    /**
     * Last music toggle time; the options menu ignores music toggles within 1200 ms of it.
     */
    private long lastToggleTime = 0L;

    /**
     * Which result is showing: -1 in one-player games, else the index of the player who holed in
     * one.
     */
    public int resultKind;

    /**
     * True between hideNotify and showNotify; music toggles are refused while it is set.
     */
    private boolean hidden = false;

    /**
     * paused stops repaints after hideNotify; resumePending and pausedAt make run() call
     * resumeGame 2 s after showNotify.
     */
    public static boolean paused = false;

    public static boolean resumePending = false;

    public static long pausedAt = 0L;

    /**
     * Bounces in the current shot; updateBall stops the ball at 20 and handleKey clears the count
     * on each swing.
     */
    public static int bounceCount = 0;

    /**
     * Shifting left then unsigned-right by one clears the sign bit, giving a value in 0..2^31 - 1.
     */
    private int randomNonNegative() {
        return random.nextInt() << 1 >>> 1;
    }

    /**
     * Only the first argument is stored.
     */
    public final void setState(int state, int extra) {
        this.state = state;
    }

    /**
     * Loads strings, the font, tile sheet and loading images and the tables in resource "/cg",
     * starts the sound players and enters the loading screen. Everything from the "/cg" read to
     * showSplash shares one try block; if any of it throws, running stays false and the first
     * run() tick ends the application.
     */
    public MiningCanvas(MGTiki app) throws Exception {
        midlet = app;
        setFullScreenMode(true);
        loadStrings();
        images = new Image[21];
        images[0] = Image.createImage("/f");
        images[1] = Image.createImage("/bg");
        images[13] = Image.createImage("/j");
        flags = new byte[4];
        trailX = new int[64];
        trailY = new int[64];
        try {
            InputStream in = getClass().getResourceAsStream("/cg");
            // Layout of "/cg": 64 glyph widths, 256 sine shorts, 64 tile masks, 64 tile types,
            // then 9 bytes and 18 records of 16 bytes that are read past (the records go through
            // textBuffer), then 64 bytes of sprite info. Each read continues where the last
            // stopped, so the order must stay as it is.
            in.read(glyphWidths, 0, 64);
            for (int i = 62; i <= 94; i++) {
                glyphWidths[i] = 7;
            }
            for (int i = 0; i < 256; i++) {
                // Java evaluates the left read first, so the low byte comes first; the short cast
                // keeps the sign of the combined value.
                sineTable[i] = (short) (in.read() | in.read() << 8);
            }
            in.read(tileFlags, 0, 64);
            in.read(tileTypes, 0, 64);
            for (int i = 0; i < 18; i += 2) {
                in.read();
            }
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 16; j++) {
                    textBuffer[j] = (byte) in.read();
                }
                textBuffer[16] = 0;
            }
            in.read(spriteInfo, 0, 64);
            in.close();
            MusicPlayer.initPlayers();
            running = true;
            showSplash();
        } catch (Exception e) {
        }
        // Failure to read "/m" is ignored and leaves menuData zeroed.
        try {
            InputStream in = getClass().getResourceAsStream("/m");
            in.read(menuData, 0, 85);
            in.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Shows the canvas, loads or creates the saved record, and starts the thread that makes the
     * first run() call; later ticks come from callSerially, not from this thread.
     */
    public final void start() {
        midlet.display.setCurrent(this);
        reset(false);
        MGTiki.gameThread = new Thread(this);
        MGTiki.gameThread.start();
    }

    /**
     * Key code -10 is treated as the -6 soft key; every other key keeps the given action.
     */
    public final int mapKeyCode(int action, int keyCode) {
        if (keyCode == -10) {
            return -6;
        }
        return action;
    }

    /**
     * Converts a key code and routes it by screen state. Soft keys -6 and -7 pass as raw codes;
     * other keys pass as their game action only for UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE
     * (8), and as the raw code otherwise.
     */
    public final void keyPressed(int keyCode) {
        // Play (state 24) skips the 200 ms debounce; every other state drops presses closer than
        // that to the previous one.
        if (state != 24) {
            if (Math.abs(System.currentTimeMillis() - lastKeyTime) < 200L) {
                return;
            }
            lastKeyTime = System.currentTimeMillis();
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode != -7 && keyCode != -6) {
            if (action != 1 && action != 6 && action != 2 && action != 5 && action != 8) {
                action = keyCode;
            }
        } else {
            action = keyCode;
        }
        switch (state) {
            // The title screen leaves only on the soft keys, 5 or -5.
            case 0:
                if (keyCode != -7 && keyCode != -6 && keyCode != 53 && keyCode != -5) {
                    break;
                }
                onSplashDone();
                return;
            // Any key on the loading screen shortens it; see endSplash.
            case 2:
                endSplash();
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 13:
            case 25:
                // On list screens digit keys pass as raw codes, so 2 and 8 move the selection
                // through handleListKey.
                switch (keyCode) {
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        handleListKey(keyCode);
                        return;
                    default:
                        handleListKey(mapKeyCode(action, keyCode));
                        return;
                }
            case 12:
                handleStatsTextKey(mapKeyCode(action, keyCode));
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 28:
                handleTextKey(mapKeyCode(action, keyCode));
                return;
            // In play, digits other than 5 pass raw for look-around; 5 and all other keys pass as
            // their game action, so 5 reaches handleKey as FIRE only on devices that map it so.
            case 24:
                switch (keyCode) {
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        handleKey(keyCode);
                        return;
                    default:
                        handleKey(action);
                        return;
                }
            case 26:
                handleScoresKey(mapKeyCode(action, keyCode));
                break;
            // The result screen receives the unmapped key code.
            case 30:
                handleResult(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * Releasing any key in play stops turning and clears the held key.
     */
    public final void keyReleased(int keyCode) {
        if (state == 24) {
            clearKey(mapGameAction(keyCode));
        }
    }

    /**
     * On the options screen repeats are ignored, so holding select cannot flip a setting over and
     * over.
     */
    public final void keyRepeated(int keyCode) {
        if (state != 4) {
            keyPressed(keyCode);
        }
    }

    /**
     * One tick: wait 20 ms, update play, repaint, finish a pending resume, pick the music, then
     * queue the next tick. When running is false it ends the application instead.
     */
    public final void run() {
        if (running) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            if (state == 24) {
                updateFrame();
            }
            if (!paused) {
                repaint();
            }
            // A resume fires only once 2 s have passed since showNotify set resumePending.
            if (resumePending && System.currentTimeMillis() - pausedAt > 2000L) {
                resumeGame();
                paused = false;
                resumePending = false;
            }
            // Track 9 plays on the title screen and in states 3..23 outside pause; track 10 plays
            // in states from 24 up or while paused; states 1 and 2 leave the music as it is.
            if (isMusicOn()) {
                System.out.println(state);
                if (state != 0 && (state < 3 || state > 23) || inPause) {
                    if (state >= 24 || inPause) {
                        playMusic(10);
                        System.out.println(" 2 + " + (inPause ? "a" : "n"));
                    }
                } else {
                    playMusic(9);
                    System.out.println(" 1 + " + (inPause ? "a" : "n"));
                }
            } else {
                MusicPlayer.stopCurrent();
            }
            // callSerially runs this again after pending paints, which forms the tick chain.
            midlet.display.callSerially(this);
            return;
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Loads the saved record. When there is none, or useDefaults is true, it applies defaults: music
     * flag on, sound flag off, vibration and fly-by on, and bestTotal 200. It always writes the
     * record back, which creates it on first run.
     */
    public final void reset(boolean useDefaults) {
        if (!useDefaults) {
            useDefaults = loadRecord();
        }
        if (useDefaults) {
            setMusicOn(true);
            setSoundOn(false);
            vibrateOn = true;
            flybyOn = true;
            bestTotal = 200;
            savedStrokes = 0;
            holeInOneCount = 0;
            underParCount = 0;
            playCount = 0;
            golferChoice = 0;
            mode = 0;
            hasSave = false;
            totalStrokesAll = 0;
            currentHole = 0;
        }
        saveRecord();
    }

    /**
     * Shows text id textId on the info bar by raising flags[1].
     */
    public final void setInfoLine(int textId) {
        infoIndex = textId;
        flags[1] = 1;
    }

    /**
     * Picks the info-line string for ballState, stored in infoIndex and mirrored in curInfo. -1
     * hides the line, and states not listed keep the last string. A change restarts the scroller.
     */
    public final void selectInfoLine() {
        switch (ballState) {
            case 1:
                if (shotFlag != 0) {
                    setInfoLine(73);
                    curInfo = 73;
                } else {
                    setInfoLine(71);
                    curInfo = 71;
                }
                setViewport();
                break;
            case 2:
                if (shotFlag != 0) {
                    setInfoLine(72);
                    curInfo = 72;
                } else {
                    setInfoLine(79);
                    curInfo = 79;
                }
                setViewport();
                break;
            case 3:
                setInfoLine(72);
                curInfo = 72;
                setViewport();
                break;
            case 4:
            case 20:
                setInfoLine(-1);
                curInfo = -1;
                setViewport();
                break;
            case 8:
            case 10:
                setInfoLine(83);
                curInfo = 83;
                setViewport();
                break;
            case 50:
                setInfoLine(78);
                curInfo = 78;
                setViewport();
                break;
            default:
                if (ballState > 100 && ballState < 200) {
                    setInfoLine(74);
                    curInfo = 74;
                }
                break;
        }
        // scrollCounter reloads to scrollDelay, so a new text waits that many frames at offset 0
        // before it scrolls.
        if (lastInfo != curInfo) {
            scrollOffset = 0;
            lastInfo = curInfo;
            scrollCounter = scrollDelay;
        }
        if (curInfo != -1) {
            infoLen = strings[curInfo].length;
        }
    }

    /**
     * One physics substep while the ball rolls (ballState 20) or is fast-forwarded (30); other
     * states return 0 at once. shift is log2 of this frame's substeps, so motion, slope and
     * friction are split across them; shift 255 (from isStuck) applies only the ground, area and
     * slope checks and returns before moving. Returns 1 for a bounce or capture, else 0.
     */
    public final int updateBall(int shift) {
        if (ballState != 30 && ballState != 20) {
            return 0;
        }
        // These are pixel coordinates, clamped to 0..255; (y & 0xf0) + (x >> 4) is then row * 16 +
        // column of the tile.
        int tileX = ballX >> 16;
        int tileY = ballY >> 16;
        if (tileX < 0) {
            tileX = 0;
        }
        if (tileY < 0) {
            tileY = 0;
        }
        if (tileX > 255) {
            tileX = 255;
        }
        if (tileY > 255) {
            tileY = 255;
        }
        int mapIdx = (tileY & 0xf0) + (tileX >> 4);
        int slope = mapFlags[mapIdx] & 0x1f;
        int kind;
        // Ground kind 0 loses the ball. In the career the strokes are saved with the tee position
        // and savedFlag 0, so a reload restarts at the tee; ballState 7 shows the lost-ball
        // message, or 40 ends the hole at 10 strokes.
        if ((kind = tileTypes[mapTile[mapIdx] & 0x3f] & 3) == 0) {
            if (gameMode == 1) {
                savedStrokes = strokes;
                savedX = teeX;
                savedY = teeY;
                savedFlag = 0;
                saveRecord();
            }
            ballState = 7;
            if (strokes >= 10) {
                ballState = 40;
            }
        } else if (kind == 3) {
            // Tile-local position 0..15, mirrored and axis-swapped the same way as in collideBall
            // so one shape serves all orientations.
            int sx = tileX & 0xf;
            int sy = tileY & 0xf;
            if ((mapFlags[mapIdx] & 0x20) != 0) {
                sx = 15 - sx;
            }
            if ((mapFlags[mapIdx] & 0x40) != 0) {
                sy = 15 - sy;
            }
            if ((mapTile[mapIdx] & 0x40) != 0) {
                int swap = sx;
                sx = 15 - sy;
                sy = swap;
            }
            switch (mapTile[mapIdx] & 0x3f) {
                case 14:
                    // Tile 14 keeps the ball only in local rows 6..9; anywhere else loses it.
                    if (sy >= 6 && sy <= 9) {
                        break;
                    }
                    if (gameMode == 1) {
                        savedStrokes = strokes;
                        savedX = teeX;
                        savedY = teeY;
                        savedFlag = 0;
                        saveRecord();
                    }
                    ballState = 7;
                    if (strokes >= 10) {
                        ballState = 40;
                    }
                    break;
                case 56:
                    // Tile 56 loses the ball where tileFlags bit 16 is set; the arguments go in
                    // swapped, so sy selects the mask column and sx the row.
                    if (testTile(sy, sx, 16)) {
                        if (gameMode == 1) {
                            savedStrokes = strokes;
                            savedX = teeX;
                            savedY = teeY;
                            savedFlag = 0;
                            saveRecord();
                        }
                        ballState = 7;
                        if (strokes >= 10) {
                            ballState = 40;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Each hazard is five shorts: left, top, right and bottom in pixels (right and bottom
        // exclusive), then a type. Types 32 and above are linked to linkData record (type & 0x1f)
        // and send the ball through placeBall.
        for (int h = 0; h < hazardCount; h++) {
            if (tileX >= hazards[h * 5] && tileX < hazards[h * 5 + 2] && tileY >= hazards[h * 5 + 1]
                    && tileY < hazards[h * 5 + 3]) {
                if (hazards[h * 5 + 4] >= 32) {
                    placeBall(hazards[h * 5 + 4] & 0x1f);
                    return 0;
                }
                switch (hazards[h * 5 + 4]) {
                    case 0:
                        {
                            // Type 0 is a capture area centred 6 pixels right of and below its
                            // corner. speed and dist are 8.8 pixels (256 = 1 px): the ball drops
                            // in when slower than 7 px per step and within 800 - speed / 8 (about
                            // 3.1 px at rest) or within 1 px; otherwise within 1184 (4.6 px) it is
                            // pulled toward the centre by speed / 16 along the unit offset.
                            // Example: at speed 1024 (4 px) the capture radius is 672, about 2.6
                            // px.
                            int speed = isqrt((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8));
                            int dist = isqrt((tileX - (hazards[h * 5 + 0] + 6)) * (tileX - (hazards[h * 5 + 0] + 6))
                                    + (tileY - (hazards[h * 5 + 1] + 6)) * (tileY - (hazards[h * 5 + 1] + 6)) << 16);
                            if (speed < 1792) {
                                if (dist >= 800 - (speed >> 3) && dist >= 256) {
                                    if (dist < 1184) {
                                        if (dist == 0) {
                                            dist = 1;
                                        }
                                        velX -= (tileX - (hazards[h * 5 + 0] + 6) << 16) / dist * (speed >> 4);
                                        velY -= (tileY - (hazards[h * 5 + 1] + 6) << 16) / dist * (speed >> 4);
                                    }
                                    break;
                                }
                                setEndTransition(40, 0);
                                playSound(0);
                                selectInfoLine();
                                return 1;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Slope values 1..24 encode eight directions of three grades: (slope - 1) / 3 is the
        // direction and (slope - 1) % 3 the grade. Grade 0 pulls with swingMax, grade 1 with (7 *
        // swingMin + 9 * swingMax) / 16, grade 2 with (14 * swingMin + 2 * swingMax) / 16, each
        // divided by 2^shift so a whole frame adds one full pull. Diagonals scale by 181 / 256,
        // about 1 / sqrt 2.
        if (slope != 0) {
            int phase = (slope - 1) % 3 * 7;
            int force = swingMin * phase + swingMax * (16 - phase) >> 4 >> shift;
            // Directions 0..7 pull toward -x, -x-y, -y, +x-y, +x, +x+y, +y and -x+y; larger values
            // do nothing.
            switch ((slope - 1) / 3) {
                case 0:
                    velX -= force;
                    break;
                case 1:
                    velX -= force * 181 >> 8;
                    velY -= force * 181 >> 8;
                    break;
                case 2:
                    velY -= force;
                    break;
                case 3:
                    velX += force * 181 >> 8;
                    velY -= force * 181 >> 8;
                    break;
                case 4:
                    velX += force;
                    break;
                case 5:
                    velX += force * 181 >> 8;
                    velY += force * 181 >> 8;
                    break;
                case 6:
                    velY += force;
                    break;
                case 7:
                    velX -= force * 181 >> 8;
                    velY += force * 181 >> 8;
                    break;
                default:
                    break;
            }
        }
        // isStuck stops here, before any motion is applied.
        if (shift == 255) {
            return 0;
        }
        // After 20 bounces in one shot the ball is stopped outright. bounceCount is cleared when the
        // next shot is played.
        if (bounceCount >= 20) {
            velX = 0;
            velY = 0;
            return 0;
        }
        // Moves by velocity / 2^shift, so all substeps of a frame together cover one frame's
        // velocity.
        int nextX = ballX += velX >> shift;
        int nextY = ballY += velY >> shift;
        int cellX = nextX >> 16;
        int cellY = nextY >> 16;
        // Friction per substep: v = v * (2^shift - 1 + f) / 2^shift with f = friction / 65536, so
        // a frame of substeps loses about what one full step would. Example with f = 0.9: shift 0
        // gives 0.9 v; shift 2 gives 0.975 v per substep, and four of those give about 0.904 v.
        velX = (velX << shift) - velX + (velX * (friction >> 8) >> 8) >> shift;
        velY = (velY << shift) - velY + (velY * (friction >> 8) >> 8) >> shift;
        // A constant drag along the direction of motion: (65536 - friction) / 4 * 400 / 256 in
        // 16.16. Example: friction 58982 (0.9) gives 2559, about 0.04 px per substep.
        int drag = (65536 - friction >> 2) * 400 >> 8;
        int len;
        // len is the speed in 8.8 pixels; a zero speed becomes 1 so the divisions below are
        // defined.
        if ((len = isqrt((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8))) == 0) {
            len++;
        }
        // velX / len is the x part of the unit direction scaled by 256, so this subtracts drag
        // along the motion.
        velX -= velX / len * drag >> 8;
        velY -= velY / len * drag >> 8;
        // On a hit, a repeat in the same cell feeds stuckCount, and updateFrame ends the shot
        // after more than four.
        if (collideBall(cellX, cellY) != 0) {
            prevTile = curTile;
            curTile = cellX & 0xf0 | cellY >> 4;
            if (prevTile == curTile) {
                stuckCount++;
            } else {
                stuckCount = 0;
            }
            // reflect the velocity about the surface normal
            int dot = dirX * -velX + dirY * -velY >> 8;
            // Worked case: normal (0, -256) and velocity (0, 2.0 px): dot is 2.0, the projection
            // is (0, -2.0), and the new velocity is (0, -2.0), a straight reversal; only the
            // component along the normal changes sign.
            int projX = dirX * dot >> 8;
            int projY = dirY * dot >> 8;
            int reflX = projX + velX;
            int reflY = projY + velY;
            velX = projX + reflX;
            velY = projY + reflY;
            // Pushes the ball 272 / 256 of a pixel (69632 in 16.16) along the normal, so the next
            // substep starts off the surface.
            int nudgeX = dirX * 272;
            int nudgeY = dirY * 272;
            ballX += nudgeX;
            ballY += nudgeY;
            // Scales the bounced speed by about restitution / 65536.
            velX = (velX >> 4) * (restitution >> 4) >> 8;
            velY = (velY >> 4) * (restitution >> 4) >> 8;
            bounceCount++;
            return 1;
        }
        return 0;
    }

    /**
     * Runs 1, 2, 4, 8 or 16 substeps depending on speed and returns 1 if any bounced or captured.
     * Squared speed in 16.16 square pixels crosses 262144 at 2 px per frame, then 4, 8 and 16 px,
     * so below 16 px each substep moves at most about 2 px. Example: 6 px per frame gives power 2,
     * four substeps of 1.5 px.
     */
    public final int physicsStep() {
        int hits = 0;
        int speedSq = (velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8);
        int power = 0;
        if (speedSq >= 262144) {
            power = 1;
        }
        if (speedSq >= 1048576) {
            power = 2;
        }
        if (speedSq >= 4194304) {
            power = 3;
        }
        if (speedSq >= 16777216) {
            power = 4;
        }
        for (int loop = 0; loop < 1 << power; loop++) {
            hits |= updateBall(power);
        }
        // The bounce sound is skipped in state 60, which a capture or transfer has just entered.
        if (hits != 0 && ballState != 60) {
            playSound(2);
        }
        return hits;
    }

    /**
     * Reports whether the ball is at rest for good: it zeroes the velocity, runs one non-moving
     * update, and returns 1 if the position is unchanged. A transfer through a linked area moves
     * the ball, and then it returns 0.
     */
    public final int isStuck() {
        int prevX = ballX;
        int prevY = ballY;
        velX = 0;
        velY = 0;
        updateBall(255);
        if (prevX == ballX && prevY == ballY) {
            velX = 0;
            velY = 0;
            return 1;
        }
        return 0;
    }

    public final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Stores the current player's ball, heading and strokes in that player's snapshot;
     * restoreState reads them back and raises flags[0] so the HUD shows the restored strokes.
     */
    public final void saveState() {
        if (player == 0) {
            snapX0 = ballX;
            snapY0 = ballY;
            snapT0 = heading;
            snapS0 = strokes;
            return;
        }
        snapX1 = ballX;
        snapY1 = ballY;
        snapT1 = heading;
        snapS1 = strokes;
    }

    public final void restoreState() {
        if (player == 0) {
            ballX = snapX0;
            ballY = snapY0;
            heading = snapT0;
            strokes = snapS0;
        } else {
            ballX = snapX1;
            ballY = snapY1;
            heading = snapT1;
            strokes = snapS1;
        }
        flags[0] = 1;
    }

    /**
     * Begins a turn after the player box: a player who has not teed off this hole starts in state
     * 1 with shotKind 1 and is marked as started; otherwise aiming starts in state 2.
     */
    public final void startTurn() {
        if (player == 1) {
            if (donePlayer1 != 0) {
                ballState = 2;
                shotKind = 0;
            } else {
                ballState = 1;
                shotKind = 1;
                donePlayer1 = 1;
            }
        } else if (donePlayer0 != 0) {
            ballState = 2;
            shotKind = 0;
        } else {
            ballState = 1;
            shotKind = 1;
            donePlayer0 = 1;
        }
        selectInfoLine();
        playMusic(10);
    }

    /**
     * golferChoice 0 picks the image at random, 2 always picks "/pf" and 1 "/pm". Two-player games
     * use the player index instead.
     */
    public final void loadGolferImage() {
        if (golferChoice == 0) {
            golfer = randomNonNegative() & 1;
            if (golfer < 0) {
                golfer = 1;
            }
        } else if (golferChoice == 2) {
            golfer = 0;
        } else {
            golfer = 1;
        }
        if (twoPlayer) {
            golfer = player;
        }
        try {
            images[2] = null;
            System.gc();
            if (golfer != 1) {
                images[2] = Image.createImage("/pf");
            } else {
                images[2] = Image.createImage("/pm");
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Called when a shot ends. In the career it saves strokes and the ball position with savedFlag
     * 1, so a reload resumes mid-hole. In two-player games it snapshots the current player and
     * hands the turn over unless the other has holed out or reached 10 strokes; the handover sets
     * ballState 9, which shows the player box.
     */
    public final void endShot() {
        if (gameMode == 1) {
            savedStrokes = strokes;
            savedX = ballX;
            savedY = ballY;
            savedFlag = 1;
            saveRecord();
        }
        if (!twoPlayer) {
            return;
        }
        saveState();
        if (player == 0) {
            if (donePlayer1 != 2 && snapS1 < 10) {
                player = 1;
                // A player who just holed out (ballState 40) is marked done; a hole in one opens
                // the result screen, whose handler finishes the handover, and other scores play a
                // sound chosen against par.
                if (ballState == 40) {
                    donePlayer0 = 2;
                    if (strokes == 1) {
                        showHoleResult(0);
                        return;
                    }
                    if (strokes < holePars[holeNo]) {
                        playSound(8);
                    } else if (strokes == holePars[holeNo]) {
                        playSound(7);
                    } else {
                        playSound(6);
                    }
                }
                ballState = 9;
                restoreState();
                try {
                    images[2] = null;
                    System.gc();
                    // The image pair is swapped between this branch and the one below, so the same
                    // golfer value gives the two players different images.
                    if (golfer != 1) {
                        images[2] = Image.createImage("/pf");
                    } else {
                        images[2] = Image.createImage("/pm");
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        if (donePlayer0 != 2 && snapS0 < 10) {
            player = 0;
            if (ballState == 40) {
                donePlayer1 = 2;
                if (strokes == 1) {
                    showHoleResult(1);
                    return;
                }
                if (strokes < holePars[holeNo]) {
                    playSound(8);
                } else if (strokes == holePars[holeNo]) {
                    playSound(7);
                } else {
                    playSound(6);
                }
            }
            ballState = 9;
            restoreState();
            try {
                images[2] = null;
                System.gc();
                if (golfer != 1) {
                    images[2] = Image.createImage("/pm");
                } else {
                    images[2] = Image.createImage("/pf");
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Integer square root rounded down, digit by digit: bit 15 is tried first by subtracting 2^30,
     * then each bit b from 14 to 1 subtracts (2r + 2^b) * 2^b when it fits, and bit 0 is set when
     * the remainder exceeds 2r. Example: 10 sets bit 1 (remainder 6), then 6 > 4 sets bit 0,
     * giving 3.
     */
    public final int isqrt(int value) {
        int result = 0;
        if (value >= 1073741824) {
            value -= 1073741824;
            result = 32768;
        }
        for (byte bit = 14; bit > 0; bit--) {
            int trial = result + (1 << bit - 1) << bit + 1;
            if (value >= trial) {
                value -= trial;
                result |= 1 << bit;
            }
        }
        if (value > result << 1) {
            result |= 1;
        }
        return result;
    }

    /**
     * Queues nextBallState and nextTimer behind the three-stage flash (states 60..63). A capture
     * (state 40) while in state 30 goes to state 32 instead, which replays the trail and then comes
     * back here from state 33.
     */
    public final void setEndTransition(int nextBallState, int nextTimer) {
        if (ballState == 30 && nextBallState == 40) {
            ballState = 32;
            return;
        }
        ballState = 60;
        this.nextBallState = nextBallState;
        this.nextTimer = nextTimer;
    }

    /**
     * sineTable is read as a 256-step periodic table. Angles such as heading run 0..255 per turn
     * and wrap with & 0xff. cosFixed reads 64 steps (a quarter of 256) ahead of sinFixed, and both
     * double the stored value.
     */
    public final int sinFixed(int index) {
        return sineTable[index & 0xff] << 1;
    }

    public final int cosFixed(int index) {
        return sineTable[index + 64 & 0xff] << 1;
    }

    /**
     * Moves the ball through linked record linkIndex of linkData (4 bytes per record). It animates
     * from a point in the record's own tile, chosen by the high nibble of byte 2, to an exit in
     * the tile whose column and row are the low nibbles of bytes 2 and 3. The state then runs
     * 60..63, 22, 23 and finally 20.
     */
    public final void placeBall(int linkIndex) {
        int base = linkIndex * 4;
        startX = ballX;
        startY = ballY;
        // Exit tile column and row as pixel bases, still in whole pixels; offsets are added below
        // before the conversion to 16.16.
        ballX = (linkData[base + 2] & 0xf) << 4;
        ballY = (linkData[base + 3] & 0xf) << 4;
        // Byte 2's high nibble picks where the slide starts inside the source tile: (8, 4), (15,
        // 10) or (7, 10) pixels.
        switch (linkData[base + 2] >> 4) {
            case 0:
                startX = (linkData[base] << 4) + 8 << 16;
                startY = (linkData[base + 1] << 4) + 4 << 16;
                break;
            case 1:
                startX = (linkData[base] << 4) + 15 << 16;
                startY = (linkData[base + 1] << 4) + 10 << 16;
                break;
            case 2:
                startX = (linkData[base] << 4) + 7 << 16;
                startY = (linkData[base + 1] << 4) + 10 << 16;
                break;
            default:
                break;
        }
        int dirKind;
        // Byte 3's high nibble picks the exit: 0 and 1 leave downward (x 8 or 16, y 2), 2 and 3
        // upward (y 12), 4 leftward at (14, 8), 5 rightward at (2, 8). The other axis is zeroed,
        // the kept component is turned to point out, and 2 px per frame (131072) is added.
        switch (dirKind = linkData[base + 3] >> 4) {
            case 0:
            case 1:
                ballX += 8;
                if (dirKind == 1) {
                    ballX += 8;
                }
                ballY += 2;
                velX = 0;
                if (velY < 0) {
                    velY *= -1;
                }
                velY += 131072;
                break;
            case 2:
            case 3:
                ballX += 8;
                if (dirKind == 3) {
                    ballX += 8;
                }
                ballY += 12;
                velX = 0;
                if (velY > 0) {
                    velY *= -1;
                }
                velY -= 131072;
                break;
            case 4:
                ballX += 14;
                ballY += 8;
                velY = 0;
                if (velX > 0) {
                    velX *= -1;
                }
                velX -= 131072;
                break;
            case 5:
                ballX += 2;
                ballY += 8;
                velY = 0;
                if (velX < 0) {
                    velX *= -1;
                }
                velX += 131072;
                break;
            default:
                break;
        }
        ballX <<= 16;
        ballY <<= 16;
        endX = ballX;
        endY = ballY;
        // The ball waits at the start point; states 22 and 23 slide it to endX, endY after the
        // flash.
        ballX = startX;
        ballY = startY;
        setEndTransition(22, 0);
        playSound(3);
    }

    /**
     * Tests mask in tileFlags at the 2×2-pixel cell of tile-local position (tx, ty), each 0..15:
     * row ty >> 1, column tx >> 1.
     */
    public final boolean testTile(int tx, int ty, int mask) {
        if ((tileFlags[(ty >> 1) * 8 + (tx >> 1)] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 if pixel (px, py) is solid and sets dirX, dirY to the outward normal; positions
     * outside 0..255 count as solid. A tile's shape is tested in its canonical orientation and the
     * normal is mapped back after; active areas of types 1 and 2 are checked next. The aim tracer
     * in updateFrame calls it too.
     */
    public final int collideBall(int px, int py) {
        if (px < 0) {
            return 1;
        }
        if (py < 0) {
            return 1;
        }
        if (px > 255) {
            return 1;
        }
        if (py > 255) {
            return 1;
        }
        int mapIdx = py & 0xf0 | px >> 4;
        int tileKind = mapTile[mapIdx] & 0x3f;
        // Class 0 is open; 2 is solid over the whole tile; 3 is solid where lx + ly <= 15, the
        // upper-left triangle; any other class is tested against tileFlags masks.
        int tileClass = tileTypes[tileKind] >> 2;
        int sx = px;
        int sy = py;
        if (tileClass != 0) {
            int lx = px & 0xf;
            int ly = py & 0xf;
            byte rawFlags;
            int flipY = (rawFlags = mapFlags[mapIdx]) & 0x40;
            int flipX = rawFlags & 0x20;
            int swapXY = mapTile[mapIdx] & 0x40;
            if (flipX != 0) {
                lx = 15 - lx;
            }
            if (flipY != 0) {
                ly = 15 - ly;
            }
            if (swapXY != 0) {
                int swap = lx;
                lx = 15 - ly;
                ly = swap;
            }
            int hit = 0;
            // Normals are 8.8 unit vectors: 256 is axis-aligned, 181 is 256 / sqrt 2, (236, 98)
            // lies 22.5 degrees off an axis and (228, 114) along a 2:1 slope.
            if (tileClass == 2) {
                hit = 1;
                switch (tileKind) {
                    case 4:
                        if (lx < 11) {
                            dirX = -256;
                        } else {
                            dirX = 256;
                        }
                        dirY = 0;
                        break;
                    case 7:
                        dirX = 181;
                        dirY = 181;
                        break;
                    case 11:
                        if (ly != 0 && (ly != 1 || lx <= 0 || lx >= 15) && (ly != 2 || lx <= 1 || lx >= 14)) {
                            if (lx > 4) {
                                dirX = 256;
                                dirY = 0;
                                break;
                            }
                            dirX = -256;
                            dirY = 0;
                            break;
                        }
                        dirX = 0;
                        dirY = -256;
                        break;
                    case 12:
                        if (lx > 4) {
                            dirX = 256;
                            dirY = 0;
                            break;
                        }
                        dirX = -256;
                        dirY = 0;
                        break;
                    case 18:
                    case 33:
                    case 35:
                        dirX = 0;
                        dirY = 256;
                        break;
                    case 25:
                        if (lx + ly > 15) {
                            dirX = 181;
                            dirY = 181;
                            break;
                        }
                        dirX = -181;
                        dirY = -181;
                        break;
                    case 37:
                        dirX = -236;
                        dirY = -98;
                        break;
                    case 40:
                        dirX = 236;
                        dirY = 98;
                        break;
                    case 41:
                        if (15 - lx + ly < 15) {
                            dirX = 256;
                            dirY = 0;
                            break;
                        }
                        dirX = 0;
                        dirY = 256;
                        break;
                    case 53:
                        dirX = 0;
                        dirY = -256;
                        break;
                    default:
                        break;
                }
            } else if (tileClass == 3) {
                if (lx + ly <= 15) {
                    hit = 1;
                    switch (tileKind) {
                        case 2:
                        case 8:
                        case 27:
                        case 55:
                            if (lx <= 4 && ly <= 4) {
                                dirX = -181;
                                dirY = -181;
                                break;
                            }
                            dirX = 181;
                            dirY = 181;
                            break;
                        case 5:
                        case 23:
                            if (testTile(lx, ly, 32)) {
                                dirX = -256;
                                dirY = 0;
                                break;
                            }
                            if (lx + ly * 2 <= 15 && (lx != 13 || ly != 1)) {
                                dirX = 0;
                                dirY = -256;
                                break;
                            }
                            dirX = 181;
                            dirY = 181;
                            break;
                        case 42:
                        case 54:
                            if (lx + ly * 2 <= 15 && (lx != 13 || ly != 1)) {
                                dirX = 0;
                                dirY = -256;
                                break;
                            }
                            dirX = 181;
                            dirY = 181;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Mask-tested kinds: only pixels whose tileFlags bit is set are solid, and each
                // kind picks its own normal.
                switch (tileKind) {
                    case 13:
                        if (testTile(lx, ly, 1)) {
                            if (ly >= 4 && (lx <= 3 || lx >= 13 || ly >= 6)) {
                                if (lx < 8) {
                                    dirX = -228;
                                    dirY = 114;
                                } else {
                                    dirX = 228;
                                    dirY = 114;
                                }
                            } else {
                                dirX = 0;
                                dirY = -256;
                            }
                            hit = 1;
                        }
                        break;
                    case 18:
                    case 39:
                        if (testTile(lx, ly, 8)) {
                            hit = 1;
                            dirX = 236;
                            dirY = 98;
                        }
                        break;
                    case 34:
                    case 38:
                        if (testTile(lx, ly, 4)) {
                            hit = 1;
                            dirX = 236;
                            dirY = 98;
                        }
                        break;
                    case 36:
                        if (testTile(lx, ly, 2)) {
                            hit = 1;
                            if (15 - lx + ly < 15) {
                                dirX = -236;
                                dirY = -98;
                                break;
                            }
                            dirX = -98;
                            dirY = -236;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (hit != 0) {
                // map the normal back from tile-local orientation
                if (swapXY != 0) {
                    int tmp = dirX;
                    dirX = dirY;
                    dirY = -tmp;
                }
                if (flipX != 0) {
                    dirX *= -1;
                }
                if (flipY != 0) {
                    dirY *= -1;
                }
                return 1;
            }
        }
        // Areas are tested at the pixel coordinates; linked areas (type 32 and up) are left to
        // updateBall.
        for (int h = 0; h < hazardCount; h++) {
            if (sx >= hazards[h * 5] && sx < hazards[h * 5 + 2] && sy >= hazards[h * 5 + 1] && sy < hazards[h * 5 + 3]
                    && hazards[h * 5 + 4] < 32) {
                switch (hazards[h * 5 + 4]) {
                    // Type 1 is solid where tileFlags bit 64 is set at the area-relative position.
                    // The normal faces out of an 8×8 grid of 2-pixel cells: the top row up, row 7
                    // and beyond down, then the left and right columns, and inside a diagonal away
                    // from the centre; cell (2, 5) gives (-181, 181).
                    case 1:
                        sx -= hazards[h * 5];
                        sy -= hazards[h * 5 + 1];
                        if (testTile(sx, sy, 64)) {
                            int cx = sx >> 1;
                            int cy = sy >> 1;
                            dirX = 0;
                            dirY = 0;
                            if (cy == 0) {
                                dirY = -256;
                                return 1;
                            }
                            if (cy >= 7) {
                                dirY = 256;
                                return 1;
                            }
                            if (cx == 0) {
                                dirX = -256;
                                return 1;
                            }
                            if (cx >= 7) {
                                dirX = 256;
                                return 1;
                            }
                            dirX = 181;
                            dirY = 181;
                            if (cx < 4) {
                                dirX *= -1;
                            }
                            if (cy < 4) {
                                dirY *= -1;
                            }
                            return 1;
                        }
                        break;
                    case 2:
                        // Type 2 is switched by GameData.gateCycle, which cycles with animFrame
                        // and is offset per hazard by h * 3. When active it stops the ball and
                        // sets state 2 but reports no hit. The aim tracer passes here too, so
                        // look-around (102) keeps its state.
                        if (GameData.gateCycle[animFrame + h * 3 & 0xf] > 1) {
                            velX = 0;
                            velY = 0;
                            if (ballState != 102) {
                                ballState = 2;
                            }
                            return 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * Renders the visible tiles and baked objects into backBuffer only when the camera moved, then
     * blits the buffer into the play area at y 8 on every call. Tiles and objects are drawn 8
     * pixels up in the buffer to match that blit offset.
     */
    public final void drawMap(Graphics graphics, int camLeft, int camTop) {
        if (camLeft != lastCamX || camTop != lastCamY) {
            // Camera offsets above 128 and 146 are clamped.
            if (camLeft > 128) {
                camLeft = 128;
            }
            if (camTop > 146) {
                camTop = 146;
            }
            backBuffer.setClip(0, 0, 128, 134);
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    int px = col * 16 - camLeft;
                    int py = row * 16 - camTop;
                    // Only tiles overlapping the buffer's clip are drawn.
                    if (px < 128 && px + 16 >= 0 && py - 16 < 134 && py + 16 >= 8) {
                        byte tile = mapTile[(row << 4) + col];
                        int rot = (mapFlags[(row << 4) + col] & 0x60 | tile >> 2) & 0x70;
                        int tileIdx;
                        int colorIdx;
                        // Slope tiles get a tinted square first, and the tile image is drawn over
                        // it.
                        if ((tileIdx = mapFlags[(row << 4) + col] & 0x1f) != 0 && (colorIdx = (tileIdx - 1) / 3) < 8) {
                            // Slope tiles are tinted by direction. slopeColors entries hold red in
                            // the low byte, then green, then blue.
                            backBuffer.setColor(GameData.slopeColors[colorIdx] & 0xff,
                                    GameData.slopeColors[colorIdx] >> 8 & 0xff,
                                    GameData.slopeColors[colorIdx] >> 16 & 0xff);
                            backBuffer.fillRect(px, py - 8, 16, 16);
                        }
                        // transform is a Sprite transform: without the swap bit, mirror-x gives 2
                        // (TRANS_MIRROR), mirror-y gives 1 (TRANS_MIRROR_ROT180) and both give 3
                        // (TRANS_ROT180); with it, the four cases use 4..7, the quarter-turn
                        // variants.
                        int transform = 0;
                        if ((tile & 0x40) != 0) {
                            switch (rot & 0x60) {
                                case 0:
                                    transform = 6;
                                    break;
                                case 32:
                                    transform = 7;
                                    break;
                                case 64:
                                    transform = 4;
                                    break;
                                case 96:
                                    transform = 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (rot & 0x60) {
                                case 32:
                                    transform = 2;
                                    break;
                                case 64:
                                    transform = 1;
                                    break;
                                case 96:
                                    transform = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The tile sheet column is the tile kind times 16; anchor 20 is TOP |
                        // LEFT.
                        backBuffer.drawRegion(images[1], (tile & 0x3f) * 16, 0, 16, 16, transform, px, py - 8, 20);
                    }
                }
            }
            // Objects whose sprite flag 8 is set are static and drawn into the buffer; the rest
            // are drawn each frame by paintGame.
            for (int obj = 0; obj < 16; obj++) {
                int info;
                if ((info = objectData[obj * 3 + 2] & 0x1f) != 31 && (spriteInfo[info << 2] & 8) != 0) {
                    backBuffer.setClip(0, 0, 128, 134);
                    backBuffer.clipRect(objectData[obj * 3] - camLeft, objectData[obj * 3 + 1] - camTop - 8,
                            spriteInfo[(info << 2) + 1], spriteInfo[(info << 2) + 2]);
                    backBuffer.drawImage(images[(spriteInfo[info << 2] & 7) + 14], objectData[obj * 3] - camLeft,
                            objectData[obj * 3 + 1] - camTop - 8, 20);
                }
            }
            lastCamX = camLeft;
            lastCamY = camTop;
        }
        graphics.setClip(0, 8, 128, 134);
        graphics.drawImage(images[11], 0, 8, 20);
    }

    /**
     * Draws a w×h region at (srcX, srcY) of images[imgIdx] at view-relative (sx, sy), clipped to
     * the viewport, with sy moved up 8 to match the map. Fully visible sprites get a single clip;
     * partly visible ones have the clip trimmed by the overhang on each side; sprites wholly
     * outside are skipped.
     */
    public final void drawSprite(Graphics graphics, int sx, int sy, int w, int h, int srcX, int srcY, int imgIdx) {
        sy -= 8;
        if (sx + w >= 0 && sy + h >= 0 && sx < viewW && sy < viewH) {
            graphics.setClip(viewX, viewY, viewW, viewH);
            if (sx >= 0 && sy >= 0 && sx + w <= viewW && sy + h <= viewH) {
                graphics.clipRect(sx + viewX, sy + viewY, w, h);
                graphics.drawImage(images[imgIdx], sx + viewX - srcX, sy + viewY - srcY, 20);
                return;
            }
            int clipL;
            if (sx < 0) {
                clipL = -sx;
            } else {
                clipL = 0;
            }
            int clipT;
            if (sy < 0) {
                clipT = -sy;
            } else {
                clipT = 0;
            }
            int clipR;
            if (sx + w > viewW) {
                clipR = sx + w - viewW;
            } else {
                clipR = 0;
            }
            int clipB;
            if (sy + h > viewH) {
                clipB = sy + h - viewH;
            } else {
                clipB = 0;
            }
            graphics.clipRect(sx + viewX + clipL, sy + viewY + clipT, w - clipL - clipR, h - clipB - clipT);
            graphics.drawImage(images[imgIdx], sx + viewX + clipL - (srcX + clipL), sy + viewY + clipT - (srcY + clipT), 20);
            return;
        }
    }

    /**
     * The play viewport: full width, 134 rows from y 8.
     */
    public final void setViewport() {
        viewW = 128;
        viewH = 134;
        viewX = 0;
        viewY = 8;
        hideHud = 0;
    }

    /**
     * Maps raw key codes -1..-4 to UP, DOWN, LEFT and RIGHT (1, 6, 2, 5), and -5 and -7 to FIRE
     * (8).
     */
    public final int mapGameAction(int key) {
        switch (key) {
            case -7:
            case -5:
                return 8;
            case -4:
                return 5;
            case -3:
                return 2;
            case -2:
                return 6;
            case -1:
                return 1;
            default:
                return key;
        }
    }

    /**
     * Ignores which key was released: it always stops turning and clears the held key.
     */
    public final void clearKey(int key) {
        turnSpeed = 0;
        pendingKey = 65535;
    }

    /**
     * In-play key handling. The first switch records keys that act every frame while held (arrows
     * other than FIRE and digits other than 5); the second acts once on the press. Ends by
     * switching a rolling ball (state 20) to fast-forward (30).
     */
    public final void handleKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
                pendingKey = key;
                break;
            default:
                pendingKey = 65535;
                break;
        }
        switch (key) {
            // -7 toggles look-around: states that allow it gain 100, look-around states lose 100;
            // the box states 8 and 10 are left alone.
            case -7:
                if (ballState != 8 && ballState != 10) {
                    if (ballState < 100 && ballState != 20 && ballState != 4 && ballState != 50 && ballState != 7
                            && ballState != 8 && ballState != 21 && ballState != 22 && ballState != 23
                            && ballState != 60 && ballState != 61 && ballState != 62 && ballState != 63
                            && ballState != 10 && ballState != 30 && ballState != 32 && ballState != 33) {
                        ballState += 100;
                    } else if (ballState >= 100) {
                        ballState -= 100;
                    }
                }
                selectInfoLine();
                break;
            case -6:
                if (ballState != 8 && ballState != 10) {
                    // Pause stores ballState in savedBallState and parks play in state 90 until it is
                    // restored.
                    savedBallState = ballState;
                    ballState = 90;
                    setState(29, 25);
                    showPauseMenu();
                    return;
                }
                // In states 8 and 10 the -6 key acts as key 5.
                keyPressed(53);
                return;
            // Up or down reverses the aim by half a turn while aiming.
            case 1:
            case 6:
                turnSpeed = 0;
                if (ballState == 2) {
                    heading += 128;
                }
                break;
            case 8:
                switch (ballState) {
                    // FIRE advances the shot: placing (1) to aiming (2), aiming to the power meter
                    // (3), and the meter to the swing (4).
                    case 1:
                        ballState = 2;
                        shotFlag = 0;
                        selectInfoLine();
                        break;
                    case 2:
                        shotPending = true;
                        ballState = 3;
                        selectInfoLine();
                        setInfoLine(41);
                        timer = 0;
                        // lastTick marks the meter start; computePower measures the swing phase
                        // from it.
                        nextTimer = (int) lastTick;
                        break;
                    case 3:
                        {
                            ballState = 4;
                            // The power read here does not advance the swing phase, so the ball
                            // gets the power last shown on the meter.
                            int power = computePower(false);
                            timer = 0;
                            // Example: full power 32767 gives 127 * powerBase / 128, which is then
                            // split into x and y by cosFixed and -sinFixed of the heading.
                            int scaled = (power >> 8) * powerBase >> 7;
                            velX = (cosFixed(heading) >> 4) * (scaled >> 4) >> 8;
                            velY = (-sinFixed(heading) >> 4) * (scaled >> 4) >> 8;
                            ballScreenX = ballX;
                            ballScreenY = ballY;
                            shotKind = 0;
                            playSound(1);
                            // Clears the bounce limit and stuck tracking for the new shot.
                            bounceCount = 0;
                            stuckCount = 0;
                            curTile = -1;
                            prevTile = -2;
                            selectInfoLine();
                            strokes++;
                            // In the career each stroke is saved as soon as it is played.
                            if (gameMode == 1) {
                                savedStrokes = strokes;
                                saveRecord();
                            }
                            flags[0] = 1;
                            break;
                        }
                    case 8:
                        // After a lost ball, FIRE puts the ball back on the tee.
                        resetBall(true);
                        selectInfoLine();
                        break;
                    case 10:
                        startTurn();
                        break;
                    // FIRE cuts the fly-by short.
                    case 50:
                        timer = 0;
                        ballState = 1;
                        if (twoPlayer) {
                            ballState = 9;
                        }
                        shotFlag = 0;
                        selectInfoLine();
                        break;
                    // FIRE leaves look-around for the state it came from.
                    case 101:
                    case 102:
                    case 103:
                        ballState -= 100;
                        selectInfoLine();
                        break;
                    default:
                        break;
                }
                break;
            // Key 35 (KEY_POUND) brings up the info bar.
            case 35:
                flags[1] = 1;
                break;
            // Key 0 (48) steps back: from the meter to aiming, and from aiming to placing while
            // shotKind is still 1, which the first swing of the turn clears.
            case 48:
                switch (ballState) {
                    case 2:
                        if (shotKind == 1) {
                            ballState = 1;
                            shotFlag = 0;
                            selectInfoLine();
                        }
                        break;
                    case 3:
                        ballState = 2;
                        shotFlag = 0;
                        selectInfoLine();
                        break;
                    default:
                        break;
                }
                break;
            // Other digits enter look-around from placing, aiming or the meter.
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
                switch (ballState) {
                    case 1:
                    case 2:
                    case 3:
                        ballState += 100;
                        selectInfoLine();
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                if (ballState < 100 && ballState != 20 && ballState != 4 && ballState != 50 && ballState != 7
                        && ballState != 8 && ballState != 21 && ballState != 22 && ballState != 23
                        && ballState != 60 && ballState != 61 && ballState != 62 && ballState != 63
                        && ballState != 10 && ballState != 30 && ballState != 32 && ballState != 33) {
                    ballState += 100;
                } else if (ballState >= 100) {
                    ballState -= 100;
                }
                selectInfoLine();
                break;
            default:
                break;
        }
        // Any key while the ball rolls switches to state 30, where updateFrame runs the rest of
        // the roll within one frame.
        if (ballState == 20) {
            resetTrail();
            ballState = 30;
            selectInfoLine();
        }
    }

    /**
     * Shot power 512..32767 from the swing phase. swingAngle - nextTimer, masked to 0..2047 and
     * divided by 16, indexes sinFixed at 64..191, and power = (65536 - |sinFixed|) / 2 * 270 /
     * 256, which is 34560 when that value is 0 and is then clamped. Each drawn meter frame adds
     * 54, so the phase runs through its 2048 range in about 38 frames.
     */
    public final int computePower(boolean again) {
        if (shotPending) {
            shotPending = false;
            swingAngle = nextTimer;
        } else if (again) {
            swingAngle += 54;
        }
        int power;
        if ((power = (65536 - abs(sinFixed(((swingAngle - nextTimer & 0x7ff) >> 4) + 64)) >> 1) * 270 >> 8) < 512) {
            power = 512;
        }
        if (power > 32767) {
            power = 32767;
        }
        return power;
    }

    /**
     * Fills the ring with the current position and marks it empty before a fast-forward.
     */
    public final void resetTrail() {
        trailCount = 0;
        trailHead = 0;
        for (int i = 0; i < 64; i++) {
            trailX[i] = ballX >> 16;
            trailY[i] = ballY >> 16;
        }
    }

    /**
     * Starts one leg of the fly-by from path point pathIndex to the one before it, so pathIndex
     * must be at least 1. The distance in 8.8 pixels divided by 2048 gives steps of about 8
     * pixels, at least one. Example: points 64 pixels apart give 8 steps.
     */
    public final void startCameraPan() {
        camX = pathX[pathIndex] << 16;
        camY = pathY[pathIndex] << 16;
        pathIndex--;
        camStepX = (pathX[pathIndex] << 16) - camX;
        camStepY = (pathY[pathIndex] << 16) - camY;
        camSteps = isqrt((camStepX >> 8) * (camStepX >> 8) + (camStepY >> 8) * (camStepY >> 8));
        camSteps /= 2048;
        if (camSteps == 0) {
            camSteps = 1;
        }
        camStepX /= camSteps;
        camStepY /= camSteps;
        // focus places the camera point at the centre of the view.
        focusX = camX - (viewW >> 1 << 16);
        focusY = camY - (viewH >> 1 << 16);
    }

    /**
     * Puts the ball on the tee at rest in placing state 1 with heading 64 and raises all redraw
     * switches. A fly-by (state 50) starts instead when requested or, before the first stroke,
     * when the hole has two or more path points, provided fly-bys are on. The current player's
     * tee-off mark is cleared.
     */
    public final void resetBall(boolean again) {
        ballX = teeX;
        ballY = teeY;
        velX = 0;
        velY = 0;
        for (int i = 0; i < 4; i++) {
            flags[i] = 1;
        }
        ballState = 1;
        if (gameMode == 1 && savedStrokes != 0 && savedFlag == 1) {
            ballState = 1;
        }
        shotFlag = 0;
        timer = 0;
        shotKind = 1;
        focusX = ballX;
        focusY = ballY;
        if ((replayRequested || flybyPoints >= 2 && strokes == 0) && flybyOn) {
            replayRequested = false;
            ballState = 50;
            pathIndex = flybyPoints - 1;
            startCameraPan();
        }
        if (player == 0) {
            donePlayer0 = 0;
        } else {
            donePlayer1 = 0;
        }
        heading = 64;
        selectInfoLine();
        setViewport();
        if (again) {
            playMusic(10);
        }
    }

    /**
     * Sets up hole holeNo: frees and reloads the play images, makes a fresh back buffer, reads the
     * hole data and resets the ball. It then either opens the hole's intro message (first hole of
     * a course, or a hole picked from the list) with play frozen in state 90, or goes straight to
     * play.
     */
    public final void loadLevel() {
        lastCamX = -1;
        lastCamY = -1;
        System.gc();
        images[11] = null;
        System.gc();
        images[11] = Image.createImage(129, 135);
        backBuffer = images[11].getGraphics();
        try {
            images[4] = null;
            images[5] = null;
            images[6] = null;
            images[7] = null;
            images[8] = null;
            images[9] = null;
            images[10] = null;
            images[14] = null;
            images[15] = null;
            images[16] = null;
            images[17] = null;
            images[18] = null;
            images[3] = null;
            images[20] = null;
            System.gc();
            images[4] = Image.createImage("/gm");
            System.gc();
            images[5] = Image.createImage("/ga");
            System.gc();
            images[6] = Image.createImage("/gp");
            System.gc();
            images[7] = Image.createImage("/p");
            System.gc();
            images[8] = Image.createImage("/th");
            System.gc();
            images[9] = Image.createImage("/gf");
            System.gc();
            images[10] = null;
            System.gc();
            images[14] = Image.createImage("/u0");
            System.gc();
            images[15] = Image.createImage("/u1");
            System.gc();
            images[16] = Image.createImage("/u2");
            System.gc();
            images[17] = Image.createImage("/u3");
            System.gc();
            images[18] = Image.createImage("/u4");
            System.gc();
            images[3] = Image.createImage("/ba");
            System.gc();
            images[20] = Image.createImage("/o");
            System.gc();
        } catch (IOException e) {
        }
        holePar = holePars[holeNo];
        strokes = 0;
        // A resumed career hole keeps its saved strokes.
        if (gameMode == 1) {
            strokes = savedStrokes;
        }
        // resetBall needs the tee and fly-by data, so loadHoleData runs before it.
        loadGolferImage();
        loadHoleData(holeNo);
        replayRequested = false;
        // Aim tracer settings; see the aim trace in updateFrame.
        aimScale = 49152;
        maxSpread = 131072;
        spreadStep = 4096;
        aimStart = 1;
        aimStep = 2;
        dotStart = 8;
        dotStep = 9;
        velX = 0;
        velY = 0;
        resetBall(false);
        player = 0;
        // Both players start from the same snapshot. endShot, called with player 1, then hands
        // the first turn to player 0 in state 9.
        if (twoPlayer) {
            player = 0;
            saveState();
            player = 1;
            saveState();
            donePlayer0 = 0;
            donePlayer1 = 0;
            endShot();
        }
        // A career that stopped mid-hole resumes at the saved ball position.
        if (gameMode == 1 && savedStrokes != 0 && savedFlag != 0) {
            ballX = savedX;
            ballY = savedY;
        }
        pendingKey = 65535;
        setViewport();
        savedBallState = ballState;
        // savedBallState keeps the starting state so dismissing the intro message can restore it.
        if (gameMode == 4) {
            if (fromLevelSelect) {
                fromLevelSelect = false;
                ballState = 90;
                showingMsg = true;
                setState(29, 28);
                showMessage(28);
            } else {
                inPause = false;
                showingMsg = false;
                setState(29, 24);
                ballState = savedBallState;
                resumePlay(false);
            }
        } else if (holeOrder[0] == holeNo) {
            ballState = 90;
            showingMsg = true;
            setState(29, 28);
            showMessage(28);
        } else {
            inPause = false;
            showingMsg = false;
            setState(29, 24);
            ballState = savedBallState;
            resumePlay(false);
        }
        playMusic(10);
    }

    /**
     * Advances play by one frame: measures frameDelta, runs the ballState machine in the labelled
     * block step, applies ball physics for state 20, picks the camera focus, clamps the ball to
     * the map, snaps the camera to a stop and clamps the view. Ends by setting drawPending for
     * paintGame.
     */
    public final void updateFrame() {
        long now = System.currentTimeMillis();
        frameDelta = (int) (now - lastTick);
        if (frameDelta <= 0 || frameDelta > 10000) {
            frameDelta = 130;
        }
        lastTick = now;
        // State 40 waits for paintGame, which scores the hole and leaves play.
        if (ballState == 40) {
            return;
        }
        // In state 90 the timer holds and flashPhase keeps its value, so the frozen frame repaints
        // unchanged.
        if (ballState != 90) {
            timer++;
            flashPhase = 0;
        }
        step: {
            switch (ballState) {
                case 1:
                    // Placing: the tile under the ball must have ground kind 2, or aiming starts.
                    // A held arrow moves the ball one pixel per frame, only onto pixels whose tile
                    // is also kind 2.
                    if ((tileTypes[mapTile[ballY >> 16 & 0xf0 | ballX >> 20] & 0x3f] & 3) != 2) {
                        ballState = 2;
                        shotFlag = 0;
                        selectInfoLine();
                        break step;
                    }
                    // Ten strokes end the hole in both placing and aiming.
                    if (strokes >= 10) {
                        ballState = 40;
                    }
                    switch (pendingKey) {
                        case 1:
                            if ((tileTypes[mapTile[(ballY >> 16) - 1 & 0xf0 | ballX >> 20] & 0x3f] & 3) == 2) {
                                ballY -= 65536;
                                shotFlag = 1;
                                selectInfoLine();
                            }
                            break;
                        case 2:
                            if ((tileTypes[mapTile[ballY >> 16 & 0xf0 | (ballX >> 16) - 1 >> 4] & 0x3f] & 3) == 2) {
                                ballX -= 65536;
                                shotFlag = 1;
                                selectInfoLine();
                            }
                            break;
                        case 5:
                            if ((tileTypes[mapTile[ballY >> 16 & 0xf0 | (ballX >> 16) + 1 >> 4] & 0x3f] & 3) == 2) {
                                ballX += 65536;
                                shotFlag = 1;
                                selectInfoLine();
                            }
                            break;
                        case 6:
                            if ((tileTypes[mapTile[(ballY >> 16) + 1 & 0xf0 | ballX >> 20] & 0x3f] & 3) == 2) {
                                ballY += 65536;
                                shotFlag = 1;
                                selectInfoLine();
                            }
                            break;
                        default:
                            break;
                    }
                    break step;
                case 2:
                    if (strokes >= 10) {
                        ballState = 40;
                    }
                    switch (pendingKey) {
                        // LEFT raises heading and RIGHT lowers it, by the same accelerating step.
                        case 2:
                            turnSpeed += 25;
                            if (turnSpeed > 2047) {
                                turnSpeed = 2047;
                            }
                            // Turning speeds up while held. turnSpeed grows 25 per frame up to
                            // 2047, and the step is (frameDelta * turnSpeed >> 14) + 1. At 130 ms
                            // per frame the first step is 1 and the fastest is 17, out of 256 per
                            // turn. keyReleased resets turnSpeed.
                            heading += (frameDelta * turnSpeed >> 14) + 1;
                            shotFlag = 1;
                            selectInfoLine();
                            break;
                        case 5:
                            turnSpeed += 25;
                            if (turnSpeed > 2047) {
                                turnSpeed = 2047;
                            }
                            heading -= (frameDelta * turnSpeed >> 14) + 1;
                            shotFlag = 1;
                            selectInfoLine();
                            break;
                        default:
                            break;
                    }
                    break step;
                case 4:
                    // The swing lasts 8 frames before the ball starts rolling in state 20.
                    if (timer > 8) {
                        ballState = 20;
                        selectInfoLine();
                        if (timer >= 10) {
                            timer = 0;
                            ballState = 20;
                            break;
                        }
                    }
                    break step;
                // Lost ball: message on the info bar and a 400 ms vibration, then falls into 8,
                // which holds until FIRE.
                case 7:
                    setInfoLine(83);
                    vibrate(400);
                case 8:
                    ballScreenX = ballX;
                    ballScreenY = ballY;
                    ballState = 8;
                    selectInfoLine();
                    break step;
                // Player-turn box: state 9 settles into 10, which holds until FIRE calls
                // startTurn.
                case 9:
                case 10:
                    ballScreenX = ballX;
                    ballScreenY = ballY;
                    ballState = 10;
                    selectInfoLine();
                    break step;
                // Rolling leaves the switch but not the block, reaching the physics code after it.
                case 20:
                    break;
                case 21:
                // Start of a transfer slide. The distance in 8.8 pixels shifted right by 10 is a
                // quarter of the pixel distance; 128 pixels gives 32 frames.
                case 22:
                    ballState = 23;
                    timer = 0;
                    slideFrames = isqrt((endX - startX >> 8) * (endX - startX >> 8)
                            + (endY - startY >> 8) * (endY - startY >> 8)) >> 10;
                    if (slideFrames < 8) {
                        slideFrames = 8;
                    }
                case 23:
                    {
                        flags[1] = 1;
                        if (timer > slideFrames) {
                            ballX = endX;
                            ballY = endY;
                            ballState = 20;
                            timer = 0;
                            break step;
                        }
                        // Linear interpolation in 16.16: at t = span / 2 the ball is halfway
                        // between start and end.
                        int t = timer;
                        int span = slideFrames;
                        ballX = (startX * (span - t) + endX * t) / span;
                        ballY = (startY * (span - t) + endY * t) / span;
                        // flashPhase 4 hides the ball; the bottom bar shows a moving marker
                        // instead.
                        flashPhase = 4;
                        break step;
                    }
                case 30:
                    // Fast-forward: substeps run until the ball stops, is captured (32) or
                    // otherwise leaves state 30, recording each position in the trail ring.
                    do {
                        physicsStep();
                        if (stuckCount > 4) {
                            ballState = 2;
                            shotFlag = 0;
                            selectInfoLine();
                        }
                        trailX[trailHead] = (short) (ballX >> 16);
                        trailY[trailHead] = (short) (ballY >> 16);
                        trailHead = trailHead + 1 & 0x3f;
                        trailCount++;
                        timer++;
                        // Speeds above 2048 (1/32 px per frame) keep resetting timer; ten calm
                        // iterations end the shot.
                        if (abs(velX) > 2048 || abs(velY) > 2048) {
                            timer = 0;
                        }
                        if (timer > 10) {
                            ballState = 2;
                            shotFlag = 0;
                            playMusic(10);
                            selectInfoLine();
                            if (strokes >= 10) {
                                ballState = 40;
                            }
                        }
                    } while (ballState == 30);
                    selectInfoLine();
                    if (ballState == 1 || ballState == 2 || ballState == 40) {
                        endShot();
                    }
                    // A capture in state 30 went to 32 through setEndTransition and falls into the
                    // replay.
                    if (ballState != 32) {
                        break step;
                    }
                case 32:
                    // The replay covers at most the last 64 positions. trailHead can go negative
                    // here; the & 0x3f in state 33 wraps it, because masking a two's-complement
                    // int gives its value mod 64.
                    if (trailCount > 64) {
                        trailCount = 64;
                    }
                    trailHead -= trailCount + 1;
                    ballState = 33;
                case 33:
                    // replay the recorded trail backwards
                    trailHead = trailHead + 1 & 0x3f;
                    ballX = trailX[trailHead] << 16;
                    ballY = trailY[trailHead] << 16;
                    trailCount--;
                    if (trailCount <= 0) {
                        setEndTransition(40, 0);
                    }
                    break step;
                case 50:
                    // Fly-by: each leg runs camSteps frames, then the next leg starts; after the
                    // last leg play begins at the tee (state 9 first in two-player games).
                    if (--camSteps < 0) {
                        if (pathIndex == 0) {
                            timer = 0;
                            ballState = 1;
                            if (twoPlayer) {
                                ballState = 9;
                            }
                            shotFlag = 0;
                            selectInfoLine();
                        } else {
                            startCameraPan();
                        }
                    } else {
                        camX += camStepX;
                        camY += camStepY;
                    }
                    focusX = camX - (viewW >> 1 << 16);
                    focusY = camY - (viewH >> 1 << 16);
                    break step;
                // States 61, 62 and 63 each last until timer reaches 2, setting flashPhase 1..3,
                // which paintGame uses for the ball frame. Then the queued nextBallState and
                // nextTimer take over.
                case 60:
                    ballState = 61;
                    timer = 0;
                case 61:
                    flashPhase = 1;
                    if (timer < 2) {
                        break step;
                    }
                    ballState = 62;
                    timer = 0;
                case 62:
                    flashPhase = 2;
                    if (timer < 2) {
                        break step;
                    }
                    ballState = 63;
                    timer = 0;
                case 63:
                    flashPhase = 3;
                    if (timer < 2) {
                        break step;
                    }
                    ballState = nextBallState;
                    timer = nextTimer;
                    if (ballState == 40) {
                        endShot();
                    }
                    break step;
                case 101:
                case 102:
                case 103:
                    // Look-around: held digits move the view 8 pixels straight or 6 pixels on each
                    // axis diagonally per frame, clamped to the hole bounds.
                    switch (pendingKey) {
                        case 49:
                            focusX -= 393216;
                            focusY -= 393216;
                            break;
                        case 50:
                            focusY -= 524288;
                            break;
                        case 51:
                            focusX += 393216;
                            focusY -= 393216;
                            break;
                        case 52:
                            focusX -= 524288;
                            break;
                        case 54:
                            focusX += 524288;
                            break;
                        case 55:
                            focusX -= 393216;
                            focusY += 393216;
                            break;
                        case 56:
                            focusY += 524288;
                            break;
                        case 57:
                            focusX += 393216;
                            focusY += 393216;
                            break;
                        default:
                            break;
                    }
                    if (focusY < minY << 16) {
                        focusY = minY << 16;
                    }
                    if (focusY > maxY - viewH << 16) {
                        focusY = maxY - viewH << 16;
                    }
                    if (focusX < minX << 16) {
                        focusX = minX << 16;
                    }
                    if (focusX > maxX - viewW << 16) {
                        focusX = maxX - viewW << 16;
                    }
                    break step;
                default:
                    break step;
            }
            // Rolling (state 20) physics, one frame per update.
            physicsStep();
            if (stuckCount > 4) {
                ballState = 2;
                shotFlag = 0;
                selectInfoLine();
            }
            if (abs(velX) > 2048 || abs(velY) > 2048) {
                timer = 0;
            }
            // After ten calm frames the ball counts as stopped only if isStuck agrees; otherwise
            // the count starts over.
            if (timer > 10) {
                if (isStuck() != 0) {
                    ballState = 2;
                    shotFlag = 0;
                    playMusic(10);
                    selectInfoLine();
                } else {
                    timer = 0;
                }
            }
            // State 1, 2 or 40 here means the shot just ended. endShot saves progress for
            // gameMode 1 and may pass the turn in two-player games.
            if (ballState == 1 || ballState == 2 || ballState == 40) {
                endShot();
                if (strokes >= 10) {
                    ballState = 40;
                }
            }
        }
        // Camera focus: most states centre the view on the ball; aiming centres it between the aim
        // line's tip and the traced end.
        switch (ballState) {
            case 1:
            case 3:
            case 10:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 32:
            case 33:
            case 60:
            case 61:
            case 62:
            case 63:
                focusX = (ballX >> 16) - viewW / 2 << 16;
                focusY = (ballY >> 16) - viewH / 2 << 16;
                break;
            case 2:
            case 102:
                {
                    // trace the aim line until it hits a wall or obstacle
                    int fx = cosFixed(heading);
                    int fy = -sinFixed(heading);
                    int px = ballX;
                    int py = ballY;
                    // The trace starts at sample aimStart and moves in steps of aimStep. It
                    // tests two points offset sideways by ±spread along the perpendicular (dx,
                    // dy), so the line stops where a path as wide as the spread would touch an
                    // edge. spread grows by spreadStep per sample up to maxSpread; loadLevel sets
                    // these to 1, 2, 4096 and 131072.
                    int dx = fy >> 6;
                    int dy = -fx >> 6;
                    int spread = 0;
                    int scan;
                    for (scan = aimStart; scan < 128; scan += aimStep) {
                        int sx = px + fx * scan;
                        int sy = py + fy * scan;
                        if (collideBall(sx + (spread * dx >> 10) >> 16, sy + (spread * dy >> 10) >> 16) != 0
                                || collideBall(sx - (spread * dx >> 10) >> 16, sy - (spread * dy >> 10) >> 16) != 0) {
                            break;
                        }
                        int hazardHit = 0;
                        for (int h = 0; h < hazardCount; h++) {
                            if (sx >> 16 >= hazards[h * 5] && sx >> 16 < hazards[h * 5 + 2] && sy >> 16 >= hazards[h * 5 + 1]
                                    && sy >> 16 < hazards[h * 5 + 3] && hazards[h * 5 + 4] < 32) {
                                hazardHit = 1;
                                break;
                            }
                        }
                        if (hazardHit == 1) {
                            break;
                        }
                        if ((spread += spreadStep) > maxSpread) {
                            spread = maxSpread;
                        }
                    }
                    // aimLength is 3/4 of the traced sample count, at least 15 pixels; a trace
                    // that stops at sample 41 gives 30.
                    aimLength = scan * aimScale >> 16;
                    if (aimLength < 15) {
                        aimLength = 15;
                    }
                    // The focus is the midpoint between the aim tip and the trace end, with the
                    // trace end kept at most 80 samples beyond the tip.
                    if (scan - aimLength > 80) {
                        scan = aimLength + 80;
                    }
                    int midX = px + fx * scan + (px + fx * aimLength) >> 1;
                    int midY = py + fy * scan + (py + fy * aimLength) >> 1;
                    if (ballState == 2) {
                        focusX = (midX >> 16) - viewW / 2 << 16;
                        focusY = (midY >> 16) - viewH / 2 << 16;
                    }
                    break;
                }
            default:
                break;
        }
        // Clamps the ball to 0..256 pixels in 16.16.
        if (ballX < 0) {
            ballX = 0;
        }
        if (ballY < 0) {
            ballY = 0;
        }
        if (ballX >= 16777216) {
            ballX = 16777216;
        }
        if (ballY >= 16777216) {
            ballY = 16777216;
        }
        if (ballState != 90) {
            if (ballState < 50) {
                // snap the camera to the nearest fixed stop
                int cx = focusX + (viewW << 15) >> 18;
                int cy = focusY + (viewH << 15) >> 18;
                int bestDist = 196608;
                for (int gx = 0; gx < 3; gx++) {
                    for (int gy = 0; gy < 3; gy++) {
                        int dist;
                        if ((dist = (cx - (cameraStops[(3 * gy + gx) * 2] + 16)) * (cx - (cameraStops[(3 * gy + gx) * 2] + 16))
                                + (cy - (cameraStops[(3 * gy + gx) * 2 + 1] + 16)) * (cy - (cameraStops[(3 * gy + gx) * 2 + 1] + 16)))
                                < bestDist) {
                            bestDist = dist;
                            targetX = cameraStops[(3 * gy + gx) * 2] << 18;
                            targetY = cameraStops[(3 * gy + gx) * 2 + 1] << 18;
                        }
                    }
                }
            } else {
                // Fly-by and look-around use the focus as it is.
                targetX = focusX;
                targetY = focusY;
            }
        }
        // viewShortX and viewShortY are the target in whole pixels, kept inside minX..maxX - viewW
        // and minY..maxY - viewH.
        viewShortX = (short) (targetX >> 16);
        viewShortY = (short) (targetY >> 16);
        if (viewShortX < minX) {
            viewShortX = (short) minX;
        }
        if (viewShortY < minY) {
            viewShortY = (short) minY;
        }
        if (viewShortX > maxX - viewW) {
            viewShortX = (short) (maxX - viewW);
        }
        if (viewShortY > maxY - viewH) {
            viewShortY = (short) (maxY - viewH);
        }
        drawPending = true;
    }

    /**
     * Draws one play frame after an update: map, aim dots, ball, golfer, animated objects,
     * look-around arrows, HUD, info bar, soft keys and overlays for the current ballState. When
     * ballState is 40 it also scores the hole, saves and leaves for the result or score screen.
     */
    public final void paintGame(Graphics graphics) {
        if (!drawPending) {
            return;
        }
        drawPending = false;
        drawMap(graphics, viewShortX, viewShortY);
        if (ballState != 90) {
            // animTime accumulates frame time in ms and wraps past animLen + 24. animFrame
            // advances once per wrap, which paces the object animations.
            animTime += frameDelta;
            if (animTime >= animLen + 24) {
                animTime = 0;
            }
        }
        // Dots start at dotStart plus timer mod dotStep and repeat every dotStep pixels, so they
        // creep forward each frame; with 8 and 9 at timer 3 they sit at 11, 20, 29 and on up to
        // aimLength.
        if (ballState == 2 || ballState == 102 || ballState == 3 || ballState == 103) {
            int fx = cosFixed(heading);
            int fy = -sinFixed(heading);
            int maxDist = aimLength;
            int dotX = (ballX >> 16) - viewShortX;
            int dotY = (ballY >> 16) - viewShortY;
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 0, 128, 160);
            for (int d = dotStart + timer % dotStep; d < maxDist; d += dotStep) {
                graphics.fillRect(dotX + (fx * d >> 16) + viewX, dotY + (fy * d >> 16), 2, 2);
            }
        }
        // Placing shows frames 0, 1, 2, 1 of image 4, changing every 4 frames.
        if (ballState == 1) {
            int frame;
            if ((frame = timer >> 2 & 3) == 3) {
                frame = 1;
            }
            drawSprite(graphics, (ballX >> 16) - viewShortX - 7, (ballY >> 16) - viewShortY - 6, 16, 15, 16 * frame, 0, 4);
        }
        if (ballState == 20) {
            // rollAcc sums squared speed while rolling. Bits 16..17 pick one of four ball
            // frames, so the frames cycle faster at higher speed.
            rollAcc += (velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8);
        }
        // The ball is hidden during states 21 and 22 and while flashPhase is 4.
        if (ballState != 21 && ballState != 22) {
            if (flashPhase == 0) {
                drawSprite(graphics, (ballX >> 16) - viewShortX - 1, (ballY >> 16) - viewShortY - 1, 4, 5,
                        (rollAcc >> 16 & 3) * 4, 0, 3);
            } else if (flashPhase < 4) {
                drawSprite(graphics, (ballX >> 16) - viewShortX - 1, (ballY >> 16) - viewShortY - 1, 4, 5,
                        (flashPhase + 3) * 4, 0, 3);
            }
        }
        // While the ball is in play the golfer stays at the swing position (ballScreenX,
        // ballScreenY).
        if (ballState != 90 && ballState != 1 && ballState != 2 && ballState != 101 && ballState != 102
                && ballState != 3 && ballState != 103 && ballState != 4 && ballState < 200 && ballState != 50
                && ballState != 7 && ballState != 8) {
            // dir rounds heading to one of eight 32-step sectors (0..7), and off (-8..7) is the
            // position within it, which slides the golfer along golferStepX and golferStepY.
            // Example: heading 64 gives dir 2 and off 0.
            int dir = (heading + 16 & 0xff) >> 5;
            int off = ((heading + 16 & 0xff) >> 1 & 0xf) - 8;
            // With a line shorter than 30 and dir 3 or 4, the single frame of image 20 replaces
            // the direction frames of image 2.
            if (aimLength < 30 && dir >= 3 && dir <= 4) {
                drawSprite(graphics, (ballScreenX + GameData.golferStepX[dir] * off >> 16) - viewShortX + GameData.golferOffsetX[dir],
                        (ballScreenY + GameData.golferStepY[dir] * off >> 16) - viewShortY + GameData.golferOffsetY[dir], 24, 32,
                        0, 0, 20);
            } else {
                drawSprite(graphics, (ballScreenX + GameData.golferStepX[dir] * off >> 16) - viewShortX + GameData.golferOffsetX[dir],
                        (ballScreenY + GameData.golferStepY[dir] * off >> 16) - viewShortY + GameData.golferOffsetY[dir], 24, 32,
                        24 * dir, 0, 2);
            }
        }
        for (int obj = 0; obj < 16; obj++) {
            int info;
            if ((info = objectData[obj * 3 + 2] & 0x1f) != 31 && (spriteInfo[info << 2] & 8) == 0) {
                int frame;
                // Objects without frames use frame 0, area type 2 follows gateCycle, and others
                // loop animFrame over their frame count.
                if ((spriteInfo[(info << 2) + 3] & 0xf) == 0) {
                    frame = 0;
                } else if (spriteInfo[(info << 2) + 3] >> 4 == 2) {
                    frame = GameData.gateCycle[animFrame + obj * 3 & 0xf];
                } else {
                    frame = animFrame % (spriteInfo[(info << 2) + 3] & 0xf);
                }
                drawSprite(graphics, objectData[obj * 3] - viewShortX, objectData[obj * 3 + 1] - viewShortY,
                        spriteInfo[(info << 2) + 1], spriteInfo[(info << 2) + 2],
                        spriteInfo[(info << 2) + 1] * frame, 0, (spriteInfo[info << 2] & 7) + 14);
            }
        }
        // animTime 0 means the counter wrapped this frame.
        if (animTime == 0) {
            animFrame = ++animFrame & 0xff;
        }
        // While aiming, the ball and golfer are drawn over the objects.
        if (ballState == 2 || ballState == 102 || ballState == 3 || ballState == 103 || ballState == 4) {
            drawSprite(graphics, (ballX >> 16) - viewShortX - 1, (ballY >> 16) - viewShortY - 1, 4, 5,
                    (rollAcc >> 16 & 3) * 4, 0, 3);
            int dir = (heading + 16 & 0xff) >> 5;
            int off = ((heading + 16 & 0xff) >> 1 & 0xf) - 8;
            int behind;
            if ((behind = aimLength < 30 && dir >= 3 && dir <= 4 ? 1 : 0) != 0 && ballState != 4) {
                if (behind != 0) {
                    drawSprite(graphics, (ballX + GameData.golferStepX[dir] * off >> 16) - viewShortX + GameData.golferOffsetX[dir],
                            (ballY + GameData.golferStepY[dir] * off >> 16) - viewShortY + GameData.golferOffsetY[dir], 24,
                            32, 0, 0, 20);
                }
            } else {
                drawSprite(graphics, (ballX + GameData.golferStepX[dir] * off >> 16) - viewShortX + GameData.golferOffsetX[dir],
                        (ballY + GameData.golferStepY[dir] * off >> 16) - viewShortY + GameData.golferOffsetY[dir], 24, 32,
                        24 * dir, 0, 2);
            }
        }
        // shake bobs the arrows with timer; each arrow shows only when the view can still move
        // that way.
        int shake = abs(sinFixed(timer << 3) >> 14);
        if (ballState > 100 && ballState < 200) {
            if (focusX != maxX - viewW << 16) {
                drawSprite(graphics, viewW - 11 - shake, viewH / 2 - 6 + 8, 13, 13, 0, 0, 5);
            }
            if (focusX != maxX - viewW << 16 || focusY > minY << 16) {
                drawSprite(graphics, viewW + 2 - 11 - shake - 3 + 1, -2 + shake + 3 + 8 - 2, 13, 13, 13, 0, 5);
            }
            if (focusY > minY << 16) {
                drawSprite(graphics, viewW / 2 - 6, -2 + shake + 8 + 1, 13, 13, 26, 0, 5);
            }
            if (focusX > minX << 16 || focusY > minY << 16) {
                drawSprite(graphics, -2 + shake + 3 - 2, -2 + shake + 3 + 8 - 2, 13, 13, 39, 0, 5);
            }
            if (focusX > minX << 16) {
                drawSprite(graphics, -2 + shake, viewH / 2 - 6 + 8, 13, 13, 52, 0, 5);
            }
            if (focusX > minX << 16 || focusY != maxY - viewH << 16) {
                drawSprite(graphics, -2 + shake + 3 - 2, viewH + 2 - 12 - shake - 3 + 8 + 2, 13, 13, 65, 0, 5);
            }
            if (focusY != maxY - viewH << 16) {
                drawSprite(graphics, viewW / 2 - 6, viewH + 2 - 12 - shake + 8 - 1, 13, 13, 78, 0, 5);
            }
            if (focusX != maxX - viewW << 16 || focusY != maxY - viewH << 16) {
                drawSprite(graphics, viewW + 2 - 11 - shake - 3 + 1, viewH + 2 - 12 - shake - 3 + 8 + 2, 13, 13, 91, 0, 5);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        // Top HUD: the bar tile repeated every 30 pixels, then hole number, par and strokes.
        if (hideHud != 1) {
            if (flags[0] != 0) {
                int n = holeNo + 1;
                graphics.setClip(0, 0, 128, 160);
                int x;
                // The loop draws at 0..90 and leaves x at 120, where one more tile covers the
                // right edge.
                for (x = 0; x <= 98; x += 30) {
                    graphics.drawImage(images[8], x, 0, 20);
                }
                if (x != 128) {
                    graphics.drawImage(images[8], x, 0, 20);
                }
                graphics.drawImage(images[9], 3, 1, 20);
                formatInt(numBuf, n, 0);
                drawText(graphics, numBuf, 12, 1, 1);
                drawText(graphics, strings[75], 30, 1, 2);
                formatInt(numBuf, holePar, 0);
                drawText(graphics, numBuf, 57, 1, 1);
                formatInt(numBuf, strokes, 0);
                drawText(graphics, strings[76], 65, 1, 2);
                drawText(graphics, numBuf, 110, 1, 1);
            }
            drawSprite(graphics, 3, 9, 3, 2, 0, 8, 9);
        }
        if (flags[1] != 0) {
            graphics.setColor(0, 0, 255);
            graphics.setClip(0, 0, 128, 160);
            int x;
            for (x = 0; x <= 98; x += 30) {
                graphics.drawImage(images[8], x, 142, 20);
            }
            if (x != 128) {
                graphics.drawImage(images[8], x, 142, 20);
            }
            // Transfer slide marker: moves across the bar as timer goes from 0 to slideFrames;
            // halfway it sits at x 62.
            if (ballState == 23 || ballState == 24) {
                // The slide marker crosses 137 px over slideFrames frames.
                int px = timer * 137 / slideFrames - 5 - 1;
                graphics.setClip(px, 144, 5, 5);
                graphics.drawImage(images[3], px, 144, 20);
            }
            // The info text is centred when it fits in 128 pixels, else drawn left-aligned at
            // scrollOffset.
            if (infoIndex > 0 && curInfo > 0 && state != 26 && !inPause && !showingMsg) {
                if (textWidth(strings[infoIndex], 0, 1) > 128) {
                    drawText(graphics, strings[infoIndex], scrollOffset, 141, 2);
                } else {
                    drawText(graphics, strings[infoIndex], 64, 141, 1);
                }
                // Scrolling: the text waits scrollCounter frames at offset 0, then moves 2 pixels
                // left per frame until its end is in view, then jumps back and waits again.
                if (scrollOffset != 0 && scrollOffset > -(textWidth(strings[infoIndex], 0, 2) - 128) || scrollCounter <= 0) {
                    if (scrollOffset <= -(textWidth(strings[infoIndex], 0, 2) - 128)) {
                        scrollOffset = 0;
                        if (scrollCounter == 0) {
                            scrollCounter = scrollDelay;
                        }
                    } else if (curInfo != -1 && infoLen * 7 > 128) {
                        scrollOffset -= 2;
                        if (scrollCounter == 0) {
                            scrollCounter = scrollDelay;
                        }
                    }
                } else {
                    scrollCounter--;
                }
            }
        }
        // Soft-key labels in play, replaced by a single label in states 8 and 10.
        if (flags[2] != 0) {
            if (ballState != 90) {
                leftSoftKey = 70;
                rightSoftKey = 69;
            }
            if (ballState == 8 || ballState == 10) {
                leftSoftKey = -1;
                rightSoftKey = 68;
            }
            paintBottomBar(graphics);
        }
        // Player-turn box with that player's text, 8 pixels taller for the German locale.
        if (ballState == 10) {
            int textId;
            if (player == 1) {
                textId = 96;
            } else {
                textId = 95;
            }
            short w = textWidth(strings[textId], 0, 1);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(48, 103, 34);
            int h = 20;
            if (LocaleResources.locale.equals("de")) {
                h += 8;
            }
            graphics.fillRect(0 + (128 - w - 10 >> 1), 8 + (134 - h >> 1), w + 10, h);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0 + (128 - w - 10 >> 1), 8 + (134 - h >> 1), w + 10, h);
            drawText(graphics, strings[textId], 64, 8 + (134 - h >> 1) + 5, 1);
        }
        // Lost-ball box with string 50.
        if (ballState == 8) {
            short w = textWidth(strings[50], 0, 1);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(0 + (128 - w - 10 >> 1), 65, w + 10, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0 + (128 - w - 10 >> 1), 65, w + 10, 17);
            drawText(graphics, strings[50], 64, 70, 1);
        }
        if (ballState == 3) {
            // power meter
            int w = 108 - (computePower(true) * 88 >> 15) - 20;
            int x = (viewW - 108) / 2;
            int y = viewH - 20 - 2 + 10;
            graphics.setClip(x, y, 108 - w, 20);
            graphics.clipRect(x, y + 5, 13, 15);
            graphics.drawImage(images[6], x, y, 20);
            graphics.setClip(x, y, 108 - w, 20);
            graphics.clipRect(x + 13, y + 10, 95, 10);
            graphics.drawImage(images[6], x, y, 20);
            graphics.setClip(x, y, 108 - w, 20);
            graphics.clipRect(x + 72, y, 36, 10);
            graphics.drawImage(images[6], x, y, 20);
            int x2 = (viewW - 108) / 2;
            int y2 = viewH - 20 - 2 + 10;
            graphics.setClip(x2 + (108 - w), y2, w, 20);
            graphics.clipRect(x2 + 13, y2 + 10, 59, 10);
            graphics.drawImage(images[6], x2, y2 + 10, 20);
            graphics.setClip(x2 + (108 - w), y2, w, 20);
            graphics.clipRect(x2 + 72, y2, 36, 20);
            graphics.drawImage(images[6], x2 + 72 - 108, y2, 20);
            // viewH grows by 5 for one call so drawSprite does not clip the marker at the view's
            // bottom edge.
            viewH += 5;
            drawSprite(graphics, (viewW - 108) / 2 + 108 - w - 8, viewH - 16 - 7 + 10, 13, 16, 0, 0, 7);
            viewH -= 5;
            flags[1] = 1;
        }
        // End of hole: career statistics, par sounds in one-player games, score storage and a
        // save; then play freezes (90) and the result screen opens for a hole in one, else the
        // score table.
        if (ballState == 40) {
            if (gameMode == 1) {
                playCount++;
            }
            if (!twoPlayer) {
                if (strokes < holePars[holeNo] && gameMode == 1) {
                    underParCount++;
                }
                if (strokes == 1) {
                    if (gameMode == 1) {
                        holeInOneCount++;
                    }
                } else if (strokes < holePars[holeNo]) {
                    playSound(8);
                } else if (strokes == holePars[holeNo]) {
                    playSound(7);
                } else {
                    playSound(6);
                }
            }
            if (twoPlayer) {
                holeScores[holeNo] = snapS0;
                holeScores2[holeNo] = snapS1;
            } else {
                holeScores[holeNo] = strokes;
            }
            holeDone[holeNo] = 1;
            if (gameMode == 1) {
                savedStrokes = strokes;
                savedFlag = 0;
                saveRecord();
            } else {
                saveRecord();
            }
            ballState = 90;
            if (strokes < 2) {
                showHoleResult(-1);
                return;
            }
            showScores();
        }
    }

    /**
     * Draws zero-terminated text from (x, y). align bit 1 centres each line on x, bit 4
     * right-aligns it on x, bit 2 left-aligns; bit 0x10 selects the small font (image 10, 6-pixel
     * lines) instead of the large one (image 0, 9-pixel lines). Glyphs are cut from a strip by
     * clipping, large ones at 7 pixels per character from 33.
     */
    private void drawText(Graphics graphics, byte[] text, int x, int y, int align) {
        int startPos = x;
        if ((align & 1) != 0) {
            startPos = x - textWidth(text, 0, align) / 2;
        } else if ((align & 4) != 0) {
            startPos = x - textWidth(text, 0, align);
        }
        for (int idx = 0; text[idx] != 0; idx++) {
            byte ch;
            if ((ch = text[idx]) != 32) {
                if (ch == 96) {
                    // line break
                    if ((align & 1) != 0) {
                        startPos = centerX(text, idx + 1, x, align);
                    } else if ((align & 4) != 0) {
                        startPos = x - textWidth(text, idx + 1, align);
                    } else if ((align & 2) != 0) {
                        startPos = x;
                    }
                    if ((align & 0x10) != 0) {
                        y += 6;
                    } else {
                        y += 9;
                    }
                } else {
                    int advance;
                    if ((align & 0x10) != 0) {
                        advance = glyphWidths[ch - 32] >> 3;
                        graphics.setClip(startPos, y, advance - 1, 6);
                        graphics.drawImage(images[10], startPos - (ch - 33) * 4, y, 20);
                    } else if (ch != 1) {
                        // Byte 98 always advances 3 pixels, and byte 1 draws a fixed 7-pixel glyph
                        // from offset 441.
                        if (ch == 98) {
                            advance = 3;
                        } else {
                            advance = glyphWidths[ch - 32] & 7;
                        }
                        graphics.setClip(startPos, y, advance + 1, 9);
                        graphics.drawImage(images[0], startPos - (ch - 33) * 7, y, 20);
                    } else {
                        advance = 7;
                        graphics.setClip(startPos, y, 8, 9);
                        graphics.drawImage(images[0], startPos - 441, y, 20);
                    }
                    startPos += advance;
                }
            } else if ((align & 0x10) != 0) {
                startPos += glyphWidths[0] >> 3;
            } else {
                startPos += glyphWidths[0] & 7;
            }
        }
    }

    /**
     * Width in pixels of one line: stops at the terminator or a line break, counting 7 for byte 1
     * and the font's glyph advance otherwise.
     */
    private short textWidth(byte[] text, int start, int align) {
        short width = 0;
        int idx = start;
        for (byte ch = text[idx++]; ch != 0 && ch != 96; ch = text[idx++]) {
            if (ch == 1) {
                width += 7;
            } else if ((align & 0x10) != 0) {
                width += glyphWidths[ch - 32] >> 3;
            } else {
                width += glyphWidths[ch - 32] & 7;
            }
        }
        return width;
    }

    private int centerX(byte[] text, int start, int x, int align) {
        return x - (textWidth(text, start, align) >> 1);
    }

    /**
     * Writes value in decimal at buf[pos] with a terminator and returns the terminator's index, so
     * callers can append. Digits go in lowest first and are then reversed; -42 writes 2, 4 and the
     * minus sign, reverses them to -42 and returns pos + 3.
     */
    private int formatInt(byte[] buf, int value, int pos) {
        int magnitude = value >= 0 ? value : -value;
        int count = 0;
        do {
            buf[pos + count++] = (byte) (magnitude % 10 + 48);
        } while ((magnitude /= 10) > 0);
        if (value < 0) {
            buf[pos + count++] = 45;
        }
        buf[pos + count] = 0;
        int end = pos + count - 1;
        for (int start = pos; start < end; start++, end--) {
            byte tmp = buf[start];
            buf[start] = buf[end];
            buf[end] = tmp;
        }
        return pos + count;
    }

    /**
     * Loads text for the device locale from resource base.str; a failure only prints a message.
     */
    private void loadStrings() {
        LocaleResources.loadLocale();
        try {
            LocaleResources.loadStrings(LocaleResources.openResource("base.str"));
            return;
        } catch (Exception e) {
            System.out.println("Error loading localized strings");
            return;
        }
    }

    /**
     * Copies src into textBuffer at pos up to its end or first zero, terminates it, and returns
     * the terminator index for chaining.
     */
    private int copyString(byte[] src, int pos) {
        int n;
        for (n = 0; n < src.length && src[n] != 0; n++) {
            textBuffer[pos + n] = src[n];
        }
        textBuffer[pos + n] = 0;
        return pos + n;
    }

    /**
     * Routes the cancel (-7) and confirm (-6) keys of list and text screens to the handler for
     * menuKind.
     */
    public final void handleMenuKey(int key) {
        switch (menuKind) {
            case 1:
                handleMainMenuKey(key);
                return;
            case 2:
                handleOptionsKey(key);
                return;
            case 3:
                handleModeKey(key);
                return;
            case 4:
                handleCareerKey(key);
                return;
            case 5:
                handleCourseKey(key);
                return;
            case 6:
                handleRangeKey(key);
                return;
            case 7:
                handleLevelKey(key);
                return;
            case 9:
                handleHelpMenuKey(key);
                return;
            case 10:
                handleInfoKey(key);
                return;
            case 11:
                handleMessageKey(key);
                return;
            case 12:
                handleConfirmKey(key);
                return;
            case 13:
                handleStatsKey(key);
                return;
            case 14:
                handlePauseKey(key);
                break;
            case 16:
                handleAboutKey(key);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the hole list from holeOrder (ended by -1) over the frozen game, with par,
     * per-player strokes and totals. The bracketed figure compares strokes with par over played
     * holes only.
     */
    public final void paintScoreTable(Graphics graphics) {
        int rows = visibleRows;
        int[] colX = new int[4];
        int secondSum = 0;
        int firstSum = 0;
        int playedPar = 0;
        int idx = -1;
        // Sums both players' strokes over the course, and the par of holes either player has
        // scored on.
        do {
            idx++;
            int hole;
            if ((hole = holeOrder[idx]) == -1) {
                break;
            }
            firstSum += holeScores[hole];
            secondSum += holeScores2[hole];
            if (holeScores[hole] != 0 || holeScores2[hole] != 0) {
                playedPar += holePars[hole];
            }
        } while (holeOrder[idx] != -1 && idx < 17);
        // Par of the whole course, up to the -1 or 18 holes.
        int totalPar = 0;
        int k = 0;
        // holeOrder[0] is read before any -1 test, so the course must list at least one hole.
        do {
            totalPar += holePars[holeOrder[k]];
        } while (++k != 18 && holeOrder[k] != -1 && k < 18);
        // Restores the play view to repaint the frozen game, then narrows the view to the table
        // box.
        viewX = savedViewX;
        viewY = savedViewY;
        viewW = savedViewW;
        viewH = savedViewH;
        updateFrame();
        paintGame(graphics);
        // Box height: rows plus header and total rows at 9 pixels, 9 for the title and 8 of
        // margin, plus 6 when it scrolls. Example: 8 of more rows gives 107 + 6 = 113 pixels,
        // placed at y 17.
        int boxH = (rows + 2) * 9 + 9 + 8;
        if (menuCount > rows) {
            boxH += 6;
        }
        int boxY;
        if ((boxY = (160 - boxH - 12) / 2) < 0) {
            boxY = 0;
        }
        viewX = 2;
        viewY = boxY;
        viewW = 124;
        viewH = boxH;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(48, 103, 34);
        graphics.fillRect(2, boxY, 124, boxH);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(2, boxY, 124, boxH);
        int cX = viewX + viewW / 2;
        int cY = viewY + 2;
        if (titleStr >= 0) {
            drawText(graphics, strings[titleStr], cX, cY, 1);
            short tw = textWidth(strings[titleStr], 0, 2);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(cX - tw / 2, cY + 10, cX + tw / 2, cY + 10);
            cY += 10;
        }
        int barX = viewX + (viewW - 120) / 2;
        int barY = cY;
        colX[0] = 34;
        colX[1] = colX[0] + 30;
        colX[2] = colX[1] + 30;
        colX[3] = colX[2] + 30;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(130, 181, 130);
        graphics.fillRect(barX, barY, 120, 10);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(barX, barY, 120, 10);
        int headerY = cY;
        drawText(graphics, strings[56], colX[0] - 15, cY + 1, 1);
        drawText(graphics, strings[57], colX[1] - 15, cY + 1, 1);
        if (twoPlayer) {
            drawText(graphics, strings[59], colX[2] - 15, cY + 1, 1);
            drawText(graphics, strings[60], colX[3] - 15, cY + 1, 1);
        } else {
            drawText(graphics, strings[58], colX[2], cY + 1, 1);
        }
        cY += 9;
        // The window is pulled up so it stays full at the end of the list.
        if (menuSel + rows > menuCount) {
            menuSel = menuCount - rows;
        }
        if (menuSel < 0) {
            menuSel = 0;
        }
        for (int r = menuSel; r < menuSel + rows; r++) {
            int hole = holeOrder[r];
            int bgR;
            int bgG;
            int bgB;
            if ((r & 1) != 0) {
                bgR = 92;
                bgG = 144;
                bgB = 66;
            } else {
                bgR = 80;
                bgG = 122;
                bgB = 80;
            }
            // The current hole's row is highlighted.
            if (holeNo == hole) {
                bgR = 154;
                bgG = 214;
                bgB = 154;
            }
            int rowY = cY;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(bgR, bgG, bgB);
            graphics.fillRect(barX, rowY, 120, 10);
            graphics.setColor(31, 64, 31);
            graphics.drawRect(barX, rowY, 120, 10);
            int par = holePars[hole];
            scratchText[0] = 0;
            formatInt(scratchText, hole + 1, 0);
            drawText(graphics, scratchText, colX[0] - 15, cY + 1, 1);
            scratchText[0] = 0;
            formatInt(scratchText, par, 0);
            drawText(graphics, scratchText, colX[1] - 15, cY + 1, 1);
            // Unplayed holes show a dash.
            if (holeScores[hole] != 0) {
                formatInt(scratchText, holeScores[hole], 0);
            } else {
                scratchText[0] = 45;
                scratchText[1] = 0;
            }
            if (!twoPlayer) {
                drawText(graphics, scratchText, colX[2], cY + 1, 1);
            } else {
                drawText(graphics, scratchText, colX[2] - 15, cY + 1, 1);
                if (holeScores2[hole] != 0) {
                    formatInt(scratchText, holeScores2[hole], 0);
                } else {
                    scratchText[0] = 45;
                    scratchText[1] = 0;
                }
                drawText(graphics, scratchText, colX[3] - 15, cY + 1, 1);
            }
            cY += 9;
        }
        int lastRowY = cY;
        cY++;
        drawText(graphics, strings[61], colX[0], cY + 1, 4);
        int totX = colX[0];
        int totY = cY;
        graphics.setColor(130, 181, 130);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(totX, totY, 90, 10);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(totX, totY, 90, 10);
        formatInt(scratchText, totalPar, 0);
        drawText(graphics, scratchText, colX[1] - 15, cY + 1, 1);
        if (twoPlayer) {
            int e1 = formatInt(textBuffer, firstSum, 0);
            textBuffer[e1] = 0;
            drawText(graphics, textBuffer, colX[2] - 15, cY + 1, 1);
            int e2 = formatInt(textBuffer, secondSum, 0);
            textBuffer[e2] = 0;
            drawText(graphics, textBuffer, colX[3] - 15, cY + 1, 1);
        } else {
            // One player: the total, then in brackets the difference from par over scored holes;
            // 16 strokes against 18 par shows 16 (-2). Positive differences carry no sign.
            int e1 = formatInt(textBuffer, firstSum, 0);
            textBuffer[e1++] = 32;
            textBuffer[e1++] = 40;
            int e2 = formatInt(textBuffer, firstSum - playedPar, e1);
            textBuffer[e2++] = 41;
            textBuffer[e2] = 0;
            drawText(graphics, textBuffer, colX[2], cY + 1, 1);
        }
        graphics.setClip(0, 0, 128, 160);
        // Column rules: the first stops at the last hole row, the second runs through the total
        // row.
        for (int col = 0; col < 2; col++) {
            int lineX = colX[col];
            int bottom = lastRowY;
            if (col != 0) {
                bottom += 10;
            }
            graphics.setColor(31, 64, 31);
            graphics.drawLine(lineX, headerY, lineX, bottom);
        }
        if (twoPlayer) {
            int lineX = colX[2];
            int bottom = lastRowY + 9 + 1;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(lineX, headerY, lineX, bottom);
        }
        cY += 9;
        // Scroll markers at the right of the total row.
        if (menuSel > 0) {
            textBuffer[0] = 91;
            textBuffer[1] = 0;
            drawText(graphics, textBuffer, totX + 90 - 12, cY + 2, 4);
        }
        if (menuSel + rows < menuCount) {
            textBuffer[0] = 93;
            textBuffer[1] = 0;
            drawText(graphics, textBuffer, totX + 90 - 9, cY + 2, 2);
        }
        paintBottomBar(graphics);
        if (keyRepeat > 0) {
            keyRepeat--;
        }
    }

    /**
     * Draws text screens: wrapped lines of textBuffer from menuSel, with scroll markers, over one
     * of three backgrounds: the blinking result screen (state 30), the full menu background, or a
     * box over the frozen game when paused or showing the intro message.
     */
    public final void paintTextScreen(Graphics graphics) {
        int rowsH = viewH / 9;
        int mx = viewX;
        int my = viewY;
        int align;
        if (state == 30) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - lastTick);
            // On the result screen frameDelta times the blink: past 400 ms the colour flips and
            // lastTick restarts.
            if (frameDelta <= 0 || frameDelta > 400) {
                lastTick = now;
                blinkPhase ^= 1;
            }
            graphics.setClip(0, 0, 128, 160);
            if (blinkPhase == 0) {
                graphics.setColor(48, 103, 34);
            } else {
                graphics.setColor(0, 0, 0);
            }
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(images[2], 48, 32, 20);
            menuSel = 0;
            rowsH = (viewH - 7) / 9;
            mx = 64;
            my = viewY + 80;
            align = 1;
            paintBottomBar(graphics);
        } else if (!inPause && !showingMsg) {
            rowsH = (viewH - 7) / 9;
            my = viewY + 7;
            graphics.drawImage(images[11], 0, 0, 20);
            my += 18;
            if (titleStr >= 0) {
                drawText(graphics, strings[titleStr], 64, 50, 1);
                short tw = textWidth(strings[titleStr], 0, 2);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(64 - tw / 2, 60, 64 + tw / 2, 60);
            }
            align = 2;
        } else {
            viewX = savedViewX;
            viewY = savedViewY;
            viewW = savedViewW;
            viewH = savedViewH;
            updateFrame();
            paintGame(graphics);
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(1, 42, 126, 76);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 42, 126, 76);
            if (titleStr >= 0) {
                drawText(graphics, strings[titleStr], 64, 44, 1);
                short tw = textWidth(strings[titleStr], 0, 2);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(64 - tw / 2, 54, 64 + tw / 2, 54);
            }
            align = 2;
        }
        int shown = rowsH;
        if (rowsH > menuCount) {
            shown = menuCount;
        }
        // Each line is copied into scratchText and terminated, since drawText reads up to a zero.
        for (int line = menuSel; line < menuSel + shown; line++) {
            int start = lineOffsets[line];
            int len = lineOffsets[line + 1] - start;
            scratchText[0] = 0;
            for (int c = 0; c < len; c++) {
                scratchText[c] = textBuffer[c + start];
            }
            scratchText[len] = 0;
            drawText(graphics, scratchText, mx, my, align);
            my += 9;
        }
        // Scroll markers sit on the bottom bar on full screens and inside the box on overlays.
        if (!inPause && !showingMsg) {
            if (menuSel > 0) {
                numBuf[0] = 91;
                numBuf[1] = 0;
                drawText(graphics, numBuf, 57, 142, 2);
            }
            if (menuSel + shown < menuCount) {
                numBuf[0] = 93;
                numBuf[1] = 0;
                drawText(graphics, numBuf, 64, 142, 2);
            }
        } else {
            if (menuSel > 0) {
                numBuf[0] = 91;
                numBuf[1] = 0;
                drawText(graphics, numBuf, 57, 109, 2);
            }
            if (menuSel + shown < menuCount) {
                numBuf[0] = 93;
                numBuf[1] = 0;
                drawText(graphics, numBuf, 64, 109, 2);
            }
        }
        paintBottomBar(graphics);
        if (keyRepeat > 0) {
            keyRepeat--;
        }
    }

    /**
     * Splits textBuffer into lines no wider than viewW using the large font's advances, recording
     * starts in lineOffsets; byte 96 forces a break. On overflow it backs up to the last space or
     * break and starts the next line after it. Returns the line count, at least 1.
     */
    public final int wrapText() {
        for (int i = 0; i < lineOffsets.length; i++) {
            lineOffsets[i] = 0;
        }
        int len;
        // Length up to the terminator.
        for (len = 0; textBuffer[len] != 0; len++) {
        }
        int lineStart = 0;
        int lineCount = 0;
        int lineWidth = 0;
        int pos;
        for (pos = 0; pos < len; pos++) {
            short ch;
            if ((ch = textBuffer[pos]) == 96) {
                lineOffsets[lineCount] = lineStart;
                lineCount++;
                lineStart = pos + 1;
                lineWidth = 0;
            } else {
                int adv;
                if (ch == 1) {
                    adv = 7;
                } else {
                    adv = glyphWidths[ch - 32] & 7;
                }
                if (lineWidth + adv > viewW) {
                    // back up to the previous space or line break
                    lineOffsets[lineCount] = lineStart;
                    lineCount++;
                    pos--;
                    for (byte b = textBuffer[pos]; b != 32 && b != 96; b = textBuffer[pos]) {
                        pos--;
                    }
                    lineStart = pos + 1;
                    lineWidth = 0;
                } else {
                    lineWidth += adv;
                }
            }
        }
        if (len > 0) {
            lineOffsets[lineCount] = lineStart;
            lineCount++;
            // The final entry marks the end of the last line, so paintTextScreen takes each length
            // as the difference between neighbours.
            lineOffsets[lineCount] = pos + 1;
        }
        if (lineCount <= 0) {
            return 1;
        }
        return lineCount;
    }

    /**
     * Bottom bar: leftSoftKey's text is drawn right-aligned at the right edge and rightSoftKey's
     * left-aligned at the left edge; ids of 0 or below draw nothing.
     */
    public final void paintBottomBar(Graphics graphics) {
        graphics.setColor(48, 103, 34);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 149, 128, 11);
        graphics.setColor(18, 11, 0);
        graphics.drawLine(0, 149, 128, 149);
        if (leftSoftKey > 0) {
            drawText(graphics, strings[leftSoftKey], 126, 151, 4);
        }
        if (rightSoftKey > 0) {
            drawText(graphics, strings[rightSoftKey], 1, 151, 2);
        }
    }

    /**
     * menuItems rows hold a string id [0], a hole number [1] in the level list, x [2], y [3] and
     * align bits [4]. State 11 prefixes holeNames entries with "n. ".
     */
    public final void paintList(Graphics graphics) {
        // Inside pause the frozen game is repainted from the saved play view before the box is
        // drawn.
        if (inPause) {
            viewX = savedViewX;
            viewY = savedViewY;
            viewW = savedViewW;
            viewH = savedViewH;
            updateFrame();
            paintGame(graphics);
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(1, 42, 126, 76);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 42, 126, 76);
            if (titleStr >= 0) {
                drawText(graphics, strings[titleStr], 64, 44, 1);
                short tw = textWidth(strings[titleStr], 0, 2);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(64 - tw / 2, 54, 64 + tw / 2, 54);
            }
        } else {
            graphics.drawImage(images[11], 0, 0, 20);
            if (titleStr >= 0) {
                int off = 0;
                // The hole list title sits 4 pixels higher, and its rows are 9 pixels apart
                // instead of 10.
                if (state == 11) {
                    off = 4;
                }
                drawText(graphics, strings[titleStr], 64, 50 - off, 1);
                short tw = textWidth(strings[titleStr], 0, 2);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(64 - tw / 2, 60 - off, 64 + tw / 2, 60 - off);
            }
        }
        int rowY;
        if (inPause) {
            rowY = 57;
        } else if (state == 11) {
            rowY = 64;
        } else {
            rowY = 64;
        }
        for (int r = menuTop; r < menuTop + visibleRows; r++) {
            short prefixW = 0;
            int rowW;
            // For the hole list the width includes the "n. " prefix built in textBuffer, which is
            // drawn left of the name.
            if (state == 11) {
                short nameW = textWidth(holeNames[menuItems[r][0]], 0, menuItems[r][4]);
                int e = formatInt(textBuffer, menuItems[r][0] + 1, 0);
                textBuffer[e++] = 46;
                textBuffer[e++] = 32;
                textBuffer[e] = 0;
                prefixW = textWidth(textBuffer, 0, 0);
                rowW = nameW + prefixW;
            } else {
                rowW = textWidth(strings[menuItems[r][0]], 0, menuItems[r][4]);
            }
            // The selected row gets a highlight bar sized to the row and positioned by its
            // alignment.
            if (r == menuSel) {
                int hx = menuItems[r][2];
                if ((menuItems[r][4] & 1) == 1) {
                    hx -= rowW >> 1;
                } else if ((menuItems[r][4] & 4) == 4) {
                    hx -= rowW;
                }
                if (state == 4) {
                    if (menuSel == 0) {
                        // Rows: 0 shows the music flag (isMusicOn), 1 the sound flag
                        // (isSoundOn), 2 vibrateOn, 3 flybyOn, 4 golferChoice. The highlight
                        // widens to cover the value.
                        if (isMusicOn()) {
                            rowW += textWidth(strings[35], 0, GameData.optionsMenuItems[0][4]);
                        } else {
                            rowW += textWidth(strings[36], 0, GameData.optionsMenuItems[0][4]);
                        }
                    } else if (menuSel == 1) {
                        if (isSoundOn()) {
                            rowW += textWidth(strings[35], 0, GameData.optionsMenuItems[0][4]);
                        } else {
                            rowW += textWidth(strings[36], 0, GameData.optionsMenuItems[0][4]);
                        }
                    } else if (menuSel == 2) {
                        if (vibrateOn) {
                            rowW += textWidth(strings[35], 0, GameData.optionsMenuItems[0][4]);
                        } else {
                            rowW += textWidth(strings[36], 0, GameData.optionsMenuItems[0][4]);
                        }
                    } else if (menuSel == 3) {
                        if (flybyOn) {
                            rowW += textWidth(strings[35], 0, GameData.optionsMenuItems[0][4]);
                        } else {
                            rowW += textWidth(strings[36], 0, GameData.optionsMenuItems[0][4]);
                        }
                    } else if (menuSel == 4 && !inPause) {
                        if (golferChoice == 0) {
                            rowW += textWidth(strings[88], 0, GameData.optionsMenuItems[0][4]);
                        } else if (golferChoice == 1) {
                            rowW += textWidth(strings[89], 0, GameData.optionsMenuItems[0][4]);
                        } else {
                            rowW += textWidth(strings[90], 0, GameData.optionsMenuItems[0][4]);
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(197, 68, 68);
                graphics.fillRect(hx - prefixW - 1, rowY, rowW + 4 + (state == 4 ? 2 : 0), 10);
            }
            if (state == 11) {
                drawText(graphics, textBuffer, menuItems[r][2] - prefixW, rowY, 2);
                drawText(graphics, holeNames[menuItems[r][0]], menuItems[r][2], rowY, menuItems[r][4]);
            } else {
                drawText(graphics, strings[menuItems[r][0]], menuItems[r][2], rowY, menuItems[r][4]);
            }
            if (inPause) {
                rowY += 10;
            } else if (state != 11) {
                rowY += 10;
            } else {
                rowY += 9;
            }
        }
        // Option values are drawn 4 pixels after each label.
        switch (state) {
            case 4:
                {
                    int w0 = textWidth(strings[GameData.optionsMenuItems[0][0]], 0, GameData.optionsMenuItems[0][4]) + 4;
                    if (isMusicOn()) {
                        drawText(graphics, strings[35], menuItems[0][2] + w0, menuItems[0][3], 2);
                    } else {
                        drawText(graphics, strings[36], menuItems[0][2] + w0, menuItems[0][3], 2);
                    }
                    int w1 = textWidth(strings[GameData.optionsMenuItems[1][0]], 0, GameData.optionsMenuItems[1][4]) + 4;
                    if (isSoundOn()) {
                        drawText(graphics, strings[35], menuItems[1][2] + w1, menuItems[1][3], 2);
                    } else {
                        drawText(graphics, strings[36], menuItems[1][2] + w1, menuItems[1][3], 2);
                    }
                    int w2 = textWidth(strings[GameData.optionsMenuItems[2][0]], 0, GameData.optionsMenuItems[2][4]) + 4;
                    if (vibrateOn) {
                        drawText(graphics, strings[35], menuItems[2][2] + w2, menuItems[2][3], 2);
                    } else {
                        drawText(graphics, strings[36], menuItems[2][2] + w2, menuItems[2][3], 2);
                    }
                    int w3 = textWidth(strings[GameData.optionsMenuItems[3][0]], 0, GameData.optionsMenuItems[3][4]) + 4;
                    if (flybyOn) {
                        drawText(graphics, strings[35], menuItems[3][2] + w3, menuItems[3][3], 2);
                    } else {
                        drawText(graphics, strings[36], menuItems[3][2] + w3, menuItems[3][3], 2);
                    }
                    int w4 = textWidth(strings[GameData.optionsMenuItems[4][0]], 0, GameData.optionsMenuItems[3][4]) + 4;
                    if (!inPause) {
                        if (golferChoice == 0) {
                            drawText(graphics, strings[88], menuItems[4][2] + w4, menuItems[4][3], 2);
                            break;
                        }
                        if (golferChoice == 1) {
                            drawText(graphics, strings[89], menuItems[4][2] + w4, menuItems[4][3], 2);
                            break;
                        }
                        drawText(graphics, strings[90], menuItems[4][2] + w4, menuItems[4][3], 2);
                    }
                    break;
                }
            default:
                break;
        }
        if (menuTop > 0) {
            numBuf[0] = 91;
            numBuf[1] = 0;
            drawText(graphics, numBuf, 57, 142, 2);
        }
        if (menuTop + visibleRows < menuCount) {
            numBuf[0] = 93;
            numBuf[1] = 0;
            drawText(graphics, numBuf, 64, 142, 2);
        }
        paintBottomBar(graphics);
        if (keyRepeat > 0) {
            keyRepeat--;
        }
    }

    /**
     * Pause menu: -7 resumes; -6 acts on the row: 0 resume, 1 score table, 2 and 3 open
     * confirmations 2 and 4, 4 help, 5 options. Resuming restores the saved view and ballState.
     */
    public final void handlePauseKey(int key) {
        switch (key) {
            case -7:
                inPause = false;
                viewX = savedViewX;
                viewY = savedViewY;
                viewW = savedViewW;
                viewH = savedViewH;
                setState(29, 24);
                ballState = savedBallState;
                resumePlay(false);
                return;
            case -6:
                switch (menuSel) {
                    case 0:
                        inPause = false;
                        viewX = savedViewX;
                        viewY = savedViewY;
                        viewW = savedViewW;
                        viewH = savedViewH;
                        setState(29, 24);
                        ballState = savedBallState;
                        resumePlay(false);
                        return;
                    case 1:
                        setState(29, 26);
                        showScores();
                        return;
                    case 2:
                        setState(29, 18);
                        showChoice(2);
                        return;
                    case 3:
                        setState(29, 18);
                        showChoice(4);
                        return;
                    case 4:
                        setState(29, 13);
                        showHelpMenu();
                        return;
                    case 5:
                        setState(29, 4);
                        showOptionsMenu();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * After a reset notice: cleared statistics return to the statistics screen, a cleared career
     * to options.
     */
    public final void handleStatsKey(int key) {
        if (statsReset) {
            setState(29, 12);
            showStatistics();
            return;
        }
        setState(29, 4);
        showOptionsMenu();
    }

    /**
     * -7 cancels back to where the question came from; -6 carries out the confirmed action for
     * subState.
     */
    public final void handleConfirmKey(int key) {
        switch (key) {
            case -7:
                switch (subState) {
                    case 1:
                        setState(29, 3);
                        showMainMenu();
                        return;
                    case 2:
                    case 3:
                    case 4:
                        setState(29, 25);
                        showPauseMenu();
                        return;
                    case 5:
                        setState(29, 12);
                        showStatistics();
                        return;
                    case 6:
                        setState(29, 4);
                        showOptionsMenu();
                        return;
                    case 7:
                        setState(29, 3);
                        showMainMenu();
                        return;
                    default:
                        return;
                }
            case -6:
                switch (subState) {
                    // 1 starts a new career.
                    case 1:
                        startGame();
                        break;
                    // 2 restarts the hole from the tee with the fly-by.
                    case 2:
                        inPause = false;
                        resumePlay(false);
                        replayRequested = true;
                        resetBall(true);
                        break;
                    case 3:
                        inPause = false;
                        break;
                    // 4 saves career strokes and returns to the main menu with the menu images.
                    case 4:
                        inPause = false;
                        if (gameMode == 1) {
                            savedStrokes = strokes;
                            saveRecord();
                        }
                        setState(29, 3);
                        reloadImages();
                        showMainMenu();
                        break;
                    // 5 clears the statistics, with bestTotal back to 200.
                    case 5:
                        playCount = 0;
                        holeInOneCount = 0;
                        savedStrokes = 0;
                        bestTotal = 200;
                        underParCount = 0;
                        saveRecord();
                        setState(29, 19);
                        showResetNotice(true);
                        break;
                    // 6 drops the saved career.
                    case 6:
                        hasSave = false;
                        saveRecord();
                        setState(29, 19);
                        showResetNotice(false);
                        break;
                    // 7 ends the application at the next tick.
                    case 7:
                        setState(29, 29);
                        running = false;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Any key returns to the main menu.
     */
    public final void handleAboutKey(int key) {
        setState(29, 3);
        showMainMenu();
    }

    /**
     * Leaving a notice: the three career-end notices clear the saved career and return to the main
     * menu; the others lead to the mode menu.
     */
    public final void handleMessageKey(int key) {
        switch (messageId) {
            case 23:
                setState(29, 5);
                showModeMenu();
                return;
            case 109:
            case 110:
            case 111:
                hasSave = false;
                saveRecord();
                setState(29, 3);
                showMainMenu();
                return;
            default:
                setState(29, 5);
                showModeMenu();
                return;
        }
    }

    /**
     * Dismissing the intro message resumes play with the saved view and state; other screens of
     * this kind return to help.
     */
    public final void handleInfoKey(int key) {
        if (showingMsg) {
            inPause = false;
            viewX = savedViewX;
            viewY = savedViewY;
            viewW = savedViewW;
            viewH = savedViewH;
            showingMsg = false;
            setState(29, 24);
            ballState = savedBallState;
            resumePlay(false);
            return;
        }
        setState(29, 13);
        showHelpMenu();
    }

    /**
     * Help menu: -7 goes back to pause or the main menu, -6 opens rules text, instructions or
     * credits by row.
     */
    public final void handleHelpMenuKey(int key) {
        switch (key) {
            case -7:
                if (inPause) {
                    setState(29, 25);
                    showPauseMenu();
                    return;
                }
                setState(29, 3);
                showMainMenu();
                return;
            case -6:
                switch (menuSel) {
                    case 0:
                        setState(29, 14);
                        showMessage(14);
                        return;
                    case 1:
                        setState(29, 15);
                        showInstructions();
                        return;
                    case 2:
                        setState(29, 16);
                        showCredits();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Career menu: row 0 continues a saved career at currentHole with earlier scores copied in,
     * row 1 starts a new one.
     */
    public final void handleCareerKey(int key) {
        switch (key) {
            case -7:
                setState(29, 5);
                showModeMenu();
                return;
            case -6:
                switch (menuSel) {
                    case 0:
                        twoPlayer = false;
                        if (hasSave) {
                            for (int i = 0; i < 18; i++) {
                                holeScores[i] = careerScores[i];
                            }
                            // Holes from currentHole on are cleared, so the table shows only
                            // finished ones.
                            for (int hole = currentHole; hole < 18; hole++) {
                                holeScores[hole] = 0;
                            }
                            for (int i = 0; i < 18; i++) {
                                holeOrder[i] = i;
                            }
                            mode = 1;
                            holeNo = currentHole;
                            loadLevel();
                            return;
                        }
                        return;
                    case 1:
                        gameMode = 1;
                        twoPlayer = false;
                        resetScores();
                        loadLevel();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Mode menu: row 0 a one-player course, row 1 a two-player course, row 2 single-hole practice.
     */
    public final void handleModeKey(int key) {
        switch (key) {
            case -7:
                setState(29, 3);
                showMainMenu();
                return;
            case -6:
                switch (menuSel) {
                    case 0:
                        gameMode = 2;
                        twoPlayer = false;
                        mode = 0;
                        setState(29, 9);
                        showCourseMenu();
                        break;
                    case 1:
                        gameMode = 3;
                        twoPlayer = true;
                        mode = 1;
                        setState(29, 9);
                        showCourseMenu();
                        break;
                    case 2:
                        gameMode = 4;
                        for (int i = 0; i < 18; i++) {
                            holeScores[i] = 0;
                            holeOrder[i] = -1;
                        }
                        setState(29, 10);
                        showRangeMenu();
                        break;
                    default:
                        break;
                }
                // Runs after every choice, so holeOrder is all -1 when the hole picker opens.
                clearHoleScores();
                for (int i = 0; i < 18; i++) {
                    holeOrder[i] = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Options: -7 returns to pause or the main menu; -6 changes the selected setting and saves at
     * once.
     */
    public final void handleOptionsKey(int key) {
        switch (key) {
            case -7:
                if (inPause) {
                    playMusic(10);
                    setState(29, 25);
                    showPauseMenu();
                    return;
                }
                setState(29, 3);
                showMainMenu();
                return;
            case -6:
                switch (menuSel) {
                    case 0:
                        // Music toggles are accepted once per 1.2 s and never while hidden.
                        if (System.currentTimeMillis() - lastToggleTime > 1200L && !hidden) {
                            lastToggleTime = System.currentTimeMillis();
                            if (isMusicOn()) {
                                setMusicOn(false);
                            } else {
                                setMusicOn(true);
                            }
                        }
                        saveRecord();
                        return;
                    case 1:
                        // Turning sound on plays sound 0 as a sample.
                        if (isSoundOn()) {
                            setSoundOn(false);
                        } else {
                            setSoundOn(true);
                            playSound(0);
                        }
                        saveRecord();
                        return;
                    case 2:
                        if (vibrateOn) {
                            vibrateOn = false;
                        } else {
                            vibrateOn = true;
                        }
                        // Turning vibration on vibrates for 400 ms.
                        if (vibrateOn) {
                            vibrate(400);
                        }
                        saveRecord();
                        return;
                    case 3:
                        if (flybyOn) {
                            flybyOn = false;
                        } else {
                            flybyOn = true;
                        }
                        saveRecord();
                        return;
                    case 4:
                        if (inPause) {
                            setState(29, 18);
                            showChoice(6);
                            return;
                        }
                        // Cycles golferChoice through 0, 1, 2 and back to 0.
                        golferChoice++;
                        golferChoice %= 3;
                        saveRecord();
                        return;
                    case 5:
                        setState(29, 18);
                        showChoice(6);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Main menu actions by row: 0 new career, 1 mode notice, 2 statistics, 3 options, 4 help, 5
     * version, 16 continue career, 17 new-career confirmation; -7 asks to exit.
     */
    public final void handleMainMenuKey(int key) {
        // with a saved career the menu has an extra entry at the top
        if (hasSave) {
            // With a save, rows 0 and 1 become 16 and 17, and rows 2..6 shift down by one so they
            // match the plain menu's numbering.
            switch (menuSel) {
                case 0:
                    menuSel = 16;
                    break;
                case 1:
                    menuSel = 17;
                    break;
                case 2:
                    menuSel = 1;
                    break;
                case 3:
                    menuSel = 2;
                    break;
                case 4:
                    menuSel = 3;
                    break;
                case 5:
                    menuSel = 4;
                    break;
                case 6:
                    menuSel = 5;
                    break;
                default:
                    break;
            }
        }
        switch (key) {
            case -7:
                setState(29, 18);
                showChoice(7);
                return;
            case -6:
            case 8:
                switch (menuSel) {
                    case 0:
                        startGame();
                        return;
                    case 1:
                        showNotice(23);
                        return;
                    case 2:
                        setState(29, 12);
                        showStatistics();
                        return;
                    case 3:
                        setState(29, 4);
                        showOptionsMenu();
                        return;
                    case 4:
                        setState(29, 13);
                        showHelpMenu();
                        return;
                    case 5:
                        setState(29, 17);
                        showVersionScreen();
                        return;
                    case 16:
                        twoPlayer = false;
                        gameMode = 1;
                        if (hasSave) {
                            for (int i = 0; i < 18; i++) {
                                holeScores[i] = careerScores[i];
                            }
                            for (int hole = currentHole; hole < 18; hole++) {
                                holeScores[hole] = 0;
                            }
                            for (int i = 0; i < 18; i++) {
                                holeOrder[i] = i;
                            }
                            mode = 1;
                            holeNo = currentHole;
                            loadLevel();
                            return;
                        }
                        return;
                    case 17:
                        showChoice(1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Course menu: builds holeOrder for the chosen course and loads its first hole.
     */
    public final void handleCourseKey(int key) {
        switch (key) {
            case -7:
                setState(29, 5);
                showModeMenu();
                return;
            case -6:
                clearHoleScores();
                switch (menuSel) {
                    case 0:
                        {
                            int value;
                            if ((value = randomNonNegative()) < 0) {
                                value = -1 - value;
                            }
                            // Three consecutive holes starting at 0..14, so the last is at most
                            // 16.
                            int first = value % 15;
                            holeNo = first;
                            holeOrder[0] = first;
                            holeOrder[1] = first + 1;
                            holeOrder[2] = first + 2;
                            holeOrder[3] = -1;
                            courseKind = 0;
                            listPos = 0;
                            loadLevel();
                            return;
                        }
                    case 1:
                        {
                            int value;
                            if ((value = randomNonNegative()) < 0) {
                                value = -1 - value;
                            }
                            // Six consecutive holes starting at 0..11, so the last is at most 16.
                            int first = value % 12;
                            holeNo = first;
                            holeOrder[0] = first;
                            holeOrder[1] = first + 1;
                            holeOrder[2] = first + 2;
                            holeOrder[3] = first + 3;
                            holeOrder[4] = first + 4;
                            holeOrder[5] = first + 5;
                            holeOrder[6] = -1;
                            courseKind = 1;
                            listPos = 0;
                            loadLevel();
                            return;
                        }
                    // Holes 0..8.
                    case 2:
                        courseKind = 2;
                        for (int i = 0; i < 9; i++) {
                            holeOrder[i] = i;
                        }
                        holeOrder[9] = -1;
                        holeNo = 0;
                        listPos = 0;
                        loadLevel();
                        return;
                    // Holes 9..17, listed from index 0.
                    case 3:
                        courseKind = 3;
                        for (int i = 9; i < 18; i++) {
                            holeOrder[i - 9] = i;
                        }
                        holeOrder[9] = -1;
                        holeNo = 9;
                        listPos = 0;
                        loadLevel();
                        return;
                    // All eighteen; holeOrder then has no -1.
                    case 4:
                        courseKind = 4;
                        for (int i = 0; i < 18; i++) {
                            holeOrder[i] = i;
                        }
                        holeNo = 0;
                        listPos = 0;
                        loadLevel();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Range menu: -6 opens the hole list for the chosen nine.
     */
    public final void handleRangeKey(int key) {
        switch (key) {
            case -7:
                setState(29, 5);
                showModeMenu();
                return;
            case -6:
                setState(29, 11);
                showLevelMenu(menuSel);
                break;
            default:
                break;
        }
    }

    /**
     * Hole list: -6 plays the chosen hole.
     */
    public final void handleLevelKey(int key) {
        switch (key) {
            case -7:
                setState(29, 10);
                showRangeMenu();
                return;
            case -6:
                holeNo = menuItems[menuSel][1];
                fromLevelSelect = true;
                // The hole goes into the first free holeOrder slot, or reuses its slot if already
                // listed.
                for (int i = 0; i < 18; i++) {
                    if (holeOrder[i] == -1 || holeOrder[i] == holeNo) {
                        holeOrder[i] = holeNo;
                        break;
                    }
                }
                loadLevel();
                break;
            default:
                break;
        }
    }

    /**
     * End of a one-player course: notice 112 when under par, 105 at par, 102 over, counting par
     * only for holes with a score.
     */
    public final void finishCourse() {
        int total = 0;
        int par = 0;
        int idx = -1;
        do {
            idx++;
            int hole;
            if ((hole = holeOrder[idx]) == -1) {
                break;
            }
            total += holeScores[hole];
            if (holeScores[hole] != 0) {
                par += holePars[hole];
            }
        } while (holeOrder[idx] != -1 && idx < 17);
        if (total < par) {
            showNotice(112);
            return;
        }
        if (total == par) {
            showNotice(105);
            return;
        }
        showNotice(102);
    }

    /**
     * End of a two-player course: notice 64 when the first player took fewer strokes, 54 for a
     * tie, 84 otherwise.
     */
    public final void finishDuel() {
        int second = 0;
        int first = 0;
        int idx = -1;
        do {
            idx++;
            int hole;
            if ((hole = holeOrder[idx]) == -1) {
                break;
            }
            first += holeScores[hole];
            second += holeScores2[hole];
        } while (holeOrder[idx] != -1 && idx < 17);
        if (first < second) {
            showNotice(64);
            return;
        }
        if (first == second) {
            showNotice(54);
            return;
        }
        showNotice(84);
    }

    /**
     * Course kinds 0 and 1 follow holeOrder to its -1. Kind 2 plays holes 0..8, kind 3 holes
     * 9..17, and kind 4 holes 0..17.
     */
    public final void nextHoleSingle() {
        switch (courseKind) {
            case 0:
            case 1:
                listPos++;
                if (holeOrder[listPos] == -1) {
                    finishCourse();
                    return;
                }
                holeNo = holeOrder[listPos];
                loadLevel();
                return;
            case 2:
                holeNo++;
                if (holeNo >= 9) {
                    finishCourse();
                    return;
                }
                loadLevel();
                return;
            case 3:
            case 4:
                holeNo++;
                if (holeNo >= 18) {
                    finishCourse();
                    return;
                }
                loadLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Same hole progression as nextHoleSingle, ending with finishDuel.
     */
    public final void nextHoleDuo() {
        switch (courseKind) {
            case 0:
            case 1:
                listPos++;
                if (holeOrder[listPos] == -1) {
                    finishDuel();
                    return;
                }
                holeNo = holeOrder[listPos];
                loadLevel();
                return;
            case 2:
                holeNo++;
                if (holeNo >= 9) {
                    finishDuel();
                    return;
                }
                loadLevel();
                return;
            case 3:
            case 4:
                holeNo++;
                if (holeNo >= 18) {
                    finishDuel();
                    return;
                }
                loadLevel();
                break;
            default:
                break;
        }
    }

    /**
     * After the score table: frees play images, then the career records the score, courses move
     * on, and practice replays the same hole with fresh scores.
     */
    public final void nextHole() {
        reloadImages();
        switch (gameMode) {
            case 1:
                recordHoleScore();
                break;
            case 2:
                nextHoleSingle();
                return;
            case 3:
                nextHoleDuo();
                return;
            case 4:
                reloadImages();
                for (int i = 0; i < 18; i++) {
                    holeScores[i] = 0;
                }
                holeOrder[0] = holeNo;
                holeOrder[1] = -1;
                gameMode = 4;
                listPos = 0;
                loadLevel();
                return;
            default:
                break;
        }
    }

    /**
     * Main menu in state 3: seven rows with a saved career, six without.
     */
    public final void showMainMenu() {
        menuKind = 1;
        if (hasSave) {
            menuItems = GameData.careerMainMenuItems;
            menuCount = 7;
            visibleRows = 7;
        } else {
            menuItems = GameData.mainMenuItems;
            menuCount = 6;
            visibleRows = 6;
        }
        titleStr = 0;
        menuTop = 0;
        menuSel = 0;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 7;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        setState(3, 3);
    }

    /**
     * Options list in state 4; inside pause the four-row pause list is used instead.
     */
    public final void showOptionsMenu() {
        menuKind = 2;
        titleStr = 4;
        menuTop = 0;
        menuSel = 0;
        menuCount = 6;
        visibleRows = 6;
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        if (inPause) {
            menuItems = GameData.pauseOptionsMenuItems;
            menuCount = 4;
            visibleRows = 4;
        } else {
            menuItems = GameData.optionsMenuItems;
        }
        if (menuCount > 8) {
            visibleRows = 8;
        }
        state = 4;
    }

    /**
     * Mode list in state 5.
     */
    public final void showModeMenu() {
        menuKind = 3;
        titleStr = 2;
        menuTop = 0;
        menuSel = 0;
        menuCount = 3;
        visibleRows = 3;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        menuItems = GameData.modeMenuItems;
        state = 5;
    }

    /**
     * Course list in state 9, titled by game mode.
     */
    public final void showCourseMenu() {
        menuKind = 5;
        if (gameMode == 2) {
            titleStr = 17;
        } else {
            titleStr = 94;
        }
        menuTop = 0;
        menuSel = 0;
        menuCount = 5;
        visibleRows = 5;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        menuItems = GameData.courseMenuItems;
        state = 9;
    }

    /**
     * Two-row range list in state 10.
     */
    public final void showRangeMenu() {
        menuKind = 6;
        titleStr = 18;
        menuTop = 0;
        menuSel = 0;
        menuCount = 2;
        visibleRows = 2;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        menuItems = GameData.rangeMenuItems;
        state = 10;
    }

    /**
     * Hole list for range 0 (holes 0..8) or 1 (9..17): columns 0 and 1 hold the hole index, x is
     * 18 or 23, y is 13 + 9 * i, and align 130 has the left-align bit 2 set.
     */
    public final void showLevelMenu(int range) {
        menuKind = 7;
        titleStr = 104;
        menuTop = 0;
        menuSel = 0;
        menuCount = 9;
        visibleRows = 6;
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        for (int i = 0; i < 9; i++) {
            levelMenu[i][0] = i + range * 9;
            levelMenu[i][1] = i + range * 9;
            if (range == 0) {
                levelMenu[i][2] = 18;
            } else {
                levelMenu[i][2] = 23;
            }
            levelMenu[i][3] = 13 + 9 * i;
            levelMenu[i][4] = 130;
        }
        menuItems = levelMenu;
        state = 11;
    }

    /**
     * Builds the statistics text in textBuffer: a leading break, then games played, holes in one,
     * best result and under-par count, each after its label with blank lines between. Uses the box
     * layout when paused.
     */
    public final void showStatistics() {
        menuKind = 16;
        textBuffer[0] = 96;
        int pos = copyString(strings[62], 1);
        pos = copyString(" ".getBytes(), pos);
        pos = formatInt(textBuffer, playCount, pos);
        textBuffer[pos++] = 96;
        textBuffer[pos++] = 96;
        pos = copyString(strings[63], pos);
        pos = copyString(" ".getBytes(), pos);
        pos = formatInt(textBuffer, holeInOneCount, pos);
        textBuffer[pos++] = 96;
        textBuffer[pos++] = 96;
        pos = copyString(strings[65], pos);
        pos = copyString(" ".getBytes(), pos);
        if (bestTotal >= 200) {
            pos = copyString(strings[116], pos);
        } else {
            pos = formatInt(textBuffer, bestTotal, pos);
        }
        textBuffer[pos++] = 96;
        textBuffer[pos++] = 96;
        pos = copyString(strings[66], pos);
        pos = copyString(" ".getBytes(), pos);
        formatInt(textBuffer, underParCount, pos);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 9;
        }
        titleStr = 3;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 67;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        state = 12;
    }

    /**
     * Help list in state 13.
     */
    public final void showHelpMenu() {
        menuKind = 9;
        titleStr = 5;
        menuTop = 0;
        menuSel = 0;
        menuCount = 2;
        visibleRows = 2;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        menuItems = GameData.helpMenuItems;
        state = 13;
    }

    /**
     * Intro or rules text. When showingMsg is set it saves the play view first, so handleInfoKey
     * can restore it, and uses string 11; otherwise string 82.
     */
    public final void showMessage(int nextState) {
        if (showingMsg) {
            copyString(strings[11], 0);
        } else {
            copyString(strings[82], 0);
        }
        menuKind = 10;
        if (!inPause && !showingMsg) {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        } else {
            if (showingMsg) {
                savedViewX = viewX;
                savedViewY = viewY;
                savedViewW = viewW;
                savedViewH = viewH;
            }
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        }
        titleStr = 81;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        state = nextState;
    }

    /**
     * Instructions (string 10) as a scrollable text screen.
     */
    public final void showInstructions() {
        menuKind = 10;
        copyString(strings[10], 0);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        titleStr = 2;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(15, 15);
    }

    /**
     * Credits (string 86) as a scrollable text screen.
     */
    public final void showCredits() {
        menuKind = 10;
        copyString(strings[86], 0);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        titleStr = 85;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(16, 16);
    }

    /**
     * String 115 followed by the MIDlet-Version attribute, then string 86.
     */
    public final void showVersionScreen() {
        menuKind = 16;
        String version = midlet.getAppProperty("MIDlet-Version");
        int pos = copyString(strings[115], 0);
        pos = copyString(version.getBytes(), pos);
        copyString(strings[86], pos);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        titleStr = 85;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(17, 17);
    }

    /**
     * Shows notice textId (title 31 for notice 23, 108 otherwise) and records it for
     * handleMessageKey.
     */
    public final void showNotice(int textId) {
        this.messageId = textId;
        menuKind = 11;
        copyString(strings[textId], 0);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        if (textId == 23) {
            titleStr = 31;
        } else {
            titleStr = 108;
        }
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(21, 21);
    }

    /**
     * Yes/no question: choices 1, 2, 4, 5, 6 and 7 show texts 44, 45, 47, 48, 92 and 46; subState
     * keeps the choice for handleConfirmKey.
     */
    public final void showChoice(int choice) {
        menuKind = 12;
        int textId = 44;
        switch (choice) {
            case 1:
                textId = 44;
                break;
            case 2:
                textId = 45;
                break;
            case 4:
                textId = 47;
                break;
            case 5:
                textId = 48;
                break;
            case 6:
                textId = 92;
                break;
            case 7:
                textId = 46;
                break;
            default:
                break;
        }
        copyString(strings[textId], 0);
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        titleStr = 43;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 37;
        rightSoftKey = 38;
        subState = 0;
        keyRepeat = 0;
        subState = choice;
        setState(18, 18);
    }

    /**
     * Notice after a reset: string 49 for statistics, 93 for the career; statsReset tells
     * handleStatsKey where to return.
     */
    public final void showResetNotice(boolean statsReset) {
        this.statsReset = statsReset;
        menuKind = 13;
        if (this.statsReset) {
            copyString(strings[49], 0);
        } else {
            copyString(strings[93], 0);
        }
        if (inPause) {
            viewX = 4;
            viewY = 55;
            viewW = 120;
            viewH = 58;
            menuInset = 6;
        } else {
            viewX = 1;
            viewY = 38;
            viewW = 126;
            viewH = 90;
            menuInset = 10;
        }
        titleStr = 43;
        menuTop = 0;
        menuSel = 0;
        menuCount = wrapText();
        visibleRows = wrapText();
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(19, 19);
    }

    /**
     * List navigation: cancel and confirm go to handleMenuKey unless their label is hidden; up and
     * down (or 2 and 8) move the selection and scroll the 8-row window.
     */
    public final void handleListKey(int key) {
        switch (key) {
            case -7:
                if (leftSoftKey != -1) {
                    handleMenuKey(-7);
                }
                break;
            case -6:
            case -5:
            case 8:
                if (rightSoftKey != -1) {
                    handleMenuKey(-6);
                    return;
                }
                break;
            case 1:
            case 50:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 0;
                    }
                    if (menuSel < menuTop) {
                        menuTop = menuSel;
                        return;
                    }
                }
                break;
            case 6:
            case 56:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel++;
                    if (menuSel == menuCount) {
                        menuSel = menuCount - 1;
                    }
                    if (menuSel >= menuTop + 8) {
                        menuTop++;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Text screen navigation: up and down scroll whole lines; confirm and cancel go to
     * handleMenuKey. FIRE is ignored on confirmation screens (state 18), so only the soft keys
     * answer them.
     */
    public final void handleTextKey(int key) {
        int extra = 0;
        if (!inPause) {
            extra = 1;
        }
        if (showingMsg) {
            extra = 0;
        }
        switch (key) {
            case -7:
                if (leftSoftKey != -1) {
                    handleMenuKey(-7);
                }
                break;
            case 8:
                if (state == 18) {
                    return;
                }
            case -6:
            case -5:
                if (rightSoftKey != -1) {
                    handleMenuKey(-6);
                    return;
                }
                break;
            case 1:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 0;
                        return;
                    }
                }
                break;
            case 6:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel++;
                    if (menuSel + menuInset + extra > menuCount) {
                        menuSel = menuCount - menuInset + extra;
                        if (menuSel < 0) {
                            menuSel = 0;
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Statistics screen: -7 asks to reset them, -6 returns to the main menu, up and down scroll.
     */
    public final void handleStatsTextKey(int key) {
        switch (key) {
            case -7:
                setState(29, 18);
                showChoice(5);
                return;
            case -6:
                setState(29, 3);
                showMainMenu();
                return;
            case 1:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 0;
                        return;
                    }
                }
                break;
            case 6:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel++;
                    if (menuSel + menuInset > menuCount) {
                        menuSel = menuCount - menuInset;
                        if (menuSel < 0) {
                            menuSel = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the pause menu; the play view is saved only on first entry, so returning from nested
     * screens keeps it.
     */
    public final void showPauseMenu() {
        if (!inPause) {
            savedViewX = viewX;
            savedViewY = viewY;
            savedViewW = viewW;
            savedViewH = viewH;
        }
        menuKind = 14;
        menuItems = GameData.pauseMenuItems;
        inPause = true;
        titleStr = 27;
        menuTop = 0;
        menuSel = 0;
        menuCount = 6;
        visibleRows = 6;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        leftSoftKey = 8;
        rightSoftKey = 9;
        subState = 0;
        keyRepeat = 0;
        setState(25, 25);
    }

    /**
     * Score table (state 26) for the holes in holeOrder, scrolled to start three rows above the
     * first unplayed hole; paintScoreTable clamps the window.
     */
    public final void showScores() {
        menuInset = 7;
        int count;
        for (count = 0; count < 18 && holeOrder[count] != -1; count++) {
        }
        titleStr = 29;
        menuTop = 0;
        menuCount = count;
        visibleRows = count;
        if (menuCount > 8) {
            visibleRows = 8;
        }
        int played;
        for (played = 0; played < 18 && holeOrder[played] >= 0 && holeOrder[played] <= 17
                && holeScores[holeOrder[played]] != 0; played++) {
        }
        menuSel = played - 3;
        if (menuSel < 0) {
            menuSel = 0;
        }
        leftSoftKey = -1;
        rightSoftKey = 68;
        subState = 0;
        keyRepeat = 0;
        setState(26, 26);
    }

    /**
     * Score table: confirm returns to pause when opened from there, else moves to the next hole.
     */
    public final void handleScoresKey(int key) {
        switch (key) {
            case -6:
            case 8:
                if (inPause) {
                    setState(29, 25);
                    showPauseMenu();
                    return;
                }
                nextHole();
                break;
            case 1:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 0;
                        return;
                    }
                }
                break;
            case 6:
                keyRepeat++;
                if (keyRepeat <= 3) {
                    menuSel++;
                    if (menuSel + menuInset > menuCount) {
                        menuSel = menuCount - menuInset;
                        if (menuSel < 0) {
                            menuSel = 0;
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the settings and career from record 1 of store "Minig". Returns true only when the
     * store has no records, which makes reset apply defaults.
     */
    public final boolean loadRecord() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("Minig", true)).getNumRecords() == 0) {
                return true;
            }
            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                // Field order must match saveRecord exactly: 5 booleans, 9 ints, 18 hole scores
                // and 3 ints, 125 bytes in all. The second and third booleans are the music flag
                // and the sound flag, restored through setMusicOn and setSoundOn.
                hasSave = in.readBoolean();
                setMusicOn(in.readBoolean());
                setSoundOn(in.readBoolean());
                vibrateOn = in.readBoolean();
                flybyOn = in.readBoolean();
                golferChoice = in.readInt();
                mode = in.readInt();
                playCount = in.readInt();
                holeInOneCount = in.readInt();
                savedStrokes = in.readInt();
                bestTotal = in.readInt();
                underParCount = in.readInt();
                totalStrokesAll = in.readInt();
                currentHole = in.readInt();
                for (int i = 0; i < 18; i++) {
                    careerScores[i] = in.readInt();
                }
                savedX = in.readInt();
                savedY = in.readInt();
                savedFlag = in.readInt();
            } catch (IOException e) {
            }
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes the same 125-byte layout that loadRecord reads, adding record 1 on the first save and
     * overwriting it afterwards. Failures are ignored.
     */
    public final void saveRecord() {
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeBoolean(hasSave);
            out.writeBoolean(isMusicOn());
            out.writeBoolean(isSoundOn());
            out.writeBoolean(vibrateOn);
            out.writeBoolean(flybyOn);
            out.writeInt(golferChoice);
            out.writeInt(mode);
            out.writeInt(playCount);
            out.writeInt(holeInOneCount);
            out.writeInt(savedStrokes);
            out.writeInt(bestTotal);
            out.writeInt(underParCount);
            out.writeInt(totalStrokesAll);
            out.writeInt(currentHole);
            for (int i = 0; i < 18; i++) {
                out.writeInt(careerScores[i]);
            }
            out.writeInt(savedX);
            out.writeInt(savedY);
            out.writeInt(savedFlag);
            // The bytes are taken from the array stream before close.
            byte[] bytes = stream.toByteArray();
            out.close();
            store = RecordStore.openRecordStore("Minig", true);
            if (bytes != null) {
                if (store.getNumRecords() <= 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Vibrates only when vibration is enabled.
     */
    public final void vibrate(int ms) {
        if (vibrateOn) {
            midlet.display.vibrate(ms);
        }
    }

    /**
     * Returns to play (state 24) and leaves pause.
     */
    public final void resumePlay(boolean resume) {
        inPause = false;
        setState(24, 24);
    }

    /**
     * Frees the play images and back buffer and loads the menu background "/sb" into slot 11.
     */
    public final void reloadImages() {
        try {
            backBuffer = null;
            images[2] = null;
            images[4] = null;
            images[5] = null;
            images[6] = null;
            images[7] = null;
            images[8] = null;
            images[9] = null;
            images[10] = null;
            images[14] = null;
            images[15] = null;
            images[16] = null;
            images[17] = null;
            images[18] = null;
            images[3] = null;
            images[20] = null;
            images[11] = null;
            System.gc();
            images[11] = Image.createImage("/sb");
            System.gc();
            return;
        } catch (Exception e) {
            System.out.println("ex");
            return;
        }
    }

    /**
     * Title screen (state 0), timed from now.
     */
    public final void startSplash() {
        splashStart = System.currentTimeMillis();
        setState(0, 0);
    }

    /**
     * Loading screen (state 2), timed from now.
     */
    public final void showSplash() {
        splashCount = 0;
        splashStart = System.currentTimeMillis();
        setState(2, 2);
    }

    public final void onSplashDone() {
        showMenu();
    }

    /**
     * Sets the count so the loading screen ends at its next 1.5 s step.
     */
    public final void endSplash() {
        splashCount = 3;
    }

    /**
     * Swaps the loading image for the title image "/t" and starts the title screen.
     */
    public final void showTitle() {
        setState(29, 0);
        try {
            images[13] = null;
            System.gc();
            images[11] = Image.createImage("/t");
            System.gc();
        } catch (Exception e) {
        }
        startSplash();
    }

    /**
     * Loads the menu background and opens the main menu.
     */
    public final void showMenu() {
        setState(29, 3);
        try {
            images[11] = null;
            System.gc();
            images[11] = Image.createImage("/sb");
            System.gc();
        } catch (Exception e) {
        }
        showMainMenu();
    }

    /**
     * The title stays 5 s unless a key ends it.
     */
    public final void drawSplash(Graphics graphics) {
        graphics.drawImage(images[11], 0, 0, 20);
        if (System.currentTimeMillis() - splashStart > 5000L) {
            showMenu();
        }
    }

    /**
     * The loading image stays for four 1.5 s steps, 6 s in all, unless a key cuts it short.
     */
    public final void drawLoading(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(images[13], 0, 47, 20);
        if (System.currentTimeMillis() - splashStart > 1500L) {
            if (++splashCount > 3) {
                showTitle();
                return;
            }
            splashStart = System.currentTimeMillis();
        }
    }

    /**
     * Any Throwable while painting is caught, so a failed frame is just skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            paintState(graphics);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Paints by screen state: play, title, loading, lists, text screens or the score table.
     */
    public final void paintState(Graphics graphics) {
        if (state == 24) {
            paintGame(graphics);
            return;
        }
        switch (state) {
            case 0:
                drawSplash(graphics);
                return;
            case 2:
                drawLoading(graphics);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 13:
            case 25:
                paintList(graphics);
                return;
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 28:
            case 30:
                paintTextScreen(graphics);
                return;
            case 26:
                paintScoreTable(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Music and sound effects both go through MusicPlayer.play, with -1, 1 for music and 1, 0 for
     * effects.
     */
    public final void playMusic(int track) {
        MusicPlayer.play(track, -1, 1);
    }

    public final void playSound(int sfx) {
        MusicPlayer.play(sfx, 1, 0);
    }

    /**
     * The music flag gates playMusic and the sound flag playSound. Vibration is the vibrateOn
     * field.
     */
    public static final void setSoundOn(boolean on) {
        MusicPlayer.setSoundEnabled(on);
    }

    public static final boolean isSoundOn() {
        return MusicPlayer.isSoundEnabled();
    }

    public static final void setMusicOn(boolean on) {
        MusicPlayer.setMusicEnabled(on);
    }

    public static final boolean isMusicOn() {
        return MusicPlayer.isMusicEnabled();
    }

    /**
     * Little-endian 32-bit int; the reads run left to right, low byte first. An exception gives 0.
     */
    private int readInt32(InputStream stream) {
        try {
            return stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads resource "/" + hole index: 256 bytes of mapTile, 256 of mapFlags, 16 of linkData, 16
     * objects of 5 bytes (x and y little-endian, kind), the fly-by count and 6 path bytes, five
     * physics ints, animLen, one int read past and the four view bounds. It also finds the tee and
     * builds the hazards table and camera stops. Any exception stops loading where it happened.
     */
    private void loadHoleData(int holeIndex) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + holeIndex);
            in.read(mapTile, 0, 256);
            in.read(mapFlags, 0, 256);
            // the tee is the first run of tile 15 in the map
            int teeStart;
            for (teeStart = 0; (mapTile[teeStart] & 0x3f) != 15; teeStart++) {
            }
            int teeEnd;
            for (teeEnd = teeStart + 1; (mapTile[teeEnd] & 0x3f) == 15; teeEnd++) {
            }
            // Tee at the middle of the run: y at the row centre, x at the run's start plus half
            // its length. Example: tiles 3..5 give 48 + 24 = 72 pixels.
            teeY = (teeStart & 0xf0) + 8 << 16;
            int endCol = teeEnd & 0xf;
            int startCol = teeStart & 0xf;
            int span = endCol - startCol;
            int halfSpan = span * 8;
            teeX = halfSpan + startCol * 16 << 16;
            in.read(linkData, 0, 16);
            // First pass counts areas: each linked record with nonzero column and row, and each
            // object whose sprite has flag 0x10.
            hazardCount = 0;
            for (int i = 0; i < 4; i++) {
                if (linkData[i * 4] != 0 && linkData[i * 4 + 1] != 0) {
                    hazardCount++;
                }
            }
            for (int i = 0; i < 16; i++) {
                int lowX = in.read();
                int highX = in.read();
                objectData[i * 3 + 0] = (short) (highX << 8 | lowX);
                int lowY = in.read();
                int highY = in.read();
                objectData[i * 3 + 1] = (short) (highY << 8 | lowY);
                int kind = in.read();
                objectData[i * 3 + 2] = (short) kind;
                if ((kind & 0x1f) != 31 && (spriteInfo[(kind & 0x1f) << 2] & 0x10) != 0) {
                    hazardCount++;
                }
            }
            // Second pass fills the table in the same order, linked records first, so the array is
            // exactly full.
            hazards = null;
            System.gc();
            hazards = new short[hazardCount * 5];
            int hz = 0;
            for (int i = 0; i < 4; i++) {
                if (linkData[i * 4] != 0 && linkData[i * 4 + 1] != 0) {
                    // Linked records take four GameData.linkOffsets entries, chosen by the high
                    // nibble of byte 2, and type 32 + record index.
                    int offset = linkData[i * 4 + 2] >> 4 << 2;
                    hazards[hz++] = (short) (linkData[i * 4] * 16 + GameData.linkOffsets[offset++]);
                    hazards[hz++] = (short) (linkData[i * 4 + 1] * 16 + GameData.linkOffsets[offset++]);
                    hazards[hz++] = GameData.linkOffsets[offset++];
                    hazards[hz++] = GameData.linkOffsets[offset];
                    hazards[hz++] = (short) (i | 0x20);
                }
            }
            for (int i = 0; i < 16; i++) {
                if ((objectData[i * 3 + 2] & 0x1f) != 31) {
                    int info = objectData[i * 3 + 2] & 0x1f;
                    if ((spriteInfo[info << 2] & 0x10) != 0) {
                        hazards[hz] = objectData[i * 3];
                        hazards[hz + 1] = objectData[i * 3 + 1];
                        hazards[hz + 2] = spriteInfo[(info << 2) + 1];
                        hazards[hz + 3] = spriteInfo[(info << 2) + 2];
                        // Area type 2 shrinks by 3 pixels on each side horizontally and by 7 at
                        // the top and 5 at the bottom; type 0 grows by 2 on every side.
                        hazards[hz + 4] = (short) (spriteInfo[(info << 2) + 3] >> 4);
                        if (hazards[hz + 4] == 2) {
                            hazards[hz] += 3;
                            hazards[hz + 1] += 7;
                            hazards[hz + 2] -= 6;
                            hazards[hz + 3] -= 12;
                        } else if (hazards[hz + 4] == 0) {
                            hazards[hz] -= 2;
                            hazards[hz + 1] -= 2;
                            hazards[hz + 2] += 4;
                            hazards[hz + 3] += 4;
                        }
                        hz += 5;
                    }
                }
            }
            // convert sizes into right/bottom edges
            for (int i = 0; i < hazardCount; i++) {
                hazards[i * 5 + 2] += hazards[i * 5];
                hazards[i * 5 + 3] += hazards[i * 5 + 1];
            }
            flybyPoints = in.read() & 0xf;
            for (int i = 0; i < 6; i++) {
                int packed = in.read();
                pathX[i] = ((packed & 0xf) << 4) + 8 - 64;
                pathY[i] = (packed & 0xf0) + 8 - 80;
            }
            powerBase = readInt32(in);
            friction = readInt32(in);
            restitution = readInt32(in);
            swingMax = readInt32(in);
            swingMin = readInt32(in);
            animLen = in.read();
            readInt32(in);
            minX = in.read();
            minY = in.read() - 8;
            maxX = in.read();
            maxY = in.read() - 8;
            int stop = 0;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    cameraStops[stop++] = (minX + col * ((maxX - minX - 128) / 2)) / 4;
                    cameraStops[stop++] = (minY + row * ((maxY - minY - 134) / 2)) / 4;
                }
            }
            animTime = 0;
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void startGame() {
        twoPlayer = false;
        resetScores();
        gameMode = 1;
        loadLevel();
    }

    public final void recordHoleScore() {
        careerScores[currentHole] = strokes;
        hasSave = true;
        currentHole++;
        savedStrokes = 0;
        if (currentHole >= 18) {
            currentHole = 0;
            int sumPar = 0;
            int sumScore = 0;
            for (int i = 0; i < 18; i++) {
                sumPar += holePars[i];
                sumScore += careerScores[i];
            }
            if (sumScore - sumPar < bestTotal) {
                bestTotal = sumScore - sumPar;
            }
            saveRecord();
            if (sumScore < sumPar) {
                showNotice(109);
            } else if (sumScore == sumPar) {
                showNotice(110);
            } else {
                showNotice(111);
            }
            return;
        }
        holeNo = currentHole;
        saveRecord();
        loadLevel();
    }

    public final void resetScores() {
        totalStrokesAll = 0;
        currentHole = 0;
        savedStrokes = 0;
        hasSave = true;
        for (int i = 0; i < 18; i++) {
            careerScores[i] = 0;
            holeOrder[i] = i;
            holeScores[i] = 0;
            holeScores2[i] = 0;
        }
        mode = 0;
        holeNo = 0;
        saveRecord();
    }

    public final void showHoleResult(int result) {
        this.resultKind = result;
        copyString(strings[53], 0);
        leftSoftKey = -1;
        rightSoftKey = 68;
        menuCount = wrapText();
        visibleRows = wrapText();
        images[2] = null;
        System.gc();
        try {
            images[2] = Image.createImage("/h1");
        } catch (Exception e) {
        }
        setState(30, 30);
        playSound(5);
    }

    public final void handleResult(int key) {
        if (key == -6 || key == 8) {
            if (resultKind != -1) {
                ballState = 9;
                restoreState();
                try {
                    images[2] = null;
                    System.gc();
                    if (resultKind == 1) {
                        if (golfer != 1) {
                            images[2] = Image.createImage("/pm");
                        } else {
                            images[2] = Image.createImage("/pf");
                        }
                    } else if (golfer != 1) {
                        images[2] = Image.createImage("/pf");
                    } else {
                        images[2] = Image.createImage("/pm");
                    }
                } catch (Exception e) {
                }
                state = 24;
                return;
            }
            showScores();
        }
    }

    public final void clearHoleScores() {
        for (int i = 0; i < 18; i++) {
            holeScores[i] = 0;
            holeScores2[i] = 0;
        }
    }

    /**
     * A pause from hideNotify becomes a pending resume that run() acts on 2 s later. The tick
     * chain that start() began keeps running while hidden, so showing starts no other.
     */
    public final void showNotify() {
        if (paused) {
            resumePending = true;
            pausedAt = System.currentTimeMillis();
        }
        hidden = false;
    }

    public final void hideNotify() {
        hidden = true;
        resumePending = false;
        if (!paused) {
            pauseGame();
            paused = true;
        }
    }

    public final void pauseGame() {
        while (MusicPlayer.busy) {
            Thread.yield();
        }
        MusicPlayer.stopCurrent();
        if (state == 24) {
            savedBallState = ballState;
            ballState = 90;
            setState(29, 25);
            showPauseMenu();
        }
    }

    public final void resumeGame() {
        if (state == 24) {
            savedBallState = ballState;
            ballState = 90;
            setState(29, 25);
            showPauseMenu();
        }
    }
}
