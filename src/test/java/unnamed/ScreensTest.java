/*
 * Tests the menu's screens through keys and Phone.show: the about screen's version check against
 * the JAD, options kept in the store, the high-score table, a mode's setup leading into the game,
 * and the more-games page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;

public class ScreensTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    @Test
    public void aboutChecksTheVersionAgainstTheJad() throws Exception {
        GameScene about = Phone.show(8);
        assertEquals("1.16.60", Phone.text(Game.loadAsset(4, about.resources)));
        // Reaches the emulator's parsed JAD by reflection to change MIDlet-Version, then puts it
        // back before asserting so later tests see the original value.
        Field instance = Common.class.getDeclaredField("instance");
        Field jad = Common.class.getDeclaredField("jad");
        instance.setAccessible(true);
        jad.setAccessible(true);
        Attributes properties = ((java.util.jar.Manifest) jad.get(instance.get(null))).getMainAttributes();
        properties.putValue("MIDlet-Version", "1.16.61");
        about = Phone.show(8);
        properties.putValue("MIDlet-Version", "1.16.60");
        // With the JAD's version no longer equal to the shown one, the about screen appends
        // "-Error".
        assertEquals("1.16.60-Error", Phone.text(Game.loadAsset(4, about.resources)));
    }

    @Test
    public void optionsChangeAndAreKeptWhenLeft() {
        Context ctx = Phone.ctx;
        GameScene options = Phone.show(5);
        // Fire, then down and right, leave both sound and vibration at 0, with the second item's
        // label at frame 3.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        assertEquals(0, ctx.soundSetting);
        assertEquals(0, ctx.vibrationSetting);
        assertTrue(GameScene.isOptionOff(0, options));
        assertEquals(3, ((Label) Game.childAt(0, Game.itemAt(1, (Container) options.menu))).frame);
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> ctx.scene.variant == 4 && ctx.scene.content != null);
        ctx.soundSetting = 1;
        ctx.vibrationSetting = 1;
        // Setting both to 1 and reading slot 0 again shows the off values were written when the
        // screen was left; hints read back as 1.
        Game.prepareGame(0, ctx);
        assertEquals(0, ctx.soundSetting);
        assertEquals(0, ctx.vibrationSetting);
        assertEquals(1, ctx.hintSetting);
    }

    @Test
    public void highScoresShowTheBestGames() {
        Context ctx = Phone.ctx;
        ctx.bestScores[0] = 321;
        ctx.bestScores[1] = 14;
        ctx.entryNames[0] = Game.text("ANNA");
        GameScene scores = Phone.show(6);
        // The scene's assets 7, 10, 12 and 13 hold a rank and the score texts, an entry with a
        // name as "321 (ANNA)" and an empty one as "0 ()".
        assertEquals("1", Phone.text(Game.loadAsset(7, scores.resources)));
        assertEquals("321 (ANNA)", Phone.text(Game.loadAsset(10, scores.resources)));
        assertEquals("14", Phone.text(Game.loadAsset(13, scores.resources)));
        assertEquals("0 ()", Phone.text(Game.loadAsset(12, scores.resources)));
    }

    @Test
    public void aModeLeadsToItsSetupAndTheSetupToTheGame() {
        Context ctx = Phone.ctx;
        Phone.show(4);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> ctx.scene.variant == 20 && ctx.scene.content != null);
        GameScene setup = ctx.scene;
        assertEquals(2, ctx.game.playerMode);
        // Solo mode 2 hides the second player's panel; two presses of right leave levelChoice at
        // 2.
        assertFalse(setup.secondaryPanel.checked || setup.secondaryPanel.visible);
        assertEquals("Solo", Phone.text(Game.loadAsset(6, setup.resources)));
        Phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, ctx.levelChoice);
        Phone.keys(Phone.SOFT_LEFT);
        Phone.waitFor(() -> ctx.scene.sceneType == 5 && ctx.scene.content != null);
    }

    @Test
    public void moreGamesShowsItsPage() {
        Phone.show(4);
        // Eight downs move from the first item to the ninth, the more-games entry.
        for (int item = 0; item < 8; item++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> Phone.ctx.scene.variant == 10 && Phone.ctx.scene.content != null);
        GameScene page = Phone.ctx.scene;
        assertEquals("More games", Phone.text(Game.loadAsset(4, page.resources)));
        assertFalse(page.rightButton.checked);
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> Phone.ctx.scene.variant == 4 && Phone.ctx.scene.content != null);
    }
}
