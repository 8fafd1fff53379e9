// Generates the bitmap font resources font__en and font__de (DejaVu Sans glyph sheet + records) read by Form.readFontData.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

public class GenFont {
    static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final float SIZE = 12f;
    static final int SHEET_W = 256;            // record srcX/srcY are unsigned bytes, so the sheet must stay within 256x256
    // Extra glyphs after A-Z and a-z; drawText maps names[k] to record k + 52 (totalCount + 2).
    static final String NAMES = "0123456789:/.,!?-+'()%#*;\"=&_<>[]@\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path outDir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(TTF)).deriveFont(SIZE);

        StringBuilder sb = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; c++) sb.append(c);     // records 0..25  (ch - upperStart)
        for (char c = 'a'; c <= 'z'; c++) sb.append(c);     // records 26..51 (ch - lowerStart + upperCount + 1)
        String chars = sb.append(NAMES).toString();

        // Every glyph gets a full-height cell (ascent + descent) whose width is the glyph's advance,
        // so a record's w is also the pen advance (style spacing stays 0) and yOff is 0.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        hints(probe);
        FontMetrics fm = probe.getFontMetrics(font);
        int asc = fm.getAscent(), h = asc + fm.getDescent();
        int n = chars.length();
        int[] cx = new int[n], cy = new int[n], cw = new int[n];
        int x = 0, y = 0, usedW = 0;
        for (int i = 0; i < n; i++) {
            cw[i] = fm.charWidth(chars.charAt(i));
            if (x + cw[i] > SHEET_W) { x = 0; y += h + 1; }
            cx[i] = x; cy[i] = y;
            usedW = Math.max(usedW, x + cw[i]);
            x += cw[i] + 1;                                   // 1 px gutter between cells
        }
        BufferedImage sheet = new BufferedImage(usedW, y + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        hints(g);
        g.setFont(font);
        g.setColor(new Color(0x10, 0x10, 0x10));
        for (int i = 0; i < n; i++) {
            g.setClip(cx[i], cy[i], cw[i], h);                // keep ink inside its own cell
            g.drawString(String.valueOf(chars.charAt(i)), cx[i], cy[i] + asc);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);

        // drawText draws record n-1 (the last mark) above every plain 'i' at the i body's y offset
        // (marks sit at y + yOff(body) + base - markHeight). So 'i' is split at the gap between dot
        // and stem: the body record starts at row 'split' and the last mark is the dot slice above it.
        int iRecord = chars.indexOf('i');
        int split = dotGap(sheet, cx[iRecord], cy[iRecord], cw[iRecord], h);

        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            if (i == iRecord) record(recs, cx[i], cy[i] + split, cw[i], h - split, split);
            else record(recs, cx[i], cy[i], cw[i], h, 0);
        }
        // The last 10 records are accent marks; only the last one (mark 10, the i dot) is ever
        // used because no accent table entries are written. All ten point at the dot slice.
        for (int k = 0; k < 10; k++) record(recs, cx[iRecord], cy[iRecord], cw[iRecord], split, 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);                  // glyphCount: one font slot
        out.writeByte(0);                   // image block flags: single frame, no mirror bit
        out.writeShort(png.size());         // PNG length (must be > 0, or the slot run stays 0)
        png.writeTo(out);
        out.writeUTF("");                   // accentedChars  (no accented letters mapped to marks)
        out.writeUTF("");                   // accentBases
        out.writeShort(0);                  // accentMarks length
        out.writeShort(0);                  // ignored
        out.writeShort(0);                  // ignored
        out.writeUTF(NAMES);                // slot 0: extra glyph chars in record order
        out.writeShort(4);                  // attribute count
        out.writeByte(1); out.writeShort(recs.size()); recs.writeTo(out);   // glyph records
        out.writeByte(3); out.writeByte(split);   // kerning: anchor TOP adds h(n-1) - kerning = 0
        out.writeByte(4); out.writeByte(h);       // height (line height used by getSpacing)
        out.writeByte(8); out.writeByte(fm.charWidth(' '));   // space advance
        out.flush();

        Files.createDirectories(outDir);
        for (String lang : new String[]{"en", "de"}) Files.write(outDir.resolve("font__" + lang), bytes.toByteArray());
        System.out.println("wrote font__en, font__de: " + bytes.size() + " bytes, " + (n + 10)
                + " records, sheet " + sheet.getWidth() + "x" + sheet.getHeight() + ", height " + h + ", i split " + split);
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    static void record(ByteArrayOutputStream r, int srcX, int srcY, int w, int h, int yOff) {
        r.write(srcX); r.write(srcY); r.write(w); r.write(h); r.write(yOff);
    }

    // First fully empty row below the i dot, i.e. where the dot slice ends and the stem begins.
    static int dotGap(BufferedImage img, int x0, int y0, int w, int h) {
        boolean seenInk = false;
        for (int row = 0; row < h; row++) {
            boolean ink = false;
            for (int col = 0; col < w; col++) ink |= (img.getRGB(x0 + col, y0 + row) >>> 24) != 0;
            if (ink) seenInk = true;
            else if (seenInk) return row;
        }
        throw new IllegalStateException("no gap between i dot and stem");
    }
}
