/*
 * Runs per-frame gameplay for a level. Sprites and pickups are checked against a shared hero and a
 * shared current object. The camera eases toward a target inside clamped bounds, and a moving
 * object is pushed out of the others it overlaps. Most game-wide state is in static fields shared
 * by every instance, such as score, coins, items, cycle, mode and gate, while instance fields hold
 * positions, bounds and script state. Each position is kept both as whole pixels (posX/posY) and
 * as fixed point with 8 fractional bits (fixedX/fixedY), so code that moves an object must set
 * both.
 *
 * Two jobs share this class. Static methods render text with bitmap fonts, using glyph records of
 * five bytes each held in charData, and they measure that text. Instance methods hold a game
 * object's stats and animation state. readGlyphMap and allocSprites fill the static sprite tables
 * first. readTemplate and readFrames then load an object from a DataInputStream by copying a
 * pooled template and overriding fields. drawAt picks a facing with evaluateState and draws each
 * enabled part of the current frame, looking each part up in spriteData, frameFlagsTable and frameImages.
 *
 * Runs two roles on one class: a scripted sprite and a scrolling menu. As a sprite, setScript
 * picks a row of scripts, and advanceScript then reads one timed entry per tick into baseX/baseY
 * and adds them to the position. beginMove, resetPosition and moveTo seed 8-bit fixed-point motion
 * that step advances, and collidesWith and getCollisionType test hitboxes. Static pool, spriteLocks and
 * refCounts record which frame images are in use so that releaseUnusedImages can drop or reload
 * them. As a menu, text is wrapped into MenuItem rows, and resetSelection and moveSelection keep
 * variant (selected row), scrollStart and facing consistent before updateSoftKeys picks
 * labels and icons.
 *
 * Runs a menu screen and a set of static helpers. The instance side handles key presses on a
 * scrolling list of MenuItem entries and paints it with a title, soft keys and scroll arrows,
 * through the shared GameScreen in display. The sound side is static: detectPlatform must run
 * before loadSounds so soundIds exists, loadSounds then fills soundData and the id map, and
 * playSound keeps at most one Player alive in player. buildRequestUrl turns hashA, hashB, hashC
 * and baseUrl into a signed query string using writeHex and computeChecksum. drawScreen clears
 * thread, which ends the repaint loop in run.
 *
 * Advances one frame of a game with gravity and left-right movement. When the object running
 * update() is not alive it acts as the level controller: it pages on-screen text, runs the script
 * tables, moves the hero, its bullet, the actors, linked items and helper sprites under the rules
 * picked by mode and state, steers the camera and repaints. Each position is held twice, as whole
 * pixels and as 8.8 fixed values, so any step that changes one must rebuild the other. The main
 * game state (hero, bullet, mode, state, input flags) is static and seen by every instance, and
 * each frame ends with a wait that stretches it to about 70 ms.
 *
 * Holds the shared state of one game scene and runs its per-level setup and per-frame drawing.
 * `reset()` clears the transient effects. For modes 1, 3 and 8 it calls `layout()`, which places
 * the hero and camera, restores or starts the level counters, sorts each sprite's and wall's range
 * into min/max form and then restarts the player. `draw()` paints the backdrop, moves every object
 * by the camera offset, then draws the closing black bars and an optional framed text panel. Key
 * events feed `inputFlags` through `setFlag` and `clearFlag`, which, like `draw`, do nothing while
 * `alive` is true.
 *
 * Loads a level from packed resources, builds the sprite groups, the hero, the marker and the
 * camera limits, and also draws the bottom status bar and a progress bar and manages message boxes
 * and the end and reset of a level. Most shared state is static: hero, marker, mode, state,
 * pendingState and gfx are read and written by every method here. loadLevel has to run
 * first. It releases the old sprites, reads the level record field by field in a fixed order,
 * calls loadMap and readSprites for each group, reads the scripts, and then places the hero.
 * showMessage, triggerEnd and resetLevel then act on the arrays it filled.
 *
 * Keeps a wrapping tile map, draws the visible part of it, and tests moving sprites against
 * per-tile flag bits. load reads the map header, run-encoded rows, a tile-to-image table, tile
 * flags and trigger objects from a stream. init then sizes the view from viewWidth and viewHeight.
 * Each frame, scrollTo and drawView bring the view to a pixel scroll position, either through an
 * off-screen ring buffer of tiles or by drawing tiles straight to the screen. The same class also
 * serves as the sprite passed in as sprite to the collision methods, which read its 8.8
 * fixed-point position and speeds and return bit sets describing contacts.
 *
 * Interprets short-array command scripts that move and show entities, change camera and mode
 * values, and raise triggers, and loads a per-language font resource into parallel static glyph
 * tables. runScript steps one script per call, running commands until one sets a nonzero wait, and
 * it shares countdown, fireTarget, inputFlags and the end-script indexes with every other script
 * through static fields. loadFontResource calls selectFontLocale to pick a path and bounds, then
 * readFontData fills the glyph arrays from the stream. Font loading runs again only when the
 * locale gives a different path.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
    /**
     * In mode 8, a hit in state 1 while this is set only sends helpers[1] to script 2 and does not
     * restart the level. In mode 3 it turns off bumpCheck.
     *
     * When true, triggerEnd returns without doing anything. loadLevel clears it for every new
     * level.
     */
    public static boolean invincible;
    /**
     * Maps a level number to the level the "53*" command starts; it has 35 entries, so
     * GameScreen.currentLevel must stay in 0..34 when that command runs.
     */
    public static int[] translate = new int[]{1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Drawing target used by drawProgressBar and drawStatusBar. It must be set before either of
     * them is called.
     */
    public static Graphics gfx;
    public MainMenuScreen screen; // parent canvas
    public boolean alive;
    /**
     * Set from a header byte in load. When true, tiles are kept in the rightIcon image as a ring
     * buffer and only newly exposed edges are redrawn. When false, every visible tile is drawn
     * straight to the screen each frame.
     */
    public boolean buffered;
    /**
     * Map height in tiles, read by load; row numbers wrap by it in drawTile and checkFlag.
     */
    public int rowCount;
    /**
     * Counts update calls. The start-up block waits until it is above 1, which is the third call
     * if it starts at zero.
     */
    public static int frameCount;
    public static int width;
    public static int screenHeight;
    /**
     * Acts as half the screen width: `draw` and `layout` subtract it from `anchor` just as
     * `screenHeight >> 1` is subtracted from `size`, and mode 3 splits the backdrop into two fills
     * of this width.
     */
    public static int cameraX;
    public static int hudRightColumn;
    public static int hudColumns;
    public static int hudRows;
    /**
     * While false, advanceScript returns at once and does not even add baseX/baseY to the
     * position.
     *
     * Set once the start-up block has run; this method never clears it, so the block runs once.
     */
    public boolean dirty;
    public boolean levelDone;
    public static boolean startedFromMenu;
    /**
     * Shared by all instances, unlike the per-object frameIndex and the local frame count inside
     * readFrames.
     *
     * The value shown for score, eased toward it each frame in modes 1, 3 and 8.
     */
    public static int shownScore;
    public static int score;
    /**
     * Decremented by resetLevel. When it drops below zero it is refilled to 3 and the hero is
     * moved back to the saved checkpoint.
     */
    public static int retriesLeft;
    public static int levelFrames;
    public static int pickupCount;
    public static int pickupTotal;
    public static int foeCount;
    public static int foeTotal;
    /**
     * When true, `layout` restores the level counters and `MainMenuScreen.selectedIndex` from
     * `savedScore`..`savedFoes` and `savedSlot` instead of zeroing them; `advance` clears it.
     */
    public static boolean paused;
    public static int savedScore;
    public static int savedFrames;
    public static int savedPickups;
    public static int savedFoes;
    public static int savedSlot;
    public static int targetFrames;
    /**
     * Non-null while a message is showing; the camera-trailing sprite stops moving then, and clearMessage
     * sets it back to null.
     *
     * While non-null a text page is open: scripts pause unless scriptedPage is set, and input pages
     * through it.
     *
     * When non-null, `draw` shows a panel with `lines[lineIndex]` up to `lines[lineIndex +
     * linesShown - 1]`, so `lineIndex + linesShown` must not exceed `lines.length`.
     *
     * Wrapped text of the current message. drawStatusBar treats null as no message, and
     * layoutMessageBox needs it to be non-null.
     */
    public static String[] lines; // text lines
    /**
     * Lines that fit in one message box. loadLevel sets it to 4 for every level.
     */
    public static int linesPerPage;
    /**
     * First visible line, moved in steps of linesPerPage and never below 0.
     */
    public static int lineIndex;
    public static int panelHeight;
    public static int linesShown;
    public static int messageType;
    /**
     * Read position inside rowOffsets; setScript puts it at 6, past the six-short header, and 0
     * together with a null rowOffsets means no script is running.
     */
    public int frameIndex;
    public boolean isStartBit;
    /**
     * Ticks left on the current script entry; advanceScript reads the next entry only when
     * decrementing it reaches exactly -1.
     */
    public int delay;
    public static int panelColor;
    /**
     * Rows read by startScript. Slot 0 above zero marks a row as running, slots 1 to 4 are reset and
     * loaded on start, slot 6 is the value returned and an optional slot 7 selects extra handling.
     *
     * runScript is called once for each row index, in order, every frame that no open page blocks
     * it.
     *
     * `reset` zeroes columns 0 to 2 of every row, so each row needs at least three entries.
     *
     * One short array per script. The first five slots of each are left at zero, and the stored
     * values start at index 5.
     *
     * One array per script index; runScript reads the header words and command stream described
     * below, and writes 0 into word 0 when a script finishes.
     */
    public static short[][] scriptData; // script tables
    /**
     * When set, scripts keep running under an open page, and a finished page does not resume play.
     */
    public static boolean scriptedPage;
    public static boolean busy;
    /**
     * A positive value lets key 0x100 on a page run the script at index fireTarget and close the
     * page.
     *
     * countdown and fireTarget are static, so only one script at a time can hold a pending jump;
     * opcode 14 sets both and runScript clears them.
     */
    public static short countdown;
    public static short fireTarget;
    /**
     * Sprite role: completed passes through the script, compared with header short 0. Menu role:
     * subtracted from posY to get the available height.
     *
     * Map width in tiles, read by load; columns wrap by it.
     */
    public int currentSlot;
    public static int lastHit;
    /**
     * startScriptIndex and basicIndex name the scripts whose last loop calls advance; both
     * are reset to -1 as soon as either one finishes.
     */
    public static int startScriptIndex;
    public static int basicIndex;
    public static int fontIndex;
    public static boolean dying;
    /**
     * Decides whether closing a page, or key 0x10 in delay 101, resumes play.
     */
    public static boolean canRestart;
    public boolean active;
    public boolean exploding;
    public boolean storyMode;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen; `draw` grows or
     * shrinks it a few pixels per frame.
     */
    public static int slideOffset;
    /**
     * Picks the movement model: 1 and 8 share the platform code, 3 has its own, and any other
     * value skips it.
     *
     * Chooses the `reset` and `draw` path; only 1, 3 and 8 get scene layout and drawing, and other
     * values draw nothing but the bars and panel.
     */
    public static byte mode;
    /**
     * Holds mode while opcode 10 forces mode to 4, so the value restored later is the one from
     * before the switch.
     */
    public static byte savedMode;
    public static short playerType;
    /**
     * Player sprite, shared by all code through this static field. releaseSprites clears it, so
     * loadLevel builds a new one whenever mode is not 0.
     */
    public static Form hero; // main actor
    /**
     * Hero control scheme inside a mode. When a page closes, values from 10 to 65 other than 13
     * drop by 10.
     *
     * showMessage raises values below 10 by 10, triggerEnd sets it to 13, and resetLevel puts it
     * back to 0.
     */
    public static int state;
    public static int respawnTimer;
    /**
     * The actionId whose script the hero is running. The value 10 marks a timed sequence that ends
     * in resetLevel.
     */
    public static int pendingState;
    /**
     * Frames since pendingState last changed, or the counter for the sequence under pendingState
     * 10.
     */
    public static int stateTimer;
    /**
     * On the controller it holds the hero's flags from moveSprite: 2 allows a jump, 4 and 8 are
     * side contacts, 16 ends the run. On an item, a positive value is the 1-based index of its
     * linked item.
     */
    public byte collisionFlags2;
    /**
     * Sprite role: row of frameTable in use. Menu role: index of the selected row, -1 when none.
     *
     * variant, scrollStart and facing together hold a checkpoint. restorePlayer writes them and
     * resetLevel reads them back once the retries run out.
     */
    public int variant;
    public int scrollStart;
    /**
     * Sprite role: facing, 1 or 3, or -1 for unset, in which case scrollStart is read instead.
     * Menu role: number of rows that fit from scrollStart.
     *
     * Set to 1 by the right key and 3 by the left key. The bullet, helpers and camera look-ahead
     * follow it.
     */
    public int facing;
    public static short bulletType;
    /**
     * The object tested against sprites in checkInteraction and checkTrigger; most hits hide it.
     */
    public static Form bullet;
    public byte hitFlag;
    public static int bulletSpeed; // speed
    public static byte maxHitCount;
    public static byte hitCount;
    public static byte hitRange;
    /**
     * Stepped by the "66*" command and passed to applyAction as the action kind for hits by
     * current.
     */
    public static int cycle;
    /**
     * A shot needs a value above -1, and the bullet jump needs exactly 1.
     */
    public static int bulletTimer;
    public Form[] sprites;
    public Form[] blocks;
    public static byte rangeMargin;
    /**
     * Path values read by loadLevel, each already multiplied by 16.
     */
    public static int[] pathPoints;
    public Form[] actors;
    /**
     * Object whose moveSprite, slide, hitCheck, bumpCheck, fallStep and triggerObjects do the
     * collision work.
     */
    public Form map;
    /**
     * Whole-pixel position; the code below rebuilds it as fixedX >> 8 and fixedY >> 8 after
     * fixed-point moves.
     */
    public int posX;
    public int lastColumn;
    public int posY;
    /**
     * Per-tick offsets that advanceScript adds to posX/posY. In the menu role, baseX above zero
     * overrides the available height, and baseY holds the image index passed to the constructor.
     *
     * On the map instance, baseX and baseY are the largest left column and top row the view may
     * start at. posX and posY, which init sets to 0, are the smallest.
     */
    public int baseX;
    public int baseY;
    public int bottomIcon;
    public int flags;
    public int viewWidth;
    /**
     * Left clamp for the hero in modes 1 and 8 (minus cameraX plus 8). baseX plays this role in
     * mode 3.
     */
    public int rightBound;
    public int viewHeight;
    /**
     * Right clamp for the hero, and part of the bullet's horizontal limit together with cameraX.
     *
     * Left column of the view, with maxY as its top row. init sets it far negative so the next
     * scrollTo always redraws everything.
     */
    public int frameAttrV;
    public int maxY;
    /**
     * Camera goals set each frame just before updateCamera runs.
     *
     * Ring-buffer origin: the buffer column and row that currently hold the view's left column and
     * top row. drawTile offsets by them and drawView splits the image at them.
     */
    public int targetX;
    public int targetY;
    /**
     * Set to 9 normally, or 28 on a frame when the hero had to be clamped near the view edge.
     */
    public int cameraStep;
    /**
     * viewRows and cameraStep are the rows and columns of tiles the view covers. init sets each to
     * one more than fits on screen, capped at the map size.
     */
    public int viewRows;
    public int anchor;
    public int cameraY;
    /**
     * For the hero, the script id picked from its motion. For actors, a negative value marks a
     * dead one stored as -(id + 1).
     */
    public int actionId;
    public int speed;
    /**
     * Index of the running script, set by setScript and reset to -1 when a script ends without a
     * follow-up.
     *
     * Means different things by object: bullet kind (0 moving, 1 animating), actor flags (bit 0
     * exempts physics), item switch state, and the period of phaseOffset on the controller.
     */
    public int defaultValue;
    public int instanceId;
    public int animStep;
    /**
     * Fixed-point copies of posX/posY with 8 fractional bits: fixedX == posX << 8 whenever code
     * here moves an object.
     *
     * Position times 256; step shifts it right by 8 to get posX/posY.
     */
    public int fixedX; // 8.8 fixed point
    public int fixedY; // 8.8 fixed point
    /**
     * Per-step x increment in 1/256 pixel; velocity is the y increment.
     *
     * Horizontal step in 8.8 units, signed by direction. It is backed out of fixedX when a move in
     * state 1 hits. For example, 1843 is about 7.2 pixels.
     */
    public int speedX;
    /**
     * Vertical speed in fixed-point units; negative is upward, since a stomp puts the hero above
     * the sprite and sets this negative.
     *
     * Vertical speed in 8.8 units, where negative moves up. For example, a jump sets -3003.
     */
    public int velocity;
    public int halfWidth;
    /**
     * Set to -1 when the frame's byte 4 is above zero, which makes collidesWith return false whenever
     * this sprite is the other argument.
     */
    public int halfHeight;
    public int offsetX;
    public int scale;
    public int phaseOffset;
    public int offset;
    public Form[] items;
    public Form[] boxes;
    public Form[] walls;
    public int[] objects;
    public Form[] enemies;
    /**
     * Packed enemy spawns, one int each, with the template index, x and y decoded in loadLevel.
     *
     * Sheet image index minus 2 for each tile id of 3 or more, stored at id - 3.
     */
    public int[] spawnData;
    public Form[] helpers;
    public Form[] deathSprites;
    public Form[] effects;
    public Form[] endSprites;
    /**
     * Frames left in the current phase of the death sequence in states 10 to 12.
     */
    public static byte deathTimer;
    public Form cursor;
    public static byte sfxId;
    public static int pendingMessageId;
    public static int pendingMessageParam;
    /**
     * OR of the flag bytes of every tile probed by checkFlag since a caller last cleared it.
     */
    public static int collisionFlags;
    /**
     * Frames left for delay 100. It reads -1 once that wait ends.
     */
    public static int messageHold;
    /**
     * Key bits for this frame. The code clears bits as it consumes them, so later sections see
     * only what is left.
     *
     * Bitmask of held keys, built from `keyToMask` values; cleared whenever play is suspended,
     * resumed or the level advances.
     */
    public static int inputFlags;
    /**
     * Copy of this frame's keys taken before text handling. triggerObjects reads bit 0x10 from it.
     */
    public static int inputLatch;
    public static long sleepTime;
    public long partMask;
    public static Graphics textGraphics;
    public static int glyphCount;
    public static Image[] glyphImages;
    /**
     * Per-glyph run lengths; readFontData steps both its loops by these values, so one stream
     * record covers a whole run of glyph slots.
     */
    public static short[] glyphRuns;
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    public static int upperCount;
    public static int lowerCount;
    public static int totalCount;
    /**
     * accentedChars, accentBases and accentMarks are parallel arrays: an entry in accentedChars maps to a base
     * letter in accentBases and an accent mark number in accentMarks.
     */
    public static char[] accentedChars;
    public static char[] accentBases;
    public static byte[] accentMarks;
    public static char[][] charNames;
    public static byte[] widths;
    public static byte[] heights;
    public static byte[] advances;
    public static byte[] baselines;
    public static byte[] kernings;
    /**
     * One array per font of glyph records, five bytes each. The last ten records hold accent
     * marks, and record n-1 also supplies the height used for vertical anchoring.
     */
    public static byte[][] charData;
    public static boolean[] capsFonts;
    public static boolean[] boldFlags;
    public static byte[] spaceWidths;
    public static byte[] letterSpacings;
    /**
     * Path of the loaded font; selectFontLocale compares against it to decide whether a reload is
     * needed.
     */
    public static String fontPath;
    /**
     * Reused on every drawText call and enlarged only when a string is longer than it, so no array
     * is allocated for short strings.
     */
    public static char[] charBuffer;
    public static Image[] frameImages;
    /**
     * Low 7 bits give the image count of a slot, and bit 128 means the slot also uses the next
     * resource, doubling the count.
     */
    public static short[] frameFlagsTable;
    public static boolean[] loaded;
    /**
     * Number of sprite frame entries currently using each image slot; releaseUnusedImages frees
     * slots at 0 and reloads slots above 0.
     */
    public static int[] refCounts;
    /**
     * Animation tracks read by readFrames: slot 0 is a byte, slot 1 the track type, slot 2 a byte,
     * slot 3 starts at Short.MAX_VALUE, and key data begins at slot 6.
     *
     * Each row starts with six header shorts: [0] pass count, [1] entry mode, [2] end action in
     * the low byte. Timed entries follow.
     */
    public short[][] scripts;
    /**
     * Start of each map row inside buffer.
     */
    public short[] rowOffsets;
    public short frameX;
    public short frameY;
    /**
     * On an item, nonzero when it was hit this frame; it is cleared every frame. On a helper with
     * actionId 3, the index into sprites.
     */
    public byte contactId;
    public byte initialFlags;
    public byte jumpTarget;
    /**
     * Each frame is a five-byte header, with byte 0 as the frame type, followed by four bytes per
     * part: x, y and a 16-bit sprite index.
     *
     * Per variant: byte 0 is a mirror flag, bytes 1 to 4 the left, top, right and bottom edges,
     * then 4-byte entries whose last two bytes are a big-endian sprite id.
     */
    public byte[][] frameTable;
    /**
     * Optional per-frame part masks; drawAt uses frameOffsets[variant][animStep] in place
     * of partMask when animStep is not negative.
     */
    public int[][] frameOffsets;
    /**
     * Five bytes per sprite: source x, source y, width, height and image id, where the id indexes
     * frameFlags and sprites.
     *
     * Five bytes per sprite id; byte 4 is the image slot that refCounts tracks.
     */
    public static byte[] spriteData;
    /**
     * Templates that readTemplate copies from, indexed by the first byte of each record.
     */
    public static Form[] pool;
    /**
     * Per pool slot lock count; lock and startAnimation only count images on the 0 to 1
     * transition, so repeated calls do not add twice.
     */
    public static int[] spriteLocks;
    /**
     * A per-object counter: hero timer, helper lifetime, actor respawn delay, or an item's
     * remembered press.
     */
    public short duration;
    public static Thread thread;
    public GameScreen listener;
    public static GameScreen display;
    public MenuItem closeItem;
    public MenuItem backItem;
    public String leftLabel;
    public String rightLabel;
    /**
     * leftIcon is the sheet that drawTile copies cells from; rightIcon is the ring-buffer image
     * that drawView puts on screen.
     */
    public Image leftIcon;
    public Image rightIcon;
    /**
     * Holds MenuItem entries; drawScreen casts each element to MenuItem.
     */
    public Vector menuItems;
    public MenuItem focusItem;
    /** The row that was focused when the game took over the screen; cleared on entering play. */
    public static MenuItem activeItem;
    public static char[] separators;
    public static final Form playerListener;
    public static int[] soundIds;
    public static boolean isSonyW910;
    public static boolean isSonyZ750;
    public static Object[] soundData;
    public static final String[] mediaTypes;
    public static Player player;
    /**
     * volatile because playSound and releasePlayer read and reset it and it may be touched off
     * the paint thread. It holds the mapped index of the sound last started, or -1.
     */
    public static volatile int playingSound;
    public static long elapsed;
    // -------------------------------------------------------------------------
    // RNG and misc utilities
    // -------------------------------------------------------------------------

    public static long randomSeed;
    public static long startMillis;
    public static long installTime;
    public static int firstKeyTime;
    public static int randomValue;
    public static String baseUrl;
    /**
     * Pixel-to-tile shift used by drawing, scrolling and init. It must equal log2 of tileSize,
     * because the collision code divides by tileSize instead.
     */
    public static int shift;
    /**
     * Pixel size of one tile. It is used to turn tile coordinates from the level record into pixel
     * positions.
     *
     * Forced to 16 by load.
     */
    public static int tileSize;
    /**
     * Run-encoded rows of the map, indexed through rowOffsets.
     */
    public byte[] buffer;
    /**
     * Flag byte for each tile id. Bits 1, 4 and 32 are the ones tested by the collision methods.
     */
    public byte[] tileFlags;
    public byte[] objectFlags;
    public Graphics graphics;
    /**
     * X used instead of hero.posX when applyPlayerState is called with true.
     */
    public static int altStartX;

    /**
     * Clears message state; -1 in panelHeight and linesShown stands for no panel.
     */
    private static void clearMessage() {
        lines = null;
        lineIndex = 0;
        panelHeight = -1;
        linesShown = -1;
        dying = false;
    }

    // Handles a typed command code.
    public void handleCommand(String command) {
        if (command.equals("66*")) {
            // cycle counts up and wraps from 3 to -1, so starting at 0 it goes 1, 2, 3, -1, 0;
            // bulletTimer stays one below it.
            ++cycle;
            if (cycle > 3) {
                cycle = -1;
            }

            bulletTimer = cycle - 1;
            if (bulletTimer > 2) {
                bulletTimer = 0;
                return;
            }
        } else if (command.equals("44*")) {
            // Toggles the static invincible flag on each "44*".
            if (!invincible) {
                invincible = true;
                return;
            }

            invincible = false;
            return;
        } else if (!command.equals("74*")) {
            if (command.equals("51*")) {
                this.advance(true);
                return;
            }

            // Restarts the level that translate maps the current level to, with alive set, mode -1
            // and inputFlags cleared.
            if (command.equals("53*")) {
                this.alive = true;
                mode = -1;
                this.startLevel(translate[GameScreen.currentLevel], false);
                inputFlags = 0;
                return;
            }

            // Sets both collected counts to their totals, the level time to 1 and the retries to 3.
            if (command.equals("52*")) {
                pickupCount = pickupTotal;
                foeCount = foeTotal;
                levelFrames = 1;
                retriesLeft = 3;
                return;
            }
        }

    }

    private void startCurrentLevel() {
        this.startLevel(GameScreen.currentLevel, true);
    }

    private static void resetPlayer() {
        hero.baseX = 0;
        hero.speedX = 0;
        hero.baseY = 0;
        hero.velocity = 0;
    }

    /**
     * Fires the target's next script step when its actionId shares a bit with mask. A negative
     * direction always fires. Otherwise defaultValue must equal anchor + ((1 - direction) << 1):
     * direction 1 needs anchor, direction 0 needs anchor + 2. Each firing also hides bullet and
     * returns true.
     */
    private static boolean checkTrigger(Form[] list, int index, int direction, int mask) {
        Form target = list[index];
        if ((target.actionId & mask) != 0) {
            if (direction < 0) {
                target.setScript(++target.defaultValue);
                target.advanceScript();
                bullet.setVisible(false);
                return true;
            }

            if (target.defaultValue == target.anchor + (1 - direction << 1)) {
                target.setScript(++target.defaultValue);
                target.advanceScript();
                bullet.setVisible(false);
                return true;
            }
        }

        return false;
    }

    public static void advanceFlow() {
        // Only moves bullet from script 0 to script 1, so calling it again once bullet has left
        // script 0 does nothing.
        if (bullet.alive && bullet.defaultValue == 0) {
            bullet.setScript(1);
            bullet.advanceScript();
        }

    }

    /**
     * Updates each present sprite whose x lies within range (scaled by 16 px) of the camera; any
     * other sprite is only marked inactive. active follows isNear with a 16 px margin.
     */
    private void updateSprites() {
        for(int index = 0; index < this.sprites.length; ++index) {
            Form sprite = this.sprites[index];
            if (sprite.alive && this.isInRange(sprite, rangeMargin)) {
                sprite.advanceScript();
                if (this.isNear(sprite, 1)) {
                    sprite.active = true;
                } else {
                    sprite.active = false;
                }

                int speedScaled;
                int dir;
                // How far defaultValue is past anchor selects the sprite's phase. Phase 0 dispatches
                // on actionId, and every one of those cases ends in continue, so it never falls into
                // case 1.
                switch(sprite.defaultValue - sprite.anchor) {
                case 0:
                    switch(sprite.actionId) {
                    case 1:
                        // Chases only when the hero is vertically within the sprite's height, the level
                        // kind is not 10 and the hero is on the side the sprite faces (facing 1 is
                        // right, 3 is left).
                        speedScaled = sprite.bottomIcon * 30;
                        if (hero.posY > sprite.posY - sprite.halfHeight && hero.posY <= sprite.posY && pendingState != 10 && (sprite.facing == 1 && hero.posX > sprite.posX || sprite.facing != 1 && hero.posX < sprite.posX)) {
                            if (hero.posX < sprite.posX) {
                                dir = -1;
                            } else {
                                dir = 1;
                            }

                            if (dir == -1) {
                                sprite.facing = 3;
                            } else {
                                sprite.facing = 1;
                            }

                            // Sets horizontal speed from bottomIcon: for bottomIcon 2, speedScaled is 60,
                            // 60 << 12 = 245760, /100 = 2457, and /16 gives 153 with the sign of dir.
                            sprite.speedX = (Math.abs(speedScaled) << 4 << 8) / 100 * dir / 16;
                        }

                        this.faceCollision(sprite);
                        this.checkInteraction(sprite, index);
                        this.checkStomp(sprite, index);
                        continue;
                    case 7:
                        bounceAtEdge(sprite);
                        this.checkInteraction(sprite, index);
                        if (sprite.collidesWith(hero)) {
                            this.triggerEnd();
                        }
                        continue;
                    case 8:
                        speedScaled = sprite.bottomIcon * 30;
                        // Chases when the hero is between the patrol limits frameAttrV and rightBound
                        // and roughly level with the sprite; for bottomIcon 2 the speed is 2457 / 22 =
                        // 111.
                        if (hero.posY > sprite.posY - sprite.halfHeight && hero.posY <= sprite.posY + hero.halfHeight && pendingState != 10 && hero.posX > sprite.frameAttrV && hero.posX < sprite.rightBound) {
                            if (hero.posX < sprite.posX) {
                                dir = -1;
                            } else {
                                dir = 1;
                            }

                            if (dir == -1) {
                                sprite.facing = 3;
                            } else {
                                sprite.facing = 1;
                            }

                            sprite.speedX = (Math.abs(speedScaled << 4) << 8) / 100 * dir / 22;
                        }

                        bounceAtEdge(sprite);
                        this.checkInteraction(sprite, index);
                        if (sprite.collidesWith(hero)) {
                            this.triggerEnd();
                        }
                        continue;
                    case 10:
                        // Reverses vertical motion only when the sprite is past a limit and still moving
                        // away from it, so it does not flip every frame while outside.
                        if (sprite.posY < sprite.frameAttrV && sprite.velocity < 0 || sprite.posY > sprite.rightBound && sprite.velocity > 0) {
                            sprite.velocity = -sprite.velocity;
                        }

                        sprite.step();
                        this.checkInteraction(sprite, index);
                        if (sprite.collidesWith(hero)) {
                            this.triggerEnd();
                        }
                        continue;
                    case 14:
                        if (sprite.touches(hero)) {
                            this.triggerEnd();
                        }
                        continue;
                    case 99:
                        // trails the camera while no message is shown
                        if (lines == null) {
                            // cameraX works as half the view width (anchor ± cameraX are the view edges).
                            // A sprite left of the view is put 10 px inside it, and the further left it
                            // lags, the larger its catch-up step.
                            if (sprite.posX < this.anchor - cameraX) {
                                sprite.posX = this.anchor - cameraX + 10;
                            } else if (sprite.posX < this.anchor + (cameraX >> 2)) {
                                sprite.posX += 10;
                            } else if (sprite.posX < this.anchor + (cameraX >> 1)) {
                                sprite.posX += 7;
                            } else if (sprite.posX < this.anchor + cameraX) {
                                sprite.posX += 3;
                            } else if (sprite.posX < this.anchor + (cameraX + 16)) {
                                ++sprite.posX;
                            }

                            // Keeps the sprite in a band 48 to 96 px below the view's top, moving it
                            // faster when it is above the view.
                            if (sprite.posY < this.cameraY - (screenHeight >> 1)) {
                                sprite.posY += 8;
                            } else if (sprite.posY < this.cameraY - (screenHeight >> 1) + 48) {
                                sprite.posY += 2;
                            } else if (sprite.posY > this.cameraY - (screenHeight >> 1) + 96) {
                                sprite.posY -= 4;
                            } else if (sprite.posY > this.cameraY - (screenHeight >> 1) + 64) {
                                sprite.posY -= 2;
                            }

                            // Moves the fixed-point position and hit box along with the pixel move, so
                            // later checks see the new place.
                            sprite.fixedX = sprite.posX << 8;
                            sprite.fixedY = sprite.posY << 8;
                            sprite.frameX = (short)(sprite.posX - 16);
                            sprite.frameY = (short)sprite.posY;
                        }
                        continue;
                    default:
                        this.faceCollision(sprite);
                        this.checkInteraction(sprite, index);
                        this.checkStomp(sprite, index);
                        continue;
                    }
                case 1:
                    // In phase 1 the sprite moves only while targetX is negative.
                    if (sprite.targetX < 0) {
                        sprite.step();
                    }
                    break;
                case 2:
                    this.checkStomp(sprite, index);
                    this.checkInteraction(sprite, index);
                    break;
                case 6:
                case 7:
                    this.checkInteraction(sprite, index);
                    this.checkStomp(sprite, index);
                    break;
                case 8:
                    this.checkInteraction(sprite, index);
                    this.checkStomp(sprite, index);
                    break;
                default:
                    break;
                }
            } else {
                sprite.active = false;
            }
        }

    }

    private static void bounceAtEdge(Form sprite) {
        // Turns the sprite when it has passed frameAttrV going left or rightBound going right. Its
        // speed is reset from bottomIcon: for bottomIcon 2, (2 << 12) / 10 = 819, / 22 = 37, signed
        // for the new direction. step() runs whether or not it turned.
        if (sprite.posX < sprite.frameAttrV && sprite.facing == 3 || sprite.posX > sprite.rightBound && sprite.facing == 1) {
            int facedRight;
            if (sprite.facing == 1) {
                facedRight = 1;
            } else {
                facedRight = 0;
            }

            if (facedRight != 0) {
                sprite.facing = 3;
            } else {
                sprite.facing = 1;
            }

            int dir;
            if (facedRight != 0) {
                dir = -1;
            } else {
                dir = 1;
            }

            sprite.speedX = (sprite.bottomIcon << 4 << 8) / 10 * dir / 22;
        }

        sprite.step();
    }

    private void faceCollision(Form sprite) {
        // Either wall bit in mask 12 turns the sprite, and the x where it turned becomes its new
        // patrol limit on that side.
        if ((this.map.wallCheck(sprite) & 12) != 0) {
            int facedRight;
            if (sprite.facing == 1) {
                facedRight = 1;
            } else {
                facedRight = 0;
            }

            if (facedRight != 0) {
                sprite.facing = 3;
            } else {
                sprite.facing = 1;
            }

            int dir;
            if (facedRight != 0) {
                dir = -1;
            } else {
                dir = 1;
            }

            sprite.speedX = (sprite.bottomIcon << 4 << 8) / 10 * dir / 22;
            if (facedRight != 0) {
                sprite.rightBound = sprite.posX;
            } else {
                sprite.frameAttrV = sprite.posX;
            }
        }

        sprite.step();
    }

    private void checkStomp(Form sprite, int index) {
        // state 1 on contact either restarts the current level in mode 8, or starts script 2
        // on helper 1 when that helper is present and on script 0, which also clears state.
        if (sprite.collidesWith(hero)) {
            if (state == 1) {
                if (mode == 8) {
                    this.startCurrentLevel();
                } else if (this.helpers != null && this.helpers.length > 1 && this.helpers[1].alive && this.helpers[1].defaultValue == 0) {
                    this.helpers[1].setScript(2);
                    state = 0;
                }
            }

            // Collision type 4 counts as landing on top: the hero is placed one pixel above the
            // sprite, launched upward and the sprite takes a stomp (action 0). Other contact ends the
            // run unless the sprite is in phase 2.
            if (sprite.getCollisionType(hero) == 4) {
                hero.posY = sprite.posY - sprite.halfHeight - 1;
                hero.fixedY = hero.posY << 8;
                hero.velocity = -2252;
                inputFlags = 0;
                inputLatch = 0;
                this.applyAction(sprite, 0, index);
            } else if (sprite.defaultValue - sprite.anchor != 2) {
                this.triggerEnd();
            }
        }

    }

    /**
     * Applies a hit: action 0 comes from a stomp, any other value is the cycle passed in by
     * checkInteraction. Returns true when the sprite took a scoring or defeating script step.
     */
    private boolean applyAction(Form sprite, int action, int index) {
        boolean result = false;
        switch(action) {
        case 0:
            // collisionFlags2 counts extra hits the sprite can take: with collisionFlags2 1 the first stomp leaves 0 and
            // plays anchor + 4, and the next leaves -1, defeats it and collects it.
            --sprite.collisionFlags2;
            if (sprite.collisionFlags2 >= 0) {
                sprite.setScript(sprite.anchor + 4);
                sprite.advanceScript();
                result = true;
            } else {
                sprite.setScript(sprite.anchor + 1);
                sprite.advanceScript();
                this.collectItem(sprite);
                result = true;
            }
            break;
        case 1:
            switch(sprite.actionId) {
            case 7:
            case 8:
            case 10:
                sprite.setScript(sprite.anchor + 1);
                sprite.advanceScript();
                this.collectItem(sprite);
                result = true;
                break;
            default:
                sprite.setScript(sprite.anchor + 2);
            }
            break;
        case 2:
            switch(sprite.actionId) {
            case 1:
            case 2:
                sprite.setScript(sprite.anchor + 3);
                this.collectItem(sprite);
                if (this.helpers.length > 2) {
                    // helpers[2] is an effect placed at the defeated sprite, with contactId holding the
                    // sprite's list index.
                    Form effect = this.helpers[2];
                    effect.posX = sprite.posX;
                    effect.posY = sprite.posY;
                    effect.contactId = (byte)index;
                    effect.setVisible(true);
                }

                result = true;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 12:
            case 13:
            case 15:
            case 16:
                // These actionIds only advance the bullet object's flow and report no hit.
                advanceFlow();
                result = false;
            case 9:
            case 11:
            case 14:
            default:
                break;
            }
            break;
        case 3:
            sprite.setScript(sprite.anchor + 4);
            this.collectItem(sprite);
            result = true;
            break;
        case 13:
            sprite.setScript(sprite.anchor + 1);
            sprite.advanceScript();
            this.collectItem(sprite);
            result = true;
        }

        // Every path clears contactId, so a hit is never counted twice.
        sprite.contactId = -1;
        return result;
    }

    private void collectItem(Form item) {
        // Resets this object's camera limits: frameAttrV returns to flags and baseX and rightBound
        // to bottomIcon, which also lifts the one-way scroll in updateCamera.
        this.frameAttrV = this.flags;
        this.baseX = this.bottomIcon;
        this.rightBound = this.bottomIcon;
        playSound(11);
        // targetX holds the item's points; it is zeroed after scoring so the same item never scores
        // twice.
        if (item.targetX > 0) {
            score += item.targetX;
            ++foeCount;
            item.targetX = 0;
        }

        // A message is shown only when all three camera values are non-negative; zoom 0 picks style
        // 3, any other value picks 4.
        if (pendingMessageId >= 0 && pendingMessageParam >= 0 && messageHold >= 0) {
            if (messageHold == 0) {
                this.showMessage(1, pendingMessageId, pendingMessageParam, 3);
            } else {
                this.showMessage(1, pendingMessageId, pendingMessageParam, 4);
            }

            pendingMessageId = -1;
            pendingMessageId = -1;
        }

    }

    private void checkInteraction(Form sprite, int index) {
        // Hits from bullet use cycle as the action; bullet stays visible afterwards only when
        // cycle is 2.
        if (bullet.alive && bullet.collidesWith(sprite)) {
            this.applyAction(sprite, cycle, index);
            if (cycle != 2) {
                bullet.setVisible(false);
            }
        }

    }

    private static void advanceState(Form sprite) {
        sprite.setScript(sprite.defaultValue + 1);
        sprite.advanceScript();
        playSound(14);
    }

    private void updateEnemies() {
        // Nothing is collected while the hero's actionId is 10.
        if (hero.actionId != 10) {
            for(int index = 0; index < this.enemies.length; ++index) {
                Form enemy = this.enemies[index];
                if (enemy.alive && this.isInRange(enemy, 1)) {
                    enemy.advanceScript();
                    enemy.active = true;
                    // An even defaultValue means the pickup is still available; collecting it advances
                    // the script by one to an odd value.
                    if ((enemy.defaultValue & 1) == 0) {
                        switch(enemy.actionId) {
                        // Kind 1 adds only score, while the default kind also adds a coin.
                        case 1:
                            if (hero.collidesWith(enemy)) {
                                enemy.setScript(this.enemies[index].defaultValue + 1);
                                enemy.advanceScript();
                                score += enemy.targetX;
                                playSound(12);
                            }
                            break;
                        case 2:
                        default:
                            if (hero.collidesWith(enemy)) {
                                enemy.setScript(this.enemies[index].defaultValue + 1);
                                enemy.advanceScript();
                                score += enemy.targetX;
                                ++pickupCount;
                                playSound(12);
                            }
                            break;
                        case 3:
                            if (hero.touches(enemy)) {
                                // only taken once every earlier one is gone
                                boolean blocked = false;
                                for(int prior = 0; prior < index; ++prior) {
                                    blocked |= this.enemies[prior].alive;
                                }

                                if (!blocked) {
                                    enemy.setScript(this.enemies[index].defaultValue + 1);
                                    enemy.advanceScript();
                                    score += enemy.targetX;
                                    ++pickupCount;
                                    playSound(12);
                                    // Taking the last pickup of an ordered run unlocks the next level,
                                    // clears paused and sets levelDone.
                                    if (index == this.enemies.length - 1) {
                                        MainMenuScreen.unlockLevel(GameScreen.currentLevel + 1);
                                        paused = false;
                                        this.levelDone = true;
                                        inputFlags = 0;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    enemy.active = false;
                }
            }

        }
    }

    // Moves the camera toward its target and keeps it inside the level bounds.
    private void updateCamera() {
        boolean moved = false;
        // anchor and cameraY are the view centre. Each moves toward targetX/targetY by cameraStep
        // per frame, doubled when farther than cameraX horizontally or a third of screenHeight
        // vertically, and snaps to the target within one step. With cameraStep 4 and cameraX 120, a
        // gap of 130 moves 8.
        int deltaX = this.targetX - this.anchor;
        int distance;
        if (deltaX != 0) {
            moved = true;
            distance = Math.abs(deltaX);
            if (distance < this.cameraStep) {
                this.anchor = this.targetX;
            } else {
                int step;
                if (distance > cameraX) {
                    step = 2 * this.cameraStep;
                } else {
                    step = this.cameraStep;
                }

                if (deltaX > 0) {
                    this.anchor += step;
                } else {
                    this.anchor -= step;
                }
            }
        }

        int deltaY = this.targetY - this.cameraY;
        if (deltaY != 0) {
            moved = true;
            distance = Math.abs(deltaY);
            if (distance < this.cameraStep) {
                this.cameraY = this.targetY;
            } else {
                int step;
                if (distance > screenHeight / 3) {
                    step = 2 * this.cameraStep;
                } else {
                    step = this.cameraStep;
                }

                if (deltaY > 0) {
                    this.cameraY += step;
                } else {
                    this.cameraY -= step;
                }
            }
        }

        // When baseX is above bottomIcon, the camera scrolls only one way until it reaches baseX:
        // rightBound stays one past the furthest anchor reached, and anchor is held there. After
        // that anchor is kept within baseX..frameAttrV, or at frameAttrV if baseX exceeds it.
        if (this.baseX > this.bottomIcon) {
            if (this.anchor < this.baseX) {
                if (this.anchor >= this.rightBound) {
                    this.rightBound = this.anchor + 1;
                } else {
                    this.anchor = this.rightBound;
                }
            } else {
                this.rightBound = this.baseX;
                if (this.baseX <= this.frameAttrV) {
                    if (this.anchor < this.baseX) {
                        this.anchor = this.baseX;
                    } else if (this.anchor > this.frameAttrV) {
                        this.anchor = this.frameAttrV;
                    }
                } else {
                    this.anchor = this.frameAttrV;
                }
            }
        } else if (this.anchor < this.baseX) {
            this.anchor = this.baseX;
        } else if (this.anchor > this.frameAttrV) {
            this.anchor = this.frameAttrV;
        }

        // cameraY is clamped to baseY..maxY after moving.
        if (this.cameraY < this.baseY) {
            this.cameraY = this.baseY;
        } else if (this.cameraY > this.maxY) {
            this.cameraY = this.maxY;
        }

        if (this.actionId >= 0) {
            // A non-negative actionId makes this a scrolling layer. For scale 128, anchor −
            // bottomIcon 400, speedX 0 and cameraX 120, the offset is 200 − 120 = 80, and with
            // speed 64 it wraps to 16. speed must not be zero.
            this.offsetX = (this.scale * (this.anchor - this.bottomIcon) >> 8) + this.speedX;
            this.offsetX -= cameraX;
            this.offsetX -= this.offsetX / this.speed * this.speed;
            if (pathPoints != null && mode == 1) {
                this.instanceId = pathPoints[1] - this.cameraY - (this.defaultValue >> 1);
            }
        } else if (moved) {
            // The map is scrolled to the view's top-left corner, and only on frames where the camera
            // moved.
            int left = this.anchor - cameraX;
            int top = this.cameraY - (screenHeight >> 1);
            this.map.scrollTo(left, top);
        }

    }

    private boolean isNear(Form other, int margin) {
        // True when other lies inside the view extended by margin × 16 px on every side.
        int border = margin << 4;
        return other.posX > this.anchor - cameraX - border && other.posX < this.anchor + cameraX + border && other.posY > this.cameraY - (screenHeight >> 1) - border && other.posY < this.cameraY + (screenHeight >> 1) + border;
    }

    private boolean isInRange(Form other, int margin) {
        // Checks x only: for margin 1 and cameraX 120, an object up to 135 px from anchor counts.
        return Math.abs(other.posX - this.anchor) - (margin << 4) < cameraX;
    }

    /**
     * Pushes mover out of each present other except skipIndex. Returns 1 for a head bump or touch
     * from above, 2 for landing on top, 4 for a push to the left and 8 for a push to the right. A
     * later overlap overwrites an earlier result.
     */
    private static int resolveOverlap(Form[] others, Form mover, int skipIndex, boolean fullCheck) {
        int result = 0;

        for(int index = 0; index < others.length; ++index) {
            Form other = others[index];
            if (other.alive && index != skipIndex) {
                if (mover.collidesWith(other)) {
                    // With fullCheck, a mover rising from below whose top is above the middle of the
                    // other is set just under it and given velocity 1, so it starts falling.
                    if (fullCheck && mover.velocity < 0 && mover.posY > other.posY) {
                        if (mover.posY - mover.halfHeight < other.posY - (other.halfHeight >> 1) && mover.velocity < 0) {
                            mover.posY = other.posY - (other.halfHeight >> 1) + mover.halfHeight;
                            mover.velocity = 1;
                            mover.fixedY = mover.posY << 8;
                            result = 1;
                        }
                    } else if (mover.velocity + 1 > mover.fixedY - (other.fixedY - (other.halfHeight - 1 << 8))) {
                        mover.posY = other.posY - other.halfHeight;
                        mover.fixedY = mover.posY << 8;
                        mover.velocity = other.velocity;
                        result = 2;
                        // Bit 1 of inputLatch turns a landing during fullCheck into an upward bounce.
                        if (fullCheck && (inputLatch & 1) != 0) {
                            mover.velocity = -3003;
                            mover.duration = -1;
                        }

                        other.contactId = (byte)skipIndex;
                        mover.targetY = 0;
                    } else {
                        // Side pushes choose a direction from the fixed-point x order; when both are
                        // equal, the sign of mover's horizontal speed decides. Horizontal speed is then
                        // zeroed.
                        if (other.fixedX > mover.fixedX) {
                            mover.posX = other.posX - other.halfWidth - mover.halfWidth;
                            mover.fixedX = mover.posX << 8;
                            result = 4;
                        } else if (other.fixedX < mover.fixedX) {
                            mover.posX = other.posX + other.halfWidth + mover.halfWidth;
                            mover.fixedX = mover.posX << 8;
                            result = 8;
                        } else if (mover.speedX < 0) {
                            mover.posX = other.posX - other.halfWidth - mover.halfWidth;
                            mover.fixedX = mover.posX << 8;
                            result = 4;
                        } else if (mover.speedX > 0) {
                            mover.posX = other.posX + other.halfWidth + mover.halfWidth;
                            mover.fixedX = mover.posX << 8;
                            result = 8;
                        }

                        mover.speedX = 0;
                        other.targetY = 0;
                    }
                } else if (fullCheck) {
                    // probe one pixel lower for contact from above
                    ++other.posY;
                    if (mover.collidesWith(other)) {
                        // The mover's last horizontal step is undone, and other.posY is restored after
                        // the probe in every case.
                        mover.fixedX -= mover.speedX;
                        mover.posX = mover.fixedX >> 8;
                        mover.speedX = 0;
                        other.targetY = 0;
                        result = 1;
                    }

                    --other.posY;
                }
            }
        }

        return result;
    }

    // Maps a key code to its action bit mask.
    private static int keyToMask(int keyCode) {
        // Several keys share one mask. The combined masks join two bits: 1032 is 1024|8, 516 is
        // 512|4, 66 is 64|2, 33 is 32|1, and 5, 9, 6 and 10 each join two of the low four bits.
        // Unknown keys give 0.
        switch(keyCode) {
        case -10:
        case -7:
            return 256;
        case -5:
        case Canvas.KEY_NUM5:
            return 16;
        case -4:
        case Canvas.KEY_NUM6:
            return 1032;
        case -3:
        case Canvas.KEY_NUM4:
            return 516;
        case -2:
        case Canvas.KEY_NUM8:
            return 66;
        case -1:
        case Canvas.KEY_NUM2:
            return 33;
        case Canvas.KEY_NUM0:
            return 2048;
        case Canvas.KEY_NUM1:
            return 5;
        case Canvas.KEY_NUM3:
            return 9;
        case Canvas.KEY_NUM7:
            return 6;
        case Canvas.KEY_NUM9:
            return 10;
        default:
            return 0;
        }
    }

    public static short startScript(int index, short first, short second) {
        // A negative index returns -1 at once. Otherwise busy, countdown and fireTarget are reset on
        // every call, even when the row is already running.
        if (index >= 0) {
            busy = false;
            countdown = 0;
            fireTarget = -1;
            if (index == basicIndex) {
                playSound(GameScreen.levelMusic);
            }

            short[] entry = scriptData[index];
            boolean running = entry != null && entry[0] > 0;

            // A row whose slot 0 is above zero is left as it is and -1 is returned. Otherwise slot 0
            // becomes 7, slots 1 and 2 are cleared and the two arguments go into slots 3 and 4.
            if (!running) {
                short[] table = scriptData[index];
                short result = table[6];
                table[0] = 7;
                table[2] = 0;
                table[1] = 0;
                table[3] = first;
                table[4] = second;
                if (table.length > 7) {
                    // Kind 5 while a message is showing clears the message state and returns -1. Kind 5
                    // with no message, and kinds 99 and 100, leave current visible, while every other
                    // kind hides it.
                    switch(table[7]) {
                    case 5:
                        if (lines != null) {
                            scriptedPage = false;
                            inputFlags = 0;
                            clearMessage();
                            return -1;
                        }
                    case 99:
                    case 100:
                        break;
                    default:
                        bullet.setVisible(false);
                    }
                }

                // Slot 6 values above 1 come back as 0, so 3 returns 0, 1 returns 1 and -2 returns -2.
                if (result > 1) {
                    return 0;
                }

                return result;
            }
        }

        return -1;
    }

    /**
     * anchor uses the Graphics anchor bits; the string is measured through charsWidth only when
     * right or horizontal-centre alignment needs the width.
     */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        int len = text.length();
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        text.getChars(0, len, charBuffer, 0);
        char[] chars = charBuffer;
        if (charData != null && font < charData.length) {
            Image img = glyphImages[font];
            byte adv = advances[font];
            byte base = baselines[font];
            byte tail = kernings[font];
            boolean caps = capsFonts[font];
            // Each glyph record has 5 bytes: x, y, width, height, y offset.
            int recordCount = charData[font].length / 5;
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= charsWidth(font, chars, 0, len);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= charsWidth(font, chars, 0, len) >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= heights[font];
            } else if ((anchor & Graphics.VCENTER) != 0) {
                // Index (recordCount-1)*5+3 is the height byte of the last glyph record; with vertical
                // centring the text moves up by half the font height and down by that height minus
                // the font's kerning value.
                y = y - (heights[font] >> 1) + (charData[font][((recordCount - 10) + 9) * 5 + 3] - tail);
            } else if ((anchor & Graphics.TOP) != 0) {
                y += charData[font][((recordCount - 10) + 9) * 5 + 3] - tail;
            }
            byte extra = spaceWidths[font];
            int idx = 0;
            byte styleGap = letterSpacings[font];
            // Offset at which punctuation records start. Without caps they follow both letter
            // ranges; in caps fonts they follow only the shared letter block.
            int punctStart = totalCount + 2;
            if (caps) {
                punctStart = upperCount + 1;
            }
            for (int i = 0; i < len; i++) {
                char ch = chars[i];
                // Caps fonts fold every letter into the upper range. A font whose lower range does
                // not start at 'a' also folds ASCII lowercase, because those characters would
                // otherwise match no record.
                if ((caps && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || (lowerStart != 'a' && ch >= 'a' && ch <= 'z'))) || (lowerStart != 'a' && ch >= 'a' && ch <= 'z')) {
                    ch = normalizeChar(ch);
                }
                byte mark = 0;
                boolean isUpper = ch >= upperStart && ch <= upperEnd;
                boolean isLower = false;
                if (!isUpper && !caps) {
                    isLower = ch >= lowerStart && ch <= lowerEnd;
                }
                if (!isUpper && !isLower) {
                    // Accented characters map to a base letter plus an accent mark.
                    for (int tableLen = accentedChars.length, t = 0; t < tableLen; t++) {
                        if (accentedChars[t] == ch) {
                            ch = accentBases[t];
                            mark = accentMarks[t];
                            if (caps) {
                                ch = normalizeChar(ch);
                            }
                            break;
                        }
                    }
                    isUpper = ch >= upperStart && ch <= upperEnd;
                    isLower = false;
                    if (!isUpper && !caps) {
                        isLower = ch >= lowerStart && ch <= lowerEnd;
                    }
                }
                // After any accent mapping, the character resolves to an upper-range record, a
                // lower-range record or a named-glyph record; a name that matches nothing keeps
                // the index of the previous character.
                if (isUpper) {
                    idx = ch - upperStart;
                } else if (!isLower) {
                    // Spaces draw nothing and only advance x by the font's line spacing plus its
                    // style spacing.
                    if (ch == ' ' || ch == '\u00a0') {
                        x += extra + styleGap;
                        continue;
                    }
                    int count = charNames[font].length;
                    char alt = ch;
                    if (caps) {
                        if (ch == '\u00e7') {
                            alt = '\u00c7';
                        } else if (ch == '\u0105') {
                            alt = '\u0104';
                        } else if (ch == '\u0119') {
                            alt = '\u0118';
                        } else if (ch == '\u0142') {
                            alt = '\u0141';
                        }
                    }
                    char[] names = charNames[font];
                    for (int k = 0; k < count; k++) {
                        char candidate = names[k];
                        // In caps fonts the lowercase accented letters listed above also match
                        // their uppercase entry in charNames.
                        if (candidate == ch || (caps && candidate == alt)) {
                            idx = k + punctStart;
                            break;
                        }
                    }
                } else {
                    // Lower-range letters start one record after the upper block. For example,
                    // with upperStart 'A', lowerStart 'a' and upperCount 26, 'c' maps to record 2
                    // + 27 = 29.
                    idx = ch - lowerStart + upperCount + 1;
                    // A plain 'i' with no accent still gets mark 10, so record recordCount-1 is drawn above
                    // it.
                    if (ch == 'i' && mark == 0) {
                        mark = 10;
                    }
                }
                int off = idx * 5;
                int srcX = charData[font][off++] & 0xFF;
                int srcY = charData[font][off++] & 0xFF;
                byte w = charData[font][off++];
                byte h = charData[font][off++];
                byte offY = charData[font][off];
                // With the TOP|LEFT anchor the glyph's top-left lands at x and y plus the glyph's
                // own y offset.
                textGraphics.drawRegion(img, srcX, srcY, w, h, 0, x, y + offY, Graphics.LEFT | Graphics.TOP);
                if (mark > 0) {
                    // Mark numbers 1 and 2 both use mark record recordCount-9, and mark m above 2 uses
                    // record recordCount-10+m-1; mark 10 therefore uses recordCount-1.
                    int gIdx = mark > 1 ? mark - 1 : 1;
                    int gOff = ((recordCount - 10) + gIdx) * 5;
                    int gx = charData[font][gOff++] & 0xFF;
                    int gy = charData[font][gOff++] & 0xFF;
                    byte gw = charData[font][gOff++];
                    byte gh = charData[font][gOff];
                    byte gbase = offY;
                    int markX;
                    // Mark 1 is centred with rounding that adds 2, mark 2 is right-aligned to the
                    // glyph, and other marks are centred with rounding that adds 1. For example,
                    // w=7 and gw=3 give 3, 4 and 2.
                    if (mark == 1) {
                        markX = w - gw + 2 >> 1;
                    } else if (mark == 2) {
                        markX = w - gw;
                    } else {
                        markX = w - gw + 1 >> 1;
                    }
                    markX += adv;
                    // The mark's bottom edge sits at the glyph's y offset plus the font baseline
                    // for lower-range letters, or plus the kerning value otherwise, because gh is
                    // subtracted when drawing.
                    int markY = isLower ? (gbase + base) : (gbase + tail);
                    textGraphics.drawRegion(img, gx, gy, gw, gh, 0, x + markX, y + markY - gh, Graphics.LEFT | Graphics.TOP);
                }
                // The advance is the glyph width plus style spacing, matching what charWidth
                // returns for the same character.
                x += w + styleGap;
            }
        }
    }

    /**
     * Returns -1 when the font is not loaded. Otherwise it returns the sum of charWidth values
     * minus one trailing style spacing, which matches the advance drawText produces.
     */
    public static int stringWidth(int font, String text) {
        if (charData != null && font < charData.length) {
            int sum = 0;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                sum += charWidth(font, text.charAt(i));
            }
            // Every charWidth includes style spacing, so this removes the spacing after the last
            // character.
            return sum - letterSpacings[font];
        }
        return -1;
    }

    /**
     * Gives drawText the same width that stringWidth would give, but for the reused char buffer.
     */
    private static int charsWidth(int font, char[] chars, int start, int len) {
       if (0 > chars.length)
          return 0;
       int sum = 0;
       for (int i = 0; i < len; i++)
          sum += charWidth(font, chars[i]);
       return sum - letterSpacings[font];
    }

    /**
     * Finds the glyph record the way drawText does, but ignores accent marks. It returns the
     * record's width byte plus style spacing, or -1 when the font is not loaded.
     */
    public static int charWidth(int font, char ch) {
        if (charData != null && font < charData.length) {
            boolean caps = capsFonts[font];
            int idx = 0;
            int st = letterSpacings[font];
            boolean isUpper = ch >= upperStart && ch <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !caps) {
                isLower = ch >= lowerStart && ch <= lowerEnd;
            }
            if (!isUpper && !isLower) {
                int len = accentedChars.length;
                for (int t = 0; t < len; t++) {
                    if (accentedChars[t] == ch) {
                        ch = accentBases[t];
                        break;
                    }
                }
            }
            if ((caps && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || (lowerStart != 'a' && ch >= 'a' && ch <= 'z'))) || (lowerStart != 'a' && ch >= 'a' && ch <= 'z')) {
                ch = normalizeChar(ch);
            }
            if (ch >= upperStart && ch <= upperEnd) {
                idx = ch - upperStart;
            } else if (ch >= lowerStart && ch <= lowerEnd) {
                idx = ch - lowerStart + upperCount + 1;
                // Caps fonts keep no separate lower block, so the index drops back into the shared
                // letter block.
                if (caps) {
                    idx -= upperCount + 1;
                }
            } else {
                if (ch == ' ' || ch == '\u00a0') {
                    return spaceWidths[font] + st;
                }
                char[] names = charNames[font];
                int len = names.length;
                for (int k = 0; k < len; k++) {
                    if (names[k] == ch || (caps && names[k] == (ch == '\u00e7' ? '\u00c7' : ch == '\u0105' ? '\u0104'
                            : ch == '\u0119' ? '\u0118' : ch == '\u0142' ? '\u0141' : ch))) {
                        if (caps) {
                            // In caps fonts this index is k + totalCount - lowerCount + 1, which is
                            // drawText's k + upperCount + 1.
                            idx = k + totalCount - lowerCount + 1;
                        } else {
                            idx = k + totalCount + 2;
                        }
                        break;
                    }
                }
            }
            int off = idx * 5;
            // Byte 2 of the record is the glyph width; an unmatched character reads record 0.
            return charData[font][off + 2] + st;
        }
        return -1;
    }

    /**
     * Maps a lowercase letter onto the upper range by the distance between the two range starts.
     * Final sigma is handled on its own because it sits out of line with that distance.
     */
    private static char normalizeChar(char ch) {
        // Já está no intervalo das maiúsculas
        if (ch >= upperStart && ch <= upperEnd)
           return ch;
        if (ch == 0x03c2) // ς
           return 0x03a3; // Σ
        // desloca para o intervalo das maiúsculas
        return((char) (ch + upperStart - lowerStart));
     }

    /**
     * Returns the font's height entry, or -1 when no height table exists or the font index is past
     * its end.
     */
    public static int getSpacing(int font) {
        if (heights != null && font < heights.length) {
            return heights[font];
        }
        return -1;
    }

    /**
     * The stream holds the total sprite count, then groups that each give a glyph count and an
     * image id followed by four bytes per glyph. allocSprites must run first, because each image
     * id marks loaded.
     */
    public static void readGlyphMap(DataInputStream stream) {
       try {
          spriteData = new byte[stream.readShort() * 5];
          int pos = 0;
          for (int groups = stream.readShort(); groups > 0; groups--) {
             short glyphs = stream.readShort();
             byte imageId = stream.readByte();
             for (int k = glyphs; k > 0; k--) {
                stream.readFully(spriteData, pos, 4);
                pos += 4;
                spriteData[pos++] = imageId;
                // An image id of at least the allocSprites count throws, and the exception is
                // passed to rethrow.
                loaded[imageId & 255] = true;
             }
          }
       } catch (Throwable thrown) {
          throw rethrow(thrown);
       }
    }

    /**
     * Replaces all four sprite tables at once, so images loaded earlier are discarded and every
     * loaded entry starts false.
     */
    public static void allocSprites(int count) {
       frameImages = new Image[count];
       loaded = new boolean[count];
       refCounts = new int[count];
       frameFlagsTable = new short[count];
    }

    /**
     * Sets the defaults that readTemplate and readFrames later override; -1 marks unset indices,
     * and a partMask of -1 draws every part.
     */
    public Form(byte type) {
       facing = -1;
       rightBound = 200;
       frameAttrV = 5;
       maxY = -1;
       alive = true;
       targetX = -1;
       cameraStep = 1;
       defaultValue = -1;
       partMask = -1L;
       animStep = -1;
       isStartBit = true;
       duration = -1;
    }

    public Form(Form source) {
       facing = -1;
       rightBound = 200;
       frameAttrV = 5;
       maxY = -1;
       alive = true;
       targetX = -1;
       cameraStep = 1;
       defaultValue = -1;
       partMask = -1L;
       animStep = -1;
       isStartBit = true;
       duration = -1;
       copyFrom(source);
    }

    /**
     * Copies the template from pool and resets variant. It then applies count records, each a tag
     * byte followed by that field's value.
     */
    public void readTemplate(DataInputStream stream) {
       try {
          this.cameraY = stream.readByte();
          // The template must already be in pool, because a template index past the pool end
          // throws before any override is read.
          this.copyFrom(pool[this.cameraY]);
          this.speed = 0;
          short count = stream.readShort();
          while (--count >= 0) {
             // A tag outside 0–15 is skipped without reading any value bytes.
             switch(stream.readByte()) {
             case 0:
                this.maxY = this.cameraStep = stream.readShort();
                break;
             case 1:
                this.frameX = stream.readShort();
                break;
             case 2:
                this.frameY = stream.readShort();
                break;
             case 3:
                this.bottomIcon = stream.readByte();
                break;
             case 4:
                this.flags = stream.readByte();
                break;
             case 5:
                this.alive = stream.readBoolean();
                break;
             case 6:
                this.posX = stream.readShort();
                break;
             case 7:
                this.posY = stream.readShort();
                break;
             case 8:
                this.rightBound = stream.readByte() & 255;
                break;
             case 9:
                // Defense is stored as a byte and scaled by ten, so 25 becomes 250.
                this.targetX = (stream.readByte() & 255) * 10;
                break;
             case 10:
                this.frameAttrV = stream.readByte() & 255;
                break;
             case 11:
                this.speed = stream.readByte();
                break;
             case 12:
                this.actionId = stream.readByte();
                break;
             case 13:
                this.anchor = stream.readByte();
                break;
             case 14:
                this.initialFlags = stream.readByte();
                break;
             case 15:
                this.jumpTarget = stream.readByte();
                break;
             default:
                break;
             }
          }
       } catch (Throwable thrown) {
          throw rethrow(thrown);
       }
    }

    /**
    * The two leading shorts are read and discarded. Bit 0 of the flag long means each frame
    * carries offset masks, and bit 2 sets isStartBit.
    */
   public void readFrames(DataInputStream stream) {
      try {
         stream.readShort();
         stream.readShort();
         long frameFlagsMask = stream.readLong();
         boolean hasOffsets = (frameFlagsMask & 1L) != 0L;
         if ((frameFlagsMask & 4L) != 0L)
            this.isStartBit = true;
         else
            this.isStartBit = false;

         short frameCount = stream.readShort();
         this.frameTable = new byte[frameCount][];

         for (int f = 0; f < frameCount; ++f) {
            // The part count read here gives four bytes per part after the five-byte header; 3
            // parts make 17 bytes.
            byte[] frame = new byte[5 + (stream.readShort() << 2)];
            if (hasOffsets) {
               stream.readFully(frame, 0, 5);
               short offsetCount;
               // With offsets, the header comes first, then the mask list, then the parts.
               // frameOffsets is created only when some frame has a non-empty list.
               if ((offsetCount = stream.readShort()) > 0) {
                  if (this.frameOffsets == null)
                     this.frameOffsets = new int[frameCount][];

                  this.frameOffsets[f] = new int[offsetCount];
                  for (int k = 0; k < offsetCount; ++k)
                     this.frameOffsets[f][k] = stream.readInt();
               }

               if (frame.length - 5 > 0)
                  stream.readFully(frame, 5, frame.length - 5);
            } else {
               stream.readFully(frame);
            }

            this.frameTable[f] = frame;
         }

         this.scripts = new short[stream.readShort()][];
         for (int t = 0; t < this.scripts.length; ++t) {
            short keyCount = stream.readShort();
            byte trackType = stream.readByte();
            short[] track;
            (track = new short[6 + (trackType == 4 ? 2 : 4) * keyCount])[1] = trackType;
            track[0] = stream.readByte();
            track[2] = stream.readByte();
            for (int k = 6; k < track.length; k++)
               track[k] = stream.readShort();

            track[3] = Short.MAX_VALUE;
            this.scripts[t] = track;
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

    public void markDirty() {
       this.dirty = true;
    }

    /**
     * Edge-based box test in which, for the y axis, "top" is compared as the larger value. The
     * edge getters decide the actual extents.
     */
    public boolean touches(Form other) {
       return this.posX + this.getRightEdge() >= other.posX + other.getLeftEdge() && this.posX + this.getLeftEdge() <= other.posX + other.getRightEdge() && this.posY + this.getBottomEdge() >= other.posY + other.getTopEdge() && this.posY + this.getTopEdge() <= other.posY + other.getBottomEdge();
    }

    /**
     * Returns false and draws nothing unless the object is both dirty and active; a draw refreshes
     * direction and clears levelDone, but not dirty.
     */
    public boolean drawAt(int offsetX, int offsetY) {
       if (this.dirty && this.alive) {
          int drawX = offsetX + this.posX;
          int drawY = offsetY + this.posY;
          this.scrollStart = this.evaluateState();
          int flip = 0;
          byte[] frame;
          byte type = (frame = this.frameTable[this.variant])[0];
          switch(this.scrollStart) {
          case 0:
             if (type == 4)
                flip = 6;
             break;
          case 1:
             if (type == 4)
                flip = 0;
             break;
          case 2:
             if (type == 3)
                flip = 1;
             else if (type == 4)
                flip = 5;
             break;
          case 3:
             if (type == 2)
                flip = 2;
             else if (type == 4)
                flip = 3;
             break;
          default:
             break;
          }
          long mask;
          if (this.animStep >= 0 && this.frameOffsets[this.variant] != null)
             mask = this.frameOffsets[this.variant][this.animStep];
          else
             mask = this.partMask;

          // One mask bit per 4-byte part; the bit order depends on isStartBit.
          long bit;
          // With isStartBit the first part takes the highest bit. For 3 parts (length 17) the walk
          // starts at bit 4 and moves down.
          if (this.isStartBit)
             bit = 1L << (frame.length - 5 >> 2) - 1;
          else
             bit = 1L;

          int pos = 5;

          while(pos < frame.length) {
             // The bit moves on whether a part is skipped or drawn, so mask bits stay aligned with
             // part order.
             if (mask != -1L && (mask & bit) == 0L) {
                pos += 4;
                if (this.isStartBit)
                   bit >>= 1;
                else
                   bit <<= 1;
                continue;
             }
             if (this.isStartBit)
                bit >>= 1;
             else
                bit <<= 1;
             int partX = frame[pos++];
             int partY = frame[pos++];
             // The part's sprite index is a big-endian 16-bit value, scaled by five to reach its
             // spriteData record.
             int spriteOff = ((short)((short)(frame[pos++] & 255) << 8) | (short)(frame[pos++] & 255)) * 5;
             int srcX = spriteData[spriteOff++] & 255;
             int srcY = spriteData[spriteOff++] & 255;
             byte width = spriteData[spriteOff++];
             byte height = spriteData[spriteOff++];
             int imageId = spriteData[spriteOff] & 255;
             short imageFlags = frameFlagsTable[imageId];
             int variantOffset;
             // The low seven flag bits count the image variants; a variant past that count falls
             // back to variant 0.
             if (this.speed < (imageFlags & 127))
                variantOffset = this.speed;
             else
                variantOffset = 0;
             int imageSlot = imageId + variantOffset;
             // Flag 128 means images come in pairs, so the variant offset is doubled. With flip 2
             // the next slot holds the mirrored image, and srcX is mirrored to match. For example,
             // id 10, variant 2 and flags 0x83 give slot 14, or 15 when flipped.
             if ((imageFlags & 128) != 0)
                imageSlot += variantOffset;
             Image image;
             if (flip == 2 && (imageFlags & 128) != 0) {
                srcX = (image = frameImages[++imageSlot]).getWidth() - srcX - width;
             } else {
                image = frameImages[imageSlot];
             }

             // For these frame types, direction 2 mirrors parts vertically and direction 3 mirrors
             // them horizontally around the object's origin.
             if (type == 2 || type == 4 || type == 8) {
                switch(this.scrollStart) {
                case 2:
                   partY = -partY - height;
                   break;
                case 3:
                   partX = -partX - width;
                   break;
                default:
                   break;
                }
             }
             GameScreen.graphics.drawRegion(image, srcX, srcY, width, height, 0, partX + drawX, partY + drawY, Graphics.LEFT | Graphics.TOP);
          }

          this.levelDone = false;
          return true;
       } else {
          return false;
       }
    }

    /**
     * A forced direction wins and is also stored. Otherwise the frame type decides: type 2 faces
     * by horizontal speed, type 3 by vertical speed, and type 4 by the faster axis; a speed of
     * zero keeps a valid previous facing.
     */
    private int evaluateState() {
       if (this.facing >= 0) {
          return this.scrollStart = this.facing;
       }
       int dir = this.scrollStart;
       switch(this.frameTable[this.variant][0]) {
       case 2:
          if (this.baseX != 0) {
             return this.baseX >= 0 ? 1 : 3;
          }
          if (dir == 1 || dir == 3) {
             return dir;
          }
          return 3;
       case 3:
          if (this.baseY != 0) {
             return this.baseY >= 0 ? 2 : 0;
          }
          if (dir != 2 && dir != 0) {
             dir = 0;
          }
          return dir;
       case 4:
          // Ties go to the vertical axis, so equal nonzero speeds face up or down.
          if (Math.abs(this.baseY) >= Math.abs(this.baseX)) {
             if (this.baseY != 0) {
                return this.baseY >= 0 ? 2 : 0;
             }
             return dir;
          }
          if (this.baseX != 0) {
             return this.baseX >= 0 ? 1 : 3;
          }
          return dir;
       default:
          return dir;
       }
    }

    public void advanceScript() {
        if (!this.dirty) {
            return;
        }
        short[] script;
        if ((script = this.rowOffsets) != null && this.frameIndex > 0) {
            // Each pass handles one expired entry; an entry read with delay 0 expires on the next
            // check, so zero-delay entries chain within one tick.
            steps:
            while (--this.delay == -1) {
                // All entries are used. Example: with script[0] equal to 3, passes one and two restart
                // at index 6, and the third runs the end action. A pass count of 0 or less
                // restarts forever.
                if (this.frameIndex == script.length) {
                    if (++this.currentSlot >= script[0] && script[0] > 0) {
                        switch (script[2] & 255) {
                            case 1: // repeat
                                this.frameIndex = 6;
                                // For these modes delay becomes 0, so the loop re-enters and reads
                                // the first entry in the same tick.
                                if (script[1] != 2 && script[1] != 3) {
                                    this.delay = 0;
                                }
                                this.resetPosition();
                                break steps;
                            // The plain break leaves only the switch, so hiding also falls through
                            // to the stop code below.
                            case 2: // hide
                                this.alive = false;
                                break;
                            // The nested advanceScript call adds baseX/baseY itself, and this call
                            // adds them again after leaving the loop.
                            case 4: // continue with the jump target script
                                this.setScript(this.jumpTarget);
                                this.advanceScript();
                                this.beginMove();
                                break steps;
                            case 8: { // continue with the next script
                                this.setScript(this.defaultValue + 1);
                                this.advanceScript();

                                // The next script may use another variant, so the hitbox is
                                // recomputed; a frame with a positive bottom edge becomes
                                // unhittable, as in beginMove.
                                int hitVariant = this.refreshHitbox();
                                if (this.frameTable[hitVariant][4] > 0) {
                                    this.halfHeight = -1;
                                }
                                break steps;
                            }
                            case 16: { // continue with the anchor script
                                this.setScript(this.anchor);
                                this.advanceScript();
                                int hitVariant = this.refreshHitbox();
                                if (this.frameTable[hitVariant][4] > 0) {
                                    this.halfHeight = -1;
                                }

                                // Speed is rebuilt as (value << 12) / 220 in 1/256 pixel per step;
                                // for example 11 gives 45056 / 10 / 22 = 204. The sign is then
                                // forced negative for facing 3 and positive for facing 1.
                                if (this.hitFlag == 8) {
                                    speedX = (bottomIcon << 4 << 8) / 10 / 22;
                                    velocity = (flags << 4 << 8) / 10 / 22;
                                    if (this.facing == 3 && this.speedX > 0) {
                                        this.speedX = -this.speedX;
                                    } else if (this.facing == 1 && this.speedX < 0) {
                                        this.speedX = -this.speedX;
                                    }
                                }
                                break steps;
                            }
                            case 32: { // turn around and continue with the next script
                                // Flips the facing between 1 and 3; any other value, including -1,
                                // becomes 1.
                                if (this.facing == 1) {
                                    this.facing = 3;
                                } else {
                                    this.facing = 1;
                                }
                                this.setScript(++this.defaultValue);
                                this.advanceScript();
                                int hitVariant = this.refreshHitbox();
                                if (this.frameTable[hitVariant][4] > 0) {
                                    this.halfHeight = -1;
                                }

                                if (this.hitFlag == 8) {
                                    speedX = (bottomIcon << 4 << 8) / 10 / 22;
                                    velocity = (flags << 4 << 8) / 10 / 22;
                                    if (this.facing == 3 && this.speedX > 0) {
                                        this.speedX = -this.speedX;
                                    } else if (this.facing == 1 && this.speedX < 0) {
                                        this.speedX = -this.speedX;
                                    }
                                }
                                break steps;
                            }
                        }
                        // No follow-up script, so the sprite stops: advanceScript then only adds
                        // the last baseX/baseY each tick.
                        this.frameIndex = 0;
                        this.rowOffsets = null;
                        this.defaultValue = -1;
                        break;
                    } else {
                        this.frameIndex = 6;
                        if (script[1] != 2 && script[1] != 3) {
                            this.delay = 0;
                        }
                    }
                } else {
                    // Entry layout depends on mode script[1]: mode 4 entries are delay then variant,
                    // other modes are delay, dx, dy, and bit 16 appends a variant.
                    this.delay = script[this.frameIndex++];

                    short dy;
                    short dx = dy = 0;
                    if (script[1] != 4) {
                        dx = script[this.frameIndex++];
                        dy = script[this.frameIndex++];
                    }

                    if ((script[1] & 16) > 0 || script[1] == 4) {
                        this.variant = script[this.frameIndex++];
                    }
                    // When the frame's mirror byte is 2 and evaluateState() returns 3, horizontal
                    // motion is negated.
                    if (this.frameTable[this.variant][0] == 2 && this.evaluateState() == 3) {
                        dx = (short) (-dx);
                    }
                    // Low nibble 0 sets the offsets absolutely and 1 adds to them; other values
                    // leave them unchanged.
                    switch (script[1] & 15) {
                        case 0:
                            this.baseX = dx;
                            this.baseY = dy;
                            break;
                        case 1:
                            this.baseX += dx;
                            this.baseY += dy;
                    }
                }
            }
        }

        this.posX += this.baseX;
        this.posY += this.baseY;
    }

    /**
     * Starts the given script from its first entry with zero delay, so the next advanceScript
     * reads an entry at once.
     */
    public void setScript(int index) {
        this.rowOffsets = this.scripts[index];
        this.frameIndex = 6;
        this.currentSlot = 0;
        this.delay = 0;
        this.defaultValue = index;
    }

    public int getLeftEdge() {
        if (this.variant >= this.frameTable.length) {
            return 0;
        }
        // Facing 3 mirrors the box: edges swap and negate, so left -8 and right 12 become -12 and
        // 8.
        if ((this.facing != -1 ? this.facing : this.scrollStart) == 3) {
            return -this.frameTable[this.variant][3];
        }

        return this.frameTable[this.variant][1];
    }

    public int getTopEdge() {
        if (this.variant >= this.frameTable.length) {
            return 0;
        }
        return this.frameTable[this.variant][2];
    }

    public int getRightEdge() {
        if (this.variant >= this.frameTable.length) {
            return 0;
        }
        if ((this.facing != -1 ? this.facing : this.scrollStart) == 3) {
            return -this.frameTable[this.variant][1];
        }

        return this.frameTable[this.variant][3];
    }

    public int getBottomEdge() {
        if (this.variant >= this.frameTable.length) {
            return 0;
        }
        // Byte 4 is the bottom edge; one is subtracted so the last row is inclusive.
        return this.frameTable[this.variant][4] - 1;
    }

    /**
     * Replaces the pool and all lock counts; every slot starts unlocked and empty.
     */
    public static void allocate(int count) {
        pool = new Form[count];
        spriteLocks = new int[count];
    }

    /**
     * Shares the template's frameTable, frameOffsets and scripts arrays by reference, and gives
     * each copy the next instanceId from the pool slot's counter.
     */
    private void copyFrom(Form source) {
        this.cameraY = source.cameraY;
        if (this.cameraY >= 0 && this.cameraY < pool.length) {
            this.frameOffsets = source.frameOffsets;
            this.animStep = source.animStep;
            this.isStartBit = source.isStartBit;
            this.speed = source.speed;
            this.frameTable = source.frameTable;
            this.alive = source.alive;
            this.collisionFlags2 = source.collisionFlags2;
            this.posX = source.posX;
            this.frameX = source.frameX;
            this.posY = source.posY;
            this.frameY = source.frameY;
            this.bottomIcon = source.bottomIcon;
            this.flags = source.flags;
            this.rightBound = source.rightBound;
            this.frameAttrV = source.frameAttrV;
            this.targetX = source.targetX;
            this.maxY = source.maxY;
            this.hitFlag = source.hitFlag;
            this.actionId = source.actionId;
            this.instanceId = ++pool[this.cameraY].instanceId;
            this.anchor = source.anchor;
            this.jumpTarget = source.jumpTarget;
            this.scripts = source.scripts;
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("ERROR: sprite index ").append(this.cameraY).append(" nenalezen").toString());
        }
    }

    /**
     * Counts the images of every variant of this slot, but only on the first lock.
     */
    public static void lock(int index) {
        if (spriteLocks[index] == 0) {
            spriteLocks[index]++;
            pool[index].updateFrameCounts(1);
        }
    }

    /**
     * Unlike lock, counts only the variants named by entries of script 0, and only when that
     * script's entries carry a variant. flags is not read.
     */
    public static void startAnimation(int index, int flags) {
        if (spriteLocks[index] == 0) {
            spriteLocks[index]++;
            Form template = pool[index];
            short[] script = template.scripts[0];
            // only the variants referenced by the first script are counted
            if ((script[1] & 16) > 0 || script[1] == 4) {
                int frameCount;
                if (script[1] != 4) {
                    // Entries are 4 shorts after the 6-short header, with the variant at the end.
                    // Example: length 14 gives 1 + 5 / 4 = 2 entries, with variants at indexes 9
                    // and 13.
                    frameCount = 1 + (script.length - 6 - 3) / 4;
                } else {
                    // Mode 4 entries are 2 shorts, with the variant at the entry's second short.
                    frameCount = 1 + (script.length - 6 - 1) / 2;
                }

                if (script[1] != 4) {
                    for (int frame = 0; frame < frameCount; ++frame) {
                        template.addFrameCounts(script[3 + (frame << 2) + 6], 1);
                    }
                } else {
                    for (int frame = 0; frame < frameCount; ++frame) {
                        template.addFrameCounts(script[1 + (frame << 1) + 6], 1);
                    }
                }
            }
        }
    }

    /**
     * Subtracts the images of every variant, mirroring lock.
     */
    public static void unlock(int index) {
        if (spriteLocks[index] > 0) {
            spriteLocks[index]--;
            pool[index].updateFrameCounts(-1);
        }
    }

    private void updateFrameCounts(int delta) {
        for (int frameVariant = 0; frameVariant < this.frameTable.length; ++frameVariant) {
            this.addFrameCounts(frameVariant, delta);
        }

    }

    /**
     * Walks the 4-byte entries from byte 5 and skips each entry's first two bytes. Example: a
     * 13-byte frame reads ids from bytes 7 to 8 and 11 to 12.
     */
    private void addFrameCounts(int frameVariant, int delta) {
        byte[] frame = this.frameTable[frameVariant];
        int offset = 5;

        while (offset < frame.length) {
            offset += 2;
            // Sprite id is big-endian from two unsigned bytes.
            int spriteId = (short) ((short) (frame[offset++] & 255) << 8) | (short) (frame[offset++] & 255);
            int imageIndex = spriteData[spriteId * 5 + 4] & 255;
            refCounts[imageIndex] += delta;
        }

    }

    /**
     * Runs in two full passes: all unused slots are freed first, then used slots that were freed
     * are read back from resources "/s" plus the index.
     */
    public static void releaseUnusedImages() {
        int count = refCounts.length;

        int index;
        for (index = 0; index < count; ++index) {
            if (loaded[index] && refCounts[index] == 0 && frameImages[index] != null) {
                frameImages[index] = null;
                // Example: flags 0x83 mean 3 images plus the paired bit, so 6 consecutive slots
                // are cleared.
                int imageCount = frameFlagsTable[index] & 127;
                if ((frameFlagsTable[index] & 128) != 0) {
                    imageCount <<= 1;
                }

                // Clearing the flags also makes the second pass see no paired bit until loadFrames
                // sets it again.
                frameFlagsTable[index] = 0;

                for (int offset = 0; offset < imageCount; ++offset) {
                    frameImages[index + offset] = null;
                }
            }
        }

        Class owner = GMIDlet.instance.getClass();

        for (index = 0; index < count; ++index) {
            if (loaded[index] && refCounts[index] > 0 && frameImages[index] == null) {
                try {
                    DataInputStream stream = new DataInputStream(owner.getResourceAsStream(new StringBuffer().append("/s").append(index).toString()));
                    GMIDlet.loadFrames(stream, frameImages, frameFlagsTable, index, -1, true);
                    // The flag bit tested here is the one loadFrames just read, so the paired
                    // resource index + 1 is loaded into the next slot.
                    if ((frameFlagsTable[index] & 128) != 0) {
                        stream.close();
                        stream = new DataInputStream(owner.getResourceAsStream(new StringBuffer().append("/s").append(index + 1).toString()));
                        GMIDlet.loadFrames(stream, frameImages, frameFlagsTable, index + 1, -1, true);
                    }

                    stream.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Prepares fixed-point motion from the current position with zero speed, and sizes the hitbox
     * from the frame.
     */
    public void beginMove() {
        int variant = this.variant;
        // Subtraction binds before the shift: left -8 and right 12 give 20 >> 1 = 10.
        halfWidth = frameTable[variant][3] - frameTable[variant][1] >> 1;
        halfHeight = frameTable[variant][4] - frameTable[variant][2];
        if (frameTable[variant][4] > 0) {
            halfHeight = -1;
        }
        fixedX = posX << 8;
        fixedY = posY << 8;
        speedX = 0;
        velocity = 0;
    }

    public int refreshHitbox() {
        int variant = this.variant;
        halfWidth = frameTable[variant][3] - frameTable[variant][1] >> 1;
        halfHeight = frameTable[variant][4] - frameTable[variant][2];
        return variant;
    }

    /**
     * Moves one fixed-point step and returns nonzero while either increment is nonzero. Example:
     * fixedX 2560 plus 204 gives posX 10.
     */
    public int step() {
        fixedX += speedX;
        fixedY += velocity;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        targetY = speedX | velocity;
        return targetY;
    }

    public boolean collidesWith(Form other) {
        // posY is the bottom edge. The boxes span posX - halfWidth to posX + halfWidth - 1 and
        // posY - halfHeight + 1 to posY, inclusive on both sides.
        if (other.halfHeight > 0 && posX + halfWidth - 1 >= other.posX - other.halfWidth
                && posX - halfWidth <= other.posX + other.halfWidth - 1 && posY - halfHeight + 1 <= other.posY
                && posY >= other.posY - other.halfHeight + 1) {
            return true;
        }
        return false;
    }

    public int getCollisionType(Form other) {
        // 4 when the other sprite is falling onto this one's top, else 3
        if (other.velocity > 0 && other.fixedY - (fixedY - (halfHeight << 8)) < other.velocity + 300) {
            return 4;
        }
        return 3;
    }

    /**
     * Restores the spawn state: start position and direction, speeds rebuilt from
     * bottomIcon/flags as in advanceScript, the anchor script, facing and visibility.
     */
    public void resetPosition() {
        posX = frameX;
        posY = frameY;
        baseX = 0;
        baseY = 0;
        collisionFlags2 = initialFlags;
        fixedX = posX << 8;
        fixedY = posY << 8;
        speedX = (bottomIcon << 4 << 8) / 10 / 22;
        velocity = (flags << 4 << 8) / 10 / 22;
        // The anchor script starts before the facing is set, so its first entry runs with the
        // previous facing.
        if (anchor >= 0) {
            setScript(anchor);
            advanceScript();
        }
        if (cameraStep > -1) {
            facing = cameraStep;
        } else {
            facing = -1;
        }
        alive = true;
        if (hitFlag == 2) {
            alive = false;
            if (actionId >= 0) {
                // Negating as -(id + 1) keeps 0 distinct (it becomes -1) and can be undone; the
                // guard stops a second reset from flipping it back.
                actionId = -(actionId + 1);
            }
        }
    }

    /**
     * Splits the move into equal fixed-point increments. Example: posX 10 to 20 over 4 steps gives
     * (10 << 8) / 4 = 640, which reaches 5120, that is 20, after 4 steps. Integer division can
     * leave the end short.
     */
    public void moveTo(int x, int y, short steps) {
        duration = steps;
        if (steps <= 0) {
            posX = x;
            posY = y;
            fixedX = posX << 8;
            fixedY = posY << 8;
            speedX = 0;
            velocity = 0;
            return;
        }
        fixedX = posX << 8;
        fixedY = posY << 8;
        speedX = (x - posX << 8) / duration;
        velocity = (y - posY << 8) / duration;
    }

    public void setVisible(boolean visible) {
        this.alive = visible;
    }

    /**
     * In the menu role posX acts as the wrap width and posY as the height. A non-negative titleImageId
     * is an image index whose height, plus 18, is taken off posY.
     */
    public Form(int x, int y, int titleImageId, int flags, int typeId) {
        frameIndex = 20;
        currentSlot = 4;
        menuItems = new Vector();
        variant = -1;
        facing = -1;
        baseX = -1;
        this.baseY = -1;
        bottomIcon = -1;
        this.rightBound = typeId;
        posX = x;
        posY = y;
        if (titleImageId >= 0) {
            this.baseY = titleImageId;
            posY -= GMIDlet.getImageHeight(titleImageId);
        }
        if (titleImageId >= 0) {
            posY -= 18;
        }
        delay = 3;
    }

    public void addItemWithValue(MenuItem item, int value) {
        item.actionCode = value;
        addItem(item);
    }

    public void addItem(MenuItem item) {
        menuItems.addElement(item);
        item.ownerForm = this;
    }

    /**
     * Type 2 wraps text into rows and returns null; any other type adds a single owned row and
     * returns it.
     */
    public MenuItem addContent(int type, Object content) {
        if (type == 2 && content != null) {
            if (content instanceof String) {
                String text = (String) content;
                int start = 0;
                int end;
                // lines are separated by "\n" or ";"
                if ((end = text.indexOf("\n")) < 0 && (end = text.indexOf(";")) < 0) {
                    end = text.length();
                }
                // Text that starts with a separator is added whole as one unwrapped row.
                if (end == 0) {
                    menuItems.addElement(new MenuItem(1, null, text));
                } else {
                    // An empty segment between two separators makes start equal end, which stops
                    // the loop.
                    while (start < end) {
                        String[] wrapped = wrapText(text.substring(start, end), posX - 4, 0);
                        for (int line = 0; line < wrapped.length; line++) {
                            MenuItem item;
                            (item = new MenuItem(1, null, wrapped[line])).offsetY = 0;
                            menuItems.addElement(item);
                        }
                        start = end + 1;
                        if ((end = text.indexOf("\n", start)) < 0 && (end = text.indexOf(";", start)) < 0) {
                            end = text.length();
                        }
                    }
                }
            } else {
                int count = ((String[]) content).length;
                for (int index = 0; index < count; index++) {
                    addContent(2, ((String[]) content)[index]);
                }
            }
            return null;
        }
        MenuItem item = new MenuItem(type, null, content);
        menuItems.addElement(item);
        item.ownerForm = this;
        return item;
    }

    /**
     * Like addContent, but it splits only on "\n", wraps to the full posX, and then appends the
     * GameScreen.strings entry textId. When there is neither content nor a textId, it adds "Error!".
     */
    public MenuItem addTextContent(int type, int textId, Object content) {
        if (type == 2) {
            if (content != null) {
                if (content instanceof String) {
                    String text = (String) content;
                    int start = 0;
                    int end;
                    if ((end = text.indexOf("\n")) < 0) {
                        end = text.length();
                    }
                    while (start < end) {
                        String[] wrapped = wrapText(text.substring(start, end), posX, 0);
                        for (int line = 0; line < wrapped.length; line++) {
                            menuItems.addElement(new MenuItem(1, null, wrapped[line]));
                        }
                        start = end + 1;
                        if ((end = text.indexOf("\n", start)) < 0) {
                            end = text.length();
                        }
                    }
                } else {
                    int count = ((String[]) content).length;
                    for (int index = 0; index < count; index++) {
                        addTextContent(2, -1, ((String[]) content)[index]);
                    }
                }
            }
            if (textId >= 0) {
                String text = GameScreen.strings[textId];
                int start = 0;
                int end;
                if ((end = text.indexOf("\n")) < 0) {
                    end = text.length();
                }
                while (start < end) {
                    String[] wrapped = wrapText(text.substring(start, end), posX, 0);
                    for (int line = 0; line < wrapped.length; line++) {
                        menuItems.addElement(new MenuItem(1, null, wrapped[line]));
                    }
                    start = end + 1;
                    if ((end = text.indexOf("\n", start)) < 0) {
                        end = text.length();
                    }
                }
            } else if (content == null) {
                addTextContent(2, -1, "Error!");
            }
            return null;
        }
        MenuItem item;
        if (textId != -1) {
            item = new MenuItem(type, textId, content);
        } else {
            item = new MenuItem(type, null, content);
        }
        menuItems.addElement(item);
        item.ownerForm = this;
        return item;
    }

    /**
     * Scrolls to the top and selects the first selectable visible row. If none is selectable it
     * takes the last visible row; with no visible rows variant stays -1 and focusItem is
     * unchanged.
     */
    public void resetSelection() {
        scrollStart = 0;
        variant = -1;
        computeVisibleRows();
        int last = Math.min(facing, this.menuItems.size());
        // select the first selectable row
        while (++variant < last && !((MenuItem) this.menuItems.elementAt(variant)).isSelectable()) {}
        if (variant == last) {
            variant = last - 1;
        }
        if (variant >= 0) {
            focusItem = (MenuItem) this.menuItems.elementAt(variant);
        }
        updateSoftKeys();
    }

    /**
     * Counts rows from scrollStart while their heights plus spacing stay within the limit.
     * Example: limit 100 with rows of 32 fits 32, 64 and 96, and stops at 128, giving 3.
     */
    private void computeVisibleRows() {
        int usedHeight = 0;
        int count = menuItems.size();
        int available = posY - currentSlot;
        if (baseX > 0) {
            available = baseX;
        }
        int limit = available - (getSpacing(0) + 4);
        // A negative baseX raises the limit by its magnitude; the constructor's -1 adds one pixel.
        if (baseX < 0) {
            limit -= baseX;
        }
        int row;
        for (row = this.scrollStart; row < count; row++) {
            MenuItem item = (MenuItem) menuItems.elementAt(row);
            if ((usedHeight += item.getHeight() + item.offsetY) > limit) {
                break;
            }
        }
        facing = row - this.scrollStart;
    }

    private void moveSelection(boolean up) {
        if (this.menuItems.size() == 0) {
            return;
        }
        if (up) {
            // Selection may go one row above the window, and the loop below then scrolls the
            // window to it.
            int first = Math.max(0, scrollStart - 1);
            // wrap around to the last row
            if (variant == first && (flags & 0x100) == 0) {
                variant = this.menuItems.size() - 1;
                focusItem = (MenuItem) this.menuItems.elementAt(variant);
                scrollStart = this.menuItems.size() - facing;
                computeVisibleRows();
                updateSoftKeys();
                return;
            }
            while (variant > first) {
                variant--;
                if (((MenuItem) this.menuItems.elementAt(variant)).isSelectable()) {
                    break;
                }
            }
            while (variant < scrollStart) {
                scrollStart--;
                computeVisibleRows();
            }
        } else {
            // One row past the window is allowed, so moving down can pull the next row into view.
            int last = Math.min(this.menuItems.size() - 1, scrollStart + facing);
            // wrap around to the first row
            if (variant == last && (flags & 0x100) == 0) {
                variant = 0;
                focusItem = (MenuItem) this.menuItems.elementAt(variant);
                scrollStart = 0;
                computeVisibleRows();
                updateSoftKeys();
                return;
            }
            while (variant < last) {
                variant++;
                if (((MenuItem) this.menuItems.elementAt(variant)).isSelectable()) {
                    break;
                }
            }
            while (variant >= scrollStart + facing) {
                scrollStart++;
                computeVisibleRows();
            }
        }
        focusItem = (MenuItem) this.menuItems.elementAt(variant);
        updateSoftKeys();
    }

    /**
     * Picks the left label from a type 4 closeItem or from the selected row's type. Otherwise both
     * sides fall back to their own items, and icons come from each item's iconIndex or from the label text.
     */
    public void updateSoftKeys() {
        leftLabel = null;
        rightLabel = null;
        leftIcon = null;
        rightIcon = null;
        if (focusItem != null) {
            if (closeItem != null && closeItem.kind == 4) {
                leftLabel = GameScreen.strings[closeItem.titleId];
                leftIcon = (Image) closeItem.value;
            } else if (focusItem.kind == 0) {
                // && binds before ||: strings[16] is used when the content is neither String nor
                // MenuItem with null ids, or whenever titleId is not -1.
                if (!(focusItem.value instanceof String) && !(focusItem.value instanceof MenuItem)
                        && focusItem.ids == null || focusItem.titleId != -1) {
                    leftLabel = GameScreen.strings[16];
                } else {
                    leftLabel = GameScreen.strings[15];
                }
            } else if (focusItem.kind == 8) {
                leftLabel = GameScreen.strings[15];
            }
        }
        if (leftLabel == null) {
            leftLabel = labelOf(closeItem);
        }
        // rightLabel is always null here, so the right label comes only from backItem.
        if (rightLabel == null) {
            rightLabel = labelOf(backItem);
        }
        if (closeItem != null && closeItem.iconIndex >= 0) {
            leftIcon = GMIDlet.images[closeItem.iconIndex];
        }
        if (backItem != null && backItem.iconIndex >= 0) {
            rightIcon = GMIDlet.images[backItem.iconIndex];
        }
        if (leftIcon == null) {
            leftIcon = iconForLabel(leftLabel);
        }
        if (rightIcon == null) {
            rightIcon = iconForLabel(rightLabel);
        }
    }

    /**
     * Compares label text by equals against GameScreen.strings entries and returns null for any other text,
     * including null.
     */
    private static Image iconForLabel(String label) {
        if (label != null) {
            if (label.equals(GameScreen.strings[15]) || label.equals(GameScreen.strings[23]) || label.equals(GameScreen.strings[6])) {
                return GMIDlet.images[15];
            }
            if (label.equals(GameScreen.strings[16])) {
                return GMIDlet.images[14];
            }
            if (label.equals(GameScreen.strings[14])) {
                return GMIDlet.images[12];
            }
            if (label.equals(GameScreen.strings[24])) {
                return GMIDlet.images[13];
            }
        }
        return null;
    }

    /**
     * Type 0 uses a String content directly or else ids[0]; type 3 always uses ids[0];
     * other types and null give null.
     */
    private static String labelOf(MenuItem item) {
        if (item != null) {
            if (item.kind == 0) {
                if (item.value instanceof String) {
                    return (String) item.value;
                }
                return GameScreen.strings[item.ids[0]];
            }
            if (item.kind == 3) {
                return GameScreen.strings[item.ids[0]];
            }
        }
        return null;
    }

    public static void detectPlatform() {
        // Every slot starts at -1, which playSound treats as an unmapped id, so ids that
        // loadSounds never assigns are ignored instead of playing sound 0.
        if (soundIds == null) {
            soundIds = new int[17];
            for (int k = 0; k < soundIds.length; k++) {
                soundIds[k] = -1;
            }
        }
        try {
            // The platform property may be absent, and then the device flags keep their defaults;
            // any exception here is swallowed so startup continues.
            String platform = System.getProperty("microedition.platform");
            if (platform == null) return;
            platform.toUpperCase().startsWith("SONYERICSSONK770");
            platform.toUpperCase().startsWith("SONYERICSSONK850I");
            isSonyW910 = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isSonyZ750 = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            if (isSonyW910 || isSonyZ750) {
                byte[] levels = {43, 70, 99};
            }
            if (platform.toUpperCase().startsWith("NOKIA6288")) {
                byte[] levels = {5, 55, 100};
            }
        } catch (Exception ex) {
        }
    }

    public static void stopSound() {
        releasePlayer();
    }

    /**
     * Each teardown step has its own try so that a failing stop or deallocate still lets the
     * player be closed and the reference cleared; playingSound is reset even when no player exists.
     */
    private static void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            try {
                player.deallocate();
            } catch (Exception ex) {
            }
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
        playingSound = -1;
    }

    public static void playSound(int soundId) {
        // Ids outside 0..16, or ids that no loaded sound mapped, are dropped before any player
        // work.
        if (soundIds == null || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            return;
        }
        if (GameScreen.getOption(2) == 0) {
            return;
        }
        // Ids above 7 are treated as effects, which never interrupt a sound that is still playing.
        boolean isSfx = soundId > 7;
        int mappedIndex = soundIds[soundId];
        try {
            if (playingSound >= 0) {
                // While a sound is running, a request whose mapped
                // index equals playingSound, or any effect, returns at once and the running sound keeps
                // playing; any other request releases the old player.
                if (player != null && player.getState() == Player.STARTED) {
                    if (mappedIndex == playingSound) {
                        return;
                    }
                    if (isSfx) {
                        return;
                    }
                    releasePlayer();
                }
                playingSound = -1;
            }
            // A player that exists but is no longer started is torn down too, so at most one
            // Player is ever held.
            if (player != null) {
                releasePlayer();
            }
            // Entries that loadSounds read as type 4 are byte arrays for a Player; type 5 entries
            // are short[3] tones, handled after this branch.
            if (soundData[mappedIndex] instanceof byte[]) {
                player = createPlayer((byte[]) soundData[mappedIndex]);
                if (player != null) {
                    int loopCount = 1;
                    // Id 0 and the id in GameScreen.levelMusic loop without end (setLoopCount(-1)); every
                    // other sound plays once.
                    if (soundId == GameScreen.levelMusic || soundId == 0) {
                        loopCount = -1;
                    }
                    player.setLoopCount(loopCount);
                }
                // playingSound stores the mapped index only after a successful start, which is what the
                // busy check above compares against on the next call.
                if (startPlayer(player)) {
                    playingSound = mappedIndex;
                    return;
                }
                playingSound = -1;
                player.removePlayerListener(playerListener);
                player = null;
                return;
            }
            // The three values are passed as note, duration and volume to Manager.playTone, and a
            // tone failure is ignored.
            short[] tone = (short[]) soundData[mappedIndex];
            try {
                Manager.playTone(tone[0], tone[1], tone[2]);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the listener, then prefetches and starts. On any failure it removes the listener and
     * closes the player, so a false return leaves nothing that still needs releasing.
     */
    private static boolean startPlayer(Player p) {
        if (p != null) {
            try {
                p.addPlayerListener(playerListener);
                p.prefetch();
                p.start();
                return true;
            } catch (Exception ex) {
            }
        }
        if (p != null) {
            try {
                p.removePlayerListener(playerListener);
            } catch (Exception ex) {
            }
            try {
                p.close();
            } catch (Exception ex) {
            }
        }
        return false;
    }

    // The last byte of a sound entry selects its MIME type; the bytes before it are the audio data.
    private static Player createPlayer(byte[] soundBytes) {
        Player p = null;
        // The stream stops one byte short, so the type byte never reaches the decoder.
        InputStream stream = new ByteArrayInputStream(soundBytes, 0, soundBytes.length - 1);
        try {
            p = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mediaTypes[soundBytes[soundBytes.length - 1]]).toString());
            p.realize();
            p.addPlayerListener(playerListener);
        } catch (Exception ex) {
            try {
                p.close();
                p = null;
            } catch (Exception closeEx) {
                p = null;
            }
        } finally {
            try {
                // The stream is closed on both paths; closing a ByteArrayInputStream has no effect
                // on the array held in soundData.
                stream.close();
            } catch (IOException ex) {
            }
        }
        return p;
    }

    /**
     * Reads a short count, then for each entry a type byte, a body, a short count of mapped ids,
     * those id bytes, and one trailing short that is skipped. For example, type 5 with bytes 60,
     * 0x01F4, 100 becomes the tone {60, 500, 100}.
     */
    public static void loadSounds(DataInputStream stream) {
        try {
            int count = stream.readShort();
            soundData = new Object[count];
            for (int i = 0; i < count; i++) {
                try {
                    byte type = stream.readByte();
                    Object sound;
                    switch (type) {
                        case 4:
                            // The body is len data bytes plus one extra byte, the MIME type index
                            // that createPlayer reads from the end.
                            int len = stream.readShort();
                            byte[] body = new byte[len + 1];
                            stream.readFully(body);
                            sound = body;
                            break;
                        case 5:
                            short[] tone = new short[3];
                            tone[0] = stream.readByte();
                            tone[1] = stream.readShort();
                            tone[2] = stream.readByte();
                            sound = tone;
                            break;
                        default:
                            // An unknown type ends the whole load, leaving later soundData slots
                            // null.
                            return;
                    }
                    int mappedCount = stream.readShort();
                    soundData[i] = sound;
                    while (true) {
                        int remaining = mappedCount - 1;
                        if (mappedCount <= 0) {
                            break;
                        }
                        byte sndId = stream.readByte();

                        // soundIds must already exist, so detectPlatform has to run before this.
                        // If the same id appears under two entries, the later entry wins.
                        soundIds[sndId] = i;
                        mappedCount = remaining;
                    }
                    stream.readShort();
                } catch (Exception ex) {
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Called for every event of every player created above; it changes no state.
     */
    public void playerUpdate(Player player, String event, Object data) {
    }

    public static String buildRequestUrl(int token, String lang) {
        // The hex string is 32 characters: 16 nibbles from the 64-bit hashA, then 8 each from
        // hashB and hashC.
        char[] hashHex = new char[32];
        writeHex(hashHex, 0, 16, installTime);
        writeHex(hashHex, 16, 8, firstKeyTime);
        writeHex(hashHex, 24, 8, randomValue);
        String hashStr = new String(hashHex);
        int checksum = computeChecksum(hashStr);
        // XOR with the checksum masks the token; the same value is sent in the signature.
        int high = token ^ checksum;
        // The byte makes the four bytes of high plus itself sum to 0 mod 256. For example, high
        // 0x01020304 sums to 10, so hashByte is 246 and gives "f6".
        int hashByte = (256 - (((high & 0xFF) + ((high >> 8) & 0xFF) + ((high >> 16) & 0xFF) + (high >>> 24)) & 0xFF)) & 0xFF;
        StringBuffer sigBuilder = new StringBuffer();
        String hashStr2 = Integer.toHexString(hashByte);
        // Values below 16 give a single hex digit and are padded, so the signature always starts
        // with exactly two digits; 5 becomes "05".
        if (hashStr2.length() != 2) {
            sigBuilder.append('0');
        }
        sigBuilder.append(hashStr2);
        // toHexString drops leading zeros, so this part has no fixed length; 0x01020304 gives
        // "1020304", and a negative high gives 8 digits.
        sigBuilder.append(Integer.toHexString(high));
        String sig = sigBuilder.toString();
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("=");
        url.append(hashStr);
        url.append("&l=");
        url.append(lang);
        url.append("&s=");
        url.append(sig);
        return url.toString();
    }

    // Mixes the hex seed and iterates it as many times as the GID value in the base URL says.
    private static int computeChecksum(String seed) {
        long state = 0;
        for (int i = 0; i < seed.length() && i < 16; i++) {
            // The shift runs after each OR, so only the low 32 bits of the last nibbles survive
            // the int cast below, ending in a zero nibble. A character outside 0-9a-f gives
            // indexOf -1, which the mask turns into 15.
            state = (state | ("0123456789abcdef".indexOf(seed.charAt(i)) & 0xF)) << 4;
        }
        int key = (int) state + 19760418;
        // A zero key would make a, b and every iteration collapse to zero, so it is replaced.
        if (0 == key) {
            key = 19760418;
        }
        int a = 3 * key * key + key;
        int b = 7 * key * key + key;
        int iterations = 0;
        String urlParams = baseUrl;
        int gidIdx = urlParams.indexOf("GID=");
        if (gidIdx >= 0) {
            int start = gidIdx + 4;
            int end = urlParams.indexOf("&", start);
            if (end < 0) {
                end = urlParams.length();
            }
            // The digits between "GID=" and the next '&', or the end of the string, set the
            // iteration count. Non-numeric text throws NumberFormatException to the caller, and a
            // missing GID means zero iterations, so the key itself is returned.
            iterations = Integer.parseInt(urlParams.substring(start, end));
        }
        int cipher = key;
        for (int i = 0; i < iterations; i++) {
            // Int arithmetic wraps silently and the arithmetic shift keeps the sign, so the result
            // can be negative.
            cipher = (cipher * a + b) >> 4;
        }
        return cipher;
    }

    private static void writeHex(char[] buf, int offset, int nibbles, long value) {
        int pos = offset;
        // Writes nibbles from most to least significant. For example, 3 nibbles of 0x1A2 fill
        // buf[offset..offset+2] with '1', 'a', '2'.
        for (int shift = nibbles - 1; shift >= 0; shift--) {
            char c = "0123456789abcdef".charAt((int) (value >>> shift * 4) & 0xF);
            pos++;
            buf[offset] = c;
            offset = pos;
        }
    }

    public static int nextRandom(int max) {
        // Advances a 48-bit linear congruential state with the multiplier and increment known from
        // java.util.Random, and returns its upper 32 bits, which the int cast can make negative.
        return (int) ((randomSeed = (randomSeed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL) >>> 16);
    }

    /**
     * Brings any index into 0..size-1. For example, -3 with size 5 becomes 2, and 12 becomes 2.
     * size must be positive: zero makes the remainder throw, and a negative index with zero size
     * never ends.
     */
    private static int wrapIndex(int index, int size) {
        while (index < 0) {
            index += size;
        }
        if (index >= size) {
            index %= size;
        }
        return index;
    }

    public void handleKey(int key) {
        MenuItem selected = null;
        // KEY_NUM8 and KEY_NUM2 are paired with the codes -2 and -1 to move the focus.
        if (key == -2 || key == Canvas.KEY_NUM8) {
            moveSelection(false);
            display.repaint();
        } else if (key == -1 || key == Canvas.KEY_NUM2) {
            moveSelection(true);
            display.repaint();
        } else if (this.focusItem != null && (this.focusItem.kind == 0 || this.focusItem.kind == 8)) {
            // These keys act on the focused item. Items of kind 0 that hold an Object[] value
            // or more than one option cycle their index with wraparound: -3 and KEY_NUM4 step back from
            // 0 to the last entry, the others step forward from the last entry to 0.
            if (key == -3 || key == -4 || key == -10 || key == -6 || key == -5 || key == Canvas.KEY_NUM5
                    || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                selected = this.focusItem;
                if (this.focusItem.value instanceof Object[] && this.focusItem.kind == 0) {
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        --this.focusItem.index;
                        if (this.focusItem.index < 0) {
                            this.focusItem.index = ((Object[]) this.focusItem.value).length - 1;
                        }
                    } else {
                        ++this.focusItem.index;
                        if (this.focusItem.index == ((Object[]) this.focusItem.value).length) {
                            this.focusItem.index = 0;
                        }
                    }
                } else if (this.focusItem.ids != null && this.focusItem.ids.length > 1 && this.focusItem.kind == 0) {
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        --this.focusItem.index;
                        if (this.focusItem.index < 0) {
                            this.focusItem.index = this.focusItem.ids.length - 1;
                        }
                    } else {
                        ++this.focusItem.index;
                        if (this.focusItem.index >= this.focusItem.ids.length) {
                            this.focusItem.index = 0;
                        }
                    }
                } else if (key == -3 || key == -4 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                    // On a focused item that cannot cycle, the sideways keys do nothing, so only
                    // the confirm keys fall through to activation.
                    selected = null;
                }
            }

            display.repaint();
        }

        // The confirm keys fall back to closeItem when no item was selected, and -7 falls back to
        // backItem below.
        if (selected == null && (key == -6 || key == -5 || key == -10 || key == Canvas.KEY_NUM5) && this.closeItem != null) {
            selected = this.closeItem;
        }

        if (selected == null && key == -7 && this.backItem != null) {
            selected = this.backItem;
        }

        // Kind 3 items open another screen: value must be a Form, and the action runs before
        // the switch so it can prepare the target; selection is then cleared so no sound plays.
        if (selected != null && selected.kind == 3) {
            if (this.listener != null) {
                this.listener.runAction(selected, this);
            }

            display.setActiveScreen((Form) selected.value);
            selected = null;
        }

        if (selected != null) {
            if (this.listener != null) {
                this.listener.runAction(selected, this);
            }

            // Every other activation runs the GameScreen action and requests sound id 102.
            playSound(102);
        }

    }

    public void drawScreen(Graphics g) {
        // Clearing thread ends the run loop at its next check, so a paint stops that loop's
        // repaints.
        thread = null;
        if (this.baseY >= 0) {
            // Subtracting the translate keeps the title centred on the display, and the following
            // translate shifts all later drawing below the title.
            GMIDlet.drawImageAt(this.baseY, -g.getTranslateX() + (display.getWidth() >> 1), 18,
                    Graphics.HCENTER | Graphics.TOP);
            g.translate(0, GMIDlet.getImageHeight(this.baseY));
        }

        if (this.bottomIcon >= 0) {
            g.setColor(16734464);
            drawText(0, GameScreen.strings[this.bottomIcon], this.posX >> 1, 22,
                    Graphics.HCENTER | Graphics.TOP);
            g.translate(0, getSpacing(0));
        }

        if (this.baseY >= 0 || this.bottomIcon >= 0) {
            g.translate(0, 18);
        }

        if (this.leftLabel != null || this.rightLabel != null) {
            int leftX = -g.getTranslateX() + 1;
            // The soft keys sit on posY: labels are anchored at their bottom, while icons are
            // raised by their own height and anchored at their top.
            int rightX = g.getTranslateX() + GameScreen.screenWidth - 1;
            if (this.leftIcon != null) {
                g.drawImage(this.leftIcon, leftX, this.posY - this.leftIcon.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else if (this.leftLabel != null) {
                drawText(0, this.leftLabel, leftX, this.posY, Graphics.LEFT | Graphics.BOTTOM);
            }

            if (this.rightIcon != null) {
                g.drawImage(this.rightIcon, rightX, this.posY - this.rightIcon.getHeight(),
                        Graphics.RIGHT | Graphics.TOP);
            } else if (this.rightLabel != null) {
                drawText(0, this.rightLabel, rightX, this.posY, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        int centerX = this.posX >> 1;
        boolean moreBelow;
        if (this.scrollStart + this.facing < this.menuItems.size()) {
            moreBelow = true;
        } else {
            moreBelow = false;
        }

        boolean moreAbove;
        if (this.scrollStart > 0) {
            moreAbove = true;
        } else {
            moreAbove = false;
        }

        if (moreBelow || moreAbove) {
            Image arrows = GMIDlet.images[7];
            int arrowHalfWidth = arrows.getWidth() >> 1;
            int arrowHeight = arrows.getHeight();
            int arrowY = this.posY - arrowHeight - 2;
            int shiftX;
            if (moreBelow) {
                // With both arrows shown, the down arrow starts arrowHalfWidth left of centre and
                // the up arrow starts at centre, so they sit side by side. A single arrow moves
                // only half that much; for a 20-pixel-wide image that is centerX-10 and centerX
                // when both show, and centerX-5 for one.
                shiftX = moreAbove ? -arrowHalfWidth : -(arrowHalfWidth >> 1);
                GMIDlet.drawImageRegion(7, centerX + shiftX, arrowY, 2, 1, 1, 0);
            }

            if (moreAbove) {
                shiftX = moreBelow ? 0 : -(arrowHalfWidth >> 1);
                GMIDlet.drawImageRegion(7, centerX + shiftX, arrowY, 2, 1, 0, 0);
            }
        }

        // Items are drawn with offsets delay and currentSlot, after the header translations above.
        g.translate(this.delay, this.currentSlot);
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        // Counts down the items still allowed. If facing is zero the counter passes zero and goes
        // negative, so every item from scrollStart on is drawn.
        int remaining = this.facing;

        for (int index = this.scrollStart; index < this.menuItems.size(); index++) {
            MenuItem item = (MenuItem) this.menuItems.elementAt(index);
            boolean focused = false;
            if (this.focusItem != null && item == this.focusItem && (this.focusItem.kind == 0 || this.focusItem.kind == 8)) {
                focused = true;
            }

            // Selectable items are switched back to font 0 before painting.
            if (item.kind == 0 || item.kind == 8) {
                item.font = 0;
            }

            if (focused) {
                g.translate(0, 0);
            }

            // The clip is reset to the full display in the current translated space before every
            // item, so one item's clipping cannot cut off the next.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), displayWidth, displayHeight);
            GameScreen.instance.drawItem(g, this.frameIndex, this, item, focused);
            item.paint(g, this.frameIndex);
            if (focused) {
                g.translate(0, 0);
            }

            if (--remaining == 0) {
                break;
            }
        }
    }

    public static String[] wrapText(String text, int maxWidth, int font) {
        try {
            // For Greek text every '?' becomes ';', the Greek question mark; any failure of the
            // language lookup is ignored.
            if ("el".equals(GameScreen.languages[GameScreen.currentLanguage])) {
                text = text.replace('?', ';');
            }
        } catch (Exception ex) {
        }

        // '|' in the source text marks a forced line break.
        String rest = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String result = "";

        while (rest != null && rest.length() > 0) {
            // Cuts at the earliest separator, and the word keeps that separator. For example, with
            // a space separator, "ab cd" yields the word "ab " and leaves "cd".
            int cut = rest.length();
            for (int k = 0; k < separators.length; k++) {
                int found;
                if ((found = rest.indexOf(separators[k])) < cut && found != -1) {
                    cut = found;
                }
            }

            String word;
            if (cut == rest.length()) {
                word = rest.substring(0, cut);
                rest = "";
            } else {
                word = rest.substring(0, cut + 1);
                rest = rest.substring(cut + 1, rest.length());
            }

            int wordWidth;
            if (word.length() <= 1) {
                wordWidth = stringWidth(0, word);
            } else {
                wordWidth = stringWidth(0, word.trim());
            }

            int spaceWidth = 0;
            // A word that ends in trailing whitespace is charged one extra space width.
            if (word.trim().length() != word.length()) {
                spaceWidth = stringWidth(0, " ");
            }

            // A word joins the current line only if the total stays below maxWidth - 1 and the
            // line holds no newline yet; otherwise the line is flushed first.
            if (lineWidth + wordWidth + spaceWidth < maxWidth - 1 && line.indexOf(10) == -1) {
                line = line + word;
                lineWidth += wordWidth + spaceWidth;
            } else {
                int pos = 0;
                if (wordWidth > maxWidth) {
                    // The word alone is too wide: break it across lines character by character.
                    while (true) {
                        if (pos >= word.length()) {
                            break;
                        }

                        if (lineWidth + charWidth(0, word.charAt(pos)) < maxWidth) {
                            lineWidth += charWidth(0, word.charAt(pos));
                            ++pos;
                            continue;
                        }

                        // Moves the part that fit onto the current line, keeping the last fitting
                        // character for the remainder, and re-measures what is left.
                        if (pos > 1) {
                            line = line + word.substring(0, pos - 1);
                            word = word.substring(pos - 1, word.length());
                            wordWidth = stringWidth(0, word.trim());
                        }

                        // Once the remainder fits on one line it becomes the start of the next
                        // line. Otherwise the full line is flushed and the scan restarts at zero
                        // width.
                        if (wordWidth < maxWidth) {
                            if (line.indexOf(10) == 0) {
                                ++lineCount;
                            }

                            result = result + line;
                            if (line.indexOf(10) == -1 || line.indexOf(10) == 0) {
                                result = result + '\n';
                            }

                            line = word;
                            lineWidth = wordWidth + spaceWidth;
                            ++lineCount;
                            break;
                        }

                        if (line.indexOf(10) == 0) {
                            ++lineCount;
                        }

                        result = result + line;
                        if (line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
                            result = result + '\n';
                        }

                        line = "";
                        ++lineCount;
                        lineWidth = 0;
                        pos = 0;
                    }
                } else {
                    if (line.length() > 0) {
                        result = result + line;
                        // A newline is appended only when neither the line nor the next word
                        // already brings one, so forced breaks are not doubled.
                        if (line.indexOf(10) == -1 && word.indexOf(10) != 0) {
                            result = result + '\n';
                        }
                        if (word.indexOf(10) != 0 || rest.indexOf(10) == 0 && word.indexOf(10) == 0 || line.indexOf(10) != -1) {
                            ++lineCount;
                        }
                    }

                    line = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }

            // The last word flushes the pending line, because nothing follows to trigger a flush.
            if (rest.length() == 0 && word.length() > 0) {
                result = result + line;
            }
        }

        // The result is split on '\n' into at most lineCount + 1 trimmed lines, stopping at the
        // last newline.
        String[] wrappedLines = new String[lineCount + 1];
        int newline = 0;
        for (int k = 0; newline != -1 && k < wrappedLines.length; ++k) {
            String part;
            if ((newline = result.indexOf("\n")) == -1) {
                part = result.substring(0, result.length());
            } else {
                part = result.substring(0, newline);
            }

            wrappedLines[k] = part.trim();
            if (newline >= result.length() || newline == -1) {
                break;
            }

            result = result.substring(newline + 1, result.length());
        }

        return wrappedLines;
    }

    public void ensureOffscreen(int width, int height) {
        if (this.buffered) {
            // Enough tiles to cover the view plus half a tile of slack. For example, width 176
            // with tileSize 16 and shift 4 gives (185 >> 4) + 1 = 12 columns, an image 192 pixels
            // wide.
            int cols = (width + (tileSize >> 1) + 1 >> shift) + 1;
            int rows = (height + (tileSize >> 1) + 1 >> shift) + 1;
            // The image is made only once; later calls with other sizes keep the first buffer and
            // its graphics.
            if (this.rightIcon == null) {
                this.rightIcon = Image.createImage(cols * tileSize, rows * tileSize);
                this.graphics = this.rightIcon.getGraphics();
            }
        }

    }

    public void run() {
        // Requests a repaint every 100 ms until thread is cleared, which drawScreen does on its
        // next paint.
        while (thread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }

            if (thread == null) {
                return;
            }

            display.repaint();
        }

    }

    /**
     * Called each time this screen is made active: starts the thread whose run repaints it every
     * 100 ms until the next drawScreen.
     */
    public void onShow() {
        thread = new Thread(this);
        thread.start();
    }

    /** Height of the rows of a menu nested in a MenuItem of kind 6. */
    public int getContentHeight() {
        int height = 0;
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = (MenuItem) menuItems.elementAt(i);
            height += item.getHeight() + item.offsetY;
        }
        return height;
    }

    /** Space a nested menu keeps below its rows, as resetSelection reserves for the soft keys. */
    public int getMarginHeight() {
        return getSpacing(0) + 4;
    }

    /** Draws the rows of a menu nested in a MenuItem of kind 6, from (x, y). */
    public void paint(int x, int y) {
        Graphics g = GameScreen.graphics;
        g.translate(x, y);
        int top = 0;
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = (MenuItem) menuItems.elementAt(i);
            g.translate(0, item.offsetY);
            top += item.offsetY;
            item.paint(g, this.frameIndex);
            g.translate(0, item.getHeight());
            top += item.getHeight();
        }
        g.translate(-x, -y - top);
    }

    public Form() {
    }

    /**
     * Only this constructor turns on buffered, so ensureOffscreen builds a buffer only for maps
     * created with a view size.
     */
    public Form(int visibleWidth, int visibleHeight) {
        this.buffered = true;
        this.viewWidth = visibleWidth;
        this.viewHeight = visibleHeight;
    }

    /**
     * Runs one frame and returns levelDone. The whole world update sits under !alive; otherwise the
     * call only paces time. Within the frame the order is fixed: scripts and text input first,
     * then the mode logic reads the flags left over, then collisions, camera and repaint.
     */
    public boolean update() {
        // One-time start-up: it hides the active screen and flushes the repaint before any sound
        // is started.
        if (!dirty && frameCount > 1) {
            dirty = true;
            screen.setActiveScreen(null);
            screen.serviceRepaints();
            playSound(GameScreen.levelMusic);
            // A negative startScriptIndex means nothing is queued. Otherwise it starts with both
            // extra arguments at zero.
            if (startScriptIndex >= 0) {
                startScript(startScriptIndex, (short) 0, (short) 0);
            }
        }
        // Taken before any work, so the wait at the end subtracts the whole frame's cost.
        partMask = System.currentTimeMillis();
        frameCount++;
        if (!alive) {
            // Script tables advance only with no page open, or when scriptedPage lets them run under one.
            if (lines == null || scriptedPage) {
                for (int i = 0; i < scriptData.length; i++) {
                    runScript(i);
                }
            }
            // The copy is taken before text handling and mode code clear bits, so triggerObjects
            // can still see this frame's 0x10 later.
            inputLatch = inputFlags;
            // The label lets delay 101 leave all page handling at once and skip the pageDone step.
            textInput: {
                if (lines != null) {
                    boolean pageDone = false;
                    // Each key moves lineIndex by a whole page. With 10 lines and 4 per page, 0x40
                    // steps 0, 4, 8 and then stays, since 8 + 4 is not below 10. 0x20 steps back
                    // and clamps at 0. 0x80 acts like 0x40 but sets pageDone when the last page is
                    // already showing.
                    if (inputFlags != 0) { // input
                        if ((inputFlags & 32) != 0) { // 0x20
                            lineIndex -= linesPerPage;
                            if (lineIndex < 0) {
                                lineIndex = 0;
                            }
                        } else if ((inputFlags & 64) != 0) { // 0x40
                            if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                            }
                        } else if ((inputFlags & 128) != 0) { // 0x80
                            if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                            } else {
                                pageDone = true;
                            }
                        } else if ((inputFlags & 272) != 0) { // 0x110
                            if ((inputFlags & 256) != 0 && countdown > 0) { // 0x100
                                runScript(fireTarget);
                                pageDone = true;
                            } else if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                                inputFlags = 0;
                                inputLatch = 0;
                            } else {
                                pageDone = true;
                            }
                        }

                        // Called after any input, even one that matched none of the branches
                        // above.
                        layoutMessageBox();
                    }
                    // A non-negative delay holds the page open until a condition is met. Every
                    // branch that ends the wait sets delay to -1.
                    if (delay >= 0) {
                        switch (delay) {
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // wait until the hero reaches this action
                                if (delay == hero.actionId) {
                                    pageDone = true;
                                    delay = -1;
                                }
                                break;
                            case 2:
                            case 3:
                                // Delays 2 and 3 accept either action and resume play directly
                                // instead of setting pageDone. Input is cleared, active is set, a
                                // state from 10 to 65 other than 13 drops by 10 (11 becomes 1, 43
                                // becomes 33) and the bullet is hidden.
                                if (hero.actionId == 3 || hero.actionId == 2) {
                                    delay = -1;
                                    clearMessage();
                                    active = true;
                                    if (state >= 10 && state != 13 && state < 66) {
                                        state -= 10;
                                    }
                                    scriptedPage = false;
                                    bullet.setVisible(false);
                                }
                                break;
                            case 100:
                                // The test reads the value before the decrement. Starting at 3 it
                                // reads 3, 2, 1, then 0 on the fourth frame, which ends the wait.
                                // A pageDone from input also ends it, and both paths leave
                                // messageHold at -1.
                                if (messageHold-- == 0) {
                                    pageDone = true;
                                    delay = -1;
                                    messageHold = -1;
                                } else if (pageDone) {
                                    delay = -1;
                                    messageHold = -1;
                                }
                                break;
                            case 101:
                                // Key 0x10 ends the wait, resumes play only if canRestart is set,
                                // and leaves inputFlags at exactly 0x10, so the mode code still
                                // sees that key this frame. Key 0x100 ends the wait without
                                // resuming. Any other input is discarded.
                                if ((inputFlags & 16) != 0) { // 0x10
                                    delay = -1;
                                    clearMessage();
                                    if (canRestart) {
                                        active = true;
                                        if (state >= 10 && state != 13 && state < 66) {
                                            state -= 10;
                                        }
                                    }
                                    inputFlags = 16; // 0x10
                                    scriptedPage = false;
                                } else if ((inputFlags & 256) != 0) { // 0x100
                                    delay = -1;
                                } else {
                                    inputFlags = 0;
                                }
                                break textInput;
                            default:
                                break;
                        }
                    }
                    // A finished page resumes play only when no script is busy. Bit 0x10 is
                    // cleared so the key that closed the page does not also shoot this frame.
                    if (pageDone && !scriptedPage) {
                        clearMessage();
                        if (canRestart) {
                            active = true;
                            if (state >= 10 && state != 13 && state < 66) {
                                state -= 10;
                            }
                        }
                        if (bullet != null) {
                            bullet.setVisible(false);
                        }
                        scriptedPage = false;
                        inputFlags &= -17; // ~0x10
                    }
                }
            }
            // Bit 0x100 only serves the text page, so it is removed from both copies before the
            // mode logic runs.
            inputFlags &= -257; // ~0x100
            inputLatch &= -257; // ~0x100
            // Modes 1 and 8 share this branch; mode 8 differs only inside state 1.
            switch (mode) {
                case 1:
                case 8:
                    // The shown score climbs by about a tenth of the gap plus one each frame, then
                    // clamps. From 0 toward 100: 0 + (120/10 + 1) = 13, then 13 + (107/10 + 1) =
                    // 24, and so on until it equals 100.
                    if (shownScore < score) {
                        shownScore += (score - shownScore + 20) / 10 + 1;
                        if (shownScore > score) {
                            shownScore = score;
                        }
                    }

                    // hero.duration counts down unless it is -1. When it drops below -1 it settles
                    // at -1 and turns an actionId of 7 into 4. Direction keys set it to -1, which
                    // stops the count.
                    if (hero.duration != -1) {
                        hero.duration--;
                        if (hero.duration < -1) {
                            hero.duration = -1;
                            if (hero.actionId == 7) {
                                hero.actionId = 4;
                            }
                        }
                    }
                    switch (state) {
                        case 1:
                            levelFrames++;
                            // Flight speed in state 1: below -443 it gains 300 per frame,
                            // otherwise 56, and it is capped at 336. After 0x01 sets -443 the next
                            // frames give -387, -331 and so on. The cap is applied before the
                            // keys, so the 672 set by 0x02 lasts one frame.
                            if (hero.velocity < -443) {
                                hero.velocity += 300;
                            } else {
                                hero.velocity += 56;
                            }
                            if (hero.velocity > 336) {
                                hero.velocity = 336;
                            }
                            if (inputFlags != 0) {
                                if ((inputFlags & 1) != 0) {
                                    hero.velocity = -443;
                                }
                                if ((inputFlags & 2) != 0) {
                                    hero.velocity = 672;
                                }
                                if ((inputFlags & 4) != 0) {
                                    // Side speed in state 1 moves in steps. Left turns 614 into 0,
                                    // 0 into -614, and any negative value into -1228; right
                                    // mirrors it. Each press clears inputFlags, so with both keys
                                    // held only left is handled.
                                    if (hero.speedX > 0) {
                                        hero.speedX = 0;
                                    } else if (hero.speedX == 0) {
                                        hero.speedX = -614;
                                        hero.facing = 3;
                                    } else if (hero.speedX < 0) {
                                        hero.speedX = -1228;
                                        hero.facing = 3;
                                    }
                                    inputFlags = 0;
                                    hero.duration = -1;
                                }
                                if ((inputFlags & 8) != 0) {
                                    if (hero.speedX < 0) {
                                        hero.speedX = 0;
                                    } else if (hero.speedX == 0) {
                                        hero.speedX = 614;
                                        hero.facing = 1;
                                    } else if (hero.speedX > 0) {
                                        hero.speedX = 1228;
                                        hero.facing = 1;
                                    }
                                    inputFlags = 0;
                                    hero.duration = -1;
                                }
                                // Outside mode 8, key 0x10 leaves state 1 for state 0 and sends
                                // helpers[1] to script 2. The break skips the rest of this state's
                                // movement for the frame.
                                if ((inputFlags & 16) != 0 && mode != 8) { // 0x10
                                    state = 0;
                                    inputFlags = 0;
                                    if (helpers != null && helpers.length > 1) {
                                        helpers[1].setScript(2);
                                    }
                                    break;
                                }
                            }
                            // While in state 1, a dead helpers[1] is revived at the hero's
                            // position with script 1, and each revival forces the hero's actionId
                            // to 16.
                            if (helpers != null && helpers.length > 1) {
                                Form jumpHelper = helpers[1];
                                if (!jumpHelper.alive) {
                                    hero.actionId = 16;
                                    jumpHelper.posX = hero.posX;
                                    jumpHelper.posY = hero.posY;
                                    jumpHelper.setScript(1);
                                    jumpHelper.setVisible(true);
                                }
                            }
                            hero.step();
                            // Keeps the hero below the top edge. Velocity 1 turns it downward, and
                            // fixedY is rebuilt so both coordinates agree.
                            if (hero.posY < hero.halfHeight + 2) {
                                hero.posY = hero.halfHeight + 2;
                                hero.fixedY = hero.posY << 8;
                                hero.velocity = 1;
                            }
                            // On a hit, this frame's speedX and velocity are subtracted back
                            // out of the fixed position, the pixel position is rebuilt, and state
                            // 1 ends. In mode 8 an unfrozen game restarts the level instead.
                            if (map.hitCheck(hero)) {
                                hero.fixedX -= hero.speedX;
                                hero.fixedY -= hero.velocity;
                                hero.posX = hero.fixedX >> 8;
                                hero.posY = hero.fixedY >> 8;
                                hero.speedX = 0;
                                hero.velocity = -1;
                                state = 0;
                                if (mode == 8) {
                                    if (invincible) {
                                        if (helpers != null && helpers.length > 1) {
                                            helpers[1].setScript(2);
                                        }
                                    } else {
                                        startCurrentLevel();
                                    }
                                } else if (helpers != null && helpers.length > 1) {
                                    helpers[1].setScript(2);
                                }
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                            // While dying, the hero drops with no side speed until moveSprite
                            // reports flag 2, which clears dying. Until then actionId stays 4.
                            if (dying) {
                                hero.speedX = 0;
                                collisionFlags2 = map.moveSprite(hero, 0);
                                if ((collisionFlags2 & 2) != 0) {
                                    dying = false;
                                } else {
                                    hero.actionId = 4;
                                }
                            }
                            inputFlags = 0;
                            inputLatch = 0;
                            // Two phases. While exploding, the hero is pinned to deathSprites[0];
                            // when deathTimer hits 0 it restarts at 10. The second phase then
                            // swaps deathSprites[0] for endSprites[0] and returns to state 0 with
                            // hero script 0. Starting at 3, the sequence takes 3 + 10 frames.
                            if (deathTimer > 0) {
                                if (exploding) {
                                    deathTimer--;
                                    if (deathTimer == 0) {
                                        deathTimer = 10;
                                        exploding = false;
                                        hero.speedX = 0;
                                        hero.velocity = 0;
                                        deathSprites[0].setScript(5);
                                        deathSprites[0].advanceScript();
                                    }
                                    hero.posX = deathSprites[0].posX;
                                    hero.posY = deathSprites[0].posY;
                                    hero.fixedX = hero.posX << 8;
                                    hero.fixedY = hero.posY << 8;
                                } else {
                                    deathTimer--;
                                    if (deathTimer == 0) {
                                        deathSprites[0].setVisible(false);
                                        endSprites[0].setVisible(true);
                                        endSprites[0].setScript(4);
                                        endSprites[0].advanceScript();
                                        exploding = false;
                                        active = true;
                                        state = 0;
                                        inputFlags = 0;
                                        hero.setScript(0);
                                        hero.advanceScript();
                                        pendingState = 0;
                                        hero.actionId = 0;
                                    }
                                }
                            }
                            // respawnTimer keeps counting every frame. The hero steps only once it
                            // is below zero.
                            respawnTimer--;
                            if (respawnTimer < 0) hero.step();
                            break;
                        case 13:
                            // Discards all input and leaves the hero unmoved.
                            inputFlags = 0;
                            inputLatch = 0;
                            break;
                        // Only key 0x10 counts here. With no live bullet it shoots. With a live
                        // bullet of defaultValue 0 while bulletTimer is 1, it jumps at -3003 into
                        // state 1.
                        case 33:
                            if ((inputFlags & 16) != 0) { // 0x10, shoot
                                if (!bullet.alive && bulletTimer > -1) {
                                    if (pendingState != 9 && pendingState != 9 && hero.actionId != 7 && hero.actionId != 8) {
                                        bullet.setScript(0);
                                        bullet.advanceScript();
                                        bullet.setVisible(true);
                                        // The bullet starts at the hero's edge on the facing side
                                        // and three quarters of halfHeight above posY; with
                                        // halfHeight 16 that is 12 pixels up. Its fixed
                                        // coordinates are set from the same pixels.
                                        int muzzleOffset = hero.facing == 1 ? hero.halfWidth : -hero.halfWidth;
                                        bullet.posX = hero.posX + muzzleOffset;
                                        bullet.fixedX = bullet.posX << 8;
                                        bullet.posY = hero.posY - (hero.halfHeight * 3 >> 2);
                                        bullet.fixedY = bullet.posY << 8;
                                        // Only speedX carries the facing sign; velocity takes
                                        // bulletSpeed as is.
                                        if (hero.facing == 1) {
                                            bullet.speedX = bulletSpeed;
                                        } else {
                                            bullet.speedX = -bulletSpeed;
                                        }
                                        bullet.velocity = bulletSpeed;
                                        // Each shot resets hitCount and shows helpers[0] for
                                        // duration 5. It also sets animStep to 1, which the helper
                                        // loop resets to -1 six frames later.
                                        hitCount = 0;
                                        helpers[0].setVisible(true);
                                        helpers[0].setScript(0);
                                        helpers[0].duration = 5;
                                        hero.animStep = 1;
                                        playSound(8);
                                    }
                                    break;
                                }
                                if (bullet.alive && bullet.defaultValue == 0 && bulletTimer + 1 == 2) {
                                    hero.velocity = -3003;
                                    bullet.setVisible(false);
                                    state = 1;
                                    hero.actionId = 2;
                                }
                            }
                            break;
                        // No hero control runs, but the bullet, actor, item and camera code below
                        // still does.
                        case 66:
                            break;
                        default:
                            levelFrames++;
                            if (inputFlags != 0) {
                                // A jump needs velocity 0 and flag 2 in collisionFlags2, which
                                // moveSprite left from the previous frame or which an actor
                                // landing set. With actionId 8, the key instead gives side speed
                                // 460 in the facing direction.
                                if ((inputFlags & 1) != 0) { // 0x01, jump
                                    if (hero.velocity == 0 && (collisionFlags2 & 2) != 0) {
                                        hero.velocity = -3003;
                                        hero.duration = -1;
                                    } else if (hero.actionId == 8) {
                                        int direction = hero.facing == 1 ? 1 : -1;
                                        hero.speedX = direction * 460;
                                    }
                                } else if ((inputFlags & 2) != 0) { // down
                                    if ((collisionFlags2 & 4) != 0 || (collisionFlags2 & 8) != 0) {
                                        hero.duration = 0;
                                    } else if (hero.velocity < 0) {
                                        hero.velocity = 1;
                                    } else if (hero.velocity > 0) {
                                        hero.velocity = 3899;
                                    }
                                    if ((inputFlags & 4) == 0 && (inputFlags & 8) == 0) { // neither left nor right
                                        hero.speedX = 0;
                                    }
                                }
                                // Turning around while actionId is 7 or 8 resets it to 4; with 8
                                // it also sets velocity 1. Both keys set ±1843, so if both are
                                // held, right wins because it is tested last.
                                if ((inputFlags & 4) != 0) { // left
                                    if (hero.facing == 1) {
                                        if (hero.actionId == 7) {
                                            hero.actionId = 4;
                                        } else if (hero.actionId == 8) {
                                            hero.velocity = 1;
                                            hero.actionId = 4;
                                        }
                                    }
                                    hero.speedX = -1843;
                                    hero.facing = 3;
                                    hero.duration = -1;
                                }
                                if ((inputFlags & 8) != 0) { // right
                                    if (hero.facing == 3) {
                                        if (hero.actionId == 7) {
                                            hero.actionId = 4;
                                        } else if (hero.actionId == 8) {
                                            hero.velocity = 1;
                                            hero.actionId = 4;
                                        }
                                    }
                                    hero.speedX = 1843;
                                    hero.facing = 1;
                                    hero.duration = -1;
                                }
                                // Same shot logic as state 33, but this bullet jump uses velocity
                                // -2252 and keeps actionId. Bit 0x10 is cleared afterwards, so
                                // triggerObjects sees it only through inputLatch.
                                if ((inputFlags & 16) != 0) { // shoot 0x10
                                    if (!bullet.alive && bulletTimer > -1) {
                                        if (pendingState != 9 && pendingState != 9 && hero.actionId != 7 && hero.actionId != 8) {
                                            bullet.setScript(0);
                                            bullet.advanceScript();
                                            bullet.setVisible(true);
                                            int muzzleOffset = hero.facing == 1 ? hero.halfWidth : -hero.halfWidth;
                                            bullet.posX = hero.posX + muzzleOffset;
                                            bullet.fixedX = bullet.posX << 8;
                                            bullet.posY = hero.posY - (hero.halfHeight * 3 >> 2);
                                            bullet.fixedY = bullet.posY << 8;
                                            if (hero.facing == 1) {
                                                bullet.speedX = bulletSpeed;
                                            } else {
                                                bullet.speedX = -bulletSpeed;
                                            }
                                            bullet.velocity = bulletSpeed;
                                            hitCount = 0;
                                            helpers[0].setVisible(true);
                                            helpers[0].setScript(0);
                                            helpers[0].duration = 5;
                                            hero.animStep = 1;
                                            playSound(8);
                                        }
                                    } else if (bullet.alive && bullet.defaultValue == 0 && bulletTimer + 1 == 2) {
                                        hero.velocity = -2252;
                                        bullet.setVisible(false);
                                        state = 1;
                                    }
                                    inputFlags &= -17; // ~0x10
                                }
                            } else {
                                // With no key held, side motion stops at once.
                                hero.speedX = 0;
                            }
                            // Bit 0x8000 is added to the keys passed to moveSprite. A result of
                            // exactly 16 calls triggerEnd and skips the animation choice.
                            collisionFlags2 = map.moveSprite(hero, inputFlags | '\u8000');
                            if (collisionFlags2 == 16) {
                                triggerEnd();
                            } else {
                                // actionId follows motion. Standing: 1 when moving sideways, 9
                                // when pressing into a side flag, else 0. Rising: 3 or 2 unless 8
                                // or 28 is active. Falling: 5 when moving sideways, 6 at velocity
                                // 3600 or more, else 4, unless 7 is active. For example, velocity
                                // 4000 with no side speed gives 6.
                                if (hero.velocity == 0) {
                                    if (hero.speedX != 0) {
                                        hero.actionId = 1;
                                    } else if ((collisionFlags2 & 12) != 0 && (inputFlags & 12) != 0) { // 0x0C colliding left or right
                                        if (hero.actionId != 7) {
                                            hero.actionId = 9;
                                        }
                                    } else if (hero.actionId != 0 && hero.actionId != 27 && hero.actionId != 27) {
                                        hero.actionId = 0;
                                    }
                                } else if (hero.velocity < 0) {
                                    if (hero.actionId != 8 && hero.actionId != 28) {
                                        if (hero.speedX != 0) {
                                            hero.actionId = 3;
                                        } else {
                                            hero.actionId = 2;
                                        }
                                    }
                                } else if (hero.actionId != 7) {
                                    if (hero.speedX != 0) {
                                        hero.actionId = 5;
                                    } else if (hero.velocity >= 3600) {
                                        hero.actionId = 6;
                                    } else {
                                        hero.actionId = 4;
                                    }
                                }
                                hero.step();
                                // The 4-pixel drop lasts only through the overlap test, because
                                // posY is rebuilt from fixedY below.
                                if (hero.actionId == 27) {
                                    hero.posY += 4;
                                }
                                int overlap;
                                // resolveOverlap returns side bits against items. A nonzero result
                                // overrides the pick above: 1 when moving sideways, 9 for contact
                                // on bits 4 or 8, else 0.
                                if ((overlap = resolveOverlap(items, hero, -99, true)) != 0) {
                                    if (hero.speedX == 0) {
                                        if ((overlap & 12) != 0) {
                                            hero.actionId = 9;
                                        } else if (pendingState != 0 && hero.actionId != 5) {
                                            hero.actionId = 0;
                                        } else {
                                            hero.actionId = 0;
                                        }
                                    } else {
                                        hero.actionId = 1;
                                    }
                                }
                                // Rebuilding from fixedY drops any pixel-only change to posY made
                                // above.
                                hero.posY = hero.fixedY >> 8;
                            }
                    }
                    // A bullet with defaultValue 0 is slid and tested; one with defaultValue 1
                    // only animates.
                    if (bullet.alive) {
                        if (bullet.defaultValue == 0) {
                            bullet.advanceScript();
                            hitFlag = map.slide(bullet, 7, 7, 0);
                            // A nonzero slide counts a hit, and the bullet hides after maxHitCount
                            // hits; with 2 it survives two and hides on the third. With no hit it
                            // hides when isInRange fails or it leaves x from 0 to frameAttrV +
                            // cameraX or y from 0 to maxY + half the screen.
                            if (hitFlag != 0) {
                                hitCount++;
                                if (hitCount > maxHitCount) {
                                    bullet.setVisible(false);
                                }
                            } else if (!isInRange(bullet, hitRange) || bullet.posX < 0 || bullet.posX > frameAttrV + cameraX
                                    || bullet.posY < 0 || bullet.posY > maxY + (screenHeight >> 1)) {
                                bullet.setVisible(false);
                            }
                            // widen the bullet while testing it against items
                            int savedHalfWidth = bullet.halfWidth;
                            // For the item test only, the half width grows to (halfWidth + 1) * 3,
                            // so 2 becomes 9. It is restored before boxes are tested.
                            bullet.halfWidth = (savedHalfWidth + 1) * 3;
                            for (int i = 0; i < items.length; i++) {
                                if (bullet.collidesWith(items[i])) {
                                    bullet.setVisible(false);
                                }
                            }
                            bullet.halfWidth = savedHalfWidth;
                            for (int i = 0; i < boxes.length; i++) {
                                Form box = boxes[i];
                                // Only boxes with bit 2 in actionId react. A hit triggers the
                                // box's objects, moves it to script anchor + 1 and zeroes
                                // actionId, so it stops reacting unless that bit is set again.
                                if ((box.actionId & 2) != 0 && bullet.collidesWith(box)) {
                                    map.triggerObjects(box, true);
                                    bullet.setVisible(false);
                                    box.setScript(box.anchor + 1);
                                    box.advanceScript();
                                    box.actionId = 0;
                                }
                            }
                        } else if (bullet.defaultValue == 1) {
                            bullet.advanceScript();
                        }
                    }
                    // Actors run in array order. An actor is handled while it is alive and
                    // isInRange(actor, 1) holds; otherwise it drops to the respawn branch.
                    for (int i = 0; i < actors.length; i++) {
                        Form actor = actors[i];
                        if (actor.alive && isInRange(actor, 1)) {
                            actor.advanceScript();
                            actor.active = true;
                            // With bit 0 of defaultValue set, the actor only animates: no falling,
                            // no hero contact, no bullet test.
                            if ((actor.defaultValue & 1) == 0) {
                                map.fallStep(actor);
                                // After a nonzero step, an actor more than half a screen below
                                // maxY is removed and skipped. Otherwise it is separated from
                                // actors (index i) and from items (index -(i + 1)).
                                if (actor.step() != 0) {
                                    if (actor.posY - (screenHeight >> 1) > maxY) {
                                        actor.resetPosition();
                                        continue;
                                    }
                                    resolveOverlap(actors, actor, i, false);
                                    resolveOverlap(items, actor, -1 * (i + 1), false);
                                }

                                if (actor.collidesWith(hero)) {
                                    // In state 1, touching an actor only ends state 1, through a
                                    // live helpers[1] with defaultValue 0.
                                    if (state == 1) {
                                        if (helpers != null && helpers.length > 1 && helpers[1].alive && helpers[1].defaultValue == 0) {
                                            helpers[1].setScript(2);
                                            state = 0;
                                        }
                                    } else if (actor.velocity != 0) {
                                        // The right side is how far hero.fixedY lies below a line
                                        // (actor.halfHeight - 1) pixels above the actor. Example:
                                        // actor at 100 with halfHeight 8 puts the line at 93; a
                                        // hero at 96 gives 768, so a fall of 700 passes (701 <=
                                        // 768). Then the actor's own velocity is tested the same
                                        // way against the hero: if it passes, the actor switches
                                        // to script defaultValue + 1 and triggerEnd runs; if not,
                                        // the hero is set flush beside the actor.
                                        if (hero.velocity + 1 <= hero.fixedY - (actor.fixedY - ((actor.halfHeight - 1) << 8))) {
                                            if (actor.velocity + 1 > actor.fixedY - (hero.fixedY - ((hero.halfHeight - 1) << 8))) {
                                                actor.setScript(actor.defaultValue + 1);
                                                actor.advanceScript();
                                                triggerEnd();
                                            } else {
                                                if (hero.posX < actor.posX) {
                                                    hero.posX = actor.posX + 1 - actor.halfWidth - hero.halfWidth;
                                                } else {
                                                    hero.posX = actor.posX - 1 + actor.halfWidth + hero.halfWidth;
                                                }
                                                hero.actionId = 9;
                                                hero.fixedX = hero.posX << 8;
                                            }
                                        }
                                    } else if (hero.velocity + 1 > hero.fixedY - (actor.fixedY - ((actor.halfHeight - 1) << 8))) {
                                        // hero lands on top of the actor
                                        if (hero.speedX == 0) {
                                            // Standing on the actor gives actionId 0, or 1 when
                                            // moving sideways.
                                            if (pendingState != 4 && pendingState != 5) {
                                                hero.actionId = 0;
                                            } else {
                                                hero.actionId = 0;
                                            }
                                        } else {
                                            hero.actionId = 1;
                                        }

                                        // Only a landing at exactly 3899, the down-key fall speed,
                                        // calls advanceState on the actor.
                                        if (hero.velocity == 3899) {
                                            advanceState(actor);
                                        }

                                        // The hero is set on the actor's top (posY minus
                                        // halfHeight) and takes the smaller of the two velocities.
                                        // Flag 2 is added, so the next frame's jump test accepts
                                        // it.
                                        hero.posY = actor.posY - actor.halfHeight;
                                        hero.fixedY = hero.posY << 8;
                                        if (hero.velocity < actor.velocity) {
                                            hero.velocity = hero.velocity;
                                        } else {
                                            hero.velocity = actor.velocity;
                                        }

                                        collisionFlags2 |= 2;
                                    } else if (hero.speedX != 0) {
                                        // hero pushes the actor sideways
                                        hero.actionId = 9;
                                        // The push is the pixel overlap shifted into fixed units,
                                        // since + and - bind tighter than <<. Hero at 50 with
                                        // halfWidth 8 and actor at 60 with halfWidth 6 give (58 -
                                        // 54) << 8 = 1024. Actors with actionId 4 or 8 only creep
                                        // 256, and the hero is set flush against them instead.
                                        if (hero.speedX > 0) {
                                            if (actor.actionId != 4 && actor.actionId != 8) {
                                                actor.speedX = hero.posX + hero.halfWidth - (actor.posX - actor.halfWidth) << 8;
                                            } else {
                                                actor.speedX = 256;
                                                hero.posX = actor.posX + 1 - hero.halfWidth - actor.halfWidth;
                                                hero.fixedX = hero.posX << 8;
                                                hero.actionId = 9;
                                            }
                                            actor.facing = 1;
                                        } else if (hero.speedX < 0) {
                                            if (actor.actionId != 4 && actor.actionId != 8) {
                                                actor.speedX = hero.posX - hero.halfWidth - (actor.posX + actor.halfWidth) << 8;
                                            } else {
                                                actor.speedX = -256;
                                                hero.posX = actor.posX - 1 + hero.halfWidth + actor.halfWidth;
                                                hero.fixedX = hero.posX << 8;
                                                hero.actionId = 9;
                                            }
                                            actor.facing = 3;
                                        }
                                        byte pushFlags;
                                        // The actor moves through moveSprite first. A result of 16
                                        // advances its state and skips the rest of this actor,
                                        // including the bullet test.
                                        if ((pushFlags = map.moveSprite(actor, 0)) == 16) {
                                            advanceState(actor);
                                            continue;
                                        }
                                        // The push itself is then added to fixedX and posX is
                                        // rebuilt.
                                        actor.fixedX += actor.speedX;
                                        actor.posX = actor.fixedX >> 8;
                                        // If the pushed actor is stopped by a wall, another actor
                                        // or an item side, the hero is set flush against it. Each
                                        // earlier actor still holding a push in targetY is set
                                        // flush on the hero's pushing side and cleared. The ||
                                        // order means each overlap call runs only when the tests
                                        // before it found nothing.
                                        if ((pushFlags & 12) != 0 || resolveOverlap(actors, actor, i, true) != 0
                                                || (resolveOverlap(items, actor, -1 * (i + 1), false) & 12) != 0) {
                                            if (hero.speedX > 0) {
                                                hero.posX = actor.posX - actor.halfWidth - hero.halfWidth;
                                                for (int prev = 0; prev < i; prev++) {
                                                    if (actors[prev].targetY != 0) {
                                                        actors[prev].posX = hero.posX + hero.halfWidth + actors[prev].halfWidth;
                                                        actors[prev].fixedX = actors[prev].posX << 8;
                                                        actors[prev].targetY = 0;
                                                    }
                                                }
                                            } else if (hero.speedX < 0) {
                                                hero.posX = actors[i].posX + actors[i].halfWidth + hero.halfWidth;
                                                for (int prev = 0; prev < i; prev++) {
                                                    if (actors[prev].targetY != 0) {
                                                        actors[prev].posX = hero.posX - hero.halfWidth - actors[prev].halfWidth;
                                                        actors[prev].fixedX = actors[prev].posX << 8;
                                                        actors[prev].targetY = 0;
                                                    }
                                                }
                                            }

                                            hero.fixedX = hero.posX << 8;
                                        }

                                        // targetY keeps this frame's push for the chain fix-up
                                        // made by later actors, and speedX is zeroed after use.
                                        actor.targetY = actor.speedX;
                                        actor.speedX = 0;
                                    }
                                }

                                // A live bullet touching the actor is hidden and advances the
                                // actor's state, whether or not the hero touched it.
                                if (bullet.alive && bullet.touches(actor)) {
                                    bullet.setVisible(false);
                                    advanceState(actor);
                                }
                            }
                        } else {
                            // Actors not handled lose active and any stored push. A dead actor
                            // with negative actionId and a positive duration counts down; at 1 it
                            // revives only if neither the hero nor another live actor overlaps it,
                            // else it retries from 2. Without a duration it revives once the hero
                            // is clear. Revival maps -5 back to 4.
                            actor.active = false;
                            actor.targetY = 0;
                            if (!actor.alive && actor.actionId < 0) {
                                if (actor.duration > 0) {
                                    actor.duration--;
                                    if (actor.duration == 1) {
                                        // respawn only when nothing stands in the way
                                        boolean blocked = actor.collidesWith(hero);
                                        for (int other = 0; other < actors.length; other++) {
                                            if (actors[other].alive && other != i) {
                                                blocked |= actors[other].collidesWith(actor);
                                            }
                                        }
                                        if (blocked) {
                                            actor.duration = 2;
                                        } else {
                                            actor.duration = -1;
                                            actor.actionId = -actor.actionId - 1;
                                            actor.alive = true;
                                        }
                                    }

                                } else if (!actor.collidesWith(hero)) {
                                    actor.actionId = -actor.actionId - 1;
                                    actor.alive = true;
                                }
                            }
                        }
                    }
                    // An item with positive collisionFlags2 watches items[collisionFlags2 - 1].
                    // The link counts as pressed when its contactId is set this frame, or when a
                    // remembered actor still touches it with halfHeight widened by 3 (duration -1
                    // means actors[0], -3 means actors[2]). A fresh contactId is stored in duration,
                    // with -99 becoming 0.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].collisionFlags2 > 0) {
                            Form item = items[i];
                            Form linked = items[item.collisionFlags2 - 1];
                            int pressed = linked.contactId != 0 ? 1 : 0;
                            if (pressed == 0) {
                                if (item.duration < 0) {
                                    int actorIndex = -(item.duration + 1);
                                    int savedHalfHeight = linked.halfHeight;
                                    linked.halfHeight += 3;
                                    if (linked.collidesWith(actors[actorIndex])) {
                                        pressed = 1;
                                    } else {
                                        item.duration = 0;
                                    }

                                    linked.halfHeight = savedHalfHeight;
                                }
                            } else {
                                item.duration = linked.contactId;
                                if (item.duration == -99) {
                                    item.duration = 0;
                                }
                            }
                            linked.contactId = 0;
                            // Toggling needs item.defaultValue to equal item.anchor when pressed,
                            // or item.anchor + 2 when released. After checkTrigger, the linked
                            // item gets script linked.anchor + 2 when pressed or linked.anchor
                            // when released, and sound 10 plays.
                            if (item.defaultValue == item.anchor + ((1 - pressed) << 1)) {
                                checkTrigger(items, i, pressed, 8);
                                linked.setScript(linked.anchor + (pressed << 1));
                                playSound(10);
                            }
                        }
                    }

                    // These run after all collision handling. State 13 skips triggerObjects, which
                    // gets this frame's latched 0x10.
                    updateSprites();
                    updateEnemies();
                    if (state != 13) {
                        map.triggerObjects(hero, (inputLatch & 16) != 0);
                    }
                    // The hero is clamped only near the view edge: within 16 pixels of anchor ±
                    // cameraX, or near the top or bottom of cameraY ± half the screen. Then posX
                    // is limited to rightBound - cameraX + 8 through frameAttrV + cameraX - 8.
                    if (active) {
                        cameraStep = 9;
                        if (hero.posX < anchor - cameraX + 16 || hero.posX > anchor + cameraX - 16
                                || hero.posY < cameraY - (screenHeight >> 1) + hero.halfHeight + 1
                                || hero.posY > cameraY + (screenHeight >> 1) - 16) {
                            if (hero.posX < rightBound - cameraX + 8) {
                                hero.posX = rightBound - cameraX + 8;
                            } else if (hero.posX > frameAttrV + cameraX - 8) {
                                hero.posX = frameAttrV + cameraX - 8;
                            }
                            // One step of velocity is looked ahead: a hero about to pass
                            // halfHeight + 1 is pinned there and sent down, and one more than half
                            // a screen minus 4 below maxY resets the level. Both fixed coordinates
                            // are then rebuilt.
                            if (hero.posY + (hero.velocity >> 8) < hero.halfHeight + 1) {
                                hero.posY = hero.halfHeight + 1;
                                hero.velocity = 1;
                            } else if (hero.posY > maxY + (screenHeight >> 1) - 4) {
                                resetLevel();
                            }
                            hero.fixedY = hero.posY << 8;
                            hero.fixedX = hero.posX << 8;
                            cameraStep = 28;
                        }
                        // targetX leads by a quarter of width in the facing direction;
                        // width 64 gives 16 pixels.
                        int lookAhead = hero.facing == 1 ? width >> 2 : -(width >> 2);
                        targetX = hero.posX + lookAhead;
                        // targetY tracks the hero exactly in state 1. Standing, it sits a quarter
                        // screen minus 8 above the hero; falling, an eighth of a screen below.
                        // Rising, it only moves upward, and holding down while standing looks an
                        // eighth of a screen plus 16 below.
                        if (state == 1) {
                            targetY = hero.posY;
                        } else if (hero.velocity == 0) {
                            targetY = hero.posY - (screenHeight >> 2) + 8;
                        } else if (hero.velocity > 0) {
                            targetY = hero.posY + (screenHeight >> 3);
                        } else if (hero.velocity < 0) {
                            targetY = Math.min(hero.posY, targetY);
                        }
                        if ((inputFlags & 2) != 0 && hero.velocity == 0) { // down
                            targetY = hero.posY + (screenHeight >> 3) + 16;
                        }
                    }
                    updateCamera();
                    // Under pendingState 10 the hero plays in place with fixed coordinates
                    // resynced. A negative stateTimer re-sets the script each frame while counting
                    // up. Once stateTimer passes 30 the level resets, which is 31 frames counting
                    // from 0.
                    if (pendingState == 10) {
                        hero.advanceScript();
                        hero.fixedX = hero.posX << 8;
                        hero.fixedY = hero.posY << 8;
                        if (stateTimer < 0) {
                            hero.setScript(hero.actionId);
                            stateTimer = stateTimer + 1;
                        } else {
                            stateTimer = stateTimer + 1;
                            if (stateTimer > 30) {
                                pendingState = 0;
                                resetLevel();
                            }
                        }
                    } else {
                        // When actionId changes, pendingState gets a last say: 2 turns 0 into 4, 3
                        // turns 1 into 5, 8 clears the jump key and side speed. Then the new
                        // script starts, the hitbox is refreshed and stateTimer restarts. Without
                        // a change the script advances and stateTimer counts frames.
                        if (hero.actionId != pendingState) {
                            switch (pendingState) {
                                case 1:
                                    if (hero.actionId == 0) {
                                        hero.actionId = 0;
                                    }
                                    break;
                                case 2:
                                    if (hero.actionId == 0) {
                                        hero.actionId = 4;
                                    }
                                    break;
                                case 3:
                                    if (hero.actionId == 1) {
                                        hero.actionId = 5;
                                    }
                                    break;
                                case 8:
                                    hero.speedX = 0;
                                    inputFlags &= ~1; // 0x01 jump
                                    break;
                                case 99:
                                    hero.actionId = 0;
                                    break;
                                default:
                                    break;
                            }

                            hero.setScript(hero.actionId);
                            hero.advanceScript();
                            hero.refreshHitbox();
                            pendingState = hero.actionId;
                            stateTimer = 0;
                        } else {
                            stateTimer = stateTimer + 1;
                            hero.advanceScript();
                        }
                    }
                    // Helpers follow by actionId. 0 sits ahead of the hero by a third of its width
                    // and up two thirds of its height, ending animStep after duration 5 runs out
                    // in six frames. 1 follows until its duration expires, 2 just follows, and 3
                    // copies position and alive from sprites[contactId]. Every helper's script
                    // advances, alive or not.
                    for (int i = 0; i < helpers.length; i++) {
                        if (helpers[i].alive) {
                            switch (helpers[i].actionId) {
                                case 0: {
                                    int heroWidth = hero.getRightEdge() - hero.getLeftEdge();
                                    int heroHeight = Math.abs(hero.getTopEdge() - hero.getBottomEdge());
                                    Form helper = helpers[i];
                                    int direction = hero.facing == 1 ? 1 : -1;
                                    helper.posX = hero.posX + direction * (heroWidth / 3);
                                    helpers[i].posY = hero.posY - (heroHeight << 1) / 3;
                                    helpers[i].facing = hero.facing;
                                    if (--helpers[i].duration < 0) {
                                        hero.animStep = -1;
                                    }
                                    break;
                                }
                                case 1:
                                    helpers[i].posX = hero.posX;
                                    helpers[i].posY = hero.posY;
                                    if (--helpers[i].duration < 0) {
                                        helpers[i].setVisible(false);
                                    }
                                    break;
                                case 2:
                                    helpers[i].posX = hero.posX;
                                    helpers[i].posY = hero.posY;
                                    break;
                                case 3: {
                                    // follow the template this helper is bound to
                                    Form helper = helpers[i];
                                    helper.posX = sprites[helper.contactId].posX;
                                    helper.posY = sprites[helper.contactId].posY;
                                    helper.alive = sprites[helper.contactId].alive;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        helpers[i].advanceScript();
                    }
                    break;
                // Mode 3 eases the score the same way but uses its own movement and camera rules.
                case 3:
                    if (shownScore < score) {
                        shownScore += (score - shownScore + 20) / 10 + 1;
                        if (shownScore > score) {
                            shownScore = score;
                        }
                    }

                    switch (state) {
                        case 10:
                        case 11:
                        case 12:
                            // In states 10 to 12 an open page holds the hero still. Input is
                            // discarded and respawnTimer runs as in mode 1.
                            if (lines != null) {
                                hero.speedX = 0;
                                hero.velocity = 0;
                            }
                            inputFlags = 0;
                            inputLatch = 0;
                            respawnTimer--;
                            if (respawnTimer < 0) hero.step();
                            break;
                        case 13:
                            inputFlags = 0;
                            inputLatch = 0;
                            break;
                        default:
                            levelFrames++;
                            // Each frame starts from velocity 1024, actionId 6 and no side speed.
                            // 0x01 lowers the speed to 512, 0x02 raises it to 2048, and left or
                            // right set ±1843 with actionId 5. Down is tested last, so it also
                            // restores actionId 6.
                            hero.velocity = 1024;
                            hero.speedX = 0;
                            hero.actionId = 6;
                            if (inputFlags != 0) {
                                if ((inputFlags & 1) != 0) {
                                    hero.velocity = 512;
                                    hero.actionId = 6;
                                }
                                if ((inputFlags & 4) != 0) { // left
                                    hero.speedX = -1843;
                                    hero.facing = 3;
                                    hero.duration = -1;
                                    hero.actionId = 5;
                                }
                                if ((inputFlags & 8) != 0) { // right
                                    hero.speedX = 1843;
                                    hero.facing = 1;
                                    hero.duration = -1;
                                    hero.actionId = 5;
                                }
                                if ((inputFlags & 2) != 0) {
                                    hero.velocity = 2048;
                                    hero.actionId = 6;
                                }
                            }
                            // Unless invincible, bumpCheck results 4 and 8 force actionId 6, and 16
                            // calls triggerEnd. The hero steps either way.
                            if (!invincible) {
                                switch (map.bumpCheck(hero)) {
                                    case 4:
                                    case 8:
                                        hero.actionId = 6;
                                        break;
                                    case 16:
                                        triggerEnd();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            hero.step();
                    }
                    updateSprites();
                    updateEnemies();
                    if (state != 13) {
                        map.triggerObjects(hero, (inputLatch & 16) != 0);
                    }
                    if (active) {
                        cameraStep = 9;
                        // Only posX is clamped here, to baseX - cameraX + 8 through frameAttrV +
                        // cameraX - 8, and only when isInRange(hero, -1) fails.
                        if (!isInRange(hero, -1)) {
                            if (hero.posX < baseX - cameraX + 8) {
                                hero.posX = baseX - cameraX + 8;
                            } else if (hero.posX > frameAttrV + cameraX - 8) {
                                hero.posX = frameAttrV + cameraX - 8;
                            }
                            hero.fixedX = hero.posX << 8;
                            cameraStep = 28;
                        }
                        // Look-ahead is a sixteenth of width. targetY sits a quarter screen
                        // below the hero below speed 1024, an eighth above when faster, and an
                        // eighth below at exactly 1024.
                        int lookAhead = hero.facing == 1 ? width >> 4 : -(width >> 4);
                        targetX = hero.posX + lookAhead;
                        targetY = hero.posY + (hero.velocity < 1024 ? screenHeight >> 2 : (hero.velocity > 1024 ? -(screenHeight >> 3) : screenHeight >> 3));
                    }
                    updateCamera();
                    // Scales the camera's rise from baseY by offset/256, adds halfWidth,
                    // subtracts half the screen and keeps the remainder by defaultValue, which has
                    // the dividend's sign. Example: offset 128, distance 100, halfWidth 0,
                    // screenHeight 40 and defaultValue 16 give 50 - 20 = 30, then 30 - 1 * 16 =
                    // 14.
                    if (actionId >= 0) {
                        // parallax phase from the vertical camera position
                        phaseOffset = (offset * (cameraY - baseY) >> 8) + this.halfWidth;
                        phaseOffset -= screenHeight >> 1;
                        phaseOffset -= phaseOffset / defaultValue * defaultValue;
                    }
                    // Same timed sequence as in modes 1 and 8. Here a new actionId starts its
                    // script directly, with no pendingState adjustments.
                    if (pendingState == 10) {
                        hero.advanceScript();
                        hero.fixedX = hero.posX << 8;
                        hero.fixedY = hero.posY << 8;
                        if (stateTimer < 0) {
                            hero.setScript(hero.actionId);
                            stateTimer = stateTimer + 1;
                        } else {
                            stateTimer = stateTimer + 1;
                            if (stateTimer > 30) {
                                pendingState = 0;
                                resetLevel();
                            }
                        }
                    } else {
                        if (hero.actionId != pendingState) {
                            hero.setScript(hero.actionId);
                            hero.advanceScript();
                            hero.refreshHitbox();
                            pendingState = hero.actionId;
                            stateTimer = 0;
                        } else {
                            stateTimer = stateTimer + 1;
                            hero.advanceScript();
                        }
                    }
                    break;
                default:
                    break;
            }
            screen.repaint();
            screen.serviceRepaints();
        }
        // keep a frame time of about 70 ms
        sleepTime = partMask + 70L - System.currentTimeMillis();

        // A 30 ms frame leaves sleepTime at 40 ms. An overrun leaves zero or less, and the thread
        // only yields.
        if (sleepTime > 0L) {
            // wait() needs this object's monitor. Unlike sleep, a notify on this object ends the
            // pause early; an interrupt also just ends it.
            synchronized (this) {
                try {
                    this.wait(sleepTime);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        // The result is levelDone, which this method never changes.
        return this.levelDone;
    }

    static {
        Font.getFont(64, 0, 8);
        hudRightColumn = 1;
        hudColumns = 2;
        hudRows = 1;
        linesPerPage = 4;
        // These indices start at -1 as a "none" marker; for example `layout` only takes its
        // `startScriptIndex` branch when `startScriptIndex >= 0`.
        panelHeight = -1;
        linesShown = -1;
        messageType = -1;
        lastHit = -1;
        startScriptIndex = -1;
        basicIndex = -1;
        fontIndex = -1;
        canRestart = true;
        // Local tables that are filled but never used
        int[] sineTable = new int[46];
        sineTable[1] = 1736;
        sineTable[2] = 3420;
        sineTable[3] = 5000;
        sineTable[4] = 6428;
        sineTable[5] = 7660;
        sineTable[6] = 8660;
        sineTable[7] = 9397;
        sineTable[8] = 9848;
        sineTable[9] = 10000;
        sineTable[10] = 9848;
        sineTable[11] = 9397;
        sineTable[12] = 6860;
        sineTable[13] = 7660;
        sineTable[14] = 6428;
        sineTable[15] = 5000;
        sineTable[16] = 3420;
        sineTable[17] = 1736;
        sineTable[18] = 1;
        sineTable[19] = -1736;
        sineTable[20] = -3420;
        sineTable[21] = -5000;
        sineTable[22] = -6428;
        sineTable[23] = -7660;
        sineTable[24] = -8660;
        sineTable[25] = -9397;
        sineTable[26] = -9848;
        sineTable[27] = -10000;
        sineTable[28] = -9848;
        sineTable[29] = -9397;
        sineTable[30] = -6860;
        sineTable[31] = -7660;
        sineTable[32] = -6428;
        sineTable[33] = -5000;
        sineTable[34] = -3420;
        sineTable[35] = -1736;
        sineTable[36] = 0;
        sineTable[37] = 1736;
        sineTable[38] = 3420;
        sineTable[39] = 5000;
        sineTable[40] = 6428;
        sineTable[41] = 7660;
        sineTable[42] = 8660;
        sineTable[43] = 9397;
        sineTable[44] = 9848;
        sineTable[45] = 10000;
        deathTimer = -1;
        pendingMessageId = -1;
        pendingMessageParam = -1;
        messageHold = -1;
        separators = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
        playerListener = new Form();
        byte[] stepValues = {33, 66, 100};
        mediaTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr",
                "amr-wb"};
        playingSound = -1;
        elapsed = 0L;
        startMillis = System.currentTimeMillis();
        // A shift of 4 matches the tile size because 1 << 4 == 16; `layout` likewise multiplies
        // range values by 16 with << 4.
        shift = 4;
        tileSize = 16;
        upperStart = 65;
        upperEnd = 90;
        lowerStart = 97;
        lowerEnd = 122;
        // These hold the differences between the end and start codes rather than counts: 'Z' - 'A'
        // = 90 - 65 = 25, so each range is 25 and `totalCount` is 50.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        totalCount = upperCount + lowerCount;
        charBuffer = new char[64];
    }

    /**
     * Sets `delay`, `currentSlot` and `posX` to -1 as unset markers and keeps the controller; all
     * other fields start at Java defaults.
     */
    public Form(MainMenuScreen controller) {
        this.delay = -1;
        this.currentSlot = -1;
        this.posX = -1;
        this.screen = controller;
    }

    /**
     * Needs `hero`, `map` and `scriptData` to be set. Mode 3 runs the normal layout, then switches
     * the hero to script 6 and sets `state` back to 0, which overrides any 66 or 33 that
     * `layout` chose.
     */
    private void reset() {
        slideOffset = 0;
        exploding = false;
        storyMode = false;
        canRestart = true;
        panelColor = 16777215;
        switch (mode) {
            case 1:
            case 8:
                layout();
                break;

            case 3:
                layout();
                hero.setScript(6);
                hero.advanceScript();
                hero.actionId = 6;
                pendingState = 6;
                hero.beginMove();
                state = 0;
                break;

            default:
                break;
        }
        // Records which mode this reset was run for.
        savedMode = mode;
        delay = -1;
        for (int i = 0; i < scriptData.length; i++) {
            short s;
            // Chained assignment: `s` becomes 0, and that 0 is then written to the other two
            // columns.
            scriptData[i][0] = s = 0;
            scriptData[i][1] = s;
            scriptData[i][2] = s;
        }

        // Leaves the object suspended, so `draw`, `setFlag` and `clearFlag` return at once until
        // `resumePlay()` clears the flag.
        alive = true;
    }

    /**
     * The hero is placed first because the camera anchor below is read from `hero.posX` and
     * `hero.posY`; `restorePlayer(false)` runs last, after all level state is rebuilt.
     */
    private void layout() {
        hero.setVisible(true);
        hero.setScript(0);
        hero.actionId = 0;
        hero.advanceScript();
        hero.beginMove();
        bullet.beginMove();

        // Clamps `cycle` to at least -1, then derives `bulletTimer` as one less, with anything
        // above 2 forced to -1. So `cycle` 5 gives 4, which becomes -1; `cycle` -3
        // becomes -1 and gives -2. `bulletTimer` always ends in the range -2..2.
        if (cycle < -1) {
            cycle = -1;
        }
        if ((bulletTimer = cycle - 1) > 2) {
            bulletTimer = -1;
        }
        hero.duration = -1;
        // Clamps the hero position into this object's bounds: `anchor` into [`baseX`,
        // `frameAttrV`] and `cameraY` into [`baseY`, `maxY`]. For example, with `baseX` 0 and
        // `frameAttrV` 200, a hero at x 250 gives `anchor` 200. The lower bound is tested first,
        // so it wins if the bounds cross.
        this.anchor = hero.posX;
        this.cameraY = hero.posY;
        int lowerX;
        int lowerY;
        if (this.anchor < (lowerX = this.baseX)) {
            this.anchor = lowerX;
        } else if (this.anchor > frameAttrV) {
            this.anchor = frameAttrV;
        }
        if (this.cameraY < (lowerY = this.baseY)) {
            this.cameraY = lowerY;
        } else if (this.cameraY > maxY) {
            this.cameraY = maxY;
        }

        active = true;
        state = 0;
        // Centers the camera on the clamped anchor, using the same offset formula that `draw`
        // recomputes every frame.
        map.scrollTo(this.anchor - cameraX, this.cameraY - (screenHeight >> 1));
        if (paused) {
            score = shownScore = savedScore;
            levelFrames = savedFrames;
            pickupCount = savedPickups;
            foeCount = savedFoes;
            MainMenuScreen.selectedIndex = savedSlot;
            retriesLeft = 3;
        } else if (startedFromMenu) {
            score = 0;
            shownScore = 0;
            levelFrames = 0;
            pickupCount = 0;
            foeCount = 0;
            retriesLeft = 3;
            pickupTotal = spawnData.length;
            foeTotal = 0;
            savedSlot = MainMenuScreen.selectedIndex;

            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].targetX > 0) {
                    foeTotal++;
                }
            }
        } else {
            // Otherwise `pickupTotal` and `foeTotal` add to their previous values instead of
            // starting over. Note that the restore branch above changes neither of them.
            pickupTotal += spawnData.length;

            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].targetX > 0) {
                    foeTotal++;
                }
            }
        }
        // Snapshots the counters after the branch above, so a later layout with `paused` set
        // returns to exactly these values.
        savedScore = shownScore;
        savedFrames = levelFrames;
        savedPickups = pickupCount;
        savedFoes = foeCount;

        // Every item's `duration` is reset; items with a positive `jumpTarget` restart from that
        // script.
        for (int i = 0; i < items.length; i++) {
            items[i].duration = 0;
            if (items[i].jumpTarget > 0) {
                items[i].setScript(items[i].jumpTarget);
                items[i].advanceScript();
                items[i].beginMove();
            }
        }

        // Each sprite's range is sorted so `frameAttrV` holds the low end and `rightBound` the
        // high end. Type 1 has an empty range at `posX`. Types 7, 8 and 92 scale `rightBound` by 16
        // and add 8: a value of 3 becomes 56, and with `posX` 100 this gives `frameAttrV` 56 and
        // `rightBound` 100.
        for (int i = 0; i < sprites.length; i++) {
            switch (sprites[i].actionId) {
                case 1:
                    sprites[i].rightBound = sprites[i].frameAttrV = sprites[i].posX;
                    break;

                case 7:
                case 8:
                case 92:
                    sprites[i].rightBound = (sprites[i].rightBound << 4) + 8;
                    if (sprites[i].rightBound > sprites[i].posX) {
                        sprites[i].frameAttrV = sprites[i].posX;
                    } else {
                        sprites[i].frameAttrV = sprites[i].rightBound;
                        sprites[i].rightBound = sprites[i].posX;
                    }
                    break;

                // Scales `frameAttrV` by 16 without the +8 and sorts it against `posY`: 5
                // becomes 80, and with `posY` 40 this gives `frameAttrV` 40 and `rightBound` 80.
                case 10:
                    sprites[i].frameAttrV <<= 4;
                    if (sprites[i].frameAttrV < sprites[i].posY) {
                        sprites[i].rightBound = sprites[i].posY;
                    } else {
                        sprites[i].rightBound = sprites[i].frameAttrV;
                        sprites[i].frameAttrV = sprites[i].posY;
                    }
                    break;

                default:
                    break;
            }
            sprites[i].contactId = -1;
        }

        objects = null;
        // Stores two ints per wall: slot 2i holds the larger and slot 2i+1 the smaller of
        // `posY` and `frameAttrV` * 16. For example, `posY` 32 and `frameAttrV` 5 (giving
        // 80) are swapped and stored as [80, 32].
        objects = new int[walls.length << 1];

        for (int i = 0; i < walls.length; i++) {
            objects[i << 1] = walls[i].posY;
            objects[(i << 1) + 1] = walls[i].frameAttrV << 4;
            if (objects[i << 1] < objects[(i << 1) + 1]) {
                final int lower = objects[i << 1];
                objects[i << 1] = objects[(i << 1) + 1];
                objects[(i << 1) + 1] = lower;
            }
        }

        // For type-2 enemies, `posY` is remapped using integer division: 40 becomes (32 / 16)
        // * 17 + 10 = 44. A value below 8 truncates toward zero, so 0 becomes 10.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].actionId == 2) {
                enemies[i].posY = (enemies[i].posY - 8) / 16 * 17 + 2 + 8;
            }
        }
        clearMessage();
        scriptedPage = false;
        // A valid `startScriptIndex` starts the timer at 66 and lets the hero act; mode 8 overrides
        // the timer with 33.
        if (startScriptIndex >= 0) {
            state = 66;
            hero.alive = false;
        }
        if (mode == 8) {
            state = 33;
        }

        restorePlayer(false);
    }

    /**
     * Passing true unlocks the level after the selected one before saving. Clearing `paused`
     * makes the next `layout` start fresh, and clearing `inputFlags` keeps a held key from carrying
     * over.
     */
    private void advance(boolean unlockNext) {
        if (unlockNext) {
            MainMenuScreen.unlockLevel(MainMenuScreen.selectedIndex + 1);
        }
        paused = false;
        levelDone = true;
        MainMenuScreen.recordResult();
        inputFlags = 0;
    }

    public void resumePlay() {
        inputFlags = 0;
        alive = false;
    }

    public void suspendPlay() {
        inputFlags = 0;
        alive = true;
    }

    /**
     * Sets the key's bit in `inputFlags`; pressing the same key twice leaves the same mask. Ignored
     * while suspended.
     */
    public void setFlag(final int keyCode) {
        if (this.alive) {
            return;
        }
        inputFlags |= keyToMask(keyCode);
    }

    /**
     * Clears only this key's bit, so other held keys stay set.
     */
    public void clearFlag(final int keyCode) {
        if (this.alive) {
            return;
        }
        inputFlags &= ~keyToMask(keyCode);
    }

    public void draw() {
        if (this.alive) {
            return;
        }
        // The bars use the canvas height, while the scene code below uses the static
        // `screenHeight`.
        int screenH = MainMenuScreen.screenHeight;
        switch (mode) {
            case 1:
            case 3:
            case 8:
                // `viewX` and `viewY` are the camera offsets, computed as in `layout`: the anchor
                // minus half the screen in each direction. Every object below is moved by
                // their negation.
                final int viewX = this.anchor - cameraX;
                final int viewY = this.cameraY - (screenHeight >> 1);
                // A non-negative `actionId` selects a backdrop image. In other modes the screen is
                // split at the horizon (`screenHeight / 2 + instanceId`) into a `fixedX` fill
                // above and a `fixedY` fill below, and the image is drawn twice, `speed` pixels
                // apart, using anchor 6 (LEFT | VCENTER).
                if (this.actionId >= 0) {
                    if (mode != 3) {
                        gfx.setColor(this.fixedX);
                        gfx.fillRect(0, 0, width, (screenHeight >> 1) + this.instanceId);
                        gfx.setColor(this.fixedY);
                        gfx.fillRect(0, (screenHeight >> 1) + this.instanceId, width, screenHeight);
                        GMIDlet.drawImageAt(this.actionId, -this.offsetX, (screenHeight >> 1) + this.instanceId, Graphics.VCENTER | Graphics.LEFT);
                        GMIDlet.drawImageAt(this.actionId, -this.offsetX + this.speed, (screenHeight >> 1) + this.instanceId, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        // Mode 3 instead splits the screen into left and right halves and stacks
                        // three copies of the image vertically, `defaultValue` pixels apart, using
                        // anchor 17 (TOP | HCENTER).
                        gfx.setColor(this.fixedX);
                        gfx.fillRect(0, 0, cameraX, screenHeight);
                        gfx.setColor(this.fixedY);
                        gfx.fillRect(cameraX, 0, cameraX, screenHeight);
                        GMIDlet.drawImageAt(this.actionId, cameraX, -this.phaseOffset, Graphics.TOP | Graphics.HCENTER);
                        GMIDlet.drawImageAt(this.actionId, cameraX, -this.phaseOffset + this.defaultValue, Graphics.TOP | Graphics.HCENTER);
                        GMIDlet.drawImageAt(this.actionId, cameraX, -this.phaseOffset + 2 * this.defaultValue, Graphics.TOP | Graphics.HCENTER);
                    }

                    // With a backdrop image, the end sprites within range 3 are handled before the
                    // camera view. Without one (below), the view comes first and end sprites are
                    // tested with `isNear` at 2.
                    for (int i = 0; i < this.endSprites.length; i++) {
                        if (this.isInRange(this.endSprites[i], 3)) {
                            this.endSprites[i].drawAt(-viewX, -viewY);
                            this.endSprites[i].advanceScript();
                        }
                    }

                    this.map.drawView(viewX, viewY);

                } else {
                    gfx.setColor(this.fixedX);
                    gfx.fillRect(0, 0, width, (screenHeight >> 1) + this.instanceId);
                    gfx.setColor(this.fixedY);
                    gfx.fillRect(0, (screenHeight >> 1) + this.instanceId, width, screenHeight);
                    this.map.drawView(viewX, viewY);
                    gfx.setClip(0, 0, width, screenHeight);

                    for (int i = 0; i < this.endSprites.length; i++) {
                        if (this.isNear(this.endSprites[i], 2)) {
                            this.endSprites[i].drawAt(-viewX, -viewY);
                            this.endSprites[i].advanceScript();
                        }
                    }
                }
                // Restores a full-screen clip before the object passes.
                gfx.setClip(0, 0, width, screenHeight);

                for (int i = 0; i < this.items.length; i++) {
                    this.items[i].drawAt(-viewX, -viewY);
                    this.items[i].advanceScript();
                }

                // Boxes only receive the camera offset when near, but their scripts advance every
                // frame regardless.
                for (int i = 0; i < this.boxes.length; i++) {
                    if (this.isNear(this.boxes[i], 1)) {
                        this.boxes[i].drawAt(-viewX, -viewY);
                    }
                    this.boxes[i].advanceScript();
                }

                // Inactive actors, sprites and enemies are skipped entirely.
                for (int i = 0; i < this.actors.length; i++) {
                    if (this.actors[i].active) {
                        this.actors[i].drawAt(-viewX, -viewY);
                    }
                }

                for (int i = 0; i < this.sprites.length; i++) {
                    if (this.sprites[i].active) {
                        this.sprites[i].drawAt(-viewX, -viewY);
                    }
                }
                hero.drawAt(-viewX, -viewY);
                bullet.drawAt(-viewX, -viewY);

                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i].active) {
                        this.enemies[i].drawAt(-viewX, -viewY);
                    }
                }

                for (int i = 0; i < this.items.length; i++) {
                    this.items[i].drawAt(-viewX, -viewY);
                    this.items[i].advanceScript();
                }

                for (int i = 0; i < this.helpers.length; i++) {
                    this.helpers[i].drawAt(-viewX, -viewY);
                }

                // A death sprite is only updated when `drawAt` returns true; while its `duration`
                // is positive it steps once and loses one from `duration` on each such frame.
                for (int i = 0; i < this.deathSprites.length; i++) {
                    Form death;
                    if ((death = this.deathSprites[i]).drawAt(-viewX, -viewY)) {
                        death.advanceScript();
                        if (death.duration > 0) {
                            this.deathSprites[i].step();
                            if (--death.duration < 0) {
                                death.speedX = 0;
                                death.velocity = 0;
                            }
                        }
                    }
                }
                // Draws the HUD after all scene objects.
                drawStatusBar();
                break;

            default:
                break;
        }
        // The bars move each frame. `storyMode` closes them by 6 per frame until they meet: with
        // `screenH` 320 the offset climbs to 162, then is clamped to 161. `exploding` grows them
        // by 3 up to 25. Otherwise they shrink by 3 back to 0.
        if (this.exploding || slideOffset > 0) {
            gfx.setClip(0, 0, width, screenH);
            gfx.setColor(0);
            if (this.storyMode) {
                if (slideOffset < (screenH >> 1) + 1 && (slideOffset += 6) > screenH >> 1) {
                    slideOffset = (screenH >> 1) + 1;
                }
            } else if (this.exploding && slideOffset < 25) {
                if ((slideOffset += 3) > 25) {
                    slideOffset = 25;
                }
            } else if (!this.exploding && slideOffset > 0 && (slideOffset -= 3) < 0) {
                slideOffset = 0;
            }
            gfx.fillRect(0, 0, width, slideOffset);
            gfx.fillRect(0, screenH - slideOffset, width, slideOffset);
            // The edge lines are skipped once the bars cover half the screen, since the two bars
            // then meet.
            if (slideOffset < screenH >> 1) {
                gfx.setColor(8355711);
                gfx.drawLine(0, slideOffset, width, slideOffset);
                gfx.drawLine(0, screenH - slideOffset, width, screenH - slideOffset);
                gfx.setColor(12566463);
                gfx.drawLine(0, slideOffset - 1, width, slideOffset - 1);
                gfx.drawLine(0, screenH - slideOffset + 1, width, screenH - slideOffset + 1);
            }
            // Redraws the HUD so it stays on top of the bars.
            drawStatusBar();
        }
        if (lines != null) {
            // The panel's top is at `frameIndex` and it is `panelHeight` pixels tall. The two
            // overlapping rectangles leave 6-pixel notches at the corners, which the four
            // `drawImageRegion` calls fill.
            gfx.setClip(0, this.frameIndex, MainMenuScreen.screenWidth, MainMenuScreen.screenHeight);
            gfx.setColor(panelColor);
            gfx.fillRect(0, this.frameIndex + 6, width, panelHeight - 12);
            gfx.fillRect(6, this.frameIndex, width - 12, panelHeight);
            int topY = this.frameIndex;
            gfx.setColor(0);
            // Each border is two black lines followed by one white line on the inner side; the
            // bottom and right borders mirror the top and left.
            gfx.drawLine(6, topY, width - 6, topY);
            ++topY;
            gfx.setColor(0);
            gfx.drawLine(6, topY, width - 6, topY);
            ++topY;
            gfx.setColor(16777215);
            gfx.drawLine(6, topY, width - 6, topY);
            int bottomY = this.frameIndex + panelHeight - 3;
            gfx.setColor(16777215);
            gfx.drawLine(6, bottomY, width - 6, bottomY);
            ++bottomY;
            gfx.setColor(0);
            gfx.drawLine(6, bottomY, width - 6, bottomY);
            ++bottomY;
            gfx.setColor(0);
            gfx.drawLine(6, bottomY, width - 6, bottomY);
            gfx.setColor(0);
            gfx.drawLine(0, this.frameIndex + 6, 0, this.frameIndex - 6 + panelHeight);
            gfx.setColor(0);
            gfx.drawLine(1, this.frameIndex + 6, 1, this.frameIndex - 6 + panelHeight);
            gfx.setColor(16777215);
            gfx.drawLine(2, this.frameIndex + 6, 2, this.frameIndex - 6 + panelHeight);
            int rightX = width - 3;
            gfx.setColor(16777215);
            gfx.drawLine(rightX, this.frameIndex + 6, rightX, this.frameIndex - 6 + panelHeight);
            ++rightX;
            gfx.setColor(0);
            gfx.drawLine(rightX, this.frameIndex + 6, rightX, this.frameIndex - 6 + panelHeight);
            ++rightX;
            gfx.setColor(0);
            gfx.drawLine(rightX, this.frameIndex + 6, rightX, this.frameIndex - 6 + panelHeight);
            GMIDlet.drawImageRegion(6, 0, this.frameIndex, 2, 2, 0, 0);
            GMIDlet.drawImageRegion(6, width - 6, this.frameIndex, 2, 2, 1, 0);
            GMIDlet.drawImageRegion(6, 0, this.frameIndex + panelHeight - 6, 2, 2, 0, 1);
            GMIDlet.drawImageRegion(6, width - 6, this.frameIndex + panelHeight - 6, 2, 2, 1, 1);
            int textY = this.frameIndex + 1;

            // Text starts one pixel below the panel top at x 4 with anchor 20 (TOP | LEFT), moving
            // down by the height of font 0 for each line.
            for (int line = lineIndex; line < lineIndex + linesShown; ++line) {
                drawText(0, lines[line], 4, textY, Graphics.TOP | Graphics.LEFT);
                textY += getSpacing(0);
            }
        }
    }

    /**
     * Draws a horizontal bar made of a back fill, a top edge, a filled part whose length follows
     * value, an empty part, and two closing lines underneath. Every line and rectangle is placed
     * at fixed pixel positions, so the bar track spans x 16 to 109, which is 94 pixels.
     */
    public static void drawProgressBar(int x, int value, int y, int width, int height, int style, int backColor,
            int edgeColor, int fillTopColor, int fillBottomColor, int fillColor, int emptyTopColor,
            int emptyBottomColor, int extra) {
        gfx.setColor(16777215);
        gfx.drawLine(16, 14, 109, 14);
        gfx.setColor(backColor);
        gfx.fillRect(16, 15, 94, 11);
        gfx.setColor(edgeColor);
        gfx.drawLine(16, 15, 109, 15);
        // value is clamped to 0..13 and scaled to the 94 pixel wide bar
        int filled;
        // Worked example: value 7 gives 7*94/13 = 658/13 = 50 after integer division. The fill
        // lines then run from x 16 to 65 and the empty lines from 66 to 109. Any value of 0 or
        // less gives 0, so no fill lines are drawn and the fillRect below has width 0.
        if ((filled = (value < 0 ? 0 : value > 13 ? 13 : value) * 94 / 13) > 0) {
            gfx.setColor(fillTopColor);
            gfx.drawLine(16, 16, filled + 16 - 1, 16);
            gfx.setColor(fillBottomColor);
            gfx.drawLine(16, 24, filled + 16 - 1, 24);
        }
        gfx.setColor(fillColor);
        gfx.fillRect(16, 17, filled, 7);
        // At full length (value 13 or more, filled 94) there is no empty part left, so its two
        // lines are skipped.
        if (filled < 94) {
            gfx.setColor(emptyTopColor);
            gfx.drawLine(filled + 16, 16, 109, 16);
            gfx.setColor(emptyBottomColor);
            gfx.drawLine(filled + 16, 24, 109, 24);
        }
        gfx.setColor(0);
        gfx.drawLine(16, 25, 109, 25);
        gfx.setColor(16777215);
        gfx.drawLine(16, 26, 109, 26);
    }

    /**
     * Draws an image region on the bottom row at screenHeight - 11. It adds a second region at the
     * right edge only while a message is shown and neither scriptedPage nor a positive countdown is
     * blocking it.
     */
    private static void drawStatusBar() {
        int y = GameScreen.screenHeight - 12 + 1;
        gfx.setColor(16777215);
        GMIDlet.drawImageRegion(5, 1, y, hudColumns, hudRows, 0, 0);
        if (!(lines == null)) {
            gfx.setColor(65280);
            if (!(scriptedPage) && !(countdown > 0)) {
                GMIDlet.drawImageRegion(5, width - 11 - 1, y, hudColumns, hudRows, hudRightColumn, 0);
            }
        }
    }

    /**
     * Applies the state change chosen by action and then shows the text for messageId and param in
     * a wrapped message box. Any action other than 0 to 5 changes no flags, but the text is still
     * shown.
     */
    private void showMessage(int type, int messageId, int param, int action) {
        hero.actionId = 0;

        switch (action) {
            case 0:
                scriptedPage = false;
                active = false;
                dying = true;
                resetPlayer();
                // Values below 10 are raised by 10 only once, so calling this again keeps the
                // state where it is. For example, 3 becomes 13, and 13 stays 13.
                if (state < 10) {
                    state += 10;
                }
                break;
            case 1:
                scriptedPage = true;
                if (state < 10) {
                    state += 10;
                }
                break;
            case 2:
                resetPlayer();
                scriptedPage = false;
                break;
            case 3:
                scriptedPage = false;
                dying = true;
                if (state < 10) {
                    state += 10;
                }
                break;
            case 4:
                delay = 100;
                scriptedPage = false;
                break;
            case 5:
                scriptedPage = false;
                // This test reads state before the raise below. With state 1 or mode 3
                // the hero takes action 17 instead of being marked as dying.
                if (state == 1 || mode == 3) {
                    dying = false;
                    hero.actionId = 17;
                } else {
                    dying = true;
                }
                resetPlayer();
                if (state < 10) {
                    state += 10;
                }
                break;
        }

        // These resets run for every action, so the event timer and step always start again from 0
        // when a message appears.
        messageType = type;
        hero.speedX = 0;
        inputFlags = 0;
        inputLatch = 0;
        busy = false;

        // Message types 0 and 1 get a prefix taken from text group 5, indexed by the type. Other
        // types show the text alone.
        if (messageType >= 0 && messageType <= 1) {
            setWrappedText(MainMenuScreen.getText(5, messageType) + " " + MainMenuScreen.getText(messageId, param), -1, true);
        } else {
            setWrappedText(MainMenuScreen.getText(messageId, param), -1, true);
        }
    }

    /**
     * Wraps the text to screenWidth - 8 pixels and lays out the first page at the top of the
     * screen. Any earlier message and scroll position are replaced.
     */
    private void setWrappedText(String text, int startTop, boolean allowSmoothScroll) {
        lines = wrapText(text, width - 8, 0);
        lineIndex = 0;
        isStartBit = true;
        layoutMessageBox();
    }

    /**
     * Sizes the box to the lines left on the current page. Example: with 6 lines, linesPerPage 4
     * and lineIndex 4, only 2 lines show and panelHeight is 2 * lineHeight + 4. When isStartBit is
     * false the box is placed so that its bottom meets the screen's bottom edge.
     */
    private void layoutMessageBox() {
        linesShown = Math.min(linesPerPage, lines.length - lineIndex);
        panelHeight = linesShown * getSpacing(0) + 4;
        if (isStartBit) {
            frameIndex = 0;
        } else {
            frameIndex = screenHeight - panelHeight;
        }
    }

    /**
     * Records whether the level was started from the menu and clears pause before loading.
     */
    private void startLevel(int levelId, boolean fromMenu) {
        startedFromMenu = fromMenu;
        paused = false;
        loadLevel(levelId);
    }

    /**
     * Rebuilds all level data from the level record at index levelId. The display state saved here
     * is restored at the end even if loading throws, because the catch only prints the stack
     * trace. The refresh calls spread through the method keep the screen updating during the long
     * load.
     */
    public void loadLevel(int levelId) {
        int savedState = ((GameScreen) this.screen).phase;
        if (((GameScreen) this.screen).phase != 2) {
            if (((GameScreen) this.screen).activeScreen.rightBound != 5) {
                MainMenuScreen current = this.screen;
                ((GameScreen) current).setActiveScreen(current.createScreen(5, null));
            }
            ((GameScreen) this.screen).phase = 2;
        }
        ((GameScreen) this.screen).refresh();
        // Old sprites must release their images before new ones are retained. This call also sets
        // hero and bullet to null.
        releaseSprites();
        GameScreen.currentLevel = levelId;

        try {
            stopSound();
            this.sprites = null;
            this.actors = null;
            this.walls = null;
            this.enemies = null;
            this.items = null;
            this.boxes = null;
            this.helpers = null;
            this.spawnData = null;
            this.blocks = null;
            this.effects = null;
            this.endSprites = null;
            this.deathSprites = null;
            pathPoints = null;
            MainMenuScreen.releaseAll();
            System.gc();
            DataInputStream stream;
            // Skips to the record for levelId. From here on every read must match the record
            // layout exactly, or all later fields are misread.
            GMIDlet.skipFrames(stream = new DataInputStream(getClass().getResourceAsStream("/lx")), GameScreen.currentLevel);
            stream.readInt();
            // Spawn pixels come from tile coordinates: x is the tile's centre and y its bottom
            // edge. Example: with tileSize 16, column 3 gives 56 and row 5 gives 96.
            int spawnX = stream.readShort() * tileSize + (tileSize >> 1);
            int spawnY = stream.readShort() * tileSize + tileSize;
            stream.readShort();
            // Only modes 1, 8 and 3 carry the extra header below. For any other mode loadFromMap
            // stays false, and an image is loaded into slot 9 instead of a map.
            mode = stream.readByte();
            byte mapIndex = -1;
            this.actionId = -1;
            boolean loadFromMap = false;
            deathTimer = 0;
            startScriptIndex = -1;
            linesPerPage = 4;
            sfxId = 0;
            invincible = false;
            ((GameScreen) this.screen).refresh();
            switch (mode) {
                case 1:
                case 8: {
                    loadFromMap = true;
                    mapIndex = stream.readByte();
                    this.actionId = stream.readByte();
                    this.animStep = stream.readByte();
                    this.instanceId = stream.readByte();
                    this.fixedX = stream.readInt();
                    this.fixedY = stream.readInt();
                    cycle = stream.readByte();
                    deathTimer = stream.readByte();
                    GameScreen.levelMusic = stream.readByte();
                    short commandCount = stream.readShort();
                    // Command 0 sets the start script and command 1 reads a list of path points.
                    // Any other command byte is consumed with no payload read.
                    for (int command = 0; command < commandCount; command++) {
                        switch (stream.readByte()) {
                            case 0:
                                startScriptIndex = stream.readByte();
                                break;
                            case 1: {
                                short pointCount;
                                pathPoints = new int[pointCount = stream.readShort()];
                                for (int point = 0; point < pointCount; point++) {
                                    // Each stored byte is multiplied by 16, so 5 becomes 80.
                                    // Because the byte is signed, -1 becomes -16.
                                    pathPoints[point] = stream.readByte() << 4;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    rangeMargin = 11;
                    break;
                }
                case 3: {
                    loadFromMap = true;
                    mapIndex = stream.readByte();
                    this.actionId = stream.readByte();
                    this.animStep = stream.readByte();
                    this.instanceId = 0;
                    this.fixedX = stream.readInt();
                    this.fixedY = stream.readInt();
                    cycle = -1;
                    deathTimer = -1;
                    GameScreen.levelMusic = stream.readByte();
                    stream.readShort();
                    rangeMargin = 11;
                    break;
                }
                default:
                    break;
            }
            // A theme outside 0 to 7 falls back to 1.
            if (GameScreen.levelMusic < 0 || GameScreen.levelMusic > 7) {
                GameScreen.levelMusic = 1;
            }
            ((GameScreen) this.screen).refresh();
            // cameraX is half the screen width, which is the camera centre used by loadMap.
            cameraX = (width = GameScreen.screenWidth) >> 1;
            screenHeight = GameScreen.screenHeight;
            if (loadFromMap) {
                this.loadMap(mapIndex, 0);
            } else {
                DataInputStream imageStream;
                GMIDlet.loadImageAt(imageStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bx").append(mapIndex).toString())), 9);
                imageStream.close();
            }
            ((GameScreen) this.screen).refresh();
            // Each sprite group is a short count followed by that many records, read in this fixed
            // order. readSprites stores the given tag byte in each sprite's hitFlag.
            this.sprites = new Form[stream.readShort()];
            readSprites(stream, this.sprites, (byte) 8);
            ((GameScreen) this.screen).refresh();
            this.actors = new Form[stream.readShort()];
            readSprites(stream, this.actors, (byte) 2);
            ((GameScreen) this.screen).refresh();
            this.walls = new Form[stream.readShort()];
            readSprites(stream, this.walls, (byte) 16);
            // Enemy templates are used only to build the enemies array below and are not kept.
            Form[] enemyTemplates = new Form[stream.readShort()];
            readSprites(stream, enemyTemplates, (byte) 64);
            ((GameScreen) this.screen).refresh();
            this.items = new Form[stream.readShort()];
            readSprites(stream, this.items, (byte) 32);
            this.boxes = new Form[stream.readShort()];
            readSprites(stream, this.boxes, (byte) 32);
            ((GameScreen) this.screen).refresh();
            this.helpers = new Form[stream.readShort()];
            readSprites(stream, this.helpers, (byte) 65);
            ((GameScreen) this.screen).refresh();
            this.deathSprites = new Form[stream.readShort()];
            readSprites(stream, this.deathSprites, (byte) 65);
            ((GameScreen) this.screen).refresh();
            this.spawnData = new int[stream.readShort()];
            for (int spawn = 0; spawn < this.spawnData.length; spawn++) {
                this.spawnData[spawn] = stream.readInt();
            }
            // Without templates the spawn list is cleared as well, so no spawn can refer to a
            // missing template.
            if (enemyTemplates.length == 0) {
                this.enemies = new Form[0];
                this.spawnData = new int[0];
            } else {
                int index = 0;
                if (mode != 8) {
                    this.enemies = new Form[index + (this.spawnData != null ? this.spawnData.length : 0)];
                    if (this.spawnData != null && this.spawnData.length > 0) {
                        int spawn = 0;
                        while (spawn < this.spawnData.length) {
                            // template index, x and y are packed into one int
                            int templateIndex = this.spawnData[spawn] >> 26 & 3;
                            // Worked example: (1<<26)|(100<<13)|200 decodes to template 1, x 100
                            // and y 200. x and y each range from 0 to 8191, and only templates 0
                            // to 3 can be reached.
                            int x = this.spawnData[spawn] >> 13 & 8191;
                            int y = this.spawnData[spawn] & 8191;
                            this.enemies[index] = new Form(enemyTemplates[templateIndex]);
                            this.enemies[index].dirty = true;
                            this.enemies[index].posX = x;
                            this.enemies[index].posY = y;
                            this.enemies[index].actionId = templateIndex;
                            this.enemies[index].beginMove();
                            this.enemies[index].setScript(this.enemies[index].anchor);
                            this.enemies[index].advanceScript();
                            ++spawn;
                            ++index;
                        }
                    }
                } else {
                    // In mode 8 the spawn list is ignored, and each template becomes exactly one
                    // enemy at its own recorded position.
                    this.enemies = new Form[enemyTemplates.length];
                    int templateIndex = 0;
                    while (templateIndex < enemyTemplates.length) {
                        this.enemies[index] = new Form(enemyTemplates[templateIndex]);
                        this.enemies[index].dirty = true;
                        this.enemies[index].beginMove();
                        this.enemies[index].setScript(this.enemies[index].anchor);
                        this.enemies[index].advanceScript();
                        ++templateIndex;
                        ++index;
                    }
                }
            }
            ((GameScreen) this.screen).refresh();
            // This short is read only to keep the stream aligned and is not used.
            stream.readShort();
            this.effects = new Form[stream.readShort()];
            readSprites(stream, this.effects, (byte) 68);
            this.endSprites = new Form[stream.readShort()];
            readSprites(stream, this.endSprites, (byte) 69);
            ((GameScreen) this.screen).refresh();
            try {
                // Each script's leading short is a byte count, so count / 2 values follow.
                // Example: 10 gives an array of length 10 with values read into indices 5 to 9. If
                // reading fails, scriptData is left empty and the level still loads.
                scriptData = new short[stream.readShort()][];
                for (int script = 0; script < scriptData.length; script++) {
                    short[] values = new short[stream.readShort() / 2 + 5];
                    for (int value = 5; value < values.length; value++) {
                        values[value] = stream.readShort();
                    }
                    scriptData[script] = values;
                }
            } catch (Exception e) {
                scriptData = new short[0][];
                stream.close();
            }
            stream.close();
            ((GameScreen) this.screen).refresh();
            // Mode 0 levels get no hero or bullet.
            if (!(mode == 0)) {
                // releaseSprites earlier in this method set hero to null, so a fresh hero is built
                // from pool[playerType] here.
                if (hero == null) {
                    (hero = new Form(pool[playerType])).markDirty();
                    hero.setVisible(true);
                    hero.setScript(0);
                    hero.advanceScript();
                    lock(playerType);
                    hero.hitFlag = 1;
                    hero.facing = 1;
                    hero.anchor = 0;
                }
                ((GameScreen) this.screen).refresh();
                (bullet = new Form(pool[bulletType])).markDirty();
                // A start speed of 1 to 3 becomes a bullet speed of 0 to 2. Anything else,
                // including the -1 set for mode 3, gives 0.
                if (cycle > 0 && cycle <= 3) {
                    bullet.speed = cycle - 1;
                } else {
                    bullet.speed = 0;
                }
                bullet.setVisible(false);
                bullet.setScript(0);
                bullet.advanceScript();
                lock(bulletType);
                bullet.hitFlag = 4;
                bullet.halfWidth = 2;
                bullet.halfHeight = 2;
                hero.posX = spawnX;
                hero.posY = spawnY;
                // Fixed-point copies with 8 fractional bits. For example, posX 56 becomes 14336.
                hero.fixedX = hero.posX << 8;
                hero.fixedY = hero.posY << 8;
                hero.speedX = 0;
                hero.velocity = 0;
            }
            ((GameScreen) this.screen).refresh();
            // Runs after every group has retained its images, so only images no longer referenced
            // are dropped.
            releaseUnusedImages();
            ((GameScreen) this.screen).refresh();
            this.reset();
            this.resumePlay();
            ((GameScreen) this.screen).refresh();
            frameCount = 0;
            this.dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((GameScreen) this.screen).phase = savedState;
    }

    /**
     * Reads map record mapIndex from "/bb" and builds the map object sized to the screen. It then
     * loads the background into image slot 10 and, when the level header named one, a second image
     * into slot 9. Finally it computes camera limits and 8.8 fixed-point scroll ratios. Any
     * exception ends the method silently, leaving the fields it had not yet reached unchanged.
     */
    private void loadMap(int mapIndex, int invertX) {
        try {
            DataInputStream stream;
            GMIDlet.skipFrames(stream = new DataInputStream(getClass().getResourceAsStream("/bb")), mapIndex);
            stream.readByte();
            this.map = new Form(width, screenHeight);
            this.map.load(stream);
            this.map.ensureOffscreen(width, screenHeight);
            // The map record stores its column and row counts minus one in these two fields. They
            // are read out and then cleared before init uses them.
            int columns = this.map.cameraY + 1;
            this.map.cameraY = 0;
            int rows = this.map.actionId + 1;
            this.map.actionId = 0;
            this.map.init(0, 0, columns, rows);
            stream.close();
            GMIDlet.images[9] = null;
            GMIDlet.images[10] = null;
            try {
                // The map's collisionFlags2 picks the "/bg" resource. If loading fails, the map
                // keeps no background image.
                this.posX = this.map.collisionFlags2;
                this.posY = 0;
                GMIDlet.loadFrames(stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bg").append(this.posX).toString())), GMIDlet.images, GMIDlet.frameFlags, 10, this.posY, false);
                stream.close();
                this.map.leftIcon = GMIDlet.images[10];
                // Background width in tiles. Example: 320 pixels with tileSize 16 gives 20.
                this.map.bottomIcon = this.map.leftIcon.getWidth() / tileSize;
            }
            catch (Exception e) {
                stream.close();
            }
            // actionId holds the image number from the level header. After a successful load it is
            // replaced by slot index 9, and after a failure it becomes -1, which selects the
            // map-based ratios below.
            if (this.actionId >= 0) {
                try {
                    DataInputStream imageStream;
                    GMIDlet.loadFrames(imageStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bx").append(this.actionId).toString())), GMIDlet.images, GMIDlet.frameFlags, 9, -1, false);
                    imageStream.close();
                    this.actionId = 9;
                }
                catch (Exception e) {
                    this.actionId = -1;
                }
            }
            // baseX and baseY are the lowest camera centre, and frameAttrV and maxY are the
            // highest. Both pairs are kept half a screen in from the map edges.
            this.baseX = cameraX;
            this.baseY = (screenHeight >> 1) + 1;
            this.targetX = this.baseX;
            this.anchor = this.baseX;
            this.targetY = this.baseY;
            this.cameraY = this.baseY;
            this.frameAttrV = this.map.frameIndex - cameraX;
            this.maxY = this.map.delay - (screenHeight >> 1) - 1;
            this.flags = this.frameAttrV;
            this.bottomIcon = this.baseX;
            this.rightBound = this.bottomIcon;
            if (this.actionId >= 0) {
                this.speed = GMIDlet.getImageWidth(this.actionId);
                this.defaultValue = GMIDlet.getImageHeight(this.actionId);
                if (mode == 6) {
                    // The cap to 300 runs before the raise to screenWidth, so a screen wider than
                    // 300 ends with speed equal to screenWidth.
                    if (this.speed > 300) {
                        this.speed = 300;
                    }
                    if (this.speed < width) {
                        this.speed = width;
                    }
                }
                this.speedX = this.baseX;
                this.velocity = this.speed * this.animStep - cameraX;
                // Horizontal ratio of image travel to camera travel, with 8 fractional bits.
                // Example: baseX 88, frameAttrV 400 and velocity 200 give (112 << 8) / 312 = 91,
                // about 0.36. If frameAttrV equals baseX the division throws and the method
                // returns through the outer catch.
                this.scale = (this.velocity - this.speedX << 8) / (this.frameAttrV - this.baseX);
                // The vertical ratio is computed only for mode 3 when an image is present.
                if (mode != 3) return;
                this.halfWidth = this.baseY;
                this.halfHeight = this.defaultValue * this.animStep - (screenHeight >> 1);
                this.offset = (this.halfHeight - this.halfWidth << 8) / (this.maxY - this.baseY);
                return;
            } else {
                this.speedX = this.baseX;
                this.velocity = this.map.frameIndex - cameraX;
                this.halfWidth = this.baseY;
                this.halfHeight = this.map.delay - (screenHeight >> 1);
                this.scale = (this.velocity - this.speedX << 8) / (this.frameAttrV - this.baseX);
                this.offset = (this.halfHeight - this.halfWidth << 8) / (this.maxY - this.baseY);
                return;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fills sprites with records read from the stream and tags each one with tag in hitFlag.
     * Tile coordinates become pixels: x is tile * 16 + 8 and y is (tile + 1) * 16, so tile (3, 5)
     * becomes (56, 96). If an exception occurs, reading stops and the remaining entries stay null.
     */
    private static void readSprites(DataInputStream stream, Form[] sprites, byte tag) {
        int i;
        try {
            i = 0;
            while (i < sprites.length) {
                Form sprite;
                (sprite = new Form((byte) 0)).readTemplate(stream);
                sprite.dirty = true;
                switch (tag) {
                    case 68:
                    case 69:
                        // Groups 68 and 69 treat a frame coordinate of 0 or less as absent and use
                        // the record's own posX or posY instead.
                        if (sprite.frameX <= 0) {
                            sprite.frameX = (short) sprite.posX;
                        } else {
                            sprite.frameX = (short) ((sprite.frameX << 4) + 8);
                        }
                        if (sprite.frameY <= 0) {
                            sprite.frameY = (short) sprite.posY;
                            break;
                        }
                        sprite.frameY = (short) (1 + sprite.frameY << 4);
                        break;
                    default:
                        sprite.frameX = (short) ((sprite.frameX << 4) + 8);
                        sprite.frameY = (short) (1 + sprite.frameY << 4);
                }
                sprite.posX = sprite.frameX;
                sprite.posY = sprite.frameY;
                // A cameraStep of -1 or less means no facing was stored, so both it and
                // facing default to 1.
                if (sprite.cameraStep > -1) {
                    sprite.facing = sprite.cameraStep;
                } else {
                    sprite.cameraStep = sprite.facing = 1;
                }
                sprite.maxY = -1;
                if (sprite.anchor >= 0) {
                    sprite.setScript(sprite.anchor);
                    sprite.advanceScript();
                }
                sprite.beginMove();
                // Sprites with halfWidth 16 are moved 8 pixels right, and their fixed-point x is
                // updated to match.
                if (sprite.halfWidth == 16) {
                    sprite.frameX = (short) (sprite.frameX + 8);
                    sprite.posX += 8;
                    sprite.fixedX = sprite.posX << 8;
                }
                // Example: bottomIcon 11 gives (11 << 12) = 45056, which becomes 4505 after
                // dividing by 10 and 204 after dividing by 22.
                sprite.speedX = ((sprite.bottomIcon << 4) << 8) / 10 / 22;
                sprite.velocity = ((sprite.flags << 4) << 8) / 10 / 22;
                sprite.collisionFlags2 = sprite.initialFlags;
                // Each sprite holds a reference to its image, which releaseSprites gives back
                // later.
                lock(sprite.cameraY);
                sprite.hitFlag = tag;
                sprites[i] = sprite;
                ++i;
            }
        }
        catch (Exception exception) {
        }
        if (sprites != null && sprites.length > 0) {
            releaseUnusedImages();
        }
    }

    /**
     * Gives back the image of every sprite in every group and nulls each entry. The arrays
     * themselves are kept. Image slots 9 and 10, filled by loadMap, are always cleared, even if a
     * release throws part way.
     */
    public void releaseSprites() {
        int i;
        try {
            if (hero != null) {
                hero = releaseSprite(hero);
            }
            if (bullet != null) {
                bullet = releaseSprite(bullet);
            }
            if (cursor != null) {
                cursor = releaseSprite(cursor);
            }
            if (sprites != null) {
                i = 0;
                while (i < sprites.length) {
                    sprites[i] = releaseSprite(sprites[i]);
                    ++i;
                }
            }
            if (actors != null) {
                i = 0;
                while (i < actors.length) {
                    actors[i] = releaseSprite(actors[i]);
                    ++i;
                }
            }
            if (walls != null) {
                i = 0;
                while (i < walls.length) {
                    walls[i] = releaseSprite(walls[i]);
                    ++i;
                }
            }
            if (enemies != null) {
                i = 0;
                while (i < enemies.length) {
                    enemies[i] = releaseSprite(enemies[i]);
                    ++i;
                }
            }
            if (items != null) {
                i = 0;
                while (i < items.length) {
                    items[i] = releaseSprite(items[i]);
                    ++i;
                }
            }
            if (boxes != null) {
                i = 0;
                while (i < boxes.length) {
                    boxes[i] = releaseSprite(boxes[i]);
                    ++i;
                }
            }
            if (helpers != null) {
                i = 0;
                while (i < helpers.length) {
                    helpers[i] = releaseSprite(helpers[i]);
                    ++i;
                }
            }
            if (effects != null) {
                i = 0;
                while (i < effects.length) {
                    effects[i] = releaseSprite(effects[i]);
                    ++i;
                }
            }
            if (endSprites != null) {
                i = 0;
                while (i < endSprites.length) {
                    endSprites[i] = releaseSprite(endSprites[i]);
                    ++i;
                }
            }
            if (deathSprites != null) {
                i = 0;
                while (i < deathSprites.length) {
                    deathSprites[i] = releaseSprite(deathSprites[i]);
                    ++i;
                }
            }
        }
        catch (Exception e) {
        }
        GMIDlet.images[9] = null;
        GMIDlet.images[10] = null;
    }

    /**
     * Returns null so that the caller can release a sprite and clear its slot in one assignment.
     */
    private static Form releaseSprite(Form sprite) {
        if (sprite != null) {
            unlock(sprite.cameraY);
        }
        return null;
    }

    /**
     * Copies the hero's position and facing into its frame fields. The flag chooses altStartX over
     * posX for x.
     */
    private static void applyPlayerState(boolean useAltStartX) {
        if (useAltStartX) {
            hero.frameX = (short) altStartX;
        } else {
            hero.frameX = (short) hero.posX;
        }
        hero.frameY = (short) hero.posY;
        hero.cameraStep = hero.facing;
    }

    /**
     * Stores the hero's current position and facing as the checkpoint that resetLevel returns to.
     */
    private void restorePlayer(boolean useAltStartX) {
        applyPlayerState(useAltStartX);
        this.variant = hero.frameX;
        this.scrollStart = hero.frameY;
        this.facing = hero.cameraStep;
    }

    /**
     * Ends the level once: the pendingState check stops repeated calls from playing the sound or
     * hiding helpers again. Every helpers entry must be non-null.
     */
    private void triggerEnd() {
        if (!this.active || invincible) {
            return;
        }
        if (pendingState != 10) {
            hero.actionId = 10;
            pendingState = 10;
            stateTimer = -1;
            resetPlayer();
            state = 13;
            if (this.helpers != null) {
                int index = 0;
                while (index < this.helpers.length) {
                    if (this.helpers[index].alive) {
                        this.helpers[index].setVisible(false);
                    }
                    ++index;
                }
            }
            playSound(15);
        }
    }

    /**
     * Restarts the current attempt. The hero moves back to the checkpoint only when retriesLeft
     * drops below zero; otherwise its position is left as it is. Example: retriesLeft 0 becomes
     * -1, so it is refilled to 3 and the hero is placed at variant and scrollStart.
     */
    private void resetLevel() {
        if (--retriesLeft < 0) {
            retriesLeft = 3;
            hero.frameX = (short) this.variant;
            hero.frameY = (short) this.scrollStart;
            hero.cameraStep = (short) this.facing;
            // If the checkpoint is inside a blocked tile, the hero is raised by 16 pixels and then
            // by 8 more if still blocked. At most 24 pixels are tried.
            if (this.map.isBlocked(hero.frameX, hero.frameY)) {
                hero.frameY -= 16;
                if (this.map.isBlocked(hero.frameX, hero.frameY)) {
                    hero.frameY -= 8;
                }
            }
        }
        int i = 0;
        while (i < this.helpers.length) {
            this.helpers[i].setVisible(false);
            ++i;
        }
        hero.resetPosition();
        resetPlayer();
        inputFlags = 0;
        inputLatch = 0;
        state = 0;
        hero.setScript(0);
        hero.actionId = 0;
        pendingState = 0;
        bullet.setVisible(false);
        i = 0;
        while (i < this.actors.length) {
            // Actors with actionId 8 keep their current state across a reset.
            if (this.actors[i].actionId != 8) {
                this.actors[i].resetPosition();
            }
            ++i;
        }
        i = 0;
        while (i < this.sprites.length) {
            this.sprites[i].resetPosition();
            ++i;
        }
        i = 0;
        while (i < this.walls.length) {
            // Only walls that are hidden or have a positive defaultValue are restored, and
            // restoring one clears lastHit.
            if (!this.walls[i].alive || this.walls[i].defaultValue > 0) {
                this.walls[i].resetPosition();
                lastHit = -1;
            }
            ++i;
        }
    }

    /**
     * Moves the view's top-left tile to the one holding pixel (x, y), clamped to posX..baseX and
     * posY..baseY, and brings the ring buffer up to date. It returns true only in buffered mode
     * when that tile changed. Example with shift 4: x = 100 gives column 6, so a move from column
     * 5 redraws one column, while a jump from 5 to 9 redraws the whole buffer.
     */
    public boolean scrollTo(int x, int y) {
        if (buffered) {
            int oldColumn = frameAttrV;
            int oldRow = maxY;
            frameAttrV = x >> shift;
            maxY = y >> shift;
            if (frameAttrV < posX) frameAttrV = posX;
            if (maxY < posY) maxY = posY;
            if (frameAttrV > baseX) frameAttrV = baseX;
            if (maxY > baseY) maxY = baseY;
            int dx = frameAttrV - oldColumn;
            int dy = maxY - oldRow;
            // No tile change means the buffer already matches, so nothing is drawn.
            if (dx == 0 && dy == 0)
                return false;
            int endX = frameAttrV + cameraStep;
            int endY = maxY + viewRows;
            // A move of two or more tiles on either axis would expose more than one edge line, so
            // the ring origin is reset and every cell is rewritten.
            if (Math.abs(dx) >= 2 || Math.abs(dy) >= 2) {
                targetX = 0;
                targetY = 0;
                for (int x1 = frameAttrV; x1 < endX; x1++)
                    for (int y1 = maxY; y1 < endY; y1++)
                        drawTile(x1, y1);

                return true;
            }
            // small step: shift the ring buffer and redraw only the uncovered edges
            targetX = wrapIndex(targetX + dx, cameraStep);
            targetY = wrapIndex(targetY + dy, viewRows);
            // A move down exposes the bottom row (endY - 1) and a move up the top row; columns
            // work the same way. A diagonal step redraws both a row and a column.
            if (dy > 0) for (int x1 = frameAttrV; x1 < endX; x1++)
                drawTile(x1, endY - 1);
            if (dy < 0) for (int x1 = frameAttrV; x1 < endX; x1++)
                drawTile(x1, maxY);
            if (dx > 0) for (int y1 = maxY; y1 < endY; y1++)
                drawTile(endX - 1, y1);
            if (dx < 0) for (int y1 = maxY; y1 < endY; y1++)
                drawTile(frameAttrV, y1);

            return true;
        }
        return false;
    }

    /**
     * Puts the map on GMIDlet.graphics for the pixel scroll position (scrollX, scrollY). In
     * buffered mode it relies on the frameAttrV, maxY and ring origin left by scrollTo for the
     * same position, so scrollTo must run first. Otherwise it works out the view tile itself and
     * draws every visible tile directly.
     */
    public void drawView(int scrollX, int scrollY) {
        if (buffered) {
            // Pixel offset of the scroll point inside the view's top-left tile.
            int x = scrollX - (frameAttrV << shift);
            int y = scrollY - (maxY << shift);
            // The ring image wraps at the origin, so the screen is cut into up to four parts.
            // width1 covers the span from the origin to the buffer's right edge, and width2 is the
            // wrapped rest, taken from buffer column 0. Example with shift 4, cameraStep 12,
            // targetX 3, x 5 and viewWidth 160: width1 = min(160, 144 - 5) = 139, width2 = 21.
            int width1 = Math.min(viewWidth,
                    ((cameraStep - targetX) << shift) - x);
            int height1 = Math.min(viewHeight,
                    ((viewRows - targetY) << shift) - y);
            int width2 = viewWidth - width1;
            int height2 = viewHeight - height1;
            // Each part is clipped to its own screen rectangle, so the misaligned rest of the
            // image does not show through.
            if (width1 > 0 && height1 > 0) {
                GMIDlet.graphics.setClip(0, 0, width1, height1);
                GMIDlet.graphics.drawImage(rightIcon, -(x + (targetX << shift)),
                        -(y + (targetY << shift)), Graphics.LEFT | Graphics.TOP);
            }
            if (width2 > 0 && height1 > 0) {
                GMIDlet.graphics.setClip(width1, 0, width2, height1);
                GMIDlet.graphics.drawImage(rightIcon, width1,
                        -(y + (targetY << shift)), Graphics.LEFT | Graphics.TOP);
            }
            if (width1 > 0 && height2 > 0) {
                GMIDlet.graphics.setClip(0, height1, width1, height2);
                GMIDlet.graphics.drawImage(rightIcon,
                        -(x + (targetX << shift)), height1, Graphics.LEFT | Graphics.TOP);
            }
            if (width2 > 0 && height2 > 0) {
                GMIDlet.graphics.setClip(width1, height1, width2, height2);
                GMIDlet.graphics.drawImage(rightIcon, width1, height1, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            frameAttrV = scrollX >> shift;
            maxY = scrollY >> shift;
            if (frameAttrV < posX) frameAttrV = posX;
            if (maxY < posY) maxY = posY;
            if (frameAttrV > baseX) frameAttrV = baseX;
            if (maxY > baseY) maxY = baseY;
            int endX = frameAttrV + cameraStep;
            int endY = maxY + viewRows;
            graphics = GMIDlet.graphics;
            // Without a buffer the origin stays 0, so drawTile places tiles relative to frameAttrV
            // and maxY.
            targetY = targetX = 0;
            int x = scrollX - (frameAttrV << shift);
            int y = scrollY - (maxY << shift);
            // Translating by the sub-tile offset lets drawTile work in whole tile cells; the
            // translation is undone after the loop.
            GMIDlet.graphics.translate(-x, -y);
            for (int xx = frameAttrV; xx < endX; xx++) {
                for (int yy = maxY; yy < endY; yy++)
                    drawTile(xx, yy);
            }
            GMIDlet.graphics.translate(x, y);
        }
    }

    // A row holds: first column of the run, tile before it, run length, tile after it, then the run.
    private int getTile(int x, int y) {
        // The header of the last decoded row is cached: fixedX holds the row number, fixedY the
        // start of its run, and speed, defaultValue, instanceId and animStep the four header
        // values. Repeated lookups in one row therefore skip the header. load sets fixedX to -1000
        // so the first call always decodes. Reading with & 255 gives tile numbers 0 to 255.
        if (y != fixedX) {
            fixedY = rowOffsets[y];
            speed = buffer[fixedY++] & 255;
            defaultValue = buffer[fixedY++] & 255;
            instanceId = buffer[fixedY++] & 255;
            animStep = buffer[fixedY++] & 255;
            fixedX = y;
        }
        // Example: header 2, 5, 3, 7 followed by a b c gives 5 for x 0 or 1, a, b, c for x 2 to 4,
        // and 7 from x 5 on. x and y must already lie inside the map.
        return ((x < speed) ? defaultValue
                : ((x >= speed + instanceId) ? animStep
                : (buffer[fixedY + x - speed] & 255)));
    }

    /**
     * Draws map tile (wx, wy), with both coordinates wrapped to the map size, into its cell of
     * graphics. The cell is offset from targetX and targetY in the ring buffer, or is the plain
     * screen cell when those are 0. Tile 0 is never drawn; in the ring buffer its cell is cleared.
     */
    private void drawTile(int wx, int wy) {
        int tile = getTile(wrapIndex(wx, currentSlot),
                wrapIndex(wy, rowCount));
        if (buffered || tile != 0) {
            // Cell position in pixels: the distance from the view's corner plus the ring origin,
            // wrapped by the buffer size.
            int cellX = wrapIndex((wx - frameAttrV) + targetX, cameraStep) << shift;
            int cellY = wrapIndex((wy - maxY) + targetY, viewRows) << shift;
            // Tiles 1 and 2 use sheet images 0 and 1; a tile n above 2 uses spawnData[n - 3] + 2.
            int imgIdx = tile - 1;
            if (tile == 0) {
                // A reused ring cell is cleared to the white of a fresh buffer.
                graphics.setClip(cellX, cellY, tileSize, tileSize);
                graphics.setColor(0xffffff);
                graphics.fillRect(cellX, cellY, tileSize, tileSize);
                return;
            }
            if (tile > 2) imgIdx = (spawnData[tile - 3]) + 2;
            // The clip exposes one cell, and the whole sheet is drawn shifted so image imgIdx
            // lands in it, with bottomIcon images per sheet row. Example with shift 4 and
            // bottomIcon 8: imgIdx 13 is sheet column 5, row 1, so the sheet is drawn 80 pixels
            // left and 16 pixels up of the cell.
            graphics.setClip(cellX, cellY, tileSize, tileSize);
            graphics.drawImage(leftIcon,
                    cellX - ((imgIdx % bottomIcon) << shift),
                    cellY - ((imgIdx / bottomIcon) << shift),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Reads one map from the stream in a fixed order. Any exception, including a stream that ends
     * early, is rethrown unchanged through rethrow even though the method declares none. It
     * must run before init, which sizes the view from the width and height read here.
     */
    public void load(DataInputStream in) {
        try {
            this.collisionFlags2 = in.readByte();
            tileSize = in.readByte();
            // The tile size byte is read and discarded, and 16 is always used instead.
            tileSize = 16;
            in.readByte();
            currentSlot = in.readShort();
            rowCount = in.readShort();
            // A nonzero byte selects ring-buffer drawing.
            if (in.readByte() != 0) this.buffered = true;
            else this.buffered = false;
            in.readByte();
            in.readByte();
            this.cameraY = in.readShort();
            actionId = in.readShort();
            int tileCount = rowCount;
            // num is (rowCount + 1) * 2: the bytes taken by the offset table plus one more short.
            // Subtracting it turns the stored offsets, and the data length read next, into indexes
            // into buffer. Example: rowCount 3 gives num 8, so a stored offset of 8 becomes 0.
            tileCount++; int num = tileCount << 1;
            rowOffsets = new short[rowCount];
            for (int index = 0; index < rowCount; index++)
                this.rowOffsets[index] = (short) (in.readShort() - num);
            this.buffer = new byte[(in.readShort()) - num];
            in.readFully(this.buffer);
            int numImages = in.readByte() & 255;
            int extraTiles = in.readByte() & 255;
            // spawnData gets one entry more than the count byte. Each record stores an image index
            // less 3 for its tile, which must lie between 3 and the count plus 3 or the store
            // throws.
            extraTiles++; this.spawnData = new int[extraTiles];
            while (numImages > 0) {
                int image = (in.readShort()) - 3;
                int tile = in.readByte() & 255;
                this.spawnData[tile - 3] = image;
                numImages--;
            }
            // Every tile first gets the same default flag byte, and tiles 0 to 2 are cleared to no
            // flags. A counted list of (tile, flags) pairs then overrides single tiles; a tile
            // number beyond the table throws.
            int tileClip = in.readByte();
            int tileTypes = this.spawnData.length + 3;
            this.tileFlags = new byte[tileTypes];
            for (int index = tileFlags.length - 1; index >= 0; index--)
                this.tileFlags[index] = (byte) tileClip;
            this.tileFlags[0] =
            this.tileFlags[1] =
            this.tileFlags[2] = 0;
            for (numImages = in.readShort(); numImages-- > 0; ) {
                tileClip = in.readByte() & 255;
                tileCount = in.readByte();
                this.tileFlags[tileClip] = (byte) tileCount;
            }
            in.readShort();
            int size = in.readByte();
            int objectCount = in.readShort();
            this.objects = new int[objectCount];
            this.objectFlags = new byte[objectCount];
            // Each trigger object is a packed int plus a size byte, both decoded by
            // triggerObjects.
            for (int i = 0; i < objectCount; i++) {
                int object = in.readInt();
                size = in.readByte();
                this.objects[i] = object;
                this.objectFlags[i] = (byte) size;
            }
            // Invalidates the getTile row cache, since buffer has been replaced.
            fixedX = -1000;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Sizes the view and the scroll limits once the map, viewWidth, viewHeight and shift are
     * known. w and h multiply the map size in tiles. Example with viewWidth 176, tileSize 16 and
     * shift 4: (176 + 9) >> 4 = 11, plus one spare column gives cameraStep 12.
     */
    public void init(int x, int y, int w, int h) {
        int width = w * currentSlot;
        int height = h * rowCount;
        frameIndex = width << shift;
        delay = height << shift;
        cameraStep = (((viewWidth + (tileSize >> 1) + 1) >> shift) + 1);
        viewRows = (((viewHeight + (tileSize >> 1) + 1) >> shift) + 1);
        if (cameraStep > width) cameraStep = width;
        if (viewRows > height) viewRows = height;
        posX = 0;
        posY = 0;
        // The largest start column keeps the whole view inside the map; for a map 40 columns wide
        // and cameraStep 12 it is 28.
        baseX = w * currentSlot - cameraStep;
        baseY = h * rowCount - viewRows;
        // A far-off start column makes the next scrollTo see a jump of many tiles and fill the
        // whole buffer.
        frameAttrV = -1 << 30;
    }

    public boolean isBlocked(int x, int y) {
        // Converts the pixel point to its tile by dividing by tileSize and tests mask 55.
        if (checkFlag(x / tileSize, y / tileSize, 55))
            return true;
        else return false;
    }

    /**
     * Looks up the flag byte of tile (colTile, rowTile), wrapped with % to the map size, and
     * returns whether it shares a bit with flagMask. Either way, all of the tile's bits are ORed
     * into collisionFlags, so a caller that clears it first can later test other bits, such as 4,
     * across every probe it made. The wrapped column and row are left in lastColumn and facing.
     */
    private boolean checkFlag(int colTile, int rowTile, int flagMask) {
        lastColumn = (colTile % currentSlot);
        facing = (rowTile % rowCount);
        byte flag = tileFlags[getTile(lastColumn, facing)];
        collisionFlags |= flag;
        if ((flag & flagMask) != 0) return true;
        return false;
    }

    /**
     * Runs one step of vertical and horizontal contact checks for sprite. posY is its feet in
     * pixels, fixedX and fixedY are position << 8, and speedX and velocity are horizontal and
     * downward speeds in 1/256 pixel per step. input holds input bits. It returns 1 for a head
     * hit, 2 for a landing, 4 for a wall on the left and 8 for one on the right, or 16 at once
     * when a probed tile has bit 4.
     */
    public byte moveSprite(Form sprite,
                           int input) {
        byte contacts = 0;
        // Zero or positive velocity means standing or falling. The row under the feet after this
        // step is probed at both edges, each inset one pixel, so a 16-pixel-wide sprite centred in
        // a tile probes only that column.
        if (sprite.velocity >= 0) {
            int right;
            int left;
            int x = sprite.posX;
            int y = (sprite.fixedY +
                    sprite.velocity) >> 8;
            left = (x - sprite.halfWidth + 1)
                    / tileSize;
            right = (x + sprite.halfWidth - 1)
                    / tileSize;
            y /= tileSize;
            collisionFlags = 0;
            boolean groundLeft = checkFlag(left, y,
                    1);
            boolean groundRight = checkFlag(right, y,
                    1);
            // Bit 1 under either edge is ground: a falling sprite stops, and a falling hitFlag 1
            // sprite also gets actionId 0.
            if (groundLeft || groundRight) {
                if (sprite.velocity > 0) {
                    sprite.velocity = 0;
                    if (sprite.hitFlag == 1) {
                        sprite.actionId = 0;
                    }
                } else {
                    // For a standing hitFlag 1 sprite: when one edge is over a tile with neither
                    // bit 1 nor bit 32, and the edge on the side it faces (right when facing is
                    // 1) lacks bit 1, actionId becomes 27.
                    if (sprite.hitFlag == 1
                            && (!checkFlag(left, y, 33)
                            || !checkFlag(right, y, 33))) {
                        if (sprite.defaultValue != 27 &&
                                sprite.defaultValue != 27) {
                            if (sprite.facing == 1) {
                                if (!groundRight) {
                                    sprite.actionId
                                            = 27;
                                }
                            } else {
                                if (!groundLeft) {
                                    sprite.actionId
                                            = 27;
                                }
                            }
                        }
                    }
                }
                // The feet snap to the top of the ground row, and fixedY follows so the two stay
                // equal.
                sprite.posY = y * tileSize;
                sprite.fixedY =
                        sprite.posY
                                << 8;
                contacts = 2;
            } else {
                if ((collisionFlags & 4)
                        != 0) return 16;
                // Airborne: gravity adds 300 per step with a cap of 3600, and 3899 is the one
                // value above the cap left as is. Example: 3500 becomes 3800 this step and 3600 on
                // the next.
                if (sprite.velocity > 3600) {
                    if (sprite.velocity != 3899) {
                        sprite.velocity = 3600;
                    }
                } else {
                    sprite.velocity += 300;
                    if (sprite.velocity == 0) sprite.velocity = 1;
                }
            }
        } else if (sprite.velocity < 0) {
            int right;
            int left;
            {
                // Gravity is added before the head probe. A result of exactly 0 becomes 1, so -300
                // turns into 1 and the next call takes the falling branch instead of reading as
                // standing.
                sprite.velocity += 300;
                if (sprite.velocity == 0) sprite.velocity = 1;
            }
            int x = (sprite.posX);
            // The probe row is the top of the head after this step, halfHeight above the feet.
            int y = ((sprite.fixedY + sprite.velocity) >> 8)
                    - sprite.halfHeight;
            left = (x - sprite.halfWidth + 1)
                    / tileSize;
            right = (x + sprite.halfWidth - 1)
                    / tileSize;
            y /= tileSize;
            collisionFlags = 0;
            // Bits 1 or 32 above stop the rise: velocity 1 starts the fall, and the feet are set
            // so the head sits just below that tile.
            if (checkFlag(left, y, 33)
                    || checkFlag(right, y, 33)) {
                sprite.velocity = 1;
                sprite.posY
                        = (y + 1) * tileSize + sprite.halfHeight + 1;
                sprite.fixedY =
                        sprite.posY
                                << 8;
                contacts = 1;
            } else if (sprite.posY <
                    sprite.halfHeight + 1) {
                sprite.velocity = 1;
                sprite.posY =
                        sprite.halfHeight;
                sprite.fixedY =
                        sprite.posY
                                << 8;
                contacts = 1;
            }
            if ((collisionFlags & 4) != 0) {
                sprite.velocity = 1;
                return 16;
            }
        }
        // The horizontal check runs when the sprite moves sideways or any input bit is set. The
        // probe column is one pixel past the left edge when moving and facing left; otherwise it
        // is the right edge, pulled back half a tile if it would pass the map's right side.
        if (sprite.speedX != 0
                || input != 0) {
            int x, y;
            if (sprite.speedX <= 0
                    && sprite.facing != 1)
                x = (((sprite.fixedX + sprite.speedX)
                        >> 8) - sprite.halfWidth - 1);
            else if ((x = ((sprite.fixedX +
                    sprite.speedX) >> 8) +
                    sprite.halfWidth) >= (baseX + cameraStep)
                    * tileSize)
                x -= tileSize >> 1;
            y = ((sprite.fixedY + sprite.velocity) >> 8);
            // Two probes sit 4/5 and 1/5 of halfHeight above the feet; with halfHeight 20 that is
            // 16 and 4 pixels up. topFlag and bottomFlag keep each probe's bits apart.
            int top = (y - (sprite.halfHeight << 2) / 5) / tileSize;
            int bottom = (y - sprite.halfHeight / 5) / tileSize;
            x /= tileSize;
            collisionFlags = 0;
            boolean topHit
                    = checkFlag(x, top, 37);
            int topFlag = collisionFlags;
            collisionFlags = 0;
            boolean bottomHit
                    = checkFlag(x, bottom, 37);
            int bottomFlag = collisionFlags;
            if (topHit || bottomHit) {
                int pushAway = 0;
                // The extra handling runs only for hitFlag 1 sprites; collisionFlags holds only
                // the lower probe's bits at this point.
                if (sprite.hitFlag == 1) {
                    if ((collisionFlags & 4)
                            != 0) return 16;
                    // x2 and y2 are the sprite's own column and the row under its feet after this
                    // step. Ground there, or one row lower, means the wall was met while standing,
                    // so duration is reset and actionId 7 becomes 4.
                    int x2 = sprite.posX / tileSize;
                    int y2 = (sprite.posY - 1
                            + (sprite.velocity >> 8) + tileSize) / tileSize;
                    if (sprite.velocity >= 0
                            && (checkFlag(x2, y2, 1)
                            || checkFlag(x2, y2 + 1, 1))) {
                        sprite.duration = -1;
                        if (sprite.actionId
                                == 7) {
                            sprite.actionId = 4;
                        }
                    }
                    else if ((topFlag & 1) != 0
                            && (bottomFlag & 1) != 0) {
                        if ((input & 1) != 0) {
                            y = sprite.posY -
                                    sprite.halfHeight - 2;
                            int aheadX = (sprite.posX +
                                    (sprite.facing == 1 ?
                                            tileSize : -tileSize)) / tileSize;
                            y /= tileSize;
                            // The climb gets the larger upward speed and a one-pixel push only
                            // when the tile above the head and the tile ahead at that height are
                            // both clear; otherwise it is a smaller jump with actionId 8.
                            if (!checkFlag(x2, y, 1)
                                    && !checkFlag(aheadX, y, 37)) {
                                sprite.velocity = -2002;
                                sprite.duration = -1;
                                sprite.actionId = 28;
                                pushAway = 1;
                            } else {
                                sprite.velocity = -921;
                                sprite.duration = -1;
                                sprite.actionId = 8;
                            }
                        } else if ((input &
                                0xc) != 0) {
                            sprite.velocity = 112;
                            sprite.duration
                                    = 99;
                            sprite.actionId = 7;
                        } else {
                            // duration -1 starts the slide with 99; duration 0 ends it with a push
                            // away and actionId 4.
                            if (sprite.velocity > 225) {
                                sprite.velocity = 225;
                                if (sprite.duration == -1) {
                                    sprite.duration
                                            = 99;
                                    sprite.actionId
                                            = 7;
                                } else if (sprite.duration == 0) {
                                    pushAway = 1;
                                    sprite.actionId
                                            = 4;
                                }
                            }
                        }
                    }
                }
                // The sprite is placed flush against the wall on the side it faces, pushAway
                // pixels further off, and its horizontal speed is dropped.
                if (sprite.facing == 1) {
                    sprite.posX = x * tileSize
                            - sprite.halfWidth - pushAway;
                    contacts |= 8;
                } else {
                    sprite.posX =
                            (x + 1) * tileSize + sprite.halfWidth + pushAway;
                    contacts |= 4;
                }
                sprite.fixedX =
                        sprite.posX << 8;
                sprite.speedX = 0;
                // With pushAway 1 this clears every contact bit, so a climb or a release reports
                // 0.
                contacts *= 1 - pushAway;
            }
        }
        return contacts;
    }

    /**
     * A simpler step for falling sprite: it probes the row under the feet after this step, left
     * edge not inset and right edge inset one pixel, for bits 1 or 32. Landing snaps the feet to
     * the tile top and returns 2. A tile with bit 4 calls setScript with defaultValue + 1, then
     * advanceScript, stops the sprite and returns 16. Otherwise gravity applies, and since the cap
     * is checked before adding, velocity can reach 3900 for one step (3600 + 300) before returning
     * to 3600.
     */
    public byte fallStep(Form sprite) {
        int right;
        int left;
        int result = 0;
        int x = sprite.posX;
        int y = ((sprite.fixedY + sprite.velocity) >> 8);
        left = (x - sprite.halfWidth)
                / tileSize;
        right = (x + sprite.halfWidth - 1)
                / tileSize;
        y /= tileSize;
        collisionFlags = 0;
        if (checkFlag(left, y, 33) ||
                checkFlag(right, y, 33)) {
            sprite.posY = y * tileSize;
            sprite.fixedY =
                    sprite.posY << 8;
            sprite.velocity = 0;
            result = 2;
        } else if ((collisionFlags & 4) != 0) {
            sprite.setScript(sprite.defaultValue + 1);
            sprite.advanceScript();
            sprite.velocity = 0;
            return 16;
        } else {
            if (sprite.velocity > 3600) {
                sprite.velocity = 3600;
            } else {
                sprite.velocity += 300;
            }
        }
        return (byte) result;
    }

    /**
     * Returns 12 when horizontally moving sprite would meet a tile with bits 1, 4 or 32 in the
     * row above or at half a tile over its feet, or would step onto a column with neither bit 1
     * nor bit 32 one row lower; otherwise it returns 0. speedX 0 counts as moving left. Example
     * moving right with speedX 512 from x 100 with halfWidth 6: fwdx = 101 + 12 = 113, so the
     * column is (113 - 6 + 1) / 16 = 6.
     */
    public byte wallCheck(Form sprite) {
        int column;
        int direction = (sprite.speedX > 0) ? 1 : -1;
        int fwdx = ((sprite.fixedX + (sprite.speedX +
                (-direction << 8))) >> 8)
                + sprite.halfWidth + direction * sprite.halfWidth;
        int midy = sprite.posY - (tileSize >> 1);
        column = (fwdx - sprite.halfWidth + 1)
                / tileSize;
        int up = (midy - tileSize) / tileSize;
        int down = midy / tileSize;
        int below = (midy + tileSize) / tileSize;
        collisionFlags = 0;
        if (checkFlag(column, up, 37) ||
                checkFlag(column, down, 37) ||
                !checkFlag(column, below, 33))
            return 12;
        return 0;
    }

    /**
     * Tests eight points of sprite's box with isBlocked, after moving it by the integer part of
     * this step's speeds. The points are the four corners pulled in by a quarter of halfWidth and
     * an eighth of halfHeight, the middles of the top and bottom edges, and both sides at mid
     * height. The box runs from posY - halfHeight to posY, so halfHeight serves as the full
     * height; halfWidth 8 and halfHeight 16 pull the corners in by 2 pixels each way.
     */
    public boolean hitCheck(Form sprite) {
        int x = sprite.posX - sprite.halfWidth +
                (sprite.speedX >> 8);
        int r = sprite.posX + sprite.halfWidth +
                (sprite.speedX >> 8);
        int cx = sprite.posX + (sprite.speedX >> 8);
        int ty = sprite.posY - sprite.halfHeight +
                (sprite.velocity >> 8);
        int by = sprite.posY + (sprite.velocity >> 8);
        int my = sprite.posY - (sprite.halfHeight >> 1) +
                (sprite.velocity >> 8);
        int insetX = sprite.halfWidth >> 2;
        int insetY = sprite.halfHeight >> 3;
        if (isBlocked(x + insetX, ty + insetY)
                || isBlocked(x + insetX, by - insetY)
                || isBlocked(r - insetX, ty + insetY)
                || isBlocked(r - insetX, by - insetY)
                || isBlocked(cx, ty)
                || isBlocked(cx, by)
                || isBlocked(x, my)
                || isBlocked(r, my)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the tiles at the four corners of sprite's box at its next x and current y. Bit 4 at
     * any corner takes precedence: both speeds are zeroed and 16 is returned. Otherwise bit 1 on
     * the side of horizontal motion stops that motion and returns 4 for left or 8 for right.
     * collisionFlags is not cleared here, so it keeps collecting bits.
     */
    public int bumpCheck(Form sprite) {
        int rebound = 0;
        int left = (sprite.posX - sprite.halfWidth +
                (sprite.speedX >> 8)) / tileSize;
        int right = (sprite.posX + sprite.halfWidth +
                (sprite.speedX >> 8)) / tileSize;
        int up = (sprite.posY - sprite.halfHeight) / tileSize;
        int down = sprite.posY / tileSize;
        if (checkFlag(left, up, 4) ||
                checkFlag(left, down, 4) ||
                checkFlag(right, up, 4) ||
                checkFlag(right, down, 4)) {
            sprite.speedX = sprite.velocity = 0;
            rebound = 16;
        } else if (sprite.speedX < 0
                && (checkFlag(left, up, 1)
                || checkFlag(left, down, 1))) {
            sprite.speedX = 0;
            rebound = 4;
        } else if (sprite.speedX > 0
                && (checkFlag(right, up, 1)
                || checkFlag(right, down, 1))) {
            sprite.speedX = 0;
            rebound = 8;
        }
        return rebound;
    }

    /**
     * Moves sprite's centre point in maxTries sub-steps of speed / divider, bouncing off tiles
     * with bits 1 or 32. It returns 3 after a vertical bounce, 12 after a horizontal one, 0 with
     * no bounce, and 4 at once on a tile with bit 4, calling nudgeHero for a hitFlag 4 sprite.
     */
    public byte slide(Form sprite, int divider, int maxTries, int depth) {
        byte bounce = 0;
        int column;
        int row;
        int startX = sprite.fixedX;
        int startY = sprite.fixedY;
        int x;
        int y;
        for (int tries = 0; tries < maxTries; tries++) {
            sprite.fixedX += sprite.speedX / divider;
            sprite.fixedY += sprite.velocity / divider;
            x = sprite.fixedX >> 8;
            y = sprite.fixedY >> 8;
            column = x / tileSize;
            row = y / tileSize;
            collisionFlags = 0;
            if (checkFlag(column, row, 33)) {
                x = (column * tileSize + (tileSize >> 1)) << 8;
                y = (row * tileSize + (tileSize >> 1)) << 8;
                int dx = Math.abs(sprite.fixedX - x);
                int dy = Math.abs(sprite.fixedY - y);
                // On a tie, one unit of movement back along the motion decides which axis is
                // nearer.
                if (dx == dy) {
                    if (sprite.velocity > 0) {
                        sprite.fixedY--;
                    } else if (sprite.velocity < 0) {
                        sprite.fixedY++;
                    } else if (sprite.speedX > 0) {
                        sprite.fixedX--;
                    } else {
                        sprite.fixedX++;
                    }
                    dx = Math.abs(sprite.fixedX - x);
                    dy = Math.abs(sprite.fixedY - y);
                }
                // When dx is smaller than dy, the point came in through the tile's top or bottom,
                // so vertical speed reverses. Example: a point at 25, 30 pixels against a tile
                // centre at 24, 24 gives dx 1 and dy 6.
                if (dx < dy) {
                    sprite.velocity =
                            -sprite.velocity;
                    bounce = 3;
                } else {
                    sprite.speedX =
                            -sprite.speedX;
                    bounce = 12;
                }
                x = sprite.fixedX +
                        sprite.speedX / divider;
                y = sprite.fixedY +
                        sprite.velocity / divider;
                column = (x >> 8) / tileSize;
                row = (y >> 8) / tileSize;
                // If the reversed speed still leads into a blocking tile, the reversal and the
                // sub-step are undone. The move is then retried once at a quarter of the step with
                // 4 tries, and that nested call's result replaces bounce; when already nested,
                // the other axis is tried instead.
                if (checkFlag(column, row, 33)) {
                    if (bounce == 3) {
                        sprite.velocity =
                                -sprite.velocity;
                    } else {
                        sprite.speedX =
                                -sprite.speedX;
                    }
                    sprite.fixedX
                            -= sprite.speedX / divider;
                    sprite.fixedY
                            -= sprite.velocity / divider;
                    if (++depth < 2) {
                        bounce = slide(sprite,
                                divider << 2, 4, depth);
                    } else {
                        x -= sprite.speedX / divider;
                        y -= sprite.velocity / divider;
                        if (bounce == 3) {
                            sprite.speedX =
                                    -sprite.speedX;
                        } else {
                            sprite.velocity =
                                    -sprite.velocity;
                        }
                        x += sprite.speedX / divider;
                        y += sprite.velocity / divider;
                        column = (x >> 8) / tileSize;
                        row = (y >> 8) / tileSize;
                        if (checkFlag(column, row, 33)) {
                            if (bounce == 3) {
                                sprite.velocity = -sprite.velocity;
                            } else {
                                sprite.speedX =
                                        -sprite.speedX;
                            }
                        }
                    }
                }
            } else if ((collisionFlags & 4) != 0) {
                if (sprite.hitFlag == 4) {
                    nudgeHero();
                }
                return 4;
            }
        }
        // Without a bounce, the summed sub-steps are replaced by one whole step from the saved
        // start, so integer division loses no motion. With divider 3 and speedX 1000, three
        // sub-steps add 999, while this gives 1000.
        if (bounce == 0) {
            sprite.fixedX = startX + sprite.speedX;
            sprite.fixedY = startY + sprite.velocity;
        }
        // posX and posY are refreshed from the fixed-point values only here; the early return of 4
        // leaves them unchanged.
        sprite.posX = sprite.fixedX >> 8;
        sprite.posY
                = (sprite.fixedY >> 8);
        return bounce;
    }

    /**
     * Fires the trigger objects whose tile rectangle overlaps sprite's tile box, with the box
     * bottom taken two pixels below its feet. An object int packs its column in bits 0 to 8, its
     * row in bits 9 to 17, an action in bits 18 to 24, a keep bit at 25 and a filter in bits 29
     * and 30. objectFlags holds the width in tiles in its high nibble and the height in its low
     * one. Example: column 5, row 3 with flags 0x21 covers columns 5 and 6 of row 3.
     */
    public void triggerObjects(Form sprite, boolean killsHero) {
        int left = (sprite.posX - sprite.halfWidth) / tileSize;
        int right = (sprite.posX + sprite.halfWidth) / tileSize;
        int up = (sprite.posY - sprite.halfHeight) / tileSize;
        int down = (sprite.posY + 2) / tileSize;
        for (int i = 0; i < objects.length; i++) {
            int object;
            // -1 marks an object that has already fired and been removed.
            if ((object = objects[i]) == -1) continue;
            // the object's tile bounds are kept in this instance's fields
            speedX = object & 0x1ff;
            velocity = (object >> 9) & 0x1ff;
            halfWidth = speedX + ((objectFlags[i] >> 4) & 0xf);
            halfHeight = velocity + (objectFlags[i] & 0xf);
            if ((left < halfWidth && right >= speedX)
                    && (up < halfHeight && (down) >= velocity)) {
                int filter;
                int action;
                // Filter 1 needs a hitFlag 1 sprite and killsHero, filter 2 any sprite without
                // hitFlag 1, and filter 3 killsHero. A failed filter returns from the whole
                // method, so later objects are not checked this call.
                if ((filter = ((object >> 29) & 3)) != 0) {
                    if (filter == 1 && (sprite.hitFlag != 1 || !killsHero))
                        return;
                    if (filter == 2 && sprite.hitFlag == 1)
                        return;
                    if (filter == 3 && !killsHero)
                        return;
                }
                // An action equal to lastHit also ends the scan. An object without the keep bit is
                // replaced by -1, so it fires only once.
                if ((action = ((object >> 18) & 0x7f)) == lastHit) return;
                if (((object >> 25) & 0x1) == 0) {
                    objects[i] = -1;
                }
                // Column times 16 plus 8, which with the 16-pixel tiles set by load is the pixel x
                // of that column's centre.
                altStartX = (speedX << 4) + 8;
                startScript(action, (short) speedX, (short) velocity);
            }
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without a throws clause: the cast to T is
     * erased at run time, and the caller infers T as an unchecked type. It never returns normally.
     * The RuntimeException return type only lets callers write throw rethrow(t), so the
     * compiler sees that the path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void runScript(int index)
    {
        // The entity's own current slot is never stepped here, and a script whose read position is
        // 0 or below is treated as finished.
        if (index == currentSlot)
            return;
        // script header: [0] read position, [1] wait counter, [2] loops done, [5] loop limit; commands start at 7
        short[] script = scriptData[index];
        if (script == null || script[0] <= 0)
            return;
        // A pending jump from opcode 14 fires only for the script that armed it and only when bit
        // 0x100 is set in inputFlags; the read position moves to countdown words past the first
        // command, and a target past the end finishes the script.
        if (fireTarget == index && countdown > 0 && (inputFlags & 0x100) != 0)
        {
            script[1] = 0;
            script[0] = (short) (countdown + 7);
            inputFlags = 0;
            countdown = 0;
            if (script[0] >= script.length)
            {
                fireTarget = -1;
                script[0] = 0;
                return;
            }
            // While a message is still shown, the jump is taken but no command runs in this call.
            if (lines != null)
                return;
        }
        short opcode = 0;
        // The wait counter is decremented once per call and a command runs only when it drops from
        // 0 to -1; the command then stores its own wait. Example: a wait of 2 is cut to 1 straight
        // away, to 0 on the next call, and the command after it runs on the call after that. A
        // wait of 0 lets the next command run in the same call.
        while (--script[1] == -1)
        {
            if (scriptedPage)
            {
                lines = null;
                scriptedPage = false;
            }
            // At the end, the loop count goes up; a limit of 0 or less repeats forever, otherwise
            // reaching the limit finishes the script. Any other end rewinds to the first command
            // with no wait.
            if (script[0] == script.length)
            {
                countdown = 0;
                fireTarget = -1;
                if (++script[2] >= script[5] && script[5] > 0)
                {
                    script[0] = 0;
                    if (index == startScriptIndex || index == basicIndex)
                    {
                        boolean flag = false;
                        if (index == startScriptIndex)
                            flag = true;
                        startScriptIndex = -1;
                        basicIndex = -1;
                        advance(flag);
                    }
                    return;
                }
                script[0] = 7;
                script[1] = 0;
            } else
            {
                // Once reading has passed the word that a pending jump would target, the jump is
                // dropped for every script.
                if (script[0] >= 7 + countdown)
                {
                    countdown = 0;
                    fireTarget = -1;
                }
            }
            // Each command is an opcode word, a wait word and then a fixed number of argument
            // words. Every case must consume exactly its own arguments or the next opcode is read
            // from the wrong word.
            opcode = script[script[0]++];
            script[1] = script[script[0]++];
            switch (opcode)
            {
                case 0:
                    active = false;
                    // Adding 10 moves a camera mode below 10 into a shifted range; opcode 3
                    // removes the shift again, except for modes 13 and 66.
                    if (state < 10)
                    {
                        state += 10;
                    }
                    short arg1 = script[script[0]++];
                    short arg2 = script[script[0]++];
                    // Shifting by 4 multiplies by 16, so tile 5 gives a target of 80.
                    targetX = arg1 << 4;
                    targetY = arg2 << 4;
                    cameraStep = script[script[0]++];
                    // A step of 0 or below is stored as the largest int.
                    if (cameraStep <= 0)
                    {
                        cameraStep = Integer.MAX_VALUE;
                    }
                    continue;
                case 1:
                    active = true;
                    cameraStep = script[script[0]++];
                    if (cameraStep <= 0)
                    {
                        cameraStep = Integer.MAX_VALUE;
                    }
                    continue;
                case 2:
                    arg1 = script[script[0]++];
                    inputFlags = 0;
                    inputLatch = 0;
                    hero.speedX = 0;
                    resetPlayer();
                    // Argument 1 also clears active, 2 also forbids restarting, and 3 forces
                    // camera mode 66; any other value only shifts the camera mode and leaves
                    // active unchanged.
                    switch (arg1)
                    {
                        case 1:
                            if (state < 10)
                                state += 10;
                            active = false;
                            break;
                        case 2:
                            if (state < 10)
                                state += 10;
                            active = false;
                            canRestart = false;
                            break;
                        case 3:
                            state = 66;
                            active = false;
                            break;
                        default:
                            if (state < 10)
                            {
                                state += 10;
                            }
                            break;
                    }
                    hero.actionId = 0;
                    continue;
                case 3:
                    active = true;
                    canRestart = true;
                    // Mode 66, set by opcode 2 with argument 3, is cleared to 0 outright instead
                    // of being unshifted.
                    if (state == 66)
                    {
                        state = 0;
                        continue;
                    }
                    if (state >= 10 && state != 13)
                    {
                        state -= 10;
                    }
                    continue;
                case 4:
                    arg1 = script[script[0]++];
                    // skipped argument
                    script[0]++;
                    arg2 = script[script[0]++];
                    short arg3 = script[script[0]++];
                    short arg4 = script[script[0]++];
                    // The fifth argument word becomes the last parameter here, while opcode 22
                    // always passes 4 and sends its fifth word to messageHold instead.
                    showMessage(arg1, arg2, arg3, arg4);
                    continue;
                case 5:
                    delay = script[script[0]++];
                    scriptedPage = false;
                    inputFlags = 0;
                    clearMessage();
                    continue;
                case 6:
                    lastHit = script[script[0]++];
                    continue;
                case 7:
                    // The position is the tile times 16, measured against cameraX.
                    frameAttrV = (script[script[0]++] << 4) - cameraX;
                    continue;
                case 8:
                    // The first argument is raised by one and the third is clamped at 0. Example:
                    // words 2 and 1 give row 3, so frameAttrV = 48 + 16 = 64 and baseX = 48 - 16 =
                    // 32.
                    int row = script[script[0]++] + 1;
                    // skipped argument
                    script[0]++;
                    if ((arg3 = script[script[0]++]) < 0)
                    {
                        arg3 = 0;
                    }
                    frameAttrV = (row << 4);
                    frameAttrV += (arg3 << 4);
                    baseX = (row << 4) - (arg3 << 4);
                    continue;
                case 9:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // cameraX is added to baseX but subtracted from frameAttrV.
                    baseX = (arg1 << 4) + cameraX;
                    frameAttrV = (arg2 << 4) - cameraX;
                    pendingMessageId = script[script[0]++];
                    pendingMessageParam = script[script[0]++];
                    messageHold = script[script[0]++];
                    continue;
                case 10:
                    boolean zoomedOut = false;
                    // Only the value 1 saves the current mode and forces mode 4; any other value
                    // restores the saved mode.
                    if (script[script[0]++] == 1)
                    {
                        zoomedOut = true;
                    }
                    if (zoomedOut)
                    {
                        savedMode = mode;
                        mode = 4;
                        continue;
                    }
                    mode = savedMode;
                    continue;
                case 11:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // The wall's targetX is replaced only while it still equals its actionId.
                    if (walls[arg1].targetX == walls[arg1].actionId)
                    {
                        walls[arg1].targetX = arg2;
                    }
                    continue;
                case 12:
                    pendingMessageId = script[script[0]++];
                    pendingMessageParam = script[script[0]++];
                    continue;
                case 13:
                    arg1 = script[script[0]++];
                    // Only an armed wall whose defaultValue is 0 is switched to script 2 and
                    // advanced; lastHit then records the index of the script that did it.
                    if (walls[arg1].defaultValue == 0)
                    {
                        if (walls[arg1].alive)
                        {
                            walls[arg1].setScript(2);
                            walls[arg1].advanceScript();
                            lastHit = index;
                        }
                    }
                    continue;
                case 14:
                    // Arms the jump checked at the top of runScript; the countdown counts words
                    // from the first command.
                    countdown = script[script[0]++];
                    fireTarget = (short) index;
                    continue;
                case 21:
                    frameAttrV = flags;
                    baseX = bottomIcon;
                    rightBound = bottomIcon;
                    continue;
                case 22:
                    arg1 = script[script[0]++];
                    // skipped argument
                    script[0]++;
                    arg2 = script[script[0]++];
                    arg3 = script[script[0]++];
                    messageHold = script[script[0]++];
                    showMessage(arg1, arg2, arg3, 4);
                    continue;
                case 30:
                    // argument unused
                    script[0]++;
                    continue;
                case 31:
                    arg1 = script[script[0]++];
                    // One shade value goes to the first sub-sprite and to every end sprite.
                    this.sprites[0].baseY = arg1;
                    for (int i1 = 0; i1 < endSprites.length; i1++)
                    {
                        endSprites[i1].baseY = arg1;
                    }
                    continue;
                case 40:
                    cycle = script[script[0]++];
                    // Stage numbers above 3 wrap bulletTimer to 0. Example: stage 4 gives 3, which
                    // is reset to 0.
                    bulletTimer = (cycle - 1);
                    if (bulletTimer > 2)
                    {
                        bulletTimer = 0;
                    }
                    continue;
                case 41:
                    boolean on = false;
                    if (script[script[0]++] == 1)
                    {
                        on = true;
                    }
                    // Hiding the player leaves active unchanged; camera mode 66 is cleared whether
                    // the player is shown or hidden.
                    hero.setVisible(on);
                    if (on)
                    {
                        active = true;
                    }
                    if (state == 66)
                    {
                        state = 0;
                    }
                    continue;
                case 46:
                    int level;
                    // A negative level number means the level after GameScreen.currentLevel.
                    if ((level = script[script[0]++]) < 0)
                    {
                        level = GameScreen.currentLevel + 1;
                    }
                    startLevel(level, false);
                    continue;
                case 48:
                    boolean unlockNext = false;
                    // The argument 0 maps to advance(true) and any other value to advance(false).
                    if (script[script[0]++] == 0)
                    {
                        unlockNext = true;
                    }
                    advance(unlockNext);
                    continue;
                case 50:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    deathSprites[arg1].animStep = arg2;
                    continue;
                case 53:
                    if (script[script[0]++] == 1)
                    {
                        exploding = true;
                    } else
                    {
                        exploding = false;
                    }
                    continue;
                case 54:
                    respawnTimer = script[script[0]++];
                    arg1 = script[script[0]++];
                    hero.setScript(arg1);
                    hero.advanceScript();
                    hero.actionId = arg1;
                    pendingState = arg1;
                    // Tile coordinates become tile times 16 plus 16, and the third coordinate is
                    // masked to 0..255. Example: tile 3 gives x = 64.
                    int x = (script[script[0]++] << 4) + 16;
                    int y = (script[script[0]++] << 4) + 16;
                    int z = script[script[0]++] & 0xff;
                    // Facing is set to 3 when the target lies to the left, to 1 when it lies to
                    // the right, and is left unchanged when x is the same.
                    if (x < hero.posX)
                    {
                        hero.facing = 3;
                    } else if (x > hero.posX)
                    {
                        hero.facing = 1;
                    }
                    hero.moveTo(x, y, (short) z);
                    continue;
                case 55:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    Form mover = deathSprites[arg1];
                    mover.setScript(arg2);
                    mover.advanceScript();
                    x = (script[script[0]++] << 4) + 16;
                    y = (script[script[0]++] << 4) + 16;
                    z = script[script[0]++] & 0xff;
                    mover.moveTo(x, y, (short) z);
                    mover.setVisible(true);
                    continue;
                case 56:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    mover = deathSprites[arg1];
                    // The sprite is placed at once instead of moved: each fixed coordinate is the
                    // position shifted by 8. Example: tile 2 gives posX 48 and fixedX 12288.
                    // Motion, baseX and shade are reset first.
                    mover.posX = (script[script[0]++] << 4) + 16;
                    mover.posY = (script[script[0]++] << 4) + 16;
                    mover.fixedX = mover.posX << 8;
                    mover.fixedY = mover.posY << 8;
                    mover.speedX = 0;
                    mover.velocity = 0;
                    mover.baseX = 0;
                    mover.baseY = 0;
                    short newFacing;
                    // A negative facing word keeps the sprite's current facing.
                    if ((newFacing = script[script[0]++]) >= 0)
                    {
                        mover.facing = newFacing;
                    }
                    mover.setScript(arg2);
                    mover.advanceScript();
                    mover.setVisible(true);
                    mover.duration = 0;
                    continue;
                case 57:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    mover = deathSprites[arg1];
                    // A negative script number hides the sprite and stops its motion instead of
                    // starting a script; the state timer restarts in both cases.
                    if (arg2 >= 0)
                    {
                        mover.setScript(arg2);
                    } else
                    {
                        mover.setVisible(false);
                        mover.speedX = 0;
                        mover.velocity = 0;
                    }
                    mover.duration = 0;
                    continue;
                case 58:
                    arg1 = script[script[0]++];
                    if ((arg2 = script[script[0]++]) >= 0)
                    {
                        sprites[arg1].setScript(arg2);
                    } else
                    {
                        sprites[arg1].setVisible(false);
                    }
                    continue;
                case 59:
                    arg1 = script[script[0]++];
                    on = false;
                    if (script[script[0]++] == 1)
                    {
                        on = true;
                    }
                    sprites[arg1].setVisible(on);
                    continue;
                case 60:
                    int oldState = state;
                    state = script[script[0]++];
                    // Only a change away from camera mode 1 sends the second helper to script 2,
                    // and only when there are at least two helpers.
                    if (oldState == 1 && oldState != state)
                    {
                        if (helpers != null && helpers.length > 1)
                        {
                            helpers[1].setScript(2);
                        }
                    }
                    continue;
                case 65:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    Form sprite = sprites[arg1];
                    sprite.setScript(arg2);
                    sprite.advanceScript();
                    x = (script[script[0]++] << 4) + 16;
                    y = (script[script[0]++] << 4) + 16;
                    z = script[script[0]++] & 0xff;
                    sprite.moveTo(x, y, (short) z);
                    sprite.setVisible(true);
                    continue;
                case 70:
                    if (script[script[0]++] == 1)
                    {
                        storyMode = true;
                    } else
                    {
                        storyMode = false;
                    }
                    linesPerPage = script[script[0]++];
                    // exploding always follows the new story mode value.
                    exploding = storyMode;
                    continue;
                case 99:
                    if (script[script[0]++] == 1)
                    {
                        restorePlayer(true);
                    } else
                    {
                        restorePlayer(false);
                    }
                    continue;
                case 100:
                    if (script[script[0]++] == 1)
                    {
                        applyPlayerState(true);
                    } else
                    {
                        applyPlayerState(false);
                    }
                    continue;
                case 101:
                    int mask;
                    // The read position is already past the opcode and wait words here, so a
                    // command at the first slot gives 9 and uses mask 1; any later command uses
                    // mask 4.
                    if (script[0] > 9)
                    {
                        mask = 4;
                    } else
                    {
                        mask = 1;
                    }
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    checkTrigger(items, arg1, arg2, mask);
                    playSound(10);
                    continue;
                case 102:
                    if (script[0] > 9)
                    {
                        mask = 4;
                    } else
                    {
                        mask = 3;
                    }
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // The item trigger and the sound happen only when the box trigger reports
                    // success, and the item is triggered only when the second argument is 0 or
                    // more.
                    if (checkTrigger(boxes, arg1, -1, mask))
                    {
                        if (arg2 >= 0)
                        {
                            checkTrigger(items, arg2, -1, 4);
                        }
                        playSound(10);
                    }
                    continue;
                case 103:
                    // The player is placed at tile times 16 plus 8 across and tile times 16 down,
                    // and its fixed coordinates are the position shifted by 8. Its motion values
                    // are cleared.
                    hero.posX = (script[script[0]++] << 4) + 8;
                    hero.posY = (script[script[0]++] << 4);
                    hero.fixedX = hero.posX << 8;
                    hero.fixedY = hero.posY << 8;
                    hero.speedX = 0;
                    hero.velocity = 0;
                    continue;
                case 104:
                    arg1 = script[script[0]++];
                    // Velocity scales the argument by -30.03 with integer division. Example: 2
                    // gives -6006 / 100 = -60.
                    hero.velocity = (-arg1 * 3003) / 100;
                // Opcode 104 has no break, so it falls into default, which only continues; unknown
                // opcodes take no arguments.
                default:
                    continue;
            }
        }
    }

    public static void loadFontResource(Class owner)
    {
        // Nothing is read unless the locale maps to a different font path than the one already
        // stored.
        if (selectFontLocale())
        {
            InputStream stream = owner.getResourceAsStream(fontPath);
            try
            {
                // Any failure while reading is swallowed, and fontPath has already been updated,
                // so the same locale is not tried again on a later call.
                readFontData(new DataInputStream(stream));
            } catch (Exception exception)
            {
                // ignored: the font stays unloaded
            } finally
            {
                try
                {
                    // Closing is attempted even after a failed read, and its own failure is also
                    // ignored.
                    stream.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    private static boolean selectFontLocale()
    {
        byte languageIndex = GameScreen.currentLanguage;
        // An index of -1 falls back to the first language code.
        if (languageIndex == -1)
        {
            languageIndex = 0;
        }
        String locale = GameScreen.languages[languageIndex].toLowerCase();
        String newPath;
        if (locale.equals("el"))
        {
            newPath = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (locale.equals("ru"))
        {
            newPath = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else
        {
            // Locales other than el and ru share one pair of bounds, and their path is built from
            // the lowercased code.
            newPath = "/font__".concat(locale);
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        // Each count is end minus start: the shared bounds give 25 and 25, 50 in total; ru gives
        // 31, 31 and 62; el gives 24, 24 and 48.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        totalCount = upperCount + lowerCount;
        boolean changed = !newPath.equals(fontPath);
        if (changed && glyphImages != null && glyphImages.length > 0)
        {
            // On a path change the old glyph images are released in place; the array itself is
            // kept until readFontData replaces it.
            for (int i = glyphImages.length - 1; i > -1; i--)
            {
                glyphImages[i] = null;
            }
        }
        fontPath = newPath;
        return changed;
    }

    private static void readFontData(DataInputStream stream)
            throws IOException
    {
        // This repeat call only sets the bounds again: fontPath already matches, so it returns
        // false and clears no images.
        selectFontLocale();
        glyphCount = stream.readShort();
        glyphImages = new Image[glyphCount];
        glyphRuns = new short[glyphCount];
        GMIDlet.skipLoadedMask = true;
        // The loop steps by the run length stored at index i, so each loadFrames call must leave a
        // positive value there or the loop never moves forward.
        for (int i = 0; i < glyphCount; i += glyphRuns[i])
        {
            GMIDlet.loadFrames(stream, glyphImages, glyphRuns, i, -1, false);
        }
        GMIDlet.skipLoadedMask = false;
        accentedChars = stream.readUTF().toCharArray();
        accentBases = stream.readUTF().toCharArray();
        accentMarks = new byte[stream.readShort()];
        if (accentMarks.length > 0)
        {
            stream.readFully(accentMarks, 0, accentMarks.length);
        }
        int copies;
        int attributeCount;
        // This short is read only to keep the stream aligned and is discarded, as is the one after
        // the arrays are allocated.
        stream.readShort();
        Form.charNames = new char[glyphCount][];
        heights = new byte[glyphCount];
        widths = new byte[glyphCount];
        advances = new byte[glyphCount];
        baselines = new byte[glyphCount];
        kernings = new byte[glyphCount];
        capsFonts = new boolean[glyphCount];
        boldFlags = new boolean[glyphCount];
        charData = new byte[glyphCount][];
        letterSpacings = new byte[glyphCount];
        spaceWidths = new byte[glyphCount];
        stream.readShort();
        for (int i = 0; i < glyphCount; i++)
        {
            copies = glyphRuns[i];
            String name = stream.readUTF();
            charNames[i] = name.toCharArray();
            capsFonts[i] = false;
            charData[i] = null;
            letterSpacings[i] = 0;
            // Each attribute is a tag byte and its value. A tag outside 0..8 reads no value, so
            // the stream has to hold only these tags to stay aligned.
            for (attributeCount = stream.readShort(); --attributeCount >= 0; )
            {
                switch (stream.readByte())
                {
                    case 0:
                        capsFonts[i] = stream.readBoolean();
                        break;
                    case 1:
                        short length = stream.readShort();
                        charData[i] = new byte[length];
                        if (length > 0)
                        {
                            stream.readFully(charData[i]);
                        }
                        // The data block must hold at least five bytes. Its height, the sum of
                        // bytes 3 and 4, can be overridden by a tag 4 that comes later.
                        heights[i] = (byte) (charData[i][3] + charData[i][4]);
                        break;
                    case 2:
                        letterSpacings[i] = stream.readByte();
                        break;
                    case 3:
                        kernings[i] = stream.readByte();
                        break;
                    case 4:
                        heights[i] = stream.readByte();
                        break;
                    case 5:
                        advances[i] = stream.readByte();
                        break;
                    case 6:
                        baselines[i] = stream.readByte();
                        break;
                    case 7:
                        boldFlags[i] = stream.readByte() == 0 ? false : true;
                        break;
                    case 8:
                        spaceWidths[i] = stream.readByte();
                }
            }
            // A line spacing of 0 or below falls back to byte 2 of the data block, so a glyph
            // without a positive tag 8 value needs a tag 1 block.
            if (spaceWidths[i] <= 0)
            {
                spaceWidths[i] = charData[i][2];
            }
            // a run of glyphs shares the attributes of its first entry
            while (copies > 1)
            {
                // i moves forward inside the run, so the outer loop resumes after the run.
                // Example: a run of 3 at slot 4 reads one record, copies it to slots 5 and 6, and
                // the next record is for slot 7.
                i++;
                charNames[i] = charNames[i - 1];
                heights[i] = heights[i - 1];
                widths[i] = widths[i - 1];
                capsFonts[i] = capsFonts[i - 1];
                charData[i] = charData[i - 1];
                letterSpacings[i] = letterSpacings[i - 1];
                spaceWidths[i] = spaceWidths[i - 1];
                advances[i] = advances[i - 1];
                baselines[i] = baselines[i - 1];
                kernings[i] = kernings[i - 1];
                boldFlags[i] = boldFlags[i - 1];
                copies--;
            }
        }
    }

    public void nudgeHero() {
        // Called from slide when the bullet enters a hazard tile; its callers give no behaviour.
    }
}
