/*
 * Starts the phone without key presses to check the splash order 0, 1, 3, 4 into the main menu and
 * that music is loaded, then checks that fire ends splash 3 early and takes its intro animation
 * off the clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.start(false);
    }

    @Test
    public void theSplashesLeadToTheMainMenu() {
        assertEquals(Arrays.asList(0, 1, 3, 4), Phone.scenesSeen);
        GameScene menu = Phone.ctx.scene;
        assertEquals("Two players", Phone.text(Game.childAt(0, Game.itemAt(0, (Container) menu.menu))));
        assertTrue(Phone.ctx.sounds.musicResource != null);
    }

    @Test
    public void aKeyCutsASplashShort() {
        GameScene splash = Phone.show(3);
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> splash.counter == 2 && !splash.introAnim.finished);
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> Phone.ctx.scene.variant == 4);
        // Two seconds bounds the time from showing splash 3 to reaching the menu.
        assertTrue(System.currentTimeMillis() - shown < 2000);
        assertTrue(splash.introAnim.finished && !Phone.ctx.clock.contains(splash.introAnim));
    }
}
