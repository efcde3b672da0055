/*
 * Tests the phone player's move search on a started game. The turn helper sets the level and rack,
 * starts the search with event 21, and ticks a clock holding only that player until the search
 * ends. The tests then check the move's score and the changes to the board, rack and bag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComputerTest {
    @BeforeClass
    public static void start() {
        // Starts the game once for the whole class, so every test shares the same context.
        Phone.start(true);
    }

    /** The phone's turn at a level: its wait starts the search, the search runs frame by frame. */
    private static Game turn(String rack, int level, Game game) {
        Phone.ctx.levelChoice = (byte) level;
        Game player = game.players[1];
        Phone.setRack(rack, player);
        Vector clock = new Vector();
        clock.addElement(player);
        // Event 21 must put the player in state 6 and start the search; the second event 21 after
        // the search finishes the turn.
        Game.playerEvent(21, player);
        assertEquals(6, player.state);
        int frames = 0;
        while (player.searching) {
            Game.tick(0, 40, clock);
            frames++;
        }
        // Each tick covers 40 ms, so the search must take more than 10 frames rather than ending
        // in one.
        assertTrue(frames > 10);
        Game.playerEvent(21, player);
        return player;
    }

    @Test
    public void theStrongestLevelFindsTheBestMove() {
        Game game = Phone.newGame(1);
        Game player = turn("quickqq", 2, game);
        assertEquals(2, player.state);
        assertEquals(60, player.moveScore);
        assertEquals(5, Game.tileCount(game.board));
        assertEquals(60, Game.scoreMove(game.board, true));
        // Placing "quick" leaves "qq" on the rack, which fits the five tiles on the board.
        assertEquals("qq", Phone.rack(player));
        // Event 22 moves the player to state 4 and adds the 60 points to the score.
        Game.playerEvent(22, player);
        assertEquals(4, player.state);
        assertEquals(60, player.score);
    }

    @Test
    public void weakerLevelsTakeLowerMoves() {
        Game easy = Phone.newGame(1);
        int low = turn("quickqq", 0, easy).moveScore;
        Game normal = Phone.newGame(1);
        int middle = turn("quickqq", 1, normal).moveScore;
        // Level 0 must score from 1 to 10 points and level 1 from 11 to 20.
        assertTrue(low > 0 && low <= 10);
        assertTrue(middle > 10 && middle <= 20);
        assertEquals(middle, Game.scoreMove(normal.board, true));
    }

    @Test
    public void withNoMoveItExchangesOrPasses() {
        Game game = Phone.newGame(1);
        Game player = turn("qqqqqqq", 2, game);
        assertEquals(8, player.state);
        assertNotEquals("qqqqqqq", Phone.rack(player));
        // After the exchange the bag's size is 100.
        assertEquals(100, Game.bagSize(game.bag));
        java.util.Arrays.fill(game.bag.letterCounts, (byte) 0);
        // Leaves only three tiles in the bag; with that few, the rack stays unchanged and the
        // board stays empty, so the turn is a pass.
        game.bag.letterCounts[0] = 3;
        player.state = 0;
        player = turn("qqqqqqq", 2, game);
        assertEquals(8, player.state);
        assertEquals("qqqqqqq", Phone.rack(player));
        assertEquals(0, Game.tileCount(game.board));
    }
}
