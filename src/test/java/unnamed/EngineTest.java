/*
 * Tests the engine on a started game: events travelling up the scene tree, moving the menu
 * highlight, a dialog opening over its scene and closing back to it, and reading assets from
 * packages. Every test shares the context that start() creates, and some drive it with simulated
 * keys through Phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    @Test
    public void anEventGoesUpTheParentsUntilOneTakesIt() {
        final Node[] taken = new Node[1];
        Container top = new Container(0) {
            public boolean handleCommand(Node source, int command, int arg) {
                taken[0] = source;
                // Only the top node handles the command, so the dispatch has to pass through list
                // and item before anything takes it.
                return command == -125;
            }
        };
        Container list = new Container(1);
        Container item = new Container(2);
        GameScene.attach(top, list);
        GameScene.attach(list, item);
        GameScene.dispatch(item, -125, 0, item);
        // The source given to dispatch reaches the handler unchanged, even though the event climbs
        // through two parents.
        assertSame(item, taken[0]);
        assertSame(list, item.parent);
        assertEquals(1, GameScene.childCount(list));
    }

    @Test
    public void theHighlightSkipsItemsThatCannotBeChosen() {
        Context ctx = Phone.ctx;
        synchronized (Game.host) {
            // The menu's items are changed while holding the lock on Game.host, so the frame loop
            // cannot run in between.
            Game.setEnabled(false, Game.itemAt(1, (Container) ctx.scene.menu));
            Game.focus((Container) ctx.scene.menu);
        }
        Container menu = ctx.focus;
        assertEquals(0, menu.frame);
        Phone.keys(Phone.DOWN);
        // frame is the index of the highlighted item; from 0, DOWN skips the disabled item 1 and
        // lands on 2.
        assertEquals(2, menu.frame);
        assertTrue(Game.itemAt(2, menu).highlighted);
        assertFalse(Game.itemAt(0, menu).highlighted);
        Phone.keys(Phone.UP, Phone.UP);
        // From 2, the first UP skips item 1 and lands on 0, and the second UP leaves the highlight
        // at 0.
        assertEquals(0, menu.frame);
    }

    @Test
    public void aDialogOpensOverItsSceneAndClosesBackToIt() {
        GameScene menu = Phone.show(4);
        Phone.keys(Phone.SOFT_RIGHT);
        // The dialog loads over later frames, so the test waits for scene type 9 and its content
        // rather than checking at once.
        Phone.waitFor(() -> Phone.ctx.scene.sceneType == 9 && Phone.ctx.scene.content != null);
        GameScene dialog = Phone.ctx.scene;
        assertSame(menu, dialog.nextScene);
        // While the dialog shows, the scene under it has no content and is not on the clock.
        assertTrue(menu.content == null && !Phone.ctx.clock.contains(menu));
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.ctx.scene == menu && menu.content != null);
        assertFalse(Phone.ctx.clock.contains(dialog));
        assertSame(menu, Game.keyScene);
    }

    @Test
    public void aPackageReadsBackItsAssets() {
        Resource game = Game.openResource(13, false, Phone.ctx);
        // State 6 means every asset of package 13 has been read.
        assertEquals(6, game.state);
        assertEquals(6, ((Container) Game.loadAsset(9, game)).itemCount);
        assertEquals("Submit", Phone.text(Game.childAt(0, Game.itemAt(0, (Container) Game.loadAsset(9, game)))));
        SpriteSheet rack = (SpriteSheet) Game.loadAsset(46, game);
        assertEquals(126, rack.image.getWidth());
        assertEquals(10, ((Animation) Game.loadAsset(54, game)).keyTimes.length);
        assertEquals("The phone plays now.", Phone.text(Game.loadAsset(111, game)));
        byte[] words = (byte[]) Game.loadAsset(5, Game.openResource(3, true, Phone.ctx));
        // The word list in asset 5 of package 3 is larger than 65536 bytes, so it has to be
        // searched with int offsets.
        assertTrue(words.length > 65536);
        // Looks up the first 5 bytes of the array as a word; changing only its last letter makes
        // the lookup fail.
        assertTrue(Game.isWord("zebra".getBytes(), 5));
        assertFalse(Game.isWord("zebrq".getBytes(), 5));
    }
}
