/*
 * Keeps a wrapping tile map, draws the visible part of it, and tests moving sprites against
 * per-tile flag bits. load reads the map header, run-encoded rows, a tile-to-image table, tile
 * flags and trigger objects from a stream. init then sizes the view from viewWidth and viewHeight.
 * Each frame, scrollTo and drawView bring the view to a pixel scroll position, either through an
 * off-screen ring buffer of tiles or by drawing tiles straight to the screen. The same class also
 * serves as the sprite passed in as gSprite to the collision methods, which read its 8.8
 * fixed-point position and speeds and return bit sets describing contacts.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/********************************************************************/

/* Class.......................... World
/********************************************************************/
/*
    Tile map with wrap-around drawing, and the tile collision checks used by the sprites
*/
/********************************************************************/
public class World implements Runnable, PlayerListener {
    public static int[] indexMap = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22,
            24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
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
    public int frameIndex;
    public int animStep;
    /**
     * viewRows and cameraStep are the rows and columns of tiles the view covers. init sets each to
     * one more than fits on screen, capped at the map size.
     */
    public int viewRows;
    public int cameraStep;
    public int viewWidth;
    /**
     * On the map instance, baseX and baseY are the largest left column and top row the view may
     * start at. posX and posY, which init sets to 0, are the smallest.
     */
    public int baseX;
    public int posX;
    public int lastColumn;
    public int instanceId;
    public int headerValue;
    public int defaultValue;
    public int posY;
    public int baseY;
    public int halfWidth;
    public int halfHeight;
    public short duration;
    public int fixedX;
    public int fixedY;
    public int velocity;
    public int errorCode;
    public int bottomIcon;
    /**
     * Map width in tiles, read by load; columns wrap by it.
     */
    public int currentSlot;
    /**
     * Ring-buffer origin: the buffer column and row that currently hold the view's left column and
     * top row. drawTile offsets by them and drawView splits the image at them.
     */
    public int targetX;
    public int targetY;
    public int maxY;
    public int viewHeight;
    public int actionId;
    public int speed;
    public int delay;
    public static int altFrame;
    /**
     * Left column of the view, with maxY as its top row. init sets it far negative so the next
     * scrollTo always redraws everything.
     */
    public int frameAttrV;
    public int direction;
    /**
     * Pixel-to-tile shift used by drawing, scrolling and init. It must equal log2 of tileSize,
     * because the collision code divides by tileSize instead.
     */
    public static int shift;
    public byte headerByte;
    /**
     * OR of the flag bytes of every tile probed by checkFlag since a caller last cleared it.
     */
    public static int collisionFlags;
    public Graphics graphics;
    /**
     * Run-encoded rows of the map, indexed through rowOffsets.
     */
    public byte[] buffer;
    public static int lastHit;
    public static int gravityFlag;
    public byte hitFlag;
    /**
     * Sheet image index minus 2 for each tile id of 3 or more, stored at id - 3.
     */
    public int[] spawnData;
    public int[] objects;
    /**
     * Flag byte for each tile id. Bits 1, 4 and 32 are the ones tested by the collision methods.
     */
    public byte[] tileFlags;
    public byte[] objectFlags;
    public static String fontPath;
    public static char[] charTable;
    public static byte[] byteTable;
    public static int sharedIndex;
    /**
     * Start of each map row inside buffer.
     */
    public short[] rowOffsets;
    /**
     * tileImage is the sheet that drawTile copies cells from; rightIcon is the ring-buffer image
     * that drawView puts on screen.
     */
    public Image tileImage, rightIcon;
    public Vector items;
    public static int sharedCount;
    public static int sharedOffset;
    public static Player player;
    public static volatile int signal;
    /**
     * Forced to 16 by load.
     */
    public static int tileSize;
    public static int sharedLength;

    /**
     * Moves the view's top-left tile to the one holding pixel (x, y), clamped to posX..baseX and
     * posY..baseY, and brings the ring buffer up to date. It returns true only in buffered mode
     * when that tile changed. Example with shift 4: x = 100 gives column 6, so a move from column
     * 5 redraws one column, while a jump from 5 to 9 redraws the whole buffer.
     */
    public boolean scrollTo(int x, int y) {
        if (buffered) {
            int x2frameAttrV = frameAttrV;
            int y2maxY = maxY;
            frameAttrV = x >> shift;
            maxY = y >> shift;
            if (frameAttrV < posX) frameAttrV = posX;
            if (maxY < posY) maxY = posY;
            if (frameAttrV > baseX) frameAttrV = baseX;
            if (maxY > baseY) maxY = baseY;
            int difftheXg = frameAttrV - x2frameAttrV;
            int diffytheY = maxY - y2maxY;
            // No tile change means the buffer already matches, so nothing is drawn.
            if (difftheXg == 0 && diffytheY == 0)
                return false;
            int endX = frameAttrV + cameraStep;
            int endY = maxY + viewRows;
            // A move of two or more tiles on either axis would expose more than one edge line, so
            // the ring origin is reset and every cell is rewritten.
            if (Math.abs(difftheXg) >= 2 || Math.abs(diffytheY) >= 2) {
                targetX = 0;
                targetY = 0;
                for (int x1 = frameAttrV; x1 < endX; x1++)
                    for (int y1 = maxY; y1 < endY; y1++)
                        drawTile(x1, y1);

                return true;
            }
            // small step: shift the ring buffer and redraw only the uncovered edges
            targetX = wrapIndex(targetX + difftheXg, cameraStep);
            targetY = wrapIndex(targetY + diffytheY, viewRows);
            // A move down exposes the bottom row (endY - 1) and a move up the top row; columns
            // work the same way. A diagonal step redraws both a row and a column.
            if (diffytheY > 0) for (int x1 = frameAttrV; x1 < endX; x1++)
                drawTile(x1, endY - 1);
            if (diffytheY < 0) for (int x1 = frameAttrV; x1 < endX; x1++)
                drawTile(x1, maxY);
            if (difftheXg > 0) for (int y1 = maxY; y1 < endY; y1++)
                drawTile(endX - 1, y1);
            if (difftheXg < 0) for (int y1 = maxY; y1 < endY; y1++)
                drawTile(frameAttrV, y1);

            return true;
        }
        return false;
    }

    /**
     * Puts the map on GMIDlet.graphics for the pixel scroll position (pxScrollx, pxScrolly). In
     * buffered mode it relies on the frameAttrV, maxY and ring origin left by scrollTo for the
     * same position, so scrollTo must run first. Otherwise it works out the view tile itself and
     * draws every visible tile directly.
     */
    public void drawView(int pxScrollx, int pxScrolly) {
        if (buffered) {
            // Pixel offset of the scroll point inside the view's top-left tile.
            int x = pxScrollx - (frameAttrV << shift);
            int y = pxScrolly - (maxY << shift);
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
            frameAttrV = pxScrollx >> shift;
            maxY = pxScrolly >> shift;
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
            int x = pxScrollx - (frameAttrV << shift);
            int y = pxScrolly - (maxY << shift);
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
     * screen cell when those are 0. Tile 0 is never drawn.
     */
    private void drawTile(int wx, int wy) {
        int tileidx = getTile(wrapIndex(wx, currentSlot),
                wrapIndex(wy, rowCount));
        if (buffered || tileidx != 0) {
            // Cell position in pixels: the distance from the view's corner plus the ring origin,
            // wrapped by the buffer size.
            int iwx = wrapIndex((wx - frameAttrV) + targetX, cameraStep) << shift;
            int iwy = wrapIndex((wy - maxY) + targetY, viewRows) << shift;
            // Tiles 1 and 2 use sheet images 0 and 1; a tile n above 2 uses spawnData[n - 3] + 2.
            int imgIdx = tileidx - 1;
            if (tileidx == 0) return;
            if (tileidx > 2) imgIdx = (spawnData[tileidx - 3]) + 2;
            // The clip exposes one cell, and the whole sheet is drawn shifted so image imgIdx
            // lands in it, with bottomIcon images per sheet row. Example with shift 4 and
            // bottomIcon 8: imgIdx 13 is sheet column 5, row 1, so the sheet is drawn 80 pixels
            // left and 16 pixels up of the cell.
            graphics.setClip(iwx, iwy, tileSize, tileSize);
            graphics.drawImage(tileImage,
                    iwx - ((imgIdx % bottomIcon) << shift),
                    iwy - ((imgIdx / bottomIcon) << shift),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Reads one map from the stream in a fixed order. Any exception, including a stream that ends
     * early, is rethrown unchanged through sneakyThrow even though the method declares none. It
     * must run before init, which sizes the view from the width and height read here.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            this.headerByte = dataInputStream.readByte();
            tileSize = dataInputStream.readByte();
            // The tile size byte is read and discarded, and 16 is always used instead.
            tileSize = 16;
            dataInputStream.readByte();
            currentSlot = dataInputStream.readShort();
            rowCount = dataInputStream.readShort();
            // A nonzero byte selects ring-buffer drawing.
            if (dataInputStream.readByte() != 0) this.buffered = true;
            else this.buffered = false;
            dataInputStream.readByte();
            dataInputStream.readByte();
            this.headerValue = dataInputStream.readShort();
            actionId = dataInputStream.readShort();
            int tileCount = 0; tileCount = rowCount;
            int bCount = 1;
            // num is (rowCount + 1) * 2: the bytes taken by the offset table plus one more short.
            // Subtracting it turns the stored offsets, and the data length read next, into indexes
            // into buffer. Example: rowCount 3 gives num 8, so a stored offset of 8 becomes 0.
            tileCount++; int num = tileCount << bCount;
            rowOffsets = new short[rowCount];
            for (int index = 0; index < rowCount; index++)
                this.rowOffsets[index] = (short) (dataInputStream.readShort() - num);
            this.buffer = new byte[(dataInputStream.readShort()) - num];
            dataInputStream.readFully(this.buffer);
            int numImages = dataInputStream.readByte() & 255;
            int numSteps = dataInputStream.readByte() & 255;
            // spawnData gets one entry more than the count byte. Each record stores an image index
            // less 3 for tile id imgID, which must lie between 3 and the count plus 3 or the store
            // throws.
            numSteps++; this.spawnData = new int[numSteps];
            while (numImages > 0) {
                int imgSize = (dataInputStream.readShort()) - 3;
                int imgID = dataInputStream.readByte() & 255;
                this.spawnData[imgID - 3] = imgSize;
                numImages--;
            }
            // Every tile first gets the same default flag byte, and tiles 0 to 2 are cleared to no
            // flags. A counted list of (tile, flags) pairs then overrides single tiles; a tile
            // number beyond the table throws.
            int tileClip = dataInputStream.readByte();
            int imageCount = this.spawnData.length + 3;
            this.tileFlags = new byte[imageCount];
            for (int index = tileFlags.length - 1; index >= 0; index--)
                this.tileFlags[index] = (byte) tileClip;
            this.tileFlags[0] =
            this.tileFlags[1] =
            this.tileFlags[2] = 0;
            for (numImages = dataInputStream.readShort(); numImages-- > 0; ) {
                tileClip = dataInputStream.readByte() & 255;
                tileCount = dataInputStream.readByte();
                this.tileFlags[tileClip] = (byte) tileCount;
            }
            dataInputStream.readShort();
            int ss = dataInputStream.readByte();
            int numz1Tobjects = dataInputStream.readShort();
            this.objects = new int[numz1Tobjects];
            this.objectFlags = new byte[numz1Tobjects];
            // Each trigger object is a packed int plus a size byte, both decoded by
            // triggerObjects.
            for (int i = 0; i < numz1Tobjects; i++) {
                int object = dataInputStream.readInt();
                ss = dataInputStream.readByte();
                this.objects[i] = object;
                this.objectFlags[i] = (byte) ss;
            }
            // Invalidates the getTile row cache, since buffer has been replaced.
            fixedX = -1000;
        } catch (Throwable t) {
            throw sneakyThrow(t);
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
        posX = 0 * currentSlot;
        posY = 0 * currentSlot;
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
     * across every probe it made. The wrapped column and row are left in lastColumn and direction.
     */
    private boolean checkFlag(int colTile, int rowTile, int flagMask) {
        lastColumn = (colTile % currentSlot);
        direction = (rowTile % rowCount);
        byte flag = tileFlags[getTile(lastColumn, direction)];
        collisionFlags |= flag;
        if ((flag & flagMask) != 0) return true;
        return false;
    }

    /**
     * Runs one step of vertical and horizontal contact checks for gSprite. posY is its feet in
     * pixels, fixedX and fixedY are position << 8, and errorCode and velocity are horizontal and
     * downward speeds in 1/256 pixel per step. gInput holds input bits. It returns 1 for a head
     * hit, 2 for a landing, 4 for a wall on the left and 8 for one on the right, or 16 at once
     * when a probed tile has bit 4.
     */
    public byte moveSprite(World gSprite,
                           int gInput) {
        byte turnBit = 0;
        // Zero or positive velocity means standing or falling. The row under the feet after this
        // step is probed at both edges, each inset one pixel, so a 16-pixel-wide sprite centred in
        // a tile probes only that column.
        if (gSprite.velocity >= 0) {
            int right;
            int left;
            int x = gSprite.posX;
            int y = (gSprite.fixedY +
                    gSprite.velocity) >> 8;
            left = (x - gSprite.halfWidth + 1)
                    / tileSize;
            right = (x + gSprite.halfWidth - 1)
                    / tileSize;
            y /= tileSize;
            collisionFlags = 0;
            boolean killsLeft = checkFlag(left, y,
                    1);
            boolean killsRight = checkFlag(right, y,
                    1);
            // Bit 1 under either edge is ground: a falling sprite stops, and a falling hitFlag 1
            // sprite also gets actionId 0.
            if (killsLeft || killsRight) {
                if (gSprite.velocity > 0) {
                    gSprite.velocity = 0;
                    if (gSprite.hitFlag == 1) {
                        gSprite.actionId = 0;
                    }
                } else {
                    // For a standing hitFlag 1 sprite: when one edge is over a tile with neither
                    // bit 1 nor bit 32, and the edge on the side it faces (right when direction is
                    // 1) lacks bit 1, actionId becomes 27.
                    if (gSprite.hitFlag == 1
                            && (!checkFlag(left, y, 33)
                            || !checkFlag(right, y, 33))) {
                        if (gSprite.defaultValue != 27 &&
                                gSprite.defaultValue != 27) {
                            if (gSprite.direction == 1) {
                                if (!killsRight) {
                                    gSprite.actionId
                                            = 27;
                                }
                            } else {
                                if (!killsLeft) {
                                    gSprite.actionId
                                            = 27;
                                }
                            }
                        }
                    }
                }
                // The feet snap to the top of the ground row, and fixedY follows so the two stay
                // equal.
                gSprite.posY = y * tileSize;
                gSprite.fixedY =
                        gSprite.posY
                                << 8;
                turnBit = 2;
            } else {
                if ((collisionFlags & 4)
                        != 0) return 16;
                // Airborne: gravity adds 300 per step with a cap of 3600, and 3899 is the one
                // value above the cap left as is. Example: 3500 becomes 3800 this step and 3600 on
                // the next.
                if (gSprite.velocity > 3600) {
                    if (gSprite.velocity != 3899) {
                        gSprite.velocity = 3600;
                    }
                } else {
                    gSprite.velocity += 300;
                    if (gSprite.velocity == 0) gSprite.velocity = 1;
                }
            }
        } else if (gSprite.velocity < 0) {
            int right;
            int left;
            {
                // Gravity is added before the head probe. A result of exactly 0 becomes 1, so -300
                // turns into 1 and the next call takes the falling branch instead of reading as
                // standing.
                gSprite.velocity += 300;
                if (gSprite.velocity == 0) gSprite.velocity = 1;
            }
            int x = (gSprite.posX);
            // The probe row is the top of the head after this step, halfHeight above the feet.
            int y = ((gSprite.fixedY + gSprite.velocity) >> 8)
                    - gSprite.halfHeight;
            left = (x - gSprite.halfWidth + 1)
                    / tileSize;
            right = (x + gSprite.halfWidth - 1)
                    / tileSize;
            y /= tileSize;
            collisionFlags = 0;
            // Bits 1 or 32 above stop the rise: velocity 1 starts the fall, and the feet are set
            // so the head sits just below that tile.
            if (checkFlag(left, y, 33)
                    || checkFlag(right, y, 33)) {
                gSprite.velocity = 1;
                gSprite.posY
                        = (y + 1) * tileSize + gSprite.halfHeight + 1;
                gSprite.fixedY =
                        gSprite.posY
                                << 8;
                turnBit = 1;
            } else if (gSprite.posY <
                    gSprite.halfHeight + 1) {
                gSprite.velocity = 1;
                gSprite.posY =
                        gSprite.halfHeight;
                gSprite.fixedY =
                        gSprite.posY
                                << 8;
                turnBit = 1;
            }
            if ((collisionFlags & 4) != 0) {
                gSprite.velocity = 1;
                return 16;
            }
        }
        // The horizontal check runs when the sprite moves sideways or any input bit is set. The
        // probe column is one pixel past the left edge when moving and facing left; otherwise it
        // is the right edge, pulled back half a tile if it would pass the map's right side.
        if (gSprite.errorCode != 0
                || gInput != 0) {
            int x, y;
            if (gSprite.errorCode <= 0
                    && gSprite.direction != 1)
                x = (((gSprite.fixedX + gSprite.errorCode)
                        >> 8) - gSprite.halfWidth - 1);
            else if ((x = ((gSprite.fixedX +
                    gSprite.errorCode) >> 8) +
                    gSprite.halfWidth) >= (baseX + cameraStep)
                    * tileSize)
                x -= tileSize >> 1;
            y = ((gSprite.fixedY + gSprite.velocity) >> 8);
            // Two probes sit 4/5 and 1/5 of halfHeight above the feet; with halfHeight 20 that is
            // 16 and 4 pixels up. topFlag and bottomFlag keep each probe's bits apart.
            int top = (y - (gSprite.halfHeight << 2) / 5) / tileSize;
            int bottom = (y - gSprite.halfHeight / 5) / tileSize;
            x /= tileSize;
            collisionFlags = 0;
            boolean topTrigger
                    = checkFlag(x, top, 37);
            int topFlag = collisionFlags;
            collisionFlags = 0;
            boolean bottomTrigger
                    = checkFlag(x, bottom, 37);
            int bottomFlag = collisionFlags;
            if (topTrigger || bottomTrigger) {
                int pushAway = 0;
                // The extra handling runs only for hitFlag 1 sprites; collisionFlags holds only
                // the lower probe's bits at this point.
                if (gSprite.hitFlag == 1) {
                    if ((collisionFlags & 4)
                            != 0) return 16;
                    // x2 and y2 are the sprite's own column and the row under its feet after this
                    // step. Ground there, or one row lower, means the wall was met while standing,
                    // so duration is reset and actionId 7 becomes 4.
                    int x2 = gSprite.posX / tileSize;
                    int y2 = (gSprite.posY - 1
                            + (gSprite.velocity >> 8) + tileSize) / tileSize;
                    if (gSprite.velocity >= 0
                            && (checkFlag(x2, y2, 1)
                            || checkFlag(x2, y2 + 1, 1))) {
                        gSprite.duration = -1;
                        if (gSprite.actionId
                                == 7) {
                            gSprite.actionId = 4;
                        }
                    }
                    else if ((topFlag & 1) != 0
                            && (bottomFlag & 1) != 0) {
                        if ((gInput & 1) != 0) {
                            y = gSprite.posY -
                                    gSprite.halfHeight - 2;
                            int aheadX = (gSprite.posX +
                                    (gSprite.direction == 1 ?
                                            tileSize : -tileSize)) / tileSize;
                            y /= tileSize;
                            // The climb gets the larger upward speed and a one-pixel push only
                            // when the tile above the head and the tile ahead at that height are
                            // both clear; otherwise it is a smaller jump with actionId 8.
                            if (!checkFlag(x2, y, 1)
                                    && !checkFlag(aheadX, y, 37)) {
                                gSprite.velocity = -2002;
                                gSprite.duration = -1;
                                gSprite.actionId = 28;
                                pushAway = 1;
                            } else {
                                gSprite.velocity = -921;
                                gSprite.duration = -1;
                                gSprite.actionId = 8;
                            }
                        } else if ((gInput &
                                0xc) != 0) {
                            gSprite.velocity = 112;
                            gSprite.duration
                                    = 99;
                            gSprite.actionId = 7;
                        } else {
                            // duration -1 starts the slide with 99; duration 0 ends it with a push
                            // away and actionId 4.
                            if (gSprite.velocity > 225) {
                                gSprite.velocity = 225;
                                if (gSprite.duration == -1) {
                                    gSprite.duration
                                            = 99;
                                    gSprite.actionId
                                            = 7;
                                } else if (gSprite.duration == 0) {
                                    pushAway = 1;
                                    gSprite.actionId
                                            = 4;
                                }
                            }
                        }
                    }
                }
                // The sprite is placed flush against the wall on the side it faces, pushAway
                // pixels further off, and its horizontal speed is dropped.
                if (gSprite.direction == 1) {
                    gSprite.posX = x * tileSize
                            - gSprite.halfWidth - pushAway;
                    turnBit |= 8;
                } else {
                    gSprite.posX =
                            (x + 1) * tileSize + gSprite.halfWidth + pushAway;
                    turnBit |= 4;
                }
                gSprite.fixedX =
                        gSprite.posX << 8;
                gSprite.errorCode = 0;
                // With pushAway 1 this clears every contact bit, so a climb or a release reports
                // 0.
                turnBit *= 1 - pushAway;
            }
        }
        return turnBit;
    }

    /**
     * A simpler step for falling gSprite: it probes the row under the feet after this step, left
     * edge not inset and right edge inset one pixel, for bits 1 or 32. Landing snaps the feet to
     * the tile top and returns 2. A tile with bit 4 calls setScript with defaultValue + 1, then
     * advanceScript, stops the sprite and returns 16. Otherwise gravity applies, and since the cap
     * is checked before adding, velocity can reach 3900 for one step (3600 + 300) before returning
     * to 3600.
     */
    public byte fallStep(World gSprite) {
        int right;
        int left;
        int result = 0;
        int x = gSprite.posX;
        int y = ((gSprite.fixedY + gSprite.velocity) >> 8);
        left = (x - gSprite.halfWidth)
                / tileSize;
        right = (x + gSprite.halfWidth - 1)
                / tileSize;
        y /= tileSize;
        collisionFlags = 0;
        if (checkFlag(left, y, 33) ||
                checkFlag(right, y, 33)) {
            gSprite.posY = y * tileSize;
            gSprite.fixedY =
                    gSprite.posY << 8;
            gSprite.velocity = 0;
            result = 2;
        } else if ((collisionFlags & 4) != 0) {
            gSprite.setScript(gSprite.defaultValue + 1);
            gSprite.advanceScript();
            gSprite.velocity = 0;
            return 16;
        } else {
            if (gSprite.velocity > 3600) {
                gSprite.velocity = 3600;
            } else {
                gSprite.velocity += 300;
            }
        }
        return (byte) result;
    }

    /**
     * Returns 12 when horizontally moving gSprite would meet a tile with bits 1, 4 or 32 in the
     * row above or at half a tile over its feet, or would step onto a column with neither bit 1
     * nor bit 32 one row lower; otherwise it returns 0. errorCode 0 counts as moving left. Example
     * moving right with errorCode 512 from x 100 with halfWidth 6: fwdx = 101 + 12 = 113, so the
     * column is (113 - 6 + 1) / 16 = 6.
     */
    public byte wallCheck(World gSprite) {
        int left;
        int direction = (gSprite.errorCode > 0) ? 1 : -1;
        int fwdx = ((gSprite.fixedX + (gSprite.errorCode +
                (-direction << 8))) >> 8)
                + gSprite.halfWidth + direction * gSprite.halfWidth;
        int midy = gSprite.posY - (tileSize >> 1);
        left = (fwdx - gSprite.halfWidth + 1)
                / tileSize;
        int up = (midy - tileSize) / tileSize;
        int down = midy / tileSize;
        int below = (midy + tileSize) / tileSize;
        collisionFlags = 0;
        if (checkFlag(left, up, 37) ||
                checkFlag(left, down, 37) ||
                !checkFlag(left, below, 33))
            return 12;
        return 0;
    }

    /**
     * Tests eight points of gSprite's box with isBlocked, after moving it by the integer part of
     * this step's speeds. The points are the four corners pulled in by a quarter of halfWidth and
     * an eighth of halfHeight, the middles of the top and bottom edges, and both sides at mid
     * height. The box runs from posY - halfHeight to posY, so halfHeight serves as the full
     * height; halfWidth 8 and halfHeight 16 pull the corners in by 2 pixels each way.
     */
    public boolean hitCheck(World gSprite) {
        int x = gSprite.posX - gSprite.halfWidth +
                (gSprite.errorCode >> 8);
        int r = gSprite.posX + gSprite.halfWidth +
                (gSprite.errorCode >> 8);
        int cx = gSprite.posX + (gSprite.errorCode >> 8);
        int ty = gSprite.posY - gSprite.halfHeight +
                (gSprite.velocity >> 8);
        int by = gSprite.posY + (gSprite.velocity >> 8);
        int my = gSprite.posY - (gSprite.halfHeight >> 1) +
                (gSprite.velocity >> 8);
        int modx = gSprite.halfWidth >> 2;
        int mody = gSprite.halfHeight >> 3;
        if (isBlocked(x + modx, ty + mody)
                || isBlocked(x + modx, by - mody)
                || isBlocked(r - modx, ty + mody)
                || isBlocked(r - modx, by - mody)
                || isBlocked(cx, ty)
                || isBlocked(cx, by)
                || isBlocked(x, my)
                || isBlocked(r, my)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the tiles at the four corners of gSprite's box at its next x and current y. Bit 4 at
     * any corner takes precedence: both speeds are zeroed and 16 is returned. Otherwise bit 1 on
     * the side of horizontal motion stops that motion and returns 4 for left or 8 for right.
     * collisionFlags is not cleared here, so it keeps collecting bits.
     */
    public int bumpCheck(World gSprite) {
        int rebound = 0;
        int left = (gSprite.posX - gSprite.halfWidth +
                (gSprite.errorCode >> 8)) / tileSize;
        int right = (gSprite.posX + gSprite.halfWidth +
                (gSprite.errorCode >> 8)) / tileSize;
        int up = (gSprite.posY - gSprite.halfHeight) / tileSize;
        int down = gSprite.posY / tileSize;
        if (checkFlag(left, up, 4) ||
                checkFlag(left, down, 4) ||
                checkFlag(right, up, 4) ||
                checkFlag(right, down, 4)) {
            gSprite.errorCode = gSprite.velocity = 0;
            rebound = 16;
        } else if (gSprite.errorCode < 0
                && (checkFlag(left, up, 1)
                || checkFlag(left, down, 1))) {
            gSprite.errorCode = 0;
            rebound = 4;
        } else if (gSprite.errorCode > 0
                && (checkFlag(right, up, 1)
                || checkFlag(right, down, 1))) {
            gSprite.errorCode = 0;
            rebound = 8;
        }
        return rebound;
    }

    /**
     * Moves gSprite's centre point in MAXTRIES sub-steps of speed / fDivider, bouncing off tiles
     * with bits 1 or 32. It returns 3 after a vertical bounce, 12 after a horizontal one, 0 with
     * no bounce, and 4 at once on a tile with bit 4, calling nudgeHero for a hitFlag 4 sprite.
     */
    public byte slide(World gSprite, int fDivider, int MAXTRIES, int depth) {
        byte newbits = 0;
        int left;
        int right;
        int backupx = gSprite.fixedX;
        int backupy = gSprite.fixedY;
        int x;
        int y;
        for (int tries = 0; tries < MAXTRIES; tries++) {
            gSprite.fixedX += gSprite.errorCode / fDivider;
            gSprite.fixedY += gSprite.velocity / fDivider;
            x = gSprite.fixedX >> 8;
            y = gSprite.fixedY >> 8;
            left = x / tileSize;
            right = y / tileSize;
            collisionFlags = 0;
            if (checkFlag(left, right, 33)) {
                x = (left * tileSize + (tileSize >> 1)) << 8;
                y = (right * tileSize + (tileSize >> 1)) << 8;
                int dx = Math.abs(gSprite.fixedX - x);
                int dy = Math.abs(gSprite.fixedY - y);
                // On a tie, one unit of movement back along the motion decides which axis is
                // nearer.
                if (dx == dy) {
                    if (gSprite.velocity > 0) {
                        gSprite.fixedY--;
                    } else if (gSprite.velocity < 0) {
                        gSprite.fixedY++;
                    } else if (gSprite.errorCode > 0) {
                        gSprite.fixedX--;
                    } else {
                        gSprite.fixedX++;
                    }
                    dx = Math.abs(gSprite.fixedX - x);
                    dy = Math.abs(gSprite.fixedY - y);
                }
                // When dx is smaller than dy, the point came in through the tile's top or bottom,
                // so vertical speed reverses. Example: a point at 25, 30 pixels against a tile
                // centre at 24, 24 gives dx 1 and dy 6.
                if (dx < dy) {
                    gSprite.velocity =
                            -gSprite.velocity;
                    newbits = 3;
                } else {
                    gSprite.errorCode =
                            -gSprite.errorCode;
                    newbits = 12;
                }
                x = gSprite.fixedX +
                        gSprite.errorCode / fDivider;
                y = gSprite.fixedY +
                        gSprite.velocity / fDivider;
                left = (x >> 8) / tileSize;
                right = (y >> 8) / tileSize;
                // If the reversed speed still leads into a blocking tile, the reversal and the
                // sub-step are undone. The move is then retried once at a quarter of the step with
                // 4 tries, and that nested call's result replaces newbits; when already nested,
                // the other axis is tried instead.
                if (checkFlag(left, right, 33)) {
                    if (newbits == 3) {
                        gSprite.velocity =
                                -gSprite.velocity;
                    } else {
                        gSprite.errorCode =
                                -gSprite.errorCode;
                    }
                    gSprite.fixedX
                            -= gSprite.errorCode / fDivider;
                    gSprite.fixedY
                            -= gSprite.velocity / fDivider;
                    if (++depth < 2) {
                        newbits = slide(gSprite,
                                fDivider << 2, 4, depth);
                    } else {
                        x -= gSprite.errorCode / fDivider;
                        y -= gSprite.velocity / fDivider;
                        if (newbits == 3) {
                            gSprite.errorCode =
                                    -gSprite.errorCode;
                        } else {
                            gSprite.velocity =
                                    -gSprite.velocity;
                        }
                        x += gSprite.errorCode / fDivider;
                        y += gSprite.velocity / fDivider;
                        left = (x >> 8) / tileSize;
                        right = (y >> 8) / tileSize;
                        if (checkFlag(left, right, 33)) {
                            if (newbits == 3) {
                                gSprite.velocity = -gSprite.velocity;
                            } else {
                                gSprite.errorCode =
                                        -gSprite.errorCode;
                            }
                        }
                    }
                }
            } else if ((collisionFlags & 4) != 0) {
                if (gSprite.hitFlag == 4) {
                    nudgeHero();
                }
                return 4;
            }
        }
        // Without a bounce, the summed sub-steps are replaced by one whole step from the saved
        // start, so integer division loses no motion. With fDivider 3 and errorCode 1000, three
        // sub-steps add 999, while this gives 1000.
        if (newbits == 0) {
            gSprite.fixedX = backupx + gSprite.errorCode;
            gSprite.fixedY = backupy + gSprite.velocity;
        }
        // posX and posY are refreshed from the fixed-point values only here; the early return of 4
        // leaves them unchanged.
        gSprite.posX = gSprite.fixedX >> 8;
        gSprite.posY
                = (gSprite.fixedY >> 8);
        return newbits;
    }

    /**
     * Fires the trigger objects whose tile rectangle overlaps gSprite's tile box, with the box
     * bottom taken two pixels below its feet. An object int packs its column in bits 0 to 8, its
     * row in bits 9 to 17, an action in bits 18 to 24, a keep bit at 25 and a filter in bits 29
     * and 30. objectFlags holds the width in tiles in its high nibble and the height in its low
     * one. Example: column 5, row 3 with flags 0x21 covers columns 5 and 6 of row 3.
     */
    public void triggerObjects(World gSprite, boolean killsHero) {
        int left = (gSprite.posX - gSprite.halfWidth) / tileSize;
        int right = (gSprite.posX + gSprite.halfWidth) / tileSize;
        int up = (gSprite.posY - gSprite.halfHeight) / tileSize;
        int down = (gSprite.posY + 2) / tileSize;
        for (int i = 0; i < objects.length; i++) {
            int o;
            // -1 marks an object that has already fired and been removed.
            if ((o = objects[i]) == -1) continue;
            // the object's tile bounds are kept in this instance's fields
            errorCode = o & 0x1ff;
            velocity = (o >> 9) & 0x1ff;
            halfWidth = errorCode + ((objectFlags[i] >> 4) & 0xf);
            halfHeight = velocity + (objectFlags[i] & 0xf);
            if ((left < halfWidth && right >= errorCode)
                    && (up < halfHeight && (down) >= velocity)) {
                int aim;
                int action;
                // Filter 1 needs a hitFlag 1 sprite and killsHero, filter 2 any sprite without
                // hitFlag 1, and filter 3 killsHero. A failed filter returns from the whole
                // method, so later objects are not checked this call.
                if ((aim = ((o >> 29) & 3)) != 0) {
                    if (aim == 1 && (gSprite.hitFlag != 1 || !killsHero))
                        return;
                    if (aim == 2 && gSprite.hitFlag == 1)
                        return;
                    if (aim == 3 && !killsHero)
                        return;
                }
                // An action equal to lastHit also ends the scan. An object without the keep bit is
                // replaced by -1, so it fires only once.
                if ((action = ((o >> 18) & 0x7f)) == lastHit) return;
                if (((o >> 25) & 0x1) == 0) {
                    objects[i] = -1;
                }
                // Column times 16 plus 8, which with the 16-pixel tiles set by load is the pixel x
                // of that column's centre.
                altFrame = (errorCode << 4) + 8;
                checkFlag(action, (short) errorCode, (short) velocity);
            }
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without a throws clause: the cast to T is
     * erased at run time, and the caller infers T as an unchecked type. It never returns normally.
     * The RuntimeException return type only lets callers write throw sneakyThrow(t), so the
     * compiler sees that the path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
