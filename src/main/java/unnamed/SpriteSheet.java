package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image and its frame table, 8 shorts a frame: source x and y, two unused, origin x and y,
 * width and height. The PNG parts are kept so that a tinted copy can be made.
 */
public final class SpriteSheet {
    public short width;
    public short height;
    public Image image;
    public short[] frames;
    public byte[] header;
    public byte[] palette;
}
