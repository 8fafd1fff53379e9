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
        // Sprite sheets: 0 menu sprite, 1 badge (two cells), 2 language marker.
        file("s0", out -> block(out, png(16, 16, 0x20a020)));
        file("s1", out -> block(out, png(24, 12, 0xffd700, 0xa0a0a0)));
        file("s2", out -> block(out, png(8, 8, 0xff4000)));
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
        out.writeByte(2);           // level count
        out.writeShort(0);          // sound table: no sounds yet
        out.writeShort(0);
        out.writeByte(3);           // hero template
        out.writeByte(4);           // bullet template
        out.writeShort(0);
        out.writeByte(3);           // bullet speed, << 5
        out.writeByte(3);           // bullet hits
        out.writeByte(6);           // bullet block range
        byte[] types = {0, 1, -1, -1, -1, -1, -1, -1};
        out.writeShort(types.length);
        out.write(types);
        out.writeShort(8);
        out.write(new byte[8]);     // all levels in group 0
        out.writeByte(0);           // level name screen sprite
        out.writeByte(1);           // badge sprite
        out.writeShort(1);
        out.writeByte(1);           // language marker sprite
        out.writeByte(2);
        out.writeShort(0);
    }

    /** One frame: type, hitbox left, top, right, bottom, then parts of (dx, dy, sprite id). */
    static void frame(DataOutputStream out, int type, int[] box, int... parts) throws IOException {
        out.writeShort(parts.length / 3);
        out.writeByte(type);
        for (int edge : box) out.writeByte(edge);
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

    static void template(DataOutputStream out, int frames) throws IOException {
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        out.writeShort(frames);
    }

    static void writeSprites(DataOutputStream out) throws IOException {
        out.writeByte(8);           // sprite image slots
        int[][] groups = {          // image id, then srcX, srcY, w, h per sprite
            {0, 0, 0, 16, 16},
            {1, 0, 0, 12, 12, 12, 0, 12, 12},
            {2, 0, 0, 8, 8},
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
        out.writeShort(3);          // pool size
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
            t.tables[0] = de ? new String[] {"Sammle die M\u00fcnzen und finde den Ausgang!", "Geschafft!"}
                    : new String[] {"Collect the coins and find the exit!", "Well done!"};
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
