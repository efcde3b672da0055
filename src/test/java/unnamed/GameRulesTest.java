/*
 * Tests the rules on boards built off screen: scoring with premium cells, cross words and the
 * full-rack bonus, refusals of unknown words and badly laid tiles, the first-move and joining
 * rules, the bag's letter counts and the end-of-game rack transfer. The last test instead finishes
 * a game through keys in the running scene.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    /**
     * Each call starts with GameScene.clearTiles(false, board) and then lays the word as the
     * move's tiles, so one board can score several moves in turn; -1 means the move was refused.
     */
    private static int score(String word, int column, int row, boolean across, Game board) {
        GameScene.clearTiles(false, board);
        Phone.place(word, column, row, across, board.tiles);
        return Game.scoreMove(board, true);
    }

    @Test
    public void aMoveScoresItsLettersPremiumsCrossWordsAndTheFullRackBonus() {
        Game board = Phone.newGame(0).board;
        // The letter values sum to 30 and are doubled to 60; with all seven tiles, "example" gives
        // 19 doubled plus the 50 bonus, 88.
        assertEquals((20 + 1 + 1 + 3 + 5) * 2, score("quick", 3, 7, true, board));
        assertEquals((1 + 8 + 2 + 3 + 3 + 1 + 1) * 2 + 50, score("example", 1, 7, true, board));
        Phone.put("quick", 3, 7, true, board);
        assertEquals(5 + 0 + 1, score("It", 7, 8, false, board));
        board = Phone.newGame(0).board;
        Phone.put("at", 7, 7, true, board);
        // "mo" under "at" also forms "am" and "to"; the o's cell doubles its letter in both words
        // through it, so 5 + 4 + 3 = 12.
        assertEquals((3 + 1 * 2) + (1 + 3) + (1 + 1 * 2), score("mo", 7, 8, true, board));
    }

    @Test
    public void wordsNotInTheListAreRefused() {
        Game board = Phone.newGame(0).board;
        assertEquals(-1, score("qzx", 7, 7, true, board));
        Phone.put("quick", 3, 7, true, board);
        assertEquals(-1, score("s", 8, 7, true, board));
        // Laid under c and k, "zq" also forms the cross words "cz" and "kq".
        assertEquals(-1, score("zq", 6, 8, true, board));
    }

    @Test
    public void tilesStandInOneLineWithoutGapsOnFreeCells() {
        Game board = Phone.newGame(0).board;
        Phone.place("at", 7, 7, true, board.tiles);
        // Moving the second tile to row 8 breaks the single line; moving it to column 9 leaves
        // column 8 empty between the tiles.
        board.tiles[1].row = 8;
        assertEquals(-1, Game.scoreMove(board, true));
        board.tiles[1].row = 7;
        board.tiles[1].column = 9;
        assertEquals(-1, Game.scoreMove(board, true));
        Phone.put("quick", 3, 7, true, board);
        assertEquals(-1, score("at", 7, 7, false, board));
    }

    @Test
    public void theFirstMoveCoversTheCentreAndLaterMovesJoinTheBoard() {
        Game board = Phone.newGame(0).board;
        assertEquals(-1, score("cat", 0, 0, true, board));
        assertEquals(10, score("cat", 7, 5, false, board));
        Phone.put("cat", 7, 5, false, board);
        assertEquals(-1, score("dog", 0, 0, true, board));
        // "dog" at (8,8) only touches the t diagonally, and "tog" would lay a tile on the t's
        // cell.
        assertTrue(score("dog", 8, 8, false, board) < 0 && score("tog", 7, 7, true, board) < 0);
        assertEquals(1 + 1 + 2, score("og", 8, 7, true, board));
    }

    @Test
    public void drawingEmptiesTheBagByItsLetterCounts() {
        Game bag = Phone.newGame(0).bag;
        byte[] counts = bag.letterCounts.clone();
        byte[] drawn = new byte[27];
        assertEquals(100, Game.bagSize(bag));
        for (int tile = 0; tile < 100; tile++) {
            byte letter = GameScene.drawFromBag(bag);
            // Blank tiles carry bit 0x40 and are tallied in slot 26, after the 26 letters.
            drawn[(letter & 0x40) != 0 ? 26 : letter]++;
        }
        assertTrue(Game.isBagEmpty(bag));
        assertArrayEquals(counts, drawn);
    }

    @Test
    public void theEndMovesTheRacksValuesToThePlayerWhoWentOut() {
        Context ctx = Phone.ctx;
        Game game = Phone.newGame(0);
        game.players[0].score = 50;
        game.players[1].score = 30;
        Phone.setRack("qz", game.players[1]);
        ctx.game = game;
        GameScene scene = new GameScene(ctx, 13, 21, 5);
        // Player 1's q and z, worth 20, move from 30 to player 0's 50, while shownScores keep the
        // earlier totals and 70 becomes the best score under the default name.
        Game.finishRound(scene);
        assertEquals(70, game.players[0].score);
        assertEquals(10, game.players[1].score);
        assertArrayEquals(new int[] {50, 30}, game.shownScores);
        assertEquals(70, ctx.bestScores[0]);
        assertEquals("PLAYER 1", Phone.text(ctx.entryNames[0]));
    }

    @Test
    public void aFinishedGameTalliesTheRacksAndShowsTheResult() {
        Game game = Phone.play(0);
        Phone.waitFor(() -> game.phase == 6);
        synchronized (Game.host) {
            java.util.Arrays.fill(game.bag.letterCounts, (byte) 0);
            Phone.setRack("cat", game.players[0]);
            Phone.setRack("zz", game.players[1]);
        }
        Phone.keys('1', Phone.FIRE, '1', Phone.FIRE, '1', Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE);
        Phone.waitFor(() -> game.tip == 3);
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> game.tip == 17);
        // 10 for the move plus the 20 of player 1's left-over z's; player 1 loses the same 20.
        assertEquals(10 + 20, game.players[0].score);
        assertEquals(-20, game.players[1].score);
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> game.phase == 12);
        assertEquals(10, game.shownScores[0]);
        Phone.waitFor(() -> game.tip == 18);
        assertArrayEquals(new int[] {30, -20}, game.shownScores);
        assertEquals("The winner: PLAYER 1", Phone.text(Phone.ctx.scene.messageLabel));
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> Phone.ctx.scene.variant == 4);
    }
}
