/*
 * Runs two roles on one class: a scripted sprite and a scrolling menu. As a sprite, setScript
 * picks a row of scripts, and advanceScript then reads one timed entry per tick into baseX/baseY
 * and adds them to the position. beginMove, resetPosition and moveTo seed 8-bit fixed-point motion
 * that step advances, and overlaps and hitSide test hitboxes. Static pool, spriteLocks and
 * refCounts record which frame images are in use so that releaseUnusedImages can drop or reload
 * them. As a menu, text is wrapped into MenuItem rows, and resetSelection and moveSelection keep
 * variant (selected row), scrollStart and visibleCount consistent before updateSoftKeys picks
 * labels and icons.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
    public boolean visible;
    /**
     * While false, advanceScript returns at once and does not even add baseX/baseY to the
     * position.
     */
    public boolean dirty;
    public static int activeCount;
    public static int frameCounter;
    public static String[] names;
    /**
     * Read position inside rowOffsets; setScript puts it at 6, past the six-short header, and 0
     * together with a null rowOffsets means no script is running.
     */
    public int frameIndex;
    public boolean atTop;
    /**
     * Ticks left on the current script entry; advanceScript reads the next entry only when
     * decrementing it reaches exactly -1.
     */
    public int delay;
    /**
     * Sprite role: completed passes through the script, compared with header short 0. Menu role:
     * subtracted from posY to get the available height.
     */
    public int currentSlot;
    public static int focusIndex;
    public static byte gameState;
    public static short maxValue;
    public static Form activeForm;
    public byte collisionFlags2;
    /**
     * Sprite role: row of frameTable in use. Menu role: index of the selected row, -1 when none.
     */
    public int variant;
    public int scrollStart;
    /**
     * Sprite role: facing, 1 or 3, or -1 for unset, in which case scrollStart is read instead.
     * Menu role: number of rows that fit from scrollStart.
     */
    public int visibleCount;
    public byte hitFlag;
    public int posX;
    public int posY;
    /**
     * Per-tick offsets that advanceScript adds to posX/posY. In the menu role, baseX above zero
     * overrides the available height, and baseY holds the image index passed to the constructor.
     */
    public int baseX;
    public int baseY;
    public int bottomIcon;
    public int topIcon;
    public int typeId;
    public int frameAttrV;
    public int maxY;
    public int targetX;
    public int moving;
    public int startFacing;
    public int anchor;
    public int poolIndex;
    public int actionId;
    public int speed;
    /**
     * Index of the running script, set by setScript and reset to -1 when a script ends without a
     * follow-up.
     */
    public int defaultValue;
    public int instanceId;
    public int depth;
    /**
     * Position times 256; step shifts it right by 8 to get posX/posY.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Per-step x increment in 1/256 pixel; velocity is the y increment.
     */
    public int errorCode;
    public int velocity;
    public int halfWidth;
    /**
     * Set to -1 when the frame's byte 4 is above zero, which makes overlaps return false whenever
     * this sprite is the other argument.
     */
    public int halfHeight;
    public static int viewX;
    public static int viewY;
    public static char[] charBuffer;
    public static char[][] nameChars;
    public static byte[][] imageData;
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
     * Each row starts with six header shorts: [0] pass count, [1] entry mode, [2] end action in
     * the low byte. Timed entries follow.
     */
    public short[][] scripts;
    public short[] rowOffsets;
    public short startX;
    public short startY;
    public byte startDir;
    public byte jumpTarget;
    /**
     * Per variant: byte 0 is a mirror flag, bytes 1 to 4 the left, top, right and bottom edges,
     * then 4-byte entries whose last two bytes are a big-endian sprite id.
     */
    public byte[][] frameTable;
    public int[][] frameOffsets;
    /**
     * Five bytes per sprite id; byte 4 is the image slot that refCounts tracks.
     */
    public static byte[] spriteTable;
    public static Form[] pool;
    /**
     * Per pool slot lock count; lock and startAnimation only count images on the 0 to 1
     * transition, so repeated calls do not add twice.
     */
    public static int[] spriteLocks;
    public short moveSteps;
    public MenuItem leftItem;
    public MenuItem rightItem;
    public String leftLabel;
    public String rightLabel;
    public Image leftIcon;
    public Image rightIcon;
    public Vector items;
    public MenuItem selectedItem;
    public static Object[] resources;
    public static Player player;
    public static volatile int playerState;
    public static String soundName;
    public static int soundLength;
    public static int soundIndex;
    public byte[] data;
    public Graphics graphics;

    public void advanceScript() {
        if (!this.dirty) {
            return;
        }
        Form lj = this;
        short[] ss;
        if ((ss = this.rowOffsets) != null && this.frameIndex > 0) {
            // Each pass handles one expired entry; an entry read with delay 0 expires on the next
            // check, so zero-delay entries chain within one tick.
            steps:
            while (--lj.delay == -1) {
                // All entries are used. Example: with ss[0] equal to 3, passes one and two restart
                // at index 6, and the third runs the end action. A pass count of 0 or less
                // restarts forever.
                if (lj.frameIndex == ss.length) {
                    if (++lj.currentSlot >= ss[0] && ss[0] > 0) {
                        switch (ss[2] & 255) {
                            case 1: // repeat
                                lj.frameIndex = 6;
                                // For these modes delay becomes 0, so the loop re-enters and reads
                                // the first entry in the same tick.
                                if (ss[1] != 2 && ss[1] != 3) {
                                    lj.delay = 0;
                                }
                                this.resetPosition();
                                break steps;
                            // The plain break leaves only the switch, so hiding also falls through
                            // to the stop code below.
                            case 2: // hide
                                lj.visible = false;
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
                                    errorCode = (bottomIcon << 4 << 8) / 10 / 22;
                                    velocity = (topIcon << 4 << 8) / 10 / 22;
                                    if (this.visibleCount == 3 && this.errorCode > 0) {
                                        this.errorCode = -this.errorCode;
                                    } else if (this.visibleCount == 1 && this.errorCode < 0) {
                                        this.errorCode = -this.errorCode;
                                    }
                                }
                                break steps;
                            }
                            case 32: { // turn around and continue with the next script
                                // Flips the facing between 1 and 3; any other value, including -1,
                                // becomes 1.
                                if (this.visibleCount == 1) {
                                    this.visibleCount = 3;
                                } else {
                                    this.visibleCount = 1;
                                }
                                this.setScript(++this.defaultValue);
                                this.advanceScript();
                                int hitVariant = this.refreshHitbox();
                                if (this.frameTable[hitVariant][4] > 0) {
                                    this.halfHeight = -1;
                                }

                                if (this.hitFlag == 8) {
                                    errorCode = (bottomIcon << 4 << 8) / 10 / 22;
                                    velocity = (topIcon << 4 << 8) / 10 / 22;
                                    if (this.visibleCount == 3 && this.errorCode > 0) {
                                        this.errorCode = -this.errorCode;
                                    } else if (this.visibleCount == 1 && this.errorCode < 0) {
                                        this.errorCode = -this.errorCode;
                                    }
                                }
                                break steps;
                            }
                        }
                        // No follow-up script, so the sprite stops: advanceScript then only adds
                        // the last baseX/baseY each tick.
                        lj.frameIndex = 0;
                        lj.rowOffsets = null;
                        this.defaultValue = -1;
                        break;
                    } else {
                        lj.frameIndex = 6;
                        if (ss[1] != 2 && ss[1] != 3) {
                            lj.delay = 0;
                        }
                    }
                } else {
                    // Entry layout depends on mode ss[1]: mode 4 entries are delay then variant,
                    // other modes are delay, dx, dy, and bit 16 appends a variant.
                    lj.delay = ss[lj.frameIndex++];

                    short dy;
                    short dx = dy = 0;
                    if (ss[1] != 4) {
                        dx = ss[lj.frameIndex++];
                        dy = ss[lj.frameIndex++];
                    }

                    if ((ss[1] & 16) > 0 || ss[1] == 4) {
                        lj.variant = ss[lj.frameIndex++];
                    }
                    // When the frame's mirror byte is 2 and getDirection() returns 3, horizontal
                    // motion is negated.
                    if (this.frameTable[lj.variant][0] == 2 && this.getDirection() == 3) {
                        dx = (short) (-dx);
                    }
                    // Low nibble 0 sets the offsets absolutely and 1 adds to them; other values
                    // leave them unchanged.
                    switch (ss[1] & 15) {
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
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
            return 0;
        }
        // Facing 3 mirrors the box: edges swap and negate, so left -8 and right 12 become -12 and
        // 8.
        if ((this.visibleCount != -1 ? this.visibleCount : this.scrollStart) == 3) {
            return -this.frameTable[this.variant][3];
        }

        return this.frameTable[this.variant][1];
    }

    public int getAttr2() {
        if (this.variant >= this.frameTable.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
            return 0;
        }
        return this.frameTable[this.variant][2];
    }

    public int getRightEdge() {
        if (this.variant >= this.frameTable.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
            return 0;
        }
        if ((this.visibleCount != -1 ? this.visibleCount : this.scrollStart) == 3) {
            return -this.frameTable[this.variant][1];
        }

        return this.frameTable[this.variant][3];
    }

    public int getBottomEdge() {
        if (this.variant >= this.frameTable.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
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
        this.poolIndex = source.poolIndex;
        if (this.poolIndex >= 0 && this.poolIndex < pool.length) {
            this.frameOffsets = source.frameOffsets;
            this.depth = source.depth;
            this.atTop = source.atTop;
            this.speed = source.speed;
            this.frameTable = source.frameTable;
            this.visible = source.visible;
            this.collisionFlags2 = source.collisionFlags2;
            this.posX = source.posX;
            this.startX = source.startX;
            this.posY = source.posY;
            this.startY = source.startY;
            this.bottomIcon = source.bottomIcon;
            this.topIcon = source.topIcon;
            this.typeId = source.typeId;
            this.frameAttrV = source.frameAttrV;
            this.targetX = source.targetX;
            this.maxY = source.maxY;
            this.hitFlag = source.hitFlag;
            this.actionId = source.actionId;
            this.instanceId = ++pool[this.poolIndex].instanceId;
            this.anchor = source.anchor;
            this.jumpTarget = source.jumpTarget;
            this.scripts = source.scripts;
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("ERROR: sprite index ").append(this.poolIndex).append(" nenalezen").toString());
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
            Form lj = pool[index];
            short[] script = lj.scripts[0];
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
                        lj.addFrameCounts(script[3 + (frame << 2) + 6], 1);
                    }
                } else {
                    for (int frame = 0; frame < frameCount; ++frame) {
                        lj.addFrameCounts(script[1 + (frame << 1) + 6], 1);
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
            int imageIndex = spriteTable[spriteId * 5 + 4] & 255;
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
        errorCode = 0;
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
        fixedX += errorCode;
        fixedY += velocity;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        moving = errorCode | velocity;
        return moving;
    }

    public boolean overlaps(Form other) {
        // posY is the bottom edge. The boxes span posX - halfWidth to posX + halfWidth - 1 and
        // posY - halfHeight + 1 to posY, inclusive on both sides.
        if (other.halfHeight > 0 && posX + halfWidth - 1 >= other.posX - other.halfWidth
                && posX - halfWidth <= other.posX + other.halfWidth - 1 && posY - halfHeight + 1 <= other.posY
                && posY >= other.posY - other.halfHeight + 1) {
            return true;
        }
        return false;
    }

    public int hitSide(Form other) {
        // 4 when the other sprite is falling onto this one's top, else 3
        if (other.velocity > 0 && other.fixedY - (fixedY - (halfHeight << 8)) < other.velocity + 300) {
            return 4;
        }
        return 3;
    }

    /**
     * Restores the spawn state: start position and direction, speeds rebuilt from
     * bottomIcon/topIcon as in advanceScript, the anchor script, facing and visibility.
     */
    public void resetPosition() {
        posX = startX;
        posY = startY;
        baseX = 0;
        baseY = 0;
        collisionFlags2 = startDir;
        fixedX = posX << 8;
        fixedY = posY << 8;
        errorCode = (bottomIcon << 4 << 8) / 10 / 22;
        velocity = (topIcon << 4 << 8) / 10 / 22;
        // The anchor script starts before the facing is set, so its first entry runs with the
        // previous facing.
        if (anchor >= 0) {
            setScript(anchor);
            advanceScript();
        }
        if (startFacing > -1) {
            visibleCount = startFacing;
        } else {
            visibleCount = -1;
        }
        visible = true;
        if (hitFlag == 2) {
            visible = false;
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
        moveSteps = steps;
        if (steps <= 0) {
            posX = x;
            posY = y;
            fixedX = posX << 8;
            fixedY = posY << 8;
            errorCode = 0;
            velocity = 0;
            return;
        }
        fixedX = posX << 8;
        fixedY = posY << 8;
        errorCode = (x - posX << 8) / moveSteps;
        velocity = (y - posY << 8) / moveSteps;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * In the menu role posX acts as the wrap width and posY as the height. A non-negative offsetY
     * is an image index whose height, plus 18, is taken off posY.
     */
    public Form(int x, int y, int offsetY, int flags, int typeId) {
        frameIndex = 20;
        currentSlot = 4;
        items = new Vector();
        variant = -1;
        visibleCount = -1;
        baseX = -1;
        this.baseY = -1;
        bottomIcon = -1;
        this.typeId = typeId;
        posX = x;
        posY = y;
        if (offsetY >= 0) {
            this.baseY = offsetY;
            posY -= GMIDlet.getImageHeight(offsetY);
        }
        if (offsetY >= 0) {
            posY -= 18;
        }
        delay = 3;
    }

    public void addItemWithValue(MenuItem item, int value) {
        item.value = value;
        addItem(item);
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
        item.owner = this;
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
                    items.addElement(new MenuItem(1, null, text));
                } else {
                    // An empty segment between two separators makes start equal end, which stops
                    // the loop.
                    while (start < end) {
                        String[] lines = wrapText(text.substring(start, end), posX - 4, 0);
                        for (int line = 0; line < lines.length; line++) {
                            MenuItem item;
                            (item = new MenuItem(1, null, lines[line])).spacing = 0;
                            items.addElement(item);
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
                    addContent(2, (Object) ((String[]) content)[index]);
                }
            }
            return null;
        }
        MenuItem item = new MenuItem(type, null, content);
        items.addElement(item);
        item.owner = this;
        return item;
    }

    /**
     * Like addContent, but it splits only on "\n", wraps to the full posX, and then appends the
     * Texts entry textId. When there is neither content nor a textId, it adds "Error!".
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
                        String[] lines = wrapText(text.substring(start, end), posX, 0);
                        for (int line = 0; line < lines.length; line++) {
                            items.addElement(new MenuItem(1, null, lines[line]));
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
                String text = Texts.strings[textId];
                int start = 0;
                int end;
                if ((end = text.indexOf("\n")) < 0) {
                    end = text.length();
                }
                while (start < end) {
                    String[] lines = wrapText(text.substring(start, end), posX, 0);
                    for (int line = 0; line < lines.length; line++) {
                        items.addElement(new MenuItem(1, null, lines[line]));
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
        items.addElement(item);
        item.owner = this;
        return item;
    }

    /**
     * Scrolls to the top and selects the first selectable visible row. If none is selectable it
     * takes the last visible row; with no visible rows variant stays -1 and selectedItem is
     * unchanged.
     */
    public void resetSelection() {
        scrollStart = 0;
        variant = -1;
        computeVisibleRows();
        int last = Math.min(visibleCount, this.items.size());
        // select the first selectable row
        while (++variant < last && !((MenuItem) this.items.elementAt(variant)).isSelectable()) {}
        if (variant == last) {
            variant = last - 1;
        }
        if (variant >= 0) {
            selectedItem = (MenuItem) this.items.elementAt(variant);
        }
        updateSoftKeys();
    }

    /**
     * Counts rows from scrollStart while their heights plus spacing stay within the limit.
     * Example: limit 100 with rows of 32 fits 32, 64 and 96, and stops at 128, giving 3.
     */
    private void computeVisibleRows() {
        int usedHeight = 0;
        int count = items.size();
        int available = posY - currentSlot;
        if (baseX > 0) {
            available = baseX;
        }
        int limit = available - (getFontHeight(0) + 4);
        // A negative baseX raises the limit by its magnitude; the constructor's -1 adds one pixel.
        if (baseX < 0) {
            limit -= baseX;
        }
        int row;
        for (row = this.scrollStart; row < count; row++) {
            MenuItem item = (MenuItem) items.elementAt(row);
            if ((usedHeight += item.getHeight() + item.spacing) > limit) {
                break;
            }
        }
        visibleCount = row - this.scrollStart;
    }

    private void moveSelection(boolean up) {
        if (this.items.size() == 0) {
            return;
        }
        if (up) {
            // Selection may go one row above the window, and the loop below then scrolls the
            // window to it.
            int first = Math.max(0, scrollStart - 1);
            // wrap around to the last row
            if (variant == first && (topIcon & 0x100) == 0) {
                variant = this.items.size() - 1;
                selectedItem = (MenuItem) this.items.elementAt(variant);
                scrollStart = this.items.size() - visibleCount;
                computeVisibleRows();
                return;
            }
            while (variant > first) {
                variant--;
                if (((MenuItem) this.items.elementAt(variant)).isSelectable()) {
                    break;
                }
            }
            while (variant < scrollStart) {
                scrollStart--;
                computeVisibleRows();
            }
        } else {
            // One row past the window is allowed, so moving down can pull the next row into view.
            int last = Math.min(this.items.size() - 1, scrollStart + visibleCount);
            // wrap around to the first row
            if (variant == last && (topIcon & 0x100) == 0) {
                variant = 0;
                selectedItem = (MenuItem) this.items.elementAt(variant);
                scrollStart = 0;
                computeVisibleRows();
                return;
            }
            while (variant < last) {
                variant++;
                if (((MenuItem) this.items.elementAt(variant)).isSelectable()) {
                    break;
                }
            }
            while (variant >= scrollStart + visibleCount) {
                scrollStart++;
                computeVisibleRows();
            }
        }
        selectedItem = (MenuItem) this.items.elementAt(variant);
        updateSoftKeys();
    }

    /**
     * Picks the left label from a type 4 leftItem or from the selected row's type. Otherwise both
     * sides fall back to their own items, and icons come from iconId or from the label text.
     */
    public void updateSoftKeys() {
        leftLabel = null;
        rightLabel = null;
        leftIcon = null;
        rightIcon = null;
        if (selectedItem != null) {
            if (leftItem != null && leftItem.type == 4) {
                leftLabel = Texts.strings[leftItem.labelId];
                leftIcon = (Image) leftItem.content;
            } else if (selectedItem.type == 0) {
                // && binds before ||: strings[16] is used when the content is neither String nor
                // MenuItem with null textIds, or whenever labelId is not -1.
                if (!(selectedItem.content instanceof String) && !(selectedItem.content instanceof MenuItem)
                        && selectedItem.textIds == null || selectedItem.labelId != -1) {
                    leftLabel = Texts.strings[16];
                } else {
                    leftLabel = Texts.strings[15];
                }
            } else if (selectedItem.type == 8) {
                leftLabel = Texts.strings[15];
            }
        }
        if (leftLabel == null) {
            leftLabel = labelOf(leftItem);
        }
        // rightLabel is always null here, so the right label comes only from rightItem.
        if (rightLabel == null) {
            rightLabel = labelOf(rightItem);
        }
        if (leftItem != null && leftItem.iconId >= 0) {
            leftIcon = GMIDlet.images[leftItem.iconId];
        }
        if (rightItem != null && rightItem.iconId >= 0) {
            rightIcon = GMIDlet.images[rightItem.iconId];
        }
        if (leftIcon == null) {
            leftIcon = iconForLabel(leftLabel);
        }
        if (rightIcon == null) {
            rightIcon = iconForLabel(rightLabel);
        }
    }

    /**
     * Compares label text by equals against Texts entries and returns null for any other text,
     * including null.
     */
    private static Image iconForLabel(String label) {
        if (label != null) {
            if (label.equals(Texts.strings[15]) || label.equals(Texts.strings[23]) || label.equals(Texts.strings[6])) {
                return GMIDlet.images[15];
            }
            if (label.equals(Texts.strings[16])) {
                return GMIDlet.images[14];
            }
            if (label.equals(Texts.strings[14])) {
                return GMIDlet.images[12];
            }
            if (label.equals(Texts.strings[24])) {
                return GMIDlet.images[13];
            }
        }
        return null;
    }

    /**
     * Type 0 uses a String content directly or else textIds[0]; type 3 always uses textIds[0];
     * other types and null give null.
     */
    private static String labelOf(MenuItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.content instanceof String) {
                    return (String) item.content;
                }
                return Texts.strings[item.textIds[0]];
            }
            if (item.type == 3) {
                return Texts.strings[item.textIds[0]];
            }
        }
        return null;
    }
}
