package unnamed;

/**
 * A letter tile of a rack, of the board or in flight, or a sprite of the game screen. Its place
 * is kept in thousandths of a pixel (fixedX, fixedY) while it moves towards position at speedX and
 * speedY pixels a second, changing by accelX and accelY pixels a second squared.
 */
public final class Tile extends Node {
    public byte letter = 32;
    public int column;
    public byte row;
    public boolean raised;
    public boolean pinned;
    public boolean highlighted;
    public short[] position = new short[2];
    public int fixedX;
    public int fixedY;
    public short speedX;
    public short speedY;
    public short accelX;
    public short accelY;
    public byte layer;
    public SpriteSheet sheet;

    public Tile(Container parent, SpriteSheet sheet, int layer) {
        this.sheet = sheet;
        this.layer = (byte) layer;
        width = GameScene.frameWidth(0, sheet);
        height = Game.frameHeight(0, sheet);
        GameScene.attach(parent, this);
    }

    public Tile(Container parent, SpriteSheet sheet, short[] tint, int layer) {
        this(parent, Game.tintSheet(tint, sheet), layer);
    }

    public Tile(byte letter, int column, int row) {
        GameScene.initTile(letter, this);
        this.column = column;
        this.row = (byte) row;
        width = 17;
        height = 17;
    }

    /**
     * Moves the tile on by delta milliseconds; on each axis a tile that reaches or passes its
     * position stops there.
     */
    public void update(int time, int delta) {
        int targetX = position[0] * 1000;
        int targetY = position[1] * 1000;
        int newX = fixedX + speedX * delta + accelX * delta * delta / 2000;
        int newY = fixedY + speedY * delta + accelY * delta * delta / 2000;
        speedX = (short) (speedX + accelX * delta / 1000);
        speedY = (short) (speedY + accelY * delta / 1000);
        if ((long) (fixedX - targetX) * (newX - targetX) <= 0) {
            newX = targetX;
            speedX = 0;
            accelX = 0;
        }
        if ((long) (fixedY - targetY) * (newY - targetY) <= 0) {
            newY = targetY;
            speedY = 0;
            accelY = 0;
        }
        fixedX = newX;
        fixedY = newY;
        GameScene.moveTo((short) (fixedX / 1000), (short) (fixedY / 1000), this);
    }

    public void paint(Painter painter) {
        if (letter != 32) {
            Game.drawLetter(painter, letter, x, (short) (raised ? y - 3 : y), width > 12);
            if (highlighted) {
                painter.graphics.setColor(0xd02020);
                painter.graphics.drawRect(painter.originX + x, painter.originY + y - (raised ? 3 : 0), width - 1, height - 1);
            }
        } else if (sheet != null) {
            GameScene.drawFrame(0, painter, x, y, sheet);
        }
    }
}
