package unnamed;

/**
 * A node of the scene tree: its bounds relative to the parent, its visibility and its place in
 * the parent's list of children. A plain node draws nothing and handles nothing.
 */
public class Node {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;
    public Container parent;
    public Node next;

    public void setAttached(boolean attached) {}

    public void layout() {}

    public void invalidate() {}

    /**
     * The node that takes the input when this one is made the root; a plain node takes it itself.
     */
    public Node resolveRoot() {
        return this;
    }

    public boolean handleEvent(Node source, int event, int arg) {
        return false;
    }

    public boolean handleCommand(Node source, int command, int arg) {
        return false;
    }

    public void paint(Painter painter) {}
}
