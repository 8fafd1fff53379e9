/*
 * Holds the shared state of one game scene and runs its per-level setup and per-frame drawing.
 * `reset()` clears the transient effects. For modes 1, 3 and 8 it calls `layout()`, which places
 * the hero and camera, restores or starts the level counters, sorts each sprite's and wall's range
 * into min/max form and then restarts the player. `draw()` paints the backdrop, moves every object
 * by the camera offset, then draws the closing black bars and an optional framed text panel. Key
 * events feed `keyMask` through `setFlag` and `clearFlag`, which, like `draw`, do nothing while
 * `suspended` is true.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameObject implements Runnable, PlayerListener {
    public static boolean frozen;
    public static int[] indexMap = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22,
            24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    public static Graphics gfx;
    public GameManager controller;
    public boolean suspended;
    public static int frameCount;
    public static int width;
    public static int screenHeight;
    /**
     * Acts as half the screen width: `draw` and `layout` subtract it from `anchor` just as
     * `screenHeight >> 1` is subtracted from `size`, and mode 3 splits the backdrop into two fills
     * of this width.
     */
    public static int cameraX;
    public static int hudX;
    public static int hudY;
    public static int hudOffset;
    public boolean dirty;
    public boolean active2;
    public static boolean isOut;
    public static int pendingA;
    public static int pendingB;
    public static int phase;
    public static int widthSum;
    public static int byteSum;
    public static int totalLength;
    public static int imageSum;
    public static int activeCount;
    /**
     * When true, `layout` restores the level counters and `GameManager.selectedIndex` from
     * `savedA`..`savedD` and `savedSlot` instead of zeroing them; `advance` clears it.
     */
    public static boolean restoreSaved;
    public static int savedA;
    public static int savedB;
    public static int savedC;
    public static int savedD;
    public static int savedSlot;
    public static int heightSum;
    /**
     * When non-null, `draw` shows a panel with `lines[lineIndex]` up to `lines[lineIndex +
     * linesShown - 1]`, so `lineIndex + linesShown` must not exceed `lines.length`.
     */
    public static String[] lines;
    public static int linesPerPage;
    public static int lineIndex;
    public static int panelHeight;
    public static int linesShown;
    public static int midiSlot;
    public int frameIndex;
    public boolean atTop;
    public int delay;
    public static int panelColor;
    /**
     * `reset` zeroes columns 0 to 2 of every row, so each row needs at least three entries.
     */
    public static short[][] stateTable;
    public static boolean tracking;
    public static boolean busy;
    public static short countdown;
    public static short auxCounter;
    public int currentSlot;
    public static int lastHit;
    public static int stopIndex;
    public static int basicIndex;
    public static int fontIndex;
    public static boolean stateFlag;
    public static boolean canRestart;
    public boolean active;
    public boolean exploding;
    public boolean loopFlag;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen; `draw` grows or
     * shrinks it a few pixels per frame.
     */
    public static int slideOffset;
    /**
     * Chooses the `reset` and `draw` path; only 1, 3 and 8 get scene layout and drawing, and other
     * values draw nothing but the bars and panel.
     */
    public static byte mode;
    public static byte savedMode;
    public static short maxValue;
    public static GameObject hero;
    public static int stateTimer;
    public static int pendingState;
    public static int clipValue;
    public static int charCount;
    public byte collisionFlags2;
    public int stateA;
    public int stateB;
    public int stateC;
    public static short storedShort;
    public static GameObject bg;
    public byte hitFlag;
    public static int fullCount;
    public static byte byteA;
    public static byte hitCount;
    public static byte byteC;
    public static int prefetchVal;
    public static int resolved;
    public GameObject[] sprites;
    public GameObject[] blocks;
    public static byte layer;
    public static int[] pathPoints;
    public GameObject[] actors;
    public GameObject cameraFocus;
    public int posX;
    public int baseline;
    public int baseX;
    public int minY;
    public int bottomIcon;
    public int charAtVal;
    public int value;
    public int frameAttrV;
    public int maxY;
    public int targetX;
    public int targetY;
    public int cameraStep;
    public int anchor;
    public int size;
    public int actionId;
    public int speed;
    public int defaultValue;
    public int instanceId;
    public int animStep;
    public int fixedX;
    public int fixedY;
    public int errorCode;
    public int velocity;
    public int halfWidth;
    public int halfHeight;
    public int offsetX;
    public int scale;
    public int phaseOffset;
    public int offset;
    public GameObject[] items;
    public GameObject[] boxes;
    public GameObject[] walls;
    public int[] objects;
    public GameObject[] enemies;
    public int[] spawnData;
    public GameObject[] helpers;
    public GameObject[] deathSprites;
    public GameObject[] effects;
    public GameObject[] endSprites;
    public static byte deathTimer;
    public GameObject cursor;
    public static byte sfxId;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraZoom;
    /**
     * Bitmask of held keys, built from `keyToMask` values; cleared whenever input is enabled,
     * disabled or the level advances.
     */
    public static int keyMask;
    public static int gravityFlag;
    public static long timeStamp;
    public long frameStartTime;
    public static Graphics screenGraphics;
    public static int counter;
    public static Image[] startImages;
    public static short[] shortTable;
    public static int upperA;
    public static int upperZ;
    public static int lowerA;
    public static int lowerZ;
    public static int upperRange;
    public static int lowerRange;
    public static int letterRange;
    public static char[] charTable;
    public static char[] charSetB;
    public static byte[] byteTable;
    public static char[][] charNames;
    public static byte[] indexTable;
    public static byte[] heights;
    public static byte[] keyTable;
    public static byte[] baselines;
    public static byte[] hitTable;
    public static byte[][] charData;
    public static boolean[] flagTable;
    public static boolean[] boldFlags;
    public static byte[] lineSpacings;
    public static byte[] styles;
    public static String fontPath;
    public static char[] charBuffer;
    public static Image[] images;
    public static short[] fontWidths;
    public static boolean[] enabled;
    public static int[] counts;
    public short[][] frameTable;
    public short[] rowOffsets;
    public short loopCount;
    public short frameY;
    public byte byteFlagA;
    public byte startDir;
    public byte jumpTarget;
    public byte[][] tableA;
    public int[][] tableB;
    public static byte[] byteBuffer;
    public static GameObject[] pool;
    public static int[] intTable;
    public short duration;
    public static Thread gameThread;
    public MainCanvas gameScreen;
    public static MainCanvas mainScreen;
    public MenuItem selected;
    public MenuItem defaultItem;
    public String titleText;
    public String rightLabel;
    public Image iconA;
    public Image iconB;
    public Vector pending;
    public MenuItem focusItem;
    public static char[] breakChars;
    public static final GameObject EMPTY;
    public static int[] timings;
    public static boolean soundOn;
    public static boolean ready;
    public static Object[] resources;
    public static final String[] mediaTypes;
    public static Player mediaPlayer;
    public static volatile int currentIndex;
    public static String title;
    public static long elapsed;
    public static int readCount;
    public static int textLength;
    public static long startMillis;
    public static int shift;
    public static int tileSize;
    public static int zCount;
    public byte[] buffer;
    public byte[] tileFlags;
    public byte[] objectFlags;
    public Graphics graphics;
    public static int altFrame;

    static {
        Font.getFont(64, 0, 8);
        hudX = 1;
        hudY = 2;
        hudOffset = 1;
        linesPerPage = 4;
        // These indices start at -1 as a "none" marker; for example `layout` only takes its
        // `stopIndex` branch when `stopIndex >= 0`.
        panelHeight = -1;
        linesShown = -1;
        midiSlot = -1;
        lastHit = -1;
        stopIndex = -1;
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
        cameraMinX = -1;
        cameraMinY = -1;
        cameraZoom = -1;
        breakChars = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
        EMPTY = new GameObject();
        byte[] stepValues = {33, 66, 100};
        mediaTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr",
                "amr-wb"};
        currentIndex = -1;
        elapsed = 0L;
        startMillis = System.currentTimeMillis();
        // A shift of 4 matches the tile size because 1 << 4 == 16; `layout` likewise multiplies
        // range values by 16 with << 4.
        shift = 4;
        tileSize = 16;
        upperA = 65;
        upperZ = 90;
        lowerA = 97;
        lowerZ = 122;
        // These hold the differences between the end and start codes rather than counts: 'Z' - 'A'
        // = 90 - 65 = 25, so each range is 25 and `letterRange` is 50.
        upperRange = upperZ - upperA;
        lowerRange = lowerZ - lowerA;
        letterRange = upperRange + lowerRange;
        charBuffer = new char[64];
    }

    /**
     * Sets `delay`, `currentSlot` and `posX` to -1 as unset markers and keeps the controller; all
     * other fields start at Java defaults.
     */
    public GameObject(GameManager controller) {
        this.delay = -1;
        this.currentSlot = -1;
        this.posX = -1;
        this.controller = controller;
    }

    /**
     * Needs `hero`, `bg` and `stateTable` to be set. Mode 3 runs the normal layout, then switches
     * the hero to script 6 and sets `stateTimer` back to 0, which overrides any 66 or 33 that
     * `layout` chose.
     */
    private void reset() {
        slideOffset = 0;
        exploding = false;
        loopFlag = false;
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
                clipValue = 6;
                hero.beginMove();
                stateTimer = 0;
                break;

            default:
                break;
        }
        // Records which mode this reset was run for.
        savedMode = mode;
        delay = -1;
        for (int i = 0; i < stateTable.length; i++) {
            short s;
            // Chained assignment: `s` becomes 0, and that 0 is then written to the other two
            // columns.
            stateTable[i][0] = s = 0;
            stateTable[i][1] = s;
            stateTable[i][2] = s;
        }

        // Leaves the object suspended, so `draw`, `setFlag` and `clearFlag` return at once until
        // `disable()` clears the flag.
        suspended = true;
    }

    /**
     * The hero is placed first because the camera anchor below is read from `hero.posX` and
     * `hero.baseline`; `restorePlayer(false)` runs last, after all level state is rebuilt.
     */
    private void layout() {
        hero.setVisible(true);
        hero.setScript(0);
        hero.actionId = 0;
        hero.advanceScript();
        hero.beginMove();
        bg.beginMove();

        // Clamps `prefetchVal` to at least -1, then derives `resolved` as one less, with anything
        // above 2 forced to -1. So `prefetchVal` 5 gives 4, which becomes -1; `prefetchVal` -3
        // becomes -1 and gives -2. `resolved` always ends in the range -2..2.
        if (prefetchVal < -1) {
            prefetchVal = -1;
        }
        if ((resolved = prefetchVal - 1) > 2) {
            resolved = -1;
        }
        hero.duration = -1;
        // Clamps the hero position into this object's bounds: `anchor` into [`baseX`,
        // `frameAttrV`] and `size` into [`minY`, `maxY`]. For example, with `baseX` 0 and
        // `frameAttrV` 200, a hero at x 250 gives `anchor` 200. The lower bound is tested first,
        // so it wins if the bounds cross.
        this.anchor = hero.posX;
        this.size = hero.baseline;
        int lowerX;
        int lowerY;
        if (this.anchor < (lowerX = this.baseX)) {
            this.anchor = lowerX;
        } else if (this.anchor > frameAttrV) {
            this.anchor = frameAttrV;
        } else {
            this.anchor = this.anchor;
        }
        if (this.size < (lowerY = this.minY)) {
            this.size = lowerY;
        } else if (this.size > maxY) {
            this.size = maxY;
        } else {
            this.size = this.size;
        }

        active = true;
        stateTimer = 0;
        // Centers the camera on the clamped anchor, using the same offset formula that `draw`
        // recomputes every frame.
        final int cx = this.anchor;
        final int cy = this.size;
        final int dx = cx - cameraX;
        final int dy = cy - (screenHeight >> 1);
        cameraFocus.scrollTo(dx, dy);
        if (restoreSaved) {
            pendingB = pendingA = savedA;
            widthSum = savedB;
            byteSum = savedC;
            imageSum = savedD;
            GameManager.selectedIndex = savedSlot;
            phase = 3;
        } else if (isOut) {
            pendingB = 0;
            pendingA = 0;
            widthSum = 0;
            byteSum = 0;
            imageSum = 0;
            phase = 3;
            totalLength = spawnData.length;
            activeCount = 0;
            savedSlot = GameManager.selectedIndex;

            for (int i2 = 0; i2 < sprites.length; i2++) {
                if (sprites[i2].targetX > 0) {
                    activeCount++;
                }
            }
        } else {
            // Otherwise `totalLength` and `activeCount` add to their previous values instead of
            // starting over. Note that the restore branch above changes neither of them.
            totalLength += spawnData.length;

            for (int i2 = 0; i2 < sprites.length; i2++) {
                if (sprites[i2].targetX > 0) {
                    activeCount++;
                }
            }
        }
        // Snapshots the counters after the branch above, so a later layout with `restoreSaved` set
        // returns to exactly these values.
        savedA = pendingA;
        savedB = widthSum;
        savedC = byteSum;
        savedD = imageSum;

        // Every item's `duration` is reset; items with a positive `jumpTarget` restart from that
        // script.
        for (int i2 = 0; i2 < items.length; i2++) {
            items[i2].duration = 0;
            if (items[i2].jumpTarget > 0) {
                items[i2].setScript(items[i2].jumpTarget);
                items[i2].advanceScript();
                items[i2].beginMove();
            }
        }

        // Each sprite's range is sorted so that `frameAttrV` holds the lower end and `value` the
        // upper end. Type 1 gets an empty range at `posX`. Types 7, 8 and 92 scale `value` by 16
        // and add 8: a value of 3 becomes 56, and with `posX` 100 this gives `frameAttrV` 56 and
        // `value` 100.
        for (int i2 = 0; i2 < sprites.length; i2++) {
            switch (sprites[i2].actionId) {
                case 1:
                    sprites[i2].value = sprites[i2].frameAttrV = sprites[i2].posX;
                    break;

                case 7:
                case 8:
                case 92:
                    sprites[i2].value = (sprites[i2].value << 4) + 8;
                    if (sprites[i2].value > sprites[i2].posX) {
                        sprites[i2].frameAttrV = sprites[i2].posX;
                    } else {
                        sprites[i2].frameAttrV = sprites[i2].value;
                        sprites[i2].value = sprites[i2].posX;
                    }
                    break;

                // Scales `frameAttrV` by 16 without the +8 and sorts it against `baseline`: 5
                // becomes 80, and with `baseline` 40 this gives `frameAttrV` 40 and `value` 80.
                case 10:
                    sprites[i2].frameAttrV <<= 4;
                    if (sprites[i2].frameAttrV < sprites[i2].baseline) {
                        sprites[i2].value = sprites[i2].baseline;
                    } else {
                        sprites[i2].value = sprites[i2].frameAttrV;
                        sprites[i2].frameAttrV = sprites[i2].baseline;
                    }
                    break;

                default:
                    break;
            }
            sprites[i2].byteFlagA = -1;
        }

        objects = null;
        // Stores two ints per wall: slot 2i holds the larger and slot 2i+1 the smaller of
        // `baseline` and `frameAttrV` * 16. For example, `baseline` 32 and `frameAttrV` 5 (giving
        // 80) are swapped and stored as [80, 32].
        objects = new int[walls.length << 1];

        for (int i2 = 0; i2 < walls.length; i2++) {
            objects[i2 << 1] = walls[i2].baseline;
            objects[(i2 << 1) + 1] = walls[i2].frameAttrV << 4;
            if (objects[i2 << 1] < objects[(i2 << 1) + 1]) {
                final int i3 = objects[i2 << 1];
                objects[i2 << 1] = objects[(i2 << 1) + 1];
                objects[(i2 << 1) + 1] = i3;
            }
        }

        // For type-2 enemies, `baseline` is remapped using integer division: 40 becomes (32 / 16)
        // * 17 + 10 = 44. A value below 8 truncates toward zero, so 0 becomes 10.
        for (int i2 = 0; i2 < enemies.length; i2++) {
            if (enemies[i2].actionId == 2) {
                final int i3 = enemies[i2].baseline;
                enemies[i2].baseline = (i3 - 8) / 16 * 17 + 2 + 8;
            }
        }
        reset2();
        tracking = false;
        // A valid `stopIndex` starts the timer at 66 and lets the hero act; mode 8 then overrides
        // the timer with 33.
        if (stopIndex >= 0) {
            stateTimer = 66;
            hero.suspended = false;
        }
        if (mode == 8) {
            stateTimer = 33;
        }

        restorePlayer(false);
    }

    /**
     * Passing true unlocks the level after the selected one before saving. Clearing `restoreSaved`
     * makes the next `layout` start fresh, and clearing `keyMask` keeps a held key from carrying
     * over.
     */
    private void advance(boolean z) {
        if (z) {
            GameManager.unlockLevel(GameManager.selectedIndex + 1);
        }
        restoreSaved = false;
        active2 = true;
        GameManager.saveProgress();
        keyMask = 0;
    }

    public void disable() {
        keyMask = 0;
        suspended = false;
    }

    public void enable() {
        keyMask = 0;
        suspended = true;
    }

    /**
     * Sets the key's bit in `keyMask`; pressing the same key twice leaves the same mask. Ignored
     * while suspended.
     */
    public void setFlag(final int i) {
        if (this.suspended) {
            return;
        }
        keyMask |= keyToMask(i);
    }

    /**
     * Clears only this key's bit, so other held keys stay set.
     */
    public void clearFlag(final int i) {
        if (this.suspended) {
            return;
        }
        final int i1 = keyToMask(i);
        keyMask &= ~i1;
    }

    public void draw() {
        if (this.suspended) {
            return;
        }
        // The bars use the canvas height, while the scene code below uses the static
        // `screenHeight`.
        int screenH = MainCanvas.screenHeight;
        switch (mode) {
            case 1:
            case 3:
            case 8:
                GameObject lj = this;
                // `i1` and `i2` are the camera offsets, computed as in `layout`: the anchor minus
                // half the screen in each direction. Every object below is moved by their
                // negation.
                final int i1 = this.anchor - cameraX;
                final int i2 = lj.size - (screenHeight >> 1);
                int i3 = i1;
                GameObject lj1 = lj;
                // A non-negative `actionId` selects a backdrop image. In other modes the screen is
                // split at the horizon (`screenHeight / 2 + instanceId`) into a `fixedX` fill
                // above and a `fixedY` fill below, and the image is drawn twice, `speed` pixels
                // apart, using anchor 6 (LEFT | VCENTER).
                if (lj.actionId >= 0) {
                    if (mode != 3) {
                        gfx.setColor(lj1.fixedX);
                        gfx.fillRect(0, 0, width, (screenHeight >> 1) + lj1.instanceId);
                        gfx.setColor(lj1.fixedY);
                        gfx.fillRect(0, (screenHeight >> 1) + lj1.instanceId, width, screenHeight);
                        GMIDlet.drawImage(lj1.actionId, -lj1.offsetX, (screenHeight >> 1) + lj1.instanceId, 6);
                        GMIDlet.drawImage(lj1.actionId, -lj1.offsetX + lj1.speed, (screenHeight >> 1) + lj1.instanceId, 6);
                    } else {
                        // Mode 3 instead splits the screen into left and right halves and stacks
                        // three copies of the image vertically, `defaultValue` pixels apart, using
                        // anchor 17 (TOP | HCENTER).
                        gfx.setColor(lj1.fixedX);
                        gfx.fillRect(0, 0, cameraX, screenHeight);
                        gfx.setColor(lj1.fixedY);
                        gfx.fillRect(cameraX, 0, cameraX, screenHeight);
                        GMIDlet.drawImage(lj1.actionId, cameraX, -lj1.phaseOffset, 17);
                        GMIDlet.drawImage(lj1.actionId, cameraX, -lj1.phaseOffset + lj1.defaultValue, 17);
                        GMIDlet.drawImage(lj1.actionId, cameraX, -lj1.phaseOffset + 2 * lj1.defaultValue, 17);
                    }

                    // With a backdrop image, the end sprites within range 3 are handled before the
                    // camera view. Without one (below), the view comes first and end sprites are
                    // tested with `isNear` at 2.
                    for (int i4 = 0; i4 < lj1.endSprites.length; i4++) {
                        if (lj1.isInRange(lj1.endSprites[i4], 3)) {
                            lj1.endSprites[i4].moveBy(-i3, -i2);
                            lj1.endSprites[i4].advanceScript();
                        }
                    }

                    lj1.cameraFocus.drawView(i3, i2);

                } else {
                    gfx.setColor(lj1.fixedX);
                    gfx.fillRect(0, 0, width, (screenHeight >> 1) + lj1.instanceId);
                    gfx.setColor(lj1.fixedY);
                    gfx.fillRect(0, (screenHeight >> 1) + lj1.instanceId, width, screenHeight);
                    lj1.cameraFocus.drawView(i3, i2);
                    gfx.setClip(0, 0, width, screenHeight);

                    for (int i4 = 0; i4 < lj1.endSprites.length; i4++) {
                        if (lj1.isNear(lj1.endSprites[i4], 2)) {
                            lj1.endSprites[i4].moveBy(-i3, -i2);
                            lj1.endSprites[i4].advanceScript();
                        }
                    }
                }
                // Restores a full-screen clip before the object passes.
                gfx.setClip(0, 0, width, screenHeight);

                for (int i4 = 0; i4 < lj.items.length; i4++) {
                    lj.items[i4].moveBy(-i1, -i2);
                    lj.items[i4].advanceScript();
                }

                // Boxes only receive the camera offset when near, but their scripts advance every
                // frame regardless.
                for (int i4 = 0; i4 < lj.boxes.length; i4++) {
                    if (lj.isNear(lj.boxes[i4], 1)) {
                        lj.boxes[i4].moveBy(-i1, -i2);
                    }
                    lj.boxes[i4].advanceScript();
                }

                // Inactive actors, sprites and enemies are skipped entirely.
                for (int i4 = 0; i4 < lj.actors.length; i4++) {
                    if (lj.actors[i4].active) {
                        lj.actors[i4].moveBy(-i1, -i2);
                    }
                }

                for (int i4 = 0; i4 < lj.sprites.length; i4++) {
                    if (lj.sprites[i4].active) {
                        lj.sprites[i4].moveBy(-i1, -i2);
                    }
                }
                hero.moveBy(-i1, -i2);
                bg.moveBy(-i1, -i2);

                for (int i4 = 0; i4 < lj.enemies.length; i4++) {
                    if (lj.enemies[i4].active) {
                        lj.enemies[i4].moveBy(-i1, -i2);
                    }
                }

                for (int i4 = 0; i4 < lj.items.length; i4++) {
                    lj.items[i4].moveBy(-i1, -i2);
                    lj.items[i4].advanceScript();
                }

                for (int i4 = 0; i4 < lj.helpers.length; i4++) {
                    lj.helpers[i4].moveBy(-i1, -i2);
                }

                // A death sprite is only updated when `moveBy` returns true; while its `duration`
                // is positive it steps once and loses one from `duration` on each such frame.
                for (int i4 = 0; i4 < lj.deathSprites.length; i4++) {
                    GameObject lj2;
                    if ((lj2 = lj.deathSprites[i4]).moveBy(-i1, -i2)) {
                        lj2.advanceScript();
                        if (lj2.duration > 0) {
                            lj.deathSprites[i4].step();
                            if (--lj2.duration < 0) {
                                lj2.errorCode = 0;
                                lj2.velocity = 0;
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
        // The bars move each frame. `loopFlag` closes them by 6 per frame until they meet: with
        // `screenH` 320 the offset climbs to 162, then is clamped to 161. `exploding` grows them
        // by 3 up to 25. Otherwise they shrink by 3 back to 0.
        if (this.exploding || slideOffset > 0) {
            gfx.setClip(0, 0, width, screenH);
            gfx.setColor(0);
            if (this.loopFlag) {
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
            // `drawImagePart` calls fill.
            gfx.setClip(0, this.frameIndex, MainCanvas.screenWidth, MainCanvas.screenHeight);
            gfx.setColor(panelColor);
            gfx.fillRect(0, this.frameIndex + 6, width, panelHeight - 12);
            gfx.fillRect(6, this.frameIndex, width - 12, panelHeight);
            int i1 = this.frameIndex;
            gfx.setColor(0);
            // Each border is two black lines followed by one white line on the inner side; the
            // bottom and right borders mirror the top and left.
            gfx.drawLine(6, i1, width - 6, i1);
            ++i1;
            gfx.setColor(0);
            gfx.drawLine(6, i1, width - 6, i1);
            ++i1;
            gfx.setColor(16777215);
            gfx.drawLine(6, i1, width - 6, i1);
            int i2 = this.frameIndex + panelHeight - 3;
            gfx.setColor(16777215);
            gfx.drawLine(6, i2, width - 6, i2);
            ++i2;
            gfx.setColor(0);
            gfx.drawLine(6, i2, width - 6, i2);
            ++i2;
            gfx.setColor(0);
            gfx.drawLine(6, i2, width - 6, i2);
            gfx.setColor(0);
            gfx.drawLine(0, this.frameIndex + 6, 0, this.frameIndex - 6 + panelHeight);
            gfx.setColor(0);
            gfx.drawLine(1, this.frameIndex + 6, 1, this.frameIndex - 6 + panelHeight);
            gfx.setColor(16777215);
            gfx.drawLine(2, this.frameIndex + 6, 2, this.frameIndex - 6 + panelHeight);
            int i3 = width - 3;
            gfx.setColor(16777215);
            gfx.drawLine(i3, this.frameIndex + 6, i3, this.frameIndex - 6 + panelHeight);
            ++i3;
            gfx.setColor(0);
            gfx.drawLine(i3, this.frameIndex + 6, i3, this.frameIndex - 6 + panelHeight);
            ++i3;
            gfx.setColor(0);
            gfx.drawLine(i3, this.frameIndex + 6, i3, this.frameIndex - 6 + panelHeight);
            GMIDlet.drawImagePart(6, 0, this.frameIndex, 2, 2, 0, 0);
            GMIDlet.drawImagePart(6, width - 6, this.frameIndex, 2, 2, 1, 0);
            GMIDlet.drawImagePart(6, 0, this.frameIndex + panelHeight - 6, 2, 2, 0, 1);
            GMIDlet.drawImagePart(6, width - 6, this.frameIndex + panelHeight - 6, 2, 2, 1, 1);
            int i4 = this.frameIndex + 1;

            // Text starts one pixel below the panel top at x 4 with anchor 20 (TOP | LEFT), moving
            // down by the height of font 0 for each line.
            for (int line = lineIndex; line < lineIndex + linesShown; ++line) {
                drawText(0, lines[line], 4, i4, 20);
                i4 += lineHeight(0);
            }
        }
    }
}
