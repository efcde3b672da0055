package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A node with children. Its kind tells what it is (Game.kindParents): a plain group, a list whose
 * children are items, an item of a list, or a scene. A list keeps its highlighted item in frame; an
 * item keeps its action, and checked (enabled) and toggled (on) for the option icons; it is drawn
 * on a bar that shows its highlight.
 */
public class Container extends Node {
    public boolean initialized;
    public byte kind;
    public boolean highlighted;
    public boolean checked = true;
    public boolean toggled;
    public byte id;
    public byte action;
    public byte itemCount;
    public byte frame;
    public short scrollX;
    public short scrollY;
    public Node firstChild;
    public Node lastChild;

    public Container(int kind) {
        this.kind = (byte) kind;
    }

    public void update(int time, int delta) {}

    /**
     * Children are painted inside this node's bounds (when it has a size), shifted by its scroll.
     */
    public void paint(Painter painter) {
        short originX = painter.originX;
        short originY = painter.originY;
        short clipX = painter.clipX;
        short clipY = painter.clipY;
        short clipWidth = painter.clipWidth;
        short clipHeight = painter.clipHeight;
        int left = originX + x;
        int top = originY + y;
        if (width > 0 && height > 0) {
            int right = Math.min(clipX + clipWidth, left + width);
            int bottom = Math.min(clipY + clipHeight, top + height);
            painter.clipX = (short) Math.max(clipX, left);
            painter.clipY = (short) Math.max(clipY, top);
            painter.clipWidth = (short) Math.max(0, right - painter.clipX);
            painter.clipHeight = (short) Math.max(0, bottom - painter.clipY);
        }
        if (painter.clipWidth > 0 && painter.clipHeight > 0) {
            Graphics graphics = painter.graphics;
            graphics.setClip(painter.clipX, painter.clipY, painter.clipWidth, painter.clipHeight);
            if (kind == 2) {
                // an item stands on a bar, a lighter one while highlighted
                graphics.setColor(highlighted ? 0x3870b0 : 0x1c3c50);
                graphics.fillRect(left, top, width, height);
            }
            painter.originX = (short) (left - scrollX);
            painter.originY = (short) (top - scrollY);
            GameScene.paintChildren(painter, this);
        }
        painter.originX = originX;
        painter.originY = originY;
        painter.clipX = clipX;
        painter.clipY = clipY;
        painter.clipWidth = clipWidth;
        painter.clipHeight = clipHeight;
        painter.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
