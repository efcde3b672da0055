package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something to draw on: the MIDP Graphics of the screen and the origin that node coordinates are
 * drawn from.
 */
public class Surface {
    public Graphics graphics;
    public short originX;
    public short originY;
}
