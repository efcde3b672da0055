/*
 * Plays the tutorial from the menu: each step waits for its dialog, checks the shown score and
 * both board pointers, then sends keys; after step 6 the move is made, the pointers hide and
 * player 1 is not human.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    private static void step(int step, int shown, int... keys) {
        Game game = Phone.ctx.game;
        Phone.waitFor(() -> game.tutorialStep == step && Phone.ctx.scene.dialogNode.visible);
        assertEquals(shown, game.shownScores[0]);
        assertTrue(game.board.pointers[0].visible && game.board.pointers[1].visible);
        Phone.keys(keys);
    }

    @Test
    public void theStepsWaitForTheirMovesAndAddTheirPointsThenTheGameGoesOn() {
        Game game = Phone.play(3);
        Phone.waitFor(() -> game.tip == 29);
        assertEquals("sunetar", Phone.rack(game.players[0]));
        Phone.keys(Phone.FIRE);
        step(0, 0, Phone.RIGHT, Phone.LEFT);
        // Right then left leave the tutorial at step 0 with player 0 in state 7; only '1' moves it
        // on to step 1.
        Phone.sleep(300);
        assertEquals(0, game.tutorialStep);
        // the pointers are held by the board: the game scene's slot 15 stays empty
        assertNull(Phone.ctx.scene.sprites[15]);
        assertEquals(7, game.players[0].state);
        Phone.keys('1');
        step(1, 0, Phone.FIRE);
        step(2, 1, '1');
        step(3, 1, Phone.FIRE);
        step(4, 2, '1');
        step(5, 2, Phone.FIRE);
        step(6, 3, Phone.SOFT_LEFT, Phone.FIRE);
        Phone.waitFor(() -> game.turn == 1);
        assertFalse(game.board.pointers[0].visible || game.board.pointers[1].visible);
        assertEquals(6, game.players[0].score);
        assertEquals(6, game.shownScores[0]);
        // The centre cell holds letter 18, the rack's s, once the 6 points are scored.
        assertEquals(0x12, game.board.grid[7 * 15 + 7]);
        assertTrue(Game.isHuman(game.players[0]) && !Game.isHuman(game.players[1]));
    }
}
