/*
 * Draws and measures text either with the phone's small system font, made by createDefault, or
 * with a bitmap font made by load, which reads one width per character from the archive and sums
 * them so each glyph's left edge in the strip image is known. Every method chooses between the two
 * by whether system is set; colour only affects the system font, where -1 means white. drawChar is
 * the primitive that drawString and drawSubstring step across the string with charWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text: the phone's small system font, or a bitmap font whose glyphs stand in one row
 * of an image, their widths in a table with one byte per character from 32 up.
 */
final class Font {
    int color;
    Image glyphs;
    private javax.microedition.lcdui.Font system;
    private byte[] widths;
    /**
     * Running sums of widths, one longer than it; offsets[i] is the x of glyph i in the image.
     */
    private int[] offsets;

    static Font createDefault() {
        Font f = new Font();
        f.system = javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_SMALL);
        return f;
    }

    static Font load(String image, String table) throws Exception {
        Font f = new Font();
        f.widths = ResourceLoader.archive.load(table, -1);
        f.glyphs = ResourceLoader.loadImage(image);
        f.offsets = new int[f.widths.length + 1];
        for (int i = 0; i < f.widths.length; i++) {
            // Widths 5 and 3 give offsets 0, 5 and 8.
            f.offsets[i + 1] = f.offsets[i] + f.widths[i];
        }
        return f;
    }

    int getHeight() {
        return system != null ? system.getHeight() : glyphs.getHeight();
    }

    int charWidth(char ch) {
        if (system != null) {
            return system.charWidth(ch);
        }
        int i = ch - 32;
        // Characters below space or past the table measure 0, and drawChar draws nothing for them,
        // so they take no room.
        return i >= 0 && i < widths.length ? widths[i] : 0;
    }

    int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (system != null) {
            g.setColor(color == -1 ? 0xFFFFFF : color);
            g.setFont(system);
            g.drawString(s, x, y, anchor);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // drawChar takes the bottom of the character, so y here is the top; the anchor is only
            // passed to the system font.
            drawChar(g, s.charAt(i), x, y + getHeight());
            x += charWidth(s.charAt(i));
        }
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y) {
        // Anchor 20 is TOP | LEFT.
        drawString(g, s.substring(offset, offset + length), x, y, 20);
    }

    /**
     * y is the bottom of the character.
     */
    void drawChar(Graphics g, char ch, int x, int y) {
        if (system != null) {
            g.setColor(color == -1 ? 0xFFFFFF : color);
            g.setFont(system);
            g.drawChar(ch, x, y, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        int i = ch - 32;
        if (i < 0 || i >= widths.length) {
            return;
        }
        int top = y - getHeight();
        // Clipping to the glyph's cell and drawing the whole strip shifted left by its offset
        // shows only that glyph; the clip is then put back to the full 132 x 176 screen.
        g.setClip(x, top, widths[i], getHeight());
        g.drawImage(glyphs, x - offsets[i], top, 20);
        g.setClip(0, 0, 132, 176);
    }
}
