/*
 * Two jobs share this class. Static methods render text with bitmap fonts, using glyph records of
 * five bytes each held in charData, and they measure that text. Instance methods hold a game
 * object's stats and animation state. readGlyphMap and allocSprites fill the static sprite tables
 * first. readTemplate and readFrames then load an object from a DataInputStream by copying a
 * pooled template and overriding fields. drawAt picks a facing with evaluateState and draws each
 * enabled part of the current frame, looking each part up in spriteData, frameFlags and sprites.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
    public boolean active;
    public boolean dirty;
    public boolean drawPending;
    /**
     * Shared by all instances, unlike the per-object frameIndex and the local frame count inside
     * readFrames.
     */
    public static int frameCount;
    public static int tickCount;
    public boolean isStartBit;
    public int tag;
    public int counter;
    public static short objectCount;
    public int animationIndex;
    public int direction;
    public int forcedDirection;
    public Form[] linkedObjects;
    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public int growthTime;
    public int maxYield;
    public int breed;
    public int maxYieldLimit;
    public int fireBlastLevel;
    public int defense;
    public int level;
    public int missileId;
    public int templateIndex;
    public int actionId;
    public int variant;
    public int targetIndex;
    public int value;
    public int frameIndex;
    public int timer;
    public long partMask;
    public static Graphics graphics;
    public static int loadCount;
    public static Image[] fontImages;
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    public static int upperCount;
    public static int lowerCount;
    public static int totalCount;
    /**
     * charTable, charSetB and byteTable are parallel arrays: an entry in charTable maps to a base
     * letter in charSetB and an accent mark number in byteTable.
     */
    public static char[] charTable;
    public static char[] charSetB;
    public static byte[] byteTable;
    public static char[][] charNames;
    public static byte[] heights;
    public static byte[] advances;
    public static byte[] baselines;
    public static byte[] kernings;
    /**
     * One array per font of glyph records, five bytes each. The last ten records hold accent
     * marks, and record n-1 also supplies the height used for vertical anchoring.
     */
    public static byte[][] charData;
    public static boolean[] flags;
    public static byte[] lineSpacings;
    public static byte[] styles;
    /**
     * Reused on every drawText call and enlarged only when a string is longer than it, so no array
     * is allocated for short strings.
     */
    public static char[] charBuffer;
    public static Image[] sprites;
    public static short[] frameFlags;
    public static boolean[] usedFlags;
    public static int[] spriteIds;
    /**
     * Animation tracks read by readFrames: slot 0 is a byte, slot 1 the track type, slot 2 a byte,
     * slot 3 starts at Short.MAX_VALUE, and key data begins at slot 6.
     */
    public short[][] currentStateChanged;
    public short hitpoints;
    public short capacity;
    public byte strength;
    public byte attack;
    /**
     * Each frame is a five-byte header, with byte 0 as the frame type, followed by four bytes per
     * part: x, y and a 16-bit sprite index.
     */
    public byte[][] stateFrames;
    /**
     * Optional per-frame part masks; drawAt uses frameOffsets[animationIndex][frameIndex] in place
     * of partMask when frameIndex is not negative.
     */
    public int[][] frameOffsets;
    /**
     * Five bytes per sprite: source x, source y, width, height and image id, where the id indexes
     * frameFlags and sprites.
     */
    public static byte[] spriteData;
    /**
     * Templates that readTemplate copies from, indexed by the first byte of each record.
     */
    public static Form[] pool;
    public short linkId;
    public Vector attachments;
    public static Player player;
    public static int currentSound;
    public static int soundState;
    public byte[] data;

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
            Image img = fontImages[font];
            byte adv = advances[font];
            byte base = baselines[font];
            byte tail = kernings[font];
            boolean caps = flags[font];
            // Each glyph record has 5 bytes: x, y, width, height, y offset.
            int n = charData[font].length / 5;
            if ((anchor & 8) != 0) {
                x -= charsWidth(font, chars, 0, len);
            } else if ((anchor & 1) != 0) {
                x -= charsWidth(font, chars, 0, len) >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= heights[font];
            } else if ((anchor & 2) != 0) {
                // Index (n-1)*5+3 is the height byte of the last glyph record; with vertical
                // centring the text moves up by half the font height and down by that height minus
                // the font's kerning value.
                y = y - (heights[font] >> 1) + (charData[font][((n - 10) + 9) * 5 + 3] - tail);
            } else if ((anchor & 16) != 0) {
                y += charData[font][((n - 10) + 9) * 5 + 3] - tail;
            }
            byte extra = lineSpacings[font];
            int idx = 0;
            byte st = styles[font];
            // Offset at which punctuation records start. Without caps they follow both letter
            // ranges; in caps fonts they follow only the shared letter block.
            int period = totalCount + 2;
            if (caps) {
                period = lowerCount + 1;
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
                    for (int tableLen = charTable.length, t = 0; t < tableLen; t++) {
                        if (charTable[t] == ch) {
                            ch = charSetB[t];
                            mark = byteTable[t];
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
                        x += extra + st;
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
                            idx = k + period;
                            break;
                        }
                    }
                } else {
                    // Lower-range letters start one record after the upper block. For example,
                    // with upperStart 'A', lowerStart 'a' and upperCount 26, 'c' maps to record 2
                    // + 27 = 29.
                    idx = ch - lowerStart + upperCount + 1;
                    // A plain 'i' with no accent still gets mark 10, so record n-1 is drawn above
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
                // Anchor 20 is TOP|LEFT, so the glyph's top-left lands at x and y plus the glyph's
                // own y offset.
                graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y + offY, 20);
                if (mark > 0) {
                    // Mark numbers 1 and 2 both use mark record n-9, and mark m above 2 uses
                    // record n-10+m-1; mark 10 therefore uses n-1.
                    int gIdx = mark > 1 ? mark - 1 : 1;
                    int gOff = ((n - 10) + gIdx) * 5;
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
                    graphics.drawRegion(img, gx, gy, gw, gh, 0, x + markX, y + markY - gh, 20);
                }
                // The advance is the glyph width plus style spacing, matching what charWidth
                // returns for the same character.
                x += w + st;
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
            return sum - styles[font];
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
       return sum - styles[font];
    }

    /**
     * Finds the glyph record the way drawText does, but ignores accent marks. It returns the
     * record's width byte plus style spacing, or -1 when the font is not loaded.
     */
    public static int charWidth(int font, char ch) {
        if (charData != null && font < charData.length) {
            boolean caps = flags[font];
            int idx = 0;
            int st = styles[font];
            boolean isUpper = ch >= upperStart && ch <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !caps) {
                isLower = ch >= lowerStart && ch <= lowerEnd;
            }
            if (!isUpper && !isLower) {
                int len = charTable.length;
                for (int t = 0; t < len; t++) {
                    if (charTable[t] == ch) {
                        ch = charSetB[t];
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
                    return lineSpacings[font] + st;
                }
                char[] names = charNames[font];
                int len = names.length;
                for (int k = 0; k < len; k++) {
                    if (names[k] == ch) {
                        if (caps) {
                            // In caps fonts this index is k + totalCount - lowerCount + 1.
                            // drawText uses k + lowerCount + 1, so both reach the same record only
                            // when totalCount equals 2*lowerCount.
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
     * id marks usedFlags.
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
                usedFlags[imageId & 255] = true;
             }
          }
       } catch (Throwable thrown) {
          throw rethrow(thrown);
       }
    }

    /**
     * Replaces all four sprite tables at once, so images loaded earlier are discarded and every
     * usedFlags entry starts false.
     */
    public static void allocSprites(int count) {
       sprites = new Image[count];
       usedFlags = new boolean[count];
       spriteIds = new int[count];
       frameFlags = new short[count];
    }

    /**
     * Sets the defaults that readTemplate and readFrames later override; -1 marks unset indices,
     * and a partMask of -1 draws every part.
     */
    public Form(byte type) {
       forcedDirection = -1;
       breed = 200;
       maxYieldLimit = 5;
       fireBlastLevel = -1;
       active = true;
       defense = -1;
       level = 1;
       targetIndex = -1;
       partMask = -1L;
       frameIndex = -1;
       isStartBit = true;
       linkId = -1;
    }

    public Form(Form source) {
       forcedDirection = -1;
       breed = 200;
       maxYieldLimit = 5;
       fireBlastLevel = -1;
       active = true;
       defense = -1;
       level = 1;
       targetIndex = -1;
       partMask = -1L;
       frameIndex = -1;
       isStartBit = true;
       linkId = -1;
       copyFrom(source);
    }

    /**
     * Copies the template from pool and resets variant. It then applies count records, each a tag
     * byte followed by that field's value.
     */
    public void readTemplate(DataInputStream stream) {
       try {
          this.templateIndex = stream.readByte();
          // The template must already be in pool, because a template index past the pool end
          // throws before any override is read.
          this.copyFrom(pool[this.templateIndex]);
          this.variant = 0;
          short count = stream.readShort();
          while (--count >= 0) {
             // A tag outside 0–15 is skipped without reading any value bytes.
             switch(stream.readByte()) {
             case 0:
                this.fireBlastLevel = this.level = stream.readShort();
                break;
             case 1:
                this.hitpoints = stream.readShort();
                break;
             case 2:
                this.capacity = stream.readShort();
                break;
             case 3:
                this.growthTime = stream.readByte();
                break;
             case 4:
                this.maxYield = stream.readByte();
                break;
             case 5:
                this.active = stream.readBoolean();
                break;
             case 6:
                this.x = stream.readShort();
                break;
             case 7:
                this.y = stream.readShort();
                break;
             case 8:
                this.breed = stream.readByte() & 255;
                break;
             case 9:
                // Defense is stored as a byte and scaled by ten, so 25 becomes 250.
                this.defense = (stream.readByte() & 255) * 10;
                break;
             case 10:
                this.maxYieldLimit = stream.readByte() & 255;
                break;
             case 11:
                this.variant = stream.readByte();
                break;
             case 12:
                this.actionId = stream.readByte();
                break;
             case 13:
                this.missileId = stream.readByte();
                break;
             case 14:
                this.strength = stream.readByte();
                break;
             case 15:
                this.attack = stream.readByte();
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
         this.stateFrames = new byte[frameCount][];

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

            this.stateFrames[f] = frame;
         }

         this.currentStateChanged = new short[stream.readShort()][];
         for (int t = 0; t < this.currentStateChanged.length; ++t) {
            short keyCount = stream.readShort();
            byte trackType = stream.readByte();
            short[] track;
            (track = new short[6 + (trackType == 4 ? 2 : 4) * keyCount])[1] = (short) trackType;
            track[0] = (short) stream.readByte();
            track[2] = (short) stream.readByte();
            for (int k = 6; k < track.length; k++)
               track[k] = stream.readShort();

            track[3] = Short.MAX_VALUE;
            this.currentStateChanged[t] = track;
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
    public boolean overlaps(Form other) {
       return this.x + this.getRightEdge() >= other.x + other.getLeftEdge() && this.x + this.getLeftEdge() <= other.x + other.getRightEdge() && this.y + this.getTopEdge() >= other.y + other.getBottomEdge() && this.y + this.getBottomEdge() <= other.y + other.getTopEdge();
    }

    /**
     * Returns false and draws nothing unless the object is both dirty and active; a draw refreshes
     * direction and clears drawPending, but not dirty.
     */
    public boolean drawAt(int offsetX, int offsetY) {
       if (this.dirty && this.active) {
          int drawX = offsetX + this.x;
          int drawY = offsetY + this.y;
          this.direction = this.evaluateState();
          int flip = 0;
          byte[] frame;
          byte type = (frame = this.stateFrames[this.animationIndex])[0];
          switch(this.direction) {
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
          if (this.frameIndex >= 0 && this.frameOffsets[this.animationIndex] != null)
             mask = this.frameOffsets[this.animationIndex][this.frameIndex];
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
             short imageFlags = frameFlags[imageId];
             int variantOffset;
             // The low seven flag bits count the image variants; a variant past that count falls
             // back to variant 0.
             if (this.variant < (imageFlags & 127))
                variantOffset = this.variant;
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
                srcX = (image = sprites[++imageSlot]).getWidth() - srcX - width;
             } else {
                image = sprites[imageSlot];
             }

             // For these frame types, direction 2 mirrors parts vertically and direction 3 mirrors
             // them horizontally around the object's origin.
             if (type == 2 || type == 4 || type == 8) {
                switch(this.direction) {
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
             GameScreen.graphics.drawRegion(image, srcX, srcY, width, height, 0, partX + drawX, partY + drawY, 20);
          }

          this.drawPending = false;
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
       if (this.forcedDirection >= 0) {
          return this.direction = this.forcedDirection;
       }
       int dir = this.direction;
       switch(this.stateFrames[this.animationIndex][0]) {
       case 2:
          if (this.speedX != 0) {
             return this.speedX >= 0 ? 1 : 3;
          }
          if (dir == 1 || dir == 3) {
             return dir;
          }
          return 3;
       case 3:
          if (this.speedY != 0) {
             return this.speedY >= 0 ? 2 : 0;
          }
          if (dir != 2 && dir != 0) {
             dir = 0;
          }
          return dir;
       case 4:
          // Ties go to the vertical axis, so equal nonzero speeds face up or down.
          if (Math.abs(this.speedY) >= Math.abs(this.speedX)) {
             if (this.speedY != 0) {
                return this.speedY >= 0 ? 2 : 0;
             }
             return dir;
          }
          if (this.speedX != 0) {
             return this.speedX >= 0 ? 1 : 3;
          }
          return dir;
       default:
          return dir;
       }
    }
 }
