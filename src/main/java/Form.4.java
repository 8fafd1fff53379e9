/*
 * Runs a menu screen and a set of static helpers. The instance side handles key presses on a
 * scrolling list of MenuItem entries and paints it with a title, soft keys and scroll arrows,
 * through the shared GameScreen in display. The sound side is static: detectPlatform must run
 * before loadSounds so soundIds exists, loadSounds then fills soundData and the id map, and
 * playSound2 keeps at most one Player alive in player. buildRequestUrl turns hashA, hashB, hashC
 * and baseUrl into a signed query string using writeHex and computeChecksum. drawScreen clears
 * thread, which ends the repaint loop in run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One shared instance, playerListener, is registered on every Player, and other instances act as
 * menu screens whose items, focus and soft keys come from the fields below.
 */
public class Form implements Runnable, PlayerListener {

    public int[][] tileIndices;

    // =========================================================================
    // SOUND SYSTEM
    // =========================================================================
    public static void detectPlatform() {
        // Every slot starts at -1, which playSound2 treats as an unmapped id, so ids that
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

    public static void close() {
        releasePlayer();
    }

    /**
     * Each teardown step has its own try so that a failing stop or deallocate still lets the
     * player be closed and the reference cleared; lpSnd is reset even when no player exists.
     */
    private static void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
                new StringBuffer().append("stop EXC: ").append(ex.toString()).toString();
            }
            try {
                player.deallocate();
            } catch (Exception ex) {
                new StringBuffer().append("deallocate EXC: ").append(ex.toString()).toString();
            }
            try {
                player.close();
            } catch (Exception ex) {
                new StringBuffer().append("close EXC: ").append(ex.toString()).toString();
            }
            player = null;
        }
        lpSnd = -1;
    }

    public static void playSound2(int soundId) {
        // Ids outside 0..16, or ids that no loaded sound mapped, are dropped before any player
        // work.
        if (soundIds == null || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            new StringBuffer().append("Unknown snd id: ").append(soundId).append(", returning").toString();
            return;
        }
        if (GameScreen.readHeaderFlag(2) == 0) {
            return;
        }
        new StringBuffer().append("-- playSound(").append(soundId).append(") --").toString();
        // Ids above 7 are treated as effects, which never interrupt a sound that is still playing.
        boolean isSfx = soundId > 7;
        new StringBuffer().append("isSfx : ").append(isSfx).toString();
        int snd_idx = soundIds[soundId];
        new StringBuffer().append("Sound ID ").append(soundId).append(" maps to #").append(snd_idx).toString();
        try {
            if (lpSnd >= 0) {
                // State 400 is Player.STARTED. While a sound is running, a request whose mapped
                // index equals lpSnd, or any effect, returns at once and the running sound keeps
                // playing; any other request releases the old player.
                if (player != null && player.getState() == 400) {
                    if (snd_idx == lpSnd) {
                        return;
                    }
                    if (isSfx) {
                        return;
                    }
                    releasePlayer();
                }
                lpSnd = -1;
            }
            // A player that exists but is no longer started is torn down too, so at most one
            // Player is ever held.
            if (player != null) {
                releasePlayer();
            }
            // Entries that loadSounds read as type 4 are byte arrays for a Player; type 5 entries
            // are short[3] tones, handled after this branch.
            if (soundData[snd_idx] instanceof byte[]) {
                new StringBuffer().append("loadSound(#").append(snd_idx).append(")").toString();
                player = createPlayer((byte[]) soundData[snd_idx]);
                if (player != null) {
                    int loopCount = 1;
                    // Id 0 and the id in GameScreen.out loop without end (setLoopCount(-1)); every
                    // other sound plays once.
                    if (soundId == GameScreen.out || soundId == 0) {
                        loopCount = -1;
                    }
                    new StringBuffer().append("handleLoop() : ").append(loopCount).toString();
                    player.setLoopCount(loopCount);
                }
                // lpSnd stores the requested id only after a successful start, which is what the
                // busy check above compares against on the next call.
                if (startPlayer(player)) {
                    lpSnd = soundId;
                    new StringBuffer().append("lpSndIdx: ").append(lpSnd).toString();
                    return;
                }
                lpSnd = -1;
                player.removePlayerListener(playerListener);
                player = null;
                return;
            }
            // The three values are passed as note, duration and volume to Manager.playTone, and a
            // tone failure is ignored.
            short[] tone = (short[]) soundData[snd_idx];
            try {
                Manager.playTone(tone[0], tone[1], tone[2]);
            } catch (Exception ex) {
            }
        } catch (Exception ex2) {
            new StringBuffer().append("playSndEXC!!!: ").append(ex2.toString()).toString();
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
                new StringBuffer().append("STATE: ").append(p.getState()).toString();
                p.prefetch();
                p.start();
                return true;
            } catch (Exception ex) {
                new StringBuffer().append("startsndEXC1: ").append(ex.toString()).toString();
            }
        }
        if (p != null) {
            try {
                p.removePlayerListener(playerListener);
            } catch (Exception ex2) {
                new StringBuffer().append("startsndEXC2: ").append(ex2.toString()).toString();
            }
            try {
                p.close();
            } catch (Exception ex3) {
                new StringBuffer().append("startsndEXC3: ").append(ex3.toString()).toString();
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
            p = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeTypes[soundBytes[soundBytes.length - 1]]).toString());
            p.realize();
            p.addPlayerListener(playerListener);
        } catch (Exception ex) {
            new StringBuffer().append("realize EXC: ").append(ex.toString()).toString();
            try {
                p.close();
                p = null;
            } catch (Exception ex2) {
                p = null;
            }
        } finally {
            try {
                // The stream is closed on both paths; closing a ByteArrayInputStream has no effect
                // on the array held in soundData.
                stream.close();
            } catch (IOException ex3) {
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
            new StringBuffer().append("- reading ").append(count).append(" sounds -").toString();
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
                            byte[] tmp = new byte[len + 1];
                            stream.readFully(tmp);
                            sound = tmp;
                            break;
                        case 5:
                            short[] tone = new short[3];
                            tone[0] = (short) stream.readByte();
                            tone[1] = stream.readShort();
                            tone[2] = (short) stream.readByte();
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
                        int mc = mappedCount - 1;
                        if (mappedCount <= 0) {
                            break;
                        }
                        byte sndId = stream.readByte();
                        new StringBuffer().append("Sound ID:").append(sndId).append(" maps to sound #").append(i).toString();

                        // soundIds must already exist, so detectPlatform has to run before this.
                        // If the same id appears under two entries, the later entry wins.
                        soundIds[sndId] = i;
                        mappedCount = mc;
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
        new StringBuffer().append("-- PLUPD: ").append(event).append(" at ").append(System.currentTimeMillis()).toString();
    }

    // =========================================================================
    // REQUEST URL UTILITIES
    // =========================================================================
    public static String buildRequestUrl(int token, String lang) {
        // The hex string is 32 characters: 16 nibbles from the 64-bit hashA, then 8 each from
        // hashB and hashC.
        char[] hashHex = new char[32];
        writeHex(hashHex, 0, 16, hashA);
        writeHex(hashHex, 16, 8, hashB);
        writeHex(hashHex, 24, 8, hashC);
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

    // -------------------------------------------------------------------------
    // RNG and misc utilities
    // -------------------------------------------------------------------------
    public static long randomSeed;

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

    public static char[] separators;
    public static final Form playerListener;
    public static int[] soundIds;
    public static boolean isSonyW910;
    public static boolean isSonyZ750;
    public static Object[] soundData;
    public static final String[] mimeTypes;
    public static Player player;
    /**
     * volatile because playSound2 and releasePlayer read and reset it and it may be touched off
     * the paint thread. It holds the id of the sound last started, or -1.
     */
    public static volatile int lpSnd;
    public int currentSlot;
    public static short soundFlags;
    public int visibleCount;
    public int posX;
    public int bottomY;
    public int baseX;
    public int topIcon;
    public int bottomIcon;
    public int startX;
    public int startY;
    public int cameraStep;
    public int anchor;
    public int errorCode;
    public int offset;
    public int padding;
    public static long startTime;
    public static byte[] byteTable;
    public static int[] translateTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22,
            24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    public static int totalHeight;
    public byte[][] tileMap;
    public static Form[] pool;
    public static int shift;

    public void handleKey(int key) {
        MenuItem selected = null;
        // 56 and 50 are Canvas.KEY_NUM8 and KEY_NUM2, paired with the codes -2 and -1 to move the
        // focus.
        if (key == -2 || key == 56) {
            moveSelection(false);
            display.repaint();
        } else if (key == -1 || key == 50) {
            moveSelection(true);
            display.repaint();
        } else if (this.focusItem != null && (this.focusItem.state == 0 || this.focusItem.state == 8)) {
            // These keys act on the focused item. Items of state 0 that hold an Object[] content
            // or more than one option cycle their index with wraparound: -3 and 52 step back from
            // 0 to the last entry, the others step forward from the last entry to 0.
            if (key == -3 || key == -4 || key == -10 || key == -6 || key == -5 || key == 53 || key == 52 || key == 54) {
                selected = this.focusItem;
                if (this.focusItem.content instanceof Object[] && this.focusItem.state == 0) {
                    if (key == -3 || key == 52) {
                        --this.focusItem.index;
                        if (this.focusItem.index < 0) {
                            this.focusItem.index = ((Object[]) this.focusItem.content).length - 1;
                        }
                    } else {
                        ++this.focusItem.index;
                        if (this.focusItem.index == ((Object[]) this.focusItem.content).length) {
                            this.focusItem.index = 0;
                        }
                    }
                } else if (this.focusItem.options != null && this.focusItem.options.length > 1 && this.focusItem.state == 0) {
                    if (key == -3 || key == 52) {
                        --this.focusItem.index;
                        if (this.focusItem.index < 0) {
                            this.focusItem.index = this.focusItem.options.length - 1;
                        }
                    } else {
                        ++this.focusItem.index;
                        if (this.focusItem.index >= this.focusItem.options.length) {
                            this.focusItem.index = 0;
                        }
                    }
                } else if (key == -3 || key == -4 || key == 52 || key == 54) {
                    // On a focused item that cannot cycle, the sideways keys do nothing, so only
                    // the confirm keys fall through to activation.
                    selected = null;
                }
            }

            display.repaint();
        }

        // The confirm keys fall back to closeItem when no item was selected, and -7 falls back to
        // leftItem below.
        if (selected == null && (key == -6 || key == -5 || key == -10 || key == 53) && this.closeItem != null) {
            selected = this.closeItem;
        }

        if (selected == null && key == -7 && this.leftItem != null) {
            selected = this.leftItem;
        }

        // State 3 items open another screen: content must be a Form, and the action runs before
        // the switch so it can prepare the target; selection is then cleared so no sound plays.
        if (selected != null && selected.state == 3) {
            if (this.gameScreen != null) {
                this.gameScreen.runAction(selected, this);
            }

            display.setActiveScreen((Form) selected.content);
            selected = null;
        }

        if (selected != null) {
            if (this.gameScreen != null) {
                this.gameScreen.runAction(selected, this);
            }

            // Every other activation runs the GameScreen action and requests sound id 102.
            playSound2(102);
        }

    }

    public void drawScreen(Graphics g) {
        // Clearing thread ends the run loop at its next check, so a paint stops that loop's
        // repaints.
        thread = null;
        if (this.topIcon >= 0) {
            // Anchor 17 is HCENTER|TOP. Subtracting the translate keeps the title centred on the
            // display, and the following translate shifts all later drawing below the title.
            GMIDlet.drawImageAt(this.topIcon, -g.getTranslateX() + (display.getWidth() >> 1), 18, 17);
            g.translate(0, GMIDlet.getImageHeight(this.topIcon));
        }

        if (this.bottomIcon >= 0) {
            g.setColor(16734464);
            drawText(0, GameScreen.strings[this.bottomIcon], this.posX >> 1, 22, 17);
            g.translate(0, getTextHeight(0));
        }

        if (this.topIcon >= 0 || this.bottomIcon >= 0) {
            g.translate(0, 18);
        }

        if (this.leftLabel != null || this.rightLabel != null) {
            int leftX = -g.getTranslateX() + 1;
            // The soft keys sit on bottomY: labels use anchors 36 and 40 (BOTTOM|LEFT,
            // BOTTOM|RIGHT), while icons are raised by their own height and drawn with anchors 20
            // and 24 (TOP|LEFT, TOP|RIGHT).
            int rightX = g.getTranslateX() + GameScreen.screenWidth - 1;
            if (this.leftIcon != null) {
                g.drawImage(this.leftIcon, leftX, this.bottomY - this.leftIcon.getHeight(), 20);
            } else if (this.leftLabel != null) {
                drawText(0, this.leftLabel, leftX, this.bottomY, 36);
            }

            if (this.rightIcon != null) {
                g.drawImage(this.rightIcon, rightX, this.bottomY - this.rightIcon.getHeight(), 24);
            } else if (this.rightLabel != null) {
                drawText(0, this.rightLabel, rightX, this.bottomY, 40);
            }
        }

        int centerX = this.posX >> 1;
        boolean moreBelow;
        if (this.startIndex + this.visibleCount < this.items.size()) {
            moreBelow = true;
        } else {
            moreBelow = false;
        }

        boolean moreAbove;
        if (this.startIndex > 0) {
            moreAbove = true;
        } else {
            moreAbove = false;
        }

        if (moreBelow || moreAbove) {
            Image arrows = GMIDlet.images[7];
            int halfWidth = arrows.getWidth() >> 1;
            int arrowHeight = arrows.getHeight();
            int arrowY = this.bottomY - arrowHeight - 2;
            int shiftX;
            if (moreBelow) {
                // With both arrows shown, the down arrow starts halfWidth left of centre and the
                // up arrow starts at centre, so they sit side by side. A single arrow moves only
                // half that much; for a 20-pixel-wide image that is centreX-10 and centreX when
                // both show, and centreX-5 for one.
                shiftX = moreAbove ? -halfWidth : -(halfWidth >> 1);
                GMIDlet.drawImageRegion(7, centerX + shiftX, arrowY, 2, 1, 1, 0);
            }

            if (moreAbove) {
                shiftX = moreBelow ? 0 : -(halfWidth >> 1);
                GMIDlet.drawImageRegion(7, centerX + shiftX, arrowY, 2, 1, 0, 0);
            }
        }

        // Items are drawn with offsets delay and currentSlot, after the header translations above.
        g.translate(this.delay, this.currentSlot);
        int width = display.getWidth();
        int height = display.getHeight();
        // Counts down the items still allowed. If visibleCount is zero the counter passes zero and
        // goes negative, so every item from startIndex on is drawn.
        int remaining = this.visibleCount;

        for (int index = this.startIndex; index < this.items.size(); index++) {
            MenuItem item = (MenuItem) this.items.elementAt(index);
            boolean focused = false;
            if (this.focusItem != null && item == this.focusItem && (this.focusItem.state == 0 || this.focusItem.state == 8)) {
                focused = true;
            }

            // Selectable items are switched back to font 0 before painting.
            if (item.state == 0 || item.state == 8) {
                item.font = 0;
            }

            if (focused) {
                g.translate(0, 0);
            }

            // The clip is reset to the full display in the current translated space before every
            // item, so one item's clipping cannot cut off the next.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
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
            if ("el".equals(GameScreen.languages[GameScreen.languageIndex])) {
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
                wordWidth = measureText(0, word);
            } else {
                wordWidth = measureText(0, word.trim());
            }

            int spaceWidth = 0;
            // A word that ends in trailing whitespace is charged one extra space width.
            if (word.trim().length() != word.length()) {
                spaceWidth = measureText(0, " ");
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

                        if (lineWidth + measureChar(0, word.charAt(pos)) < maxWidth) {
                            lineWidth += measureChar(0, word.charAt(pos));
                            ++pos;
                            continue;
                        }

                        // Moves the part that fit onto the current line, keeping the last fitting
                        // character for the remainder, and re-measures what is left.
                        if (pos > 1) {
                            line = line + word.substring(0, pos - 1);
                            word = word.substring(pos - 1, word.length());
                            wordWidth = measureText(0, word.trim());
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
        String[] lines = new String[lineCount + 1];
        int newline = 0;
        for (int k = 0; newline != -1 && k < lines.length; ++k) {
            String part;
            if ((newline = result.indexOf("\n")) == -1) {
                part = result.substring(0, result.length());
            } else {
                part = result.substring(0, newline);
            }

            lines[k] = part.trim();
            if (newline >= result.length() || newline == -1) {
                break;
            }

            result = result.substring(newline + 1, result.length());
        }

        return lines;
    }

    public void ensureOffscreen(int width, int height) {
        if (this.offscreenEnabled) {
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

    public Form() {
    }

    /**
     * Only this constructor turns on offscreenEnabled, so ensureOffscreen builds a buffer only for
     * screens created with a start position.
     */
    public Form(int startX, int startY) {
        this.offscreenEnabled = true;
        this.startX = startX;
        this.startY = startY;
    }

    public static long hashA;
    public static int hashB;
    public static int hashC;
    public static String baseUrl;
    public static GameScreen display;
    public static int tileSize;
    public static boolean soundEnabled;
    public static int viewWidth;
    public static int viewHeight;
    public static int maxLevels;
    public static int maxSprites;
    public byte[] buffer;
    public MapData mapData;
    public int frameIndex;
    public int delay;
    public int startIndex;
    public static byte mode;
    public boolean offscreenEnabled;
    public Graphics graphics;
    public GameScreen gameScreen;
    public MenuItem closeItem;
    public MenuItem leftItem;
    public String leftLabel;
    public String rightLabel;
    public Image leftIcon;
    public Image rightIcon;
    /**
     * Holds MenuItem entries; drawScreen casts each element to MenuItem.
     */
    public Vector items;
    public MenuItem focusItem;
    public static Thread thread;


}
