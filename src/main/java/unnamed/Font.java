/*
 * Pairs a MIDP system font of the proportional face, with the stored style and size, with a
 * colour, and draws strings in it anchored at their top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text style: a MIDP system font and a colour.
 */
public final class Font {
    public int style;
    public int size;
    public int color;
    private javax.microedition.lcdui.Font font;

    public Font(int style, int size, int color) {
        this.style = style;
        this.size = size;
        this.color = color;
    }

    public javax.microedition.lcdui.Font systemFont() {
        // Fetched on the first call and kept, so style or size set later no longer change the font
        // returned.
        if (font == null) {
            font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        }
        return font;
    }

    public void drawString(String text, int x, int y, Graphics graphics) {
        graphics.setFont(systemFont());
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
