/*
 * Holds a label's layout as read from a package and paints its sprite frame and its text. The read
 * methods must run before paint. Text is broken into lines once, on the first paint, and later
 * paints reuse that cache.
 */
package unnamed;

/**
 * A text or a sprite frame in a box. A wrapping label (lineBuffer set) breaks its text into at
 * most lineCount lines of its width; cache holds the broken lines until the layout is reset.
 */
public final class Label extends Node {
    public Font font;
    public boolean fixedWidth;
    public boolean fixedHeight;
    public boolean centred;
    public SpriteSheet sheet;
    public int frame;
    public Text text;
    public short[] lineBuffer;
    public byte lineCount = 1;
    public short[] lineBreaks;
    public short firstLine;
    public String[] cache;
    public byte format;

    /**
     * Reads the bounds, a font index and a flag byte; for example, flags 5 (bits 1 and 4) give
     * fixedWidth and centred.
     */
    public void readBase(Resource resource) {
        GameScene.readBounds(resource, this);
        font = Game.fonts[GameScene.readByte(resource)];
        int flags = GameScene.readByte(resource);
        fixedWidth = (flags & 1) != 0;
        fixedHeight = (flags & 2) != 0;
        centred = (flags & 4) != 0;
    }

    public void readPlain(Resource resource) {
        readBase(resource);
        text = Game.readText(resource);
    }

    /**
     * lineBuffer is allocated here only, and its presence is what marks the label as wrapping when
     * it paints.
     */
    public void readWrapped(Resource resource) {
        readBase(resource);
        text = Game.readText(resource);
        lineCount = GameScene.readByte(resource);
        lineBuffer = new short[lineCount];
    }

    public void paint(Painter painter) {
        if (sheet != null) {
            GameScene.drawFrame(frame, painter, x, y, sheet);
        }
        if (text == null || font == null) {
            return;
        }
        javax.microedition.lcdui.Font system = font.systemFont();
        if (cache == null) {
            // A label without lineBuffer is limited to one line, whatever lineCount holds.
            cache = Game.breakLines(GameScene.toJavaString(text), lineBuffer == null ? 1 : lineCount, width, system);
        }
        int lineHeight = system.getHeight();
        for (int line = firstLine; line < cache.length; line++) {
            int left = painter.originX + x;
            if (centred) {
                left += (width - system.stringWidth(cache[line])) / 2;
            }
            // Lines before firstLine are skipped, and firstLine is drawn at the label's top.
            font.drawString(cache[line], left, painter.originY + y + (line - firstLine) * lineHeight, painter.graphics);
        }
    }
}
