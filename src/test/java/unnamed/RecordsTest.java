/*
 * Tests the record store round trips: a game written with applySetting(1) and read back with
 * prepareGame(1) into a fresh Game, the settings and best scores in slot 0, a slot that was never
 * written, and a game left through the menu that is offered again and resumed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    @Test
    public void aGameSavedAndLoadedIsTheSameGame() {
        Context ctx = Phone.ctx;
        Game game = Phone.newGame(0);
        Phone.put("quick", 3, 7, true, game.board);
        // Column 7 of row 8 holds a blank showing letter 8, so the grid comparison also checks
        // that the blank's marked form survives the store.
        game.board.grid[8 * 15 + 7] = Game.markBlank((byte) 8, true);
        Phone.setRack("ab?", game.players[0]);
        Phone.setRack("xyz", game.players[1]);
        game.bag.letterCounts[4] = 3;
        game.players[0].score = 41;
        game.players[1].score = 7;
        game.turn = 1;
        game.phase = 6;
        game.moveCount = 2;
        java.util.Arrays.fill(game.playerNames[0], (byte) 15);
        ctx.game = game;
        Game.applySetting(1, ctx);
        Game loaded = new Game();
        ctx.game = loaded;
        Game.prepareGame(1, ctx);
        assertTrue(Game.hasSavedGame(loaded));
        assertArrayEquals(game.board.grid, loaded.board.grid);
        assertArrayEquals(game.bag.letterCounts, loaded.bag.letterCounts);
        assertEquals("ab?", Phone.rack(loaded.players[0]));
        assertEquals("xyz", Phone.rack(loaded.players[1]));
        assertEquals(41, loaded.players[0].score);
        assertEquals(7, loaded.players[1].score);
        assertEquals(1, loaded.turn);
        // A game saved in phase 6 comes back in phase 8.
        assertEquals(8, loaded.phase);
        assertEquals(2, loaded.moveCount);
        // Player 2's name bytes were left as newGame made them and read as the default "PLAYER 2";
        // player 1's bytes of 15 read as sixteen P's.
        assertEquals("PLAYER 2", Phone.text(GameScene.readName(1, game)));
        assertArrayEquals(game.playerNames[1], loaded.playerNames[1]);
        assertArrayEquals(game.playerNames[0], loaded.playerNames[0]);
        assertEquals("PPPPPPPPPPPPPPPP", Phone.text(GameScene.readName(0, game)));
    }

    @Test
    public void settingsAndHighScoresSurviveAWriteAndARead() {
        Context ctx = Phone.ctx;
        ctx.hintSetting = 0;
        ctx.levelChoice = 2;
        ctx.bestScores[2] = 99;
        ctx.bestScores[3] = 12;
        ctx.entryNames[1] = Game.text("YOU");
        Game.applySetting(0, ctx);
        // Changing the values after the write lets the asserts prove that prepareGame(0) read them
        // back from the store.
        ctx.hintSetting = 1;
        ctx.levelChoice = 0;
        ctx.bestScores[2] = 0;
        ctx.entryNames[1] = new Text();
        Game.prepareGame(0, ctx);
        assertEquals(0, ctx.hintSetting);
        assertEquals(2, ctx.levelChoice);
        assertEquals(99, ctx.bestScores[2]);
        assertEquals(12, ctx.bestScores[3]);
        assertEquals("YOU", Phone.text(ctx.entryNames[1]));
    }

    @Test
    public void aMissingRecordReadsAsNoSavedGame() {
        Game game = Phone.ctx.game;
        // Nothing here writes slot 4, so reading it finds no saved game.
        Game.prepareGame(4, Phone.ctx);
        assertFalse(Game.hasSavedGame(game));
        assertFalse(GameScene.recordExists(Game.text("slot4")));
    }

    @Test
    public void aGameLeftInTheMiddleIsOfferedAgainAndResumed() {
        Context ctx = Phone.ctx;
        Game game = Phone.play(2);
        Phone.waitFor(() -> game.phase == 6);
        String rack = Phone.rack(game.players[0]);
        // Opens the in-game menu with the left soft key and picks its sixth item, which leads to
        // scene 16.
        Phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> ctx.scene.variant == 16 && ctx.scene.content != null);
        assertTrue(ctx.scene.leftButton.visible);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> ctx.scene.sceneType == 9 && ctx.scene.content != null);
        assertEquals("Go on with your game, or start a new one? It was kept when you left.", Phone.text(Game.loadAsset(7, ctx.scene.resources)));
        // Choosing to go on brings back the same rack and the solo mode 2 rather than a new deal.
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> ctx.scene.sceneType == 5 && ctx.scene.content != null && ctx.game.phase == 6);
        assertEquals(rack, Phone.rack(ctx.game.players[0]));
        assertEquals(2, ctx.game.playerMode);
    }
}
