package unnamed;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet (WordTiles.jad) in MicroEmulator's headless phone, RMS in memory, in
 * the tests' own class loader, and drives it with keys.
 */
final class Phone {
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = -9996, SOFT_LEFT = -9997, SOFT_RIGHT = 9998;
    static final List<Integer> scenesSeen = new ArrayList<>();
    static Context ctx;

    /** Starts the phone and waits for the main menu; with skip, keys cut the splashes short. */
    static Context start(boolean skip) {
        // GameScene.openChunk finds the packages through the class of System.out.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)) {});
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet", "--propertiesjad", "WordTiles.jad"});
        waitFor(() -> {
            GameScene scene = Game.host == null ? null : Game.host.context.scene;
            if (scene != null && (scenesSeen.isEmpty() || scenesSeen.get(scenesSeen.size() - 1) != scene.variant)) {
                scenesSeen.add(scene.variant);
            }
            if (skip && scene != null && scene.content != null && scene.sceneType == 3) {
                key(FIRE);
            }
            return scene != null && scene.variant == 4 && scene.content != null && !Game.host.context.busy;
        });
        ctx = Game.host.context;
        return ctx;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            synchronized (Phone.class) {
                if (Game.host != null) {
                    synchronized (Game.host) {
                        if (condition.getAsBoolean()) {
                            return;
                        }
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                Game game = ctx == null ? null : ctx.game;
                GameScene scene = ctx == null ? null : ctx.scene;
                throw new AssertionError("timed out in scene " + (scene == null ? -1 : scene.variant)
                        + (game == null || game.players == null ? "" : ", phase " + game.phase + " turn " + game.turn + " status " + game.status
                        + " tip " + game.tip + " states " + game.players[0].state + "/" + game.players[1].state));
            }
            sleep(20);
        }
    }

    static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
            sleep(120);
        }
    }

    static void key(int code) {
        synchronized (Game.host) {
            GameScene.keyPressed(code, null);
        }
    }

    /** Opens scene number and waits until it is built. */
    static GameScene show(int number) {
        GameScene scene;
        synchronized (Game.host) {
            Game.switchScene(number, ctx);
            scene = ctx.scene;
        }
        waitFor(() -> scene.content != null && !ctx.busy);
        return scene;
    }

    static String text(Object label) {
        return GameScene.toJavaString(label instanceof Label ? ((Label) label).text : (Text) label);
    }

    /** A game of the mode, as the menu starts it, not shown. */
    static Game newGame(int mode) {
        Game game = new Game();
        game.playerMode = (byte) mode;
        Game.resetGame(game);
        game.charMap = (byte[]) Game.loadAsset(4, Game.openResource(3, true, ctx));
        return game;
    }

    /** Letters (a to z; A to Z a blank showing that letter) in the tiles from a cell on. */
    static void place(String word, int column, int row, boolean across, Tile[] tiles) {
        for (int index = 0; index < word.length(); index++) {
            char c = word.charAt(index);
            tiles[index].letter = c < 'a' ? Game.markBlank((byte) (c - 'A'), true) : (byte) (c - 'a');
            tiles[index].column = across ? column + index : column;
            tiles[index].row = (byte) (across ? row : row + index);
        }
    }

    /** A word already on the board. */
    static void put(String word, int column, int row, boolean across, Game board) {
        for (int index = 0; index < word.length(); index++) {
            board.grid[(across ? row : row + index) * 15 + (across ? column + index : column)] = (byte) (word.charAt(index) - 'a');
        }
    }

    static String rack(Game player) {
        StringBuilder letters = new StringBuilder();
        for (Tile tile : player.tiles) {
            letters.append(tile.letter == 32 ? "" : (tile.letter & 0x40) != 0 ? "?" : String.valueOf((char) ('a' + tile.letter)));
        }
        return letters.toString();
    }

    /** The rack holds these letters (? a blank), packed from the first slot. */
    static void setRack(String letters, Game player) {
        for (int index = 0; index < 7; index++) {
            char c = index < letters.length() ? letters.charAt(index) : ' ';
            player.tiles[index].letter = c == ' ' ? 32 : c == '?' ? Game.markBlank((byte) 26, true) : (byte) (c - 'a');
        }
    }

    /** Starts a game of the menu's item (0 two players ... 3 tutorial), through its setup. */
    static Game play(int item) {
        show(4);
        for (int down = 0; down < item; down++) {
            keys(DOWN);
        }
        keys(FIRE);
        if (item < 3) {
            waitFor(() -> ctx.scene.variant == 18 + item && ctx.scene.content != null);
            keys(SOFT_LEFT);
        }
        waitFor(() -> ctx.scene.sceneType == 5 && ctx.scene.content != null);
        return ctx.game;
    }
}
