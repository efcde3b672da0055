/*
 * Turns phone keys into the game's input and paints the scene tree for each repaint. Key presses
 * go through GameScene.keyPressed, while repeats and releases are mapped with GameScene.mapKey and
 * sent to Game.keyScene. Input and painting lock Game.host, the same lock the frame loop in
 * GameMIDlet.run holds while it ticks, so neither runs during a frame. Showing and hiding the
 * screen queue events 3 and 4, which the loop turns into a resume or a pause.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: it paints the scene tree and hands the keys on. The soft keys and the centre
 * key are given as the codes GameScene.mapKey knows, the arrows as their game actions.
 */
public final class KeyTarget extends Canvas {
    private final Painter painter = new Painter();

    public KeyTarget() {
        setFullScreenMode(true);
    }

    /**
     * The three codes are replaced before getGameAction sees them, because it would otherwise turn
     * them into game actions. Other negative codes become game actions, and codes of zero or
     * above, such as 53 for '5', pass unchanged.
     */
    private int keyCode(int keyCode) {
        switch (keyCode) {
            case -5:
                return -9996;
            case -6:
                return -9997;
            case -7:
                return 9998;
            default:
                break;
        }
        if (keyCode < 0) {
            return getGameAction(keyCode);
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        // Input that arrives while the context is busy is dropped, not queued.
        synchronized (Game.host) {
            if (!Game.host.context.busy) {
                GameScene.keyPressed(keyCode(keyCode), this);
            }
        }
        // Repaints at once rather than waiting for the next 40 ms frame of the loop.
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        sendKey(-122, keyCode);
    }

    protected void keyReleased(int keyCode) {
        sendKey(-121, keyCode);
    }

    private void sendKey(int event, int keyCode) {
        byte key = GameScene.mapKey(keyCode(keyCode));
        synchronized (Game.host) {
            GameScene scene = Game.keyScene;
            // A key that mapKey gives as 0 has no meaning for the scene and is not dispatched.
            if (key != 0 && scene != null && !Game.host.context.busy) {
                GameScene.dispatch(scene, event, key, scene);
            }
        }
    }

    protected void showNotify() {
        // Setting e first stops the loop from resuming on its own; it resumes only when neither e
        // nor k is set.
        Game.application.e = false;
        GameScene.queueEvent(-1, 3, Game.application);
    }

    protected void hideNotify() {
        Game.application.e = true;
        GameScene.queueEvent(-1, 4, Game.application);
    }

    protected void paint(Graphics graphics) {
        painter.graphics = graphics;
        painter.originX = 0;
        painter.originY = 0;
        painter.clipX = (short) graphics.getClipX();
        painter.clipY = (short) graphics.getClipY();
        painter.clipWidth = (short) graphics.getClipWidth();
        painter.clipHeight = (short) graphics.getClipHeight();
        // Fills the whole screen before the tree paints, so areas that no node covers show this
        // colour.
        graphics.setColor(0x103040);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        synchronized (Game.host) {
            Game.host.context.paint(painter);
        }
    }
}
