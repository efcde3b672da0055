/*
 * Checks that the right soft key opens a scene of type 9 asking "Leave the game?", and that fire
 * then waits for ctx.resumed and leaves no scene and no first child.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    @Test
    public void exitAsksThenEndsTheApplication() {
        Context ctx = Phone.ctx;
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> ctx.scene.sceneType == 9 && ctx.scene.content != null);
        assertEquals("Leave the game?", Phone.text(Game.loadAsset(7, ctx.scene.resources)));
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> ctx.resumed);
        assertTrue(ctx.scene == null && ctx.firstChild == null);
    }
}
