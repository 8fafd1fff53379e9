// Writes the game's data files (all but the fonts) in their plainest working form into the folder
// given as the argument. Run: java tools/GenData.java src/main/resources
// Images are blank placeholders: plain colour rectangles, one colour per kind.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class GenData {
    static File dir;

    interface Body { void write(DataOutputStream out) throws IOException; }

    static void file(String name, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes.toByteArray());
        }
    }

    /** A w x h PNG cut into cells of one colour each, left to right. */
    static byte[] png(int w, int h, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, 0xff000000 | colours[x * colours.length / w]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** An image block: flag byte, short length, PNG (length 0 and no PNG for an empty block). */
    static void block(DataOutputStream out, byte[] png) throws IOException {
        out.writeByte(0);
        out.writeShort(png == null ? 0 : png.length);
        if (png != null) out.write(png);
    }

    static void strings(DataOutputStream out, String... values) throws IOException {
        out.writeShort(values.length);
        for (String value : values) out.writeUTF(value);
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        file("lang", out -> {
            strings(out, "en", "de");
            out.writeUTF("portalURL");
            out.writeUTF("http://localhost/portal");
            out.writeUTF("communityURL");
            out.writeUTF("http://localhost/community?");
            out.writeUTF("demo");
            for (String lang : new String[] {"en", "de"}) {
                out.writeUTF("demoMsg__" + lang);
                out.writeUTF(Texts.get(lang).demo);
                out.writeUTF("demoURL__" + lang);
                out.writeUTF("http://localhost/buy");
            }
        });
        for (String lang : new String[] {"en", "de"}) {
            Texts t = Texts.get(lang);
            file("text__" + lang + ".txt", out -> {
                strings(out, t.strings);
                strings(out, t.titles);
                for (int i = 0; i < 26; i++) strings(out, t.table(i));
                for (String[] help : t.help) strings(out, help);
                strings(out, t.block32);
                strings(out, t.about);
            });
            file("title__" + lang, out -> {
                byte[] png = png(160, 64, 0xffc000);
                out.writeShort(png.length);
                out.write(png);
            });
            file("lp__" + lang, out -> {
                byte[] png = png(24, 12, lang.equals("en") ? 0x2050c0 : 0xe0c020);
                out.writeShort(png.length);
                out.write(png);
            });
        }
        file("br0", out -> block(out, png(120, 60, 0x12004d)));
        file("l", GenData::writeTables);
        file("spr", GenData::writeSprites);
        // Sprite sheets: 0 menu sprite, 1 badge (two cells), 2 language marker, 3 hero, 4 bullet,
        // 5 enemies (chaser, hazard), 6 pickups (coin, gem, star), 7 box and door, 8 effects
        // (flash, death, end).
        file("s0", out -> block(out, png(16, 16, 0x20a020)));
        file("s1", out -> block(out, png(24, 12, 0xffd700, 0xa0a0a0)));
        file("s2", out -> block(out, png(8, 8, 0xff4000)));
        file("s3", out -> block(out, png(12, 24, 0x2040ff)));
        file("s4", out -> block(out, png(4, 4, 0xffff00)));
        file("s5", out -> block(out, png(32, 16, 0xe00000, 0x400040)));
        file("s6", out -> block(out, png(36, 12, 0xffc000, 0x00e0e0, 0xff80ff)));
        file("s7", out -> block(out, png(32, 32, 0x8b4513, 0x808080)));
        file("s8", out -> block(out, png(48, 16, 0xffffff, 0x8000ff, 0x00c000)));
        // Tile sheet: cells 0 and 1 (tiles 1 and 2, unused), ground, spikes.
        file("bg0", out -> block(out, png(64, 16, 0xa0c0ff, 0xa0c0ff, 0x806040, 0xff2020)));
        file("bx0", out -> block(out, png(160, 60, 0x5080a0)));     // backdrop hills
        file("bb", GenData::writeMaps);
        file("lx", GenData::writeLevels);
    }

    static void writeTables(DataOutputStream out) throws IOException {
        int images = 17;
        out.writeByte(images);
        out.writeByte(0);
        for (int i = 0; i < images; i++) {
            switch (i) {
                case 1: block(out, png(200, 120, 0x4060a0)); break;   // loading background
                case 3: block(out, png(40, 20, 0xe02020)); break;     // demo badge
                case 5: block(out, png(24, 12, 0xffd700, 0xff8000)); break; // status strip, 2 cells
                case 6: block(out, png(12, 12, 0x808080)); break;     // message panel corners, 2 x 2
                case 7: block(out, png(16, 8, 0x000000, 0x404040)); break; // scroll arrows, 2 cells
                case 11: block(out, png(100, 30, 0x8080ff)); break;   // header logo
                default: block(out, null);
            }
        }
        out.writeByte(32);          // level count: levels 0 and 1, 2 to 25 left out (no name), bonus 26 to 31
        writeSounds(out);
        out.writeShort(0);
        out.writeByte(3);           // hero template
        out.writeByte(4);           // bullet template
        out.writeShort(0);
        out.writeByte(64);          // bullet speed, << 5
        out.writeByte(3);           // bullet hits
        out.writeByte(6);           // bullet block range
        byte[] types = new byte[32];
        java.util.Arrays.fill(types, (byte) -1);    // a level without a name is left out
        types[0] = 0;
        types[1] = 1;
        java.util.Arrays.fill(types, 26, 32, (byte) 2);
        out.writeShort(types.length);
        out.write(types);
        out.writeShort(types.length);
        out.write(new byte[types.length]);          // all levels in group 0
        out.writeByte(0);           // level name screen sprite
        out.writeByte(1);           // badge sprite
        out.writeShort(1);
        out.writeByte(1);           // language marker sprite
        out.writeByte(2);
        out.writeShort(0);
    }

    /**
     * The sound table: looping music as small MIDI tunes (menu 0, levels 1 and 2) and the effects
     * as tones (note, ms, volume): 8 shot, 10 box, 11 enemy or item, 12 pickup, 14 actor, 15 death.
     */
    static void writeSounds(DataOutputStream out) throws IOException {
        int[][] tunes = {{60, 64, 67, 72}, {67, 69, 71, 72}, {55, 59, 62, 59}};
        int[][] tones = {{8, 84, 60, 80}, {10, 60, 120, 80}, {11, 72, 90, 80}, {12, 88, 60, 80},
            {14, 64, 60, 80}, {15, 48, 300, 80}};
        out.writeShort(tunes.length + tones.length);
        for (int id = 0; id < tunes.length; id++) {
            byte[] midi = midi(tunes[id]);
            out.writeByte(4);
            out.writeShort(midi.length);
            out.write(midi);
            out.writeByte(0);       // audio/midi
            out.writeShort(1);
            out.writeByte(id);
            out.writeShort(0);
        }
        for (int[] tone : tones) {
            out.writeByte(5);
            out.writeByte(tone[1]);
            out.writeShort(tone[2]);
            out.writeByte(tone[3]);
            out.writeShort(1);
            out.writeByte(tone[0]);
            out.writeShort(0);
        }
    }

    /** A MIDI file (format 0, 96 ticks a beat) of notes a beat each. */
    static byte[] midi(int[] notes) throws IOException {
        byte[] track = bytes(out -> {
            for (int note : notes) {
                out.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
                out.write(new byte[] {(byte) 0x80, 0x60, (byte) 0x80, (byte) note, 0});
            }
            out.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }

    /** One frame: type, hitbox left, top, right, bottom, then parts of (dx, dy, sprite id). */
    static void frame(DataOutputStream out, int type, int[] box, int... parts) throws IOException {
        out.writeShort(parts.length / 3);
        out.writeByte(type);
        for (int edge : box) out.writeByte(edge);
        if (masks > 0) {
            out.writeShort(masks);          // part masks: all parts shown in each
            for (int i = 0; i < masks; i++) out.writeInt(-1);
        }
        for (int i = 0; i < parts.length; i += 3) {
            out.writeByte(parts[i]);
            out.writeByte(parts[i + 1]);
            out.writeShort(parts[i + 2]);
        }
    }

    /** A mode 4 script: pass count (0 loops), end action, then (delay, variant) keys. */
    static void script(DataOutputStream out, int passes, int end, int... keys) throws IOException {
        out.writeShort(keys.length / 2);
        out.writeByte(4);
        out.writeByte(passes);
        out.writeByte(end);
        for (int key : keys) out.writeShort(key);
    }

    /** Part masks per frame of the template being written; 0 writes none. */
    static int masks;

    static void template(DataOutputStream out, int frames) throws IOException {
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(masks > 0 ? 1 : 0);
        out.writeShort(frames);
    }

    static void writeSprites(DataOutputStream out) throws IOException {
        out.writeByte(12);          // sprite image slots
        int[][] groups = {          // image id, then srcX, srcY, w, h per sprite (ids count up)
            {0, 0, 0, 16, 16},                                  // 0
            {1, 0, 0, 12, 12, 12, 0, 12, 12},                   // 1, 2
            {2, 0, 0, 8, 8},                                    // 3
            {3, 0, 0, 12, 24},                                  // 4 hero
            {4, 0, 0, 4, 4},                                    // 5 bullet
            {5, 0, 0, 16, 16, 16, 0, 16, 8},                    // 6 chaser, 7 hazard
            {6, 0, 0, 12, 12, 12, 0, 12, 12, 24, 0, 12, 12},    // 8 coin, 9 gem, 10 star
            {7, 0, 0, 16, 24, 16, 0, 16, 32},                   // 11 box, 12 door
            {8, 0, 0, 8, 8, 16, 0, 16, 16, 32, 0, 16, 16},      // 13 flash, 14 death, 15 end
        };
        int total = 0;
        for (int[] g : groups) total += (g.length - 1) / 4;
        out.writeShort(total);
        out.writeShort(groups.length);
        for (int[] g : groups) {
            out.writeShort((g.length - 1) / 4);
            out.writeByte(g[0]);
            for (int i = 1; i < g.length; i++) out.writeByte(g[i]);
        }
        out.writeShort(15);         // pool size
        // 0: level name screen sprite
        template(out, 1);
        frame(out, 0, new int[] {0, -16, 16, 0}, 0, 0, 0);
        out.writeShort(1);
        script(out, 0, 1, 10, 0);
        // 1: badge, variant 0 gold and 1 grey, script n shows variant n
        template(out, 2);
        frame(out, 0, new int[] {0, 0, 12, 12}, 0, 0, 1);
        frame(out, 0, new int[] {0, 0, 12, 12}, 0, 0, 2);
        out.writeShort(2);
        script(out, 0, 1, 10, 0);
        script(out, 0, 1, 10, 1);
        // 2: language marker, blinking
        template(out, 2);
        frame(out, 0, new int[] {0, 0, 8, 8}, 0, 0, 3);
        frame(out, 0, new int[] {0, 0, 8, 8});
        out.writeShort(1);
        script(out, 0, 1, 5, 0, 5, 1);
        // 3: hero, one script for each action id the game sets (0 to 28); a shot picks its
        // part mask 1
        masks = 2;
        sprite(out, 2, new int[] {-6, -24, 6, 0}, 4, 29, -1);
        masks = 0;
        // 4: bullet: 0 flies, 1 pops
        sprite(out, 0, new int[] {-2, -4, 2, 0}, 5, 2, 1);
        // 5: chaser: 0 walks, 1 stomped, 2 stunned, 3 and 4 shot
        sprite(out, 2, new int[] {-8, -16, 8, 0}, 6, 5, 1, 3, 4);
        // 6: hazard
        sprite(out, 0, new int[] {-8, -8, 8, 0}, 7, 1);
        // 7 coin, 8 gem, 9 star: 0 waits, 1 taken
        sprite(out, 0, new int[] {-6, -12, 6, 0}, 8, 2, 1);
        sprite(out, 0, new int[] {-6, -12, 6, 0}, 9, 2, 1);
        sprite(out, 0, new int[] {-6, -12, 6, 0}, 10, 2, 1);
        // 10 box, 11 door: 0 closed, 1 opened
        sprite(out, 0, new int[] {-8, -24, 8, 0}, 11, 2, 1);
        sprite(out, 0, new int[] {-8, -32, 8, 0}, 12, 2, 1);
        // 12 shot flash, 13 death, 14 end effect
        sprite(out, 0, new int[] {-4, -8, 4, 0}, 13, 3);
        sprite(out, 0, new int[] {-8, -16, 8, 0}, 14, 6);
        sprite(out, 0, new int[] {-8, -16, 8, 0}, 15, 5, 4);
    }

    /**
     * A one-frame template of one part (the sprite id) whose box is also its hitbox, with the
     * given number of looping scripts; the scripts listed after it show the frame once and hide.
     */
    static void sprite(DataOutputStream out, int type, int[] box, int id, int scripts, int... hiding)
            throws IOException {
        template(out, 1);
        frame(out, type, box, box[0], box[1], id);
        out.writeShort(scripts);
        for (int i = 0; i < scripts; i++) {
            boolean hides = false;
            for (int h : hiding) hides |= h == i;
            if (hides) script(out, 1, 2, 6, 0);
            else script(out, 0, 1, 10, 0);
        }
    }

    /** A container of records: count, each record's length, then the records. */
    static void container(DataOutputStream out, byte[]... records) throws IOException {
        out.writeShort(records.length);
        for (byte[] r : records) out.writeInt(r.length);
        for (byte[] r : records) out.write(r);
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** A map: tile rows (0 empty, 3 ground, 4 spikes) and trigger objects {col, row, action, size, filter}. */
    static byte[] map(int[][] tiles, int[]... objects) throws IOException {
        return bytes(out -> {
            int w = tiles[0].length, h = tiles.length;
            out.writeByte(0);
            out.writeByte(0);               // tile sheet bg0
            out.writeByte(16);
            out.writeByte(0);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(0);               // drawn straight to the screen
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(0);              // not repeated
            out.writeShort(0);
            int rowBytes = 4 + w;
            for (int y = 0; y < h; y++) out.writeShort(y * rowBytes + (h + 1) * 2);
            out.writeShort(h * rowBytes + (h + 1) * 2);
            for (int[] r : tiles) {
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(w);
                out.writeByte(0);
                for (int t : r) out.writeByte(t);
            }
            out.writeByte(2);               // tiles 3 and 4 use sheet cells 2 and 3
            out.writeByte(1);
            out.writeShort(3);
            out.writeByte(3);
            out.writeShort(4);
            out.writeByte(4);
            out.writeByte(33);              // solid
            out.writeShort(1);
            out.writeByte(4);               // spikes: hazard
            out.writeByte(4);
            out.writeShort(0);
            out.writeByte(0);
            out.writeShort(objects.length);
            for (int[] o : objects) {
                out.writeInt(o[0] | o[1] << 9 | o[2] << 18 | o[4] << 29);
                out.writeByte(o[3]);
            }
        });
    }

    static int[][] room(int w, int h) {
        int[][] tiles = new int[h][w];
        for (int[] r : tiles) r[0] = r[w - 1] = 3;
        return tiles;
    }

    static void writeMaps(DataOutputStream out) throws IOException {
        // Map 0: 40 x 30 tiles, ground on the last two rows, spikes at columns 20-21, a ledge.
        int[][] platform = room(40, 30);
        for (int x = 0; x < 40; x++) platform[28][x] = platform[29][x] = 3;
        platform[28][20] = platform[28][21] = 4;
        for (int x = 10; x < 16; x++) platform[25][x] = 3;
        // Map 1: 20 x 60 tiles to fall through, with spikes to steer around.
        int[][] shaft = room(20, 60);
        for (int y = 12; y < 50; y += 9) {
            for (int x = 1 + (y % 2) * 8; x < 11 + (y % 2) * 8; x++) shaft[y][x] = 4;
        }
        container(out,
            map(platform, new int[] {36, 24, 1, 0x24, 0}, new int[] {4, 24, 0, 0x14, 0},
                new int[] {29, 27, 2, 0x11, 2}),
            map(shaft, new int[] {1, 55, 0, 0xf1, 0}));
    }

    /** A level object: pool template, then (tag, value) pairs; tags 0-2, 6, 7 are shorts. */
    static void object(DataOutputStream out, int pool, int... tags) throws IOException {
        out.writeByte(pool);
        out.writeShort(tags.length / 2);
        for (int i = 0; i < tags.length; i += 2) {
            int tag = tags[i];
            out.writeByte(tag);
            if (tag <= 2 || tag == 6 || tag == 7) out.writeShort(tags[i + 1]);
            else out.writeByte(tags[i + 1]);
        }
    }

    static void group(DataOutputStream out, int[]... objects) throws IOException {
        out.writeShort(objects.length);
        for (int[] o : objects) object(out, o[0], java.util.Arrays.copyOfRange(o, 1, o.length));
    }

    static void scripts(DataOutputStream out, int[]... scripts) throws IOException {
        out.writeShort(scripts.length);
        for (int[] script : scripts) {
            out.writeShort(script.length * 2);
            for (int v : script) out.writeShort(v);
        }
    }

    static int spawn(int template, int col, int row) {
        return template << 26 | (col * 16 + 8) << 13 | (row + 1) * 16;
    }

    /** Level 0, the platform level, in the given mode. */
    static byte[] platform(int mode) throws IOException {
        return bytes(o -> {
            o.writeInt(0);
            o.writeShort(2);                // hero tile
            o.writeShort(27);
            o.writeShort(0);
            o.writeByte(mode);              // platform mode (1), or its bonus form (8)
            o.writeByte(0);                 // map 0
            o.writeByte(0);                 // backdrop image bx0
            o.writeByte(2);                 // backdrop repeats
            o.writeByte(40);                // horizon below the middle
            o.writeInt(0x80c0ff);           // sky
            o.writeInt(0x305070);           // ground behind the map
            o.writeByte(3);                 // weapon level: shots defeat enemies
            o.writeByte(0);
            o.writeByte(1);                 // level music
            o.writeShort(0);
            group(o, new int[] {5, 1, 17, 2, 27, 0, 3, 3, 2, 9, 10, 12, 1},   // chaser
                new int[] {6, 1, 24, 2, 27, 12, 14});                         // hazard
            group(o);                       // actors
            group(o);                       // walls
            group(o, new int[] {7, 9, 5, 1, 5, 2, 27}, new int[] {8, 9, 20, 1, 9, 2, 27},
                new int[] {7, 9, 5, 1, 6, 2, 27}, new int[] {9, 9, 10, 1, 12, 2, 24}); // pickups (places used in mode 8)
            group(o, new int[] {11, 1, 32, 2, 27, 12, 1});                    // door
            group(o, new int[] {10, 1, 29, 2, 27, 12, 2});                    // box
            group(o, new int[] {12, 5, 0}, new int[] {12, 5, 0}, new int[] {12, 5, 0}); // helpers
            group(o, new int[] {13, 5, 0});                                   // death
            int[] spawns = {spawn(0, 5, 27), spawn(0, 6, 27), spawn(0, 7, 27), spawn(1, 9, 27),
                spawn(3, 11, 24), spawn(3, 13, 24), spawn(3, 15, 24)};
            o.writeShort(spawns.length);
            for (int sp : spawns) o.writeInt(sp);
            o.writeShort(0);
            group(o);                       // effects
            group(o, new int[] {14, 5, 0});                                   // end effect
            scripts(o,
                new int[] {1, 0, 4, 0, 2, 0, 0, 0, 2},                        // intro message
                new int[] {1, 0, 53, 0, 1, 4, 1, 2, 0, 0, 1, 2, 48, 0, 0},    // exit: bars, message, end
                new int[] {1, 0, 101, 0, 0, -1});                             // box opens the door
        });
    }

    static void writeLevels(DataOutputStream out) throws IOException {
        byte[][] levels = new byte[32][];
        for (int i = 0; i < levels.length; i++) levels[i] = platform(i < 26 ? 1 : 8);   // 2 to 25 are left out of the menus
        // 26 to 31 are the bonus levels: the same place in mode 8
        levels[1] = bytes(o -> {
            o.writeInt(0);
            o.writeShort(10);
            o.writeShort(2);
            o.writeShort(0);
            o.writeByte(3);                 // descent mode
            o.writeByte(1);                 // map 1
            o.writeByte(-1);
            o.writeByte(0);
            o.writeInt(0);
            o.writeInt(0);
            o.writeByte(2);                 // level music
            o.writeShort(0);
            group(o);
            group(o);
            group(o);
            group(o, new int[] {7, 9, 5});
            group(o);
            group(o);
            group(o);
            group(o);
            int[] spawns = {spawn(0, 5, 20), spawn(0, 14, 30), spawn(0, 9, 45)};
            o.writeShort(spawns.length);
            for (int sp : spawns) o.writeInt(sp);
            o.writeShort(0);
            group(o);
            group(o);
            scripts(o, new int[] {1, 0, 48, 0, 0});                           // end at the bottom
        });
        container(out, levels);
    }

    /** The texts of one language: the blocks of its text file and its demo message. */
    static class Texts {
        String[] strings = new String[63];
        String[] titles = new String[36];
        String[][] tables = new String[26][];
        String[][] help;
        String[] block32;
        String[] about;
        String demo;

        String[] table(int i) {
            return tables[i] != null ? tables[i] : new String[] {"-", "-"};
        }

        static Texts get(String lang) {
            Texts t = new Texts();
            boolean de = lang.equals("de");
            java.util.Arrays.fill(t.strings, "-");
            java.util.Arrays.fill(t.titles, "-");
            String[] s = t.strings;
            s[0] = "OK";
            s[1] = de ? "Beenden" : "Quit";
            s[3] = de ? "Ton" : "Sound";
            s[4] = de ? "Spielen" : "Play";
            s[5] = de ? "Level neu starten" : "Restart level";
            s[6] = de ? "Weiter" : "Continue";
            s[7] = de ? "Hilfe" : "Help";
            s[8] = de ? "Info" : "About";
            s[13] = de ? "Hauptmen\u00fc" : "Main menu";
            s[14] = de ? "Zur\u00fcck" : "Back";
            s[15] = de ? "W\u00e4hlen" : "Select";
            s[16] = de ? "\u00c4ndern" : "Change";
            s[17] = de ? "Fortsetzen" : "Resume";
            s[18] = de ? "Musik" : "Music";
            s[19] = de ? "Effekte" : "Effects";
            s[21] = de ? "An" : "On";
            s[22] = de ? "Aus" : "Off";
            s[23] = de ? "Ja" : "Yes";
            s[24] = de ? "Nein" : "No";
            s[25] = "Version";
            s[28] = de ? "Statistik" : "Stats";
            s[30] = de ? "Bist du sicher?" : "Are you sure?";
            s[31] = de ? "Mach dich bereit!" : "Get ready!";
            s[32] = de ? "Punkte" : "Points";
            s[38] = de ? "Speichern" : "Saving";
            s[40] = de ? "Spiel verlassen und zum Hauptmen\u00fc?" : "Leave the game for the main menu?";
            s[41] = de ? "Mehr Spiele" : "More games";
            s[42] = de ? "Die Spieleseite \u00f6ffnen?" : "Open the games page?";
            s[46] = de ? "Ton einschalten?" : "Turn sound on?";
            s[47] = de ? "Taste 5" : "Key 5";
            s[56] = de ? "Taste 2" : "Key 2";
            s[58] = de ? "Spiel beenden?" : "Quit the game?";
            s[59] = de ? "Punkte an die Community-Seite senden?" : "Send your points to the community page?";
            s[60] = "Community";
            s[61] = de ? "Fortschritt l\u00f6schen" : "Reset progress";
            s[62] = de ? "Den ganzen Fortschritt l\u00f6schen?" : "Reset all progress?";
            String[] ranks = de ? new String[] {"Anf\u00e4nger", "L\u00e4ufer", "Springer", "Profi", "Meister"}
                    : new String[] {"Beginner", "Runner", "Jumper", "Expert", "Master"};
            System.arraycopy(ranks, 0, t.titles, 0, 5);
            t.titles[5] = de ? "Ziele" : "Goals";
            t.titles[6] = de ? "Rang" : "Rank";
            for (int i = 0; i < 4; i++) t.titles[7 + i] = (de ? "Welt " : "World ") + (i + 1);
            for (int i = 0; i < 14; i++) t.titles[11 + i] = (de ? "Level " : "Level ") + (i + 1);
            String[] topics = de ? new String[] {"Steuerung", "Gegner", "Sachen", "Punkte"}
                    : new String[] {"Controls", "Enemies", "Pickups", "Points"};
            System.arraycopy(topics, 0, t.titles, 25, 4);
            t.titles[30] = "Bonus";
            t.titles[31] = de ? "Alle Level geschafft!" : "All levels done!";
            t.titles[32] = de ? "Zeit" : "Time";
            t.titles[34] = de ? "Sachen" : "Items";
            t.titles[35] = de ? "M\u00fcnzen" : "Coins";
            t.tables[5] = de ? new String[] {"Tipp:", "Info:"} : new String[] {"Tip:", "Note:"};
            t.tables[0] = de ? new String[] {"Sammle die M\u00fcnzen und finde den Ausgang! Die Sterne auf dem Sims "
                    + "z\u00e4hlen nur der Reihe nach, und erst wenn alle M\u00fcnzen weg sind. Spring auf den roten "
                    + "Gegner oder schie\u00df mit 5. Meide die Stacheln. Die Kiste \u00f6ffnet die T\u00fcr zum Ausgang.",
                    "Geschafft!"}
                    : new String[] {"Collect the coins and find the exit! The stars on the ledge count only in "
                    + "order, and only once all coins are gone. Jump on the red enemy or shoot it with 5. Keep "
                    + "away from the spikes. Shoot the box to open the door to the exit.", "Well done!"};
            t.help = de ? new String[][] {
                {"4 und 6 laufen nach links und rechts.", "2 springt, halte 2 f\u00fcr einen hohen Sprung.",
                    "8 l\u00e4sst dich durch d\u00fcnne B\u00f6den fallen.", "5 schie\u00dft in Blickrichtung.",
                    "Die linke Softtaste pausiert das Spiel.", "Im Pausenmen\u00fc kannst du weiterspielen,",
                    "den Level neu starten oder ins Hauptmen\u00fc gehen.", "Die Pfeiltasten gehen auch.",
                    "Springe auf Gegner, um sie zu besiegen.", "Stacheln und Feuer kosten ein Leben.",
                    "Schalter \u00f6ffnen T\u00fcren.", "Kisten gehen mit Sch\u00fcssen auf.",
                    "Eine Nachricht schlie\u00dft du mit 5.", "Viel Spa\u00df!"},
                {"Spring auf Gegner oder schie\u00df auf sie. Meide Stacheln."},
                {"M\u00fcnzen geben Punkte. Manche Sachen z\u00e4hlen nur der Reihe nach."},
                {"Schnelle Zeiten und alle Sachen bringen Abzeichen."}}
                : new String[][] {
                {"4 and 6 walk left and right.", "2 jumps; hold 2 for a high jump.",
                    "8 drops you through thin floors.", "5 shoots the way you face.",
                    "The left soft key pauses the game.", "In the pause menu you can resume,",
                    "restart the level or go to the main menu.", "The arrow keys work too.",
                    "Jump on enemies to beat them.", "Spikes and fire cost a life.",
                    "Switches open doors.", "Shots open boxes.",
                    "Close a message with 5.", "Have fun!"},
                {"Jump on enemies or shoot them. Keep away from spikes."},
                {"Coins give points. Some pickups count only in order."},
                {"Fast times and all pickups earn badges."}};
            t.block32 = new String[] {de ? "Die Demo ist zu Ende." : "The demo is over."};
            t.about = de ? new String[] {"Ein Jump-and-Run-Spiel f\u00fcr Handys."}
                    : new String[] {"A platform game for phones."};
            t.demo = de ? "Dies ist eine Demo. Kaufe das Spiel f\u00fcr alle Level."
                    : "This is a demo. Buy the game for all levels.";
            return t;
        }
    }
}
