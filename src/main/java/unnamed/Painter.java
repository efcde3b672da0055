package unnamed;

/**
 * The surface that the scene tree paints on, with the clip rectangle (in screen coordinates) of
 * the node being painted.
 */
public class Painter extends Surface {
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
}
