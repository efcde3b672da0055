/*
 * GameScene is a scene-graph container whose behaviour is chosen by sceneType. Type 8 is the board
 * view that paints the grid, bonus squares and letters. Type 5 runs the word-game play loop, and
 * the other types build menus, dialogs, lists and intro screens from a loaded resource. A scene is
 * built by a constructor, then receives event -118 (sent by pushScene) to open its resource and
 * register a clock timer; each update polls until the resource reaches state 6, builds the content
 * from it, and afterwards advances the per-type timers and state machines. Scenes form a stack
 * through nextScene, managed by pushScene, popScene and the -116 to -119 commands, and the static
 * helpers cover node trees and dispatch, zero-terminated byte texts, rack tiles and the bag,
 * sounds, record stores, byte streams and CRC-32.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScene extends Container {
    /**
     * Countdown in milliseconds for the end-of-game tally in update. It starts at 400 in the game
     * constructor and goes back to 400 each time a rack tile has been deducted, so tiles leave the
     * rack at that pace.
     */
    public int tallyTimer;
    public Container scorePanel;
    public Label infoLabel;
    public Container slidePanel;
    public Label[] scoreLabels;
    public int hintTimer;
    public int resourceId;
    public SpriteSheet markerSheet;
    /**
     * Selects the scene's role. Types 8 and 10 hand events and updates to Container, handleCommand
     * defers only for 8, and only 8 is painted through drawBoard instead of Container.paint.
     */
    public byte sceneType;
    public SpriteSheet hintSheet;
    /**
     * The single tile used to animate a draw from the bag. A letter of 32 marks it idle; update
     * hands it back to its owner once it holds a letter and has stopped moving, and teardown
     * returns it whenever it still holds a letter.
     */
    public Tile movingTile;
    /**
     * Per-shade colour at the far end of the row gradient; drawBoard blends it with the matching
     * baseColors row by row index, one RGB triple per shade.
     */
    public short[][] gridColors;
    public Container menuNode;
    public Node overlay;
    public Container bagNode;
    public SpriteSheet bonusSheet;
    public SpriteSheet tileX;
    public Container boardNode;
    public Node menu;
    public SpriteSheet centreSheet;
    public boolean exitRequested;
    public Container secondaryPanel;
    /**
     * Link to the scene beneath this one in the scene stack. pushScene with mode -2 sets it,
     * popScene and the -116 command follow it, and -117 clears it on every scene it unwinds.
     */
    public GameScene nextScene;
    public Container boardFrame;
    /**
     * Milliseconds accumulated by update: the intro scene switches once it reaches 2500, and the
     * variant 16 timer fires at 3000 and then starts over from 0.
     */
    public int elapsed;
    public Label leftLabel;
    /**
     * Frame counter for sequences that span several updates: the two-frame exit sequence and the
     * three-step end-of-turn sequence of phase 8, each setting it back to 0 when done.
     */
    public int step;
    /**
     * Milliseconds since the spinner frame last advanced; the frame steps and this resets once it
     * reaches 400.
     */
    public int blinkTimer;
    public SpriteSheet pieceSheet;
    public Label statusLabel;
    public SpriteSheet blankTile;
    public Font activeFont;
    public Container rackNode;
    public boolean singleButton;
    public Container spinnerNode;
    public Label rightLabel;
    public Container scoreNode;
    public SpriteSheet bagSheet;
    /**
     * Milliseconds since pendingTip was set or last acted on. After acting it is set to 350, so
     * with the 500 threshold the tip fires again after just over 150 ms while the game status
     * still allows it.
     */
    public int tipTimer;
    /**
     * Multi-purpose counter. Most constructors set it to 3; the intro scene counts its first
     * frames with it, the game scene uses it as the two-frame leave counter, and in the exit
     * sequence its value 0, 1 or 2 selects the action.
     */
    public int counter;
    public Container[] playerPanels;
    /**
     * Sub-kind of the scene; update and the loading step test specific values such as 0, 1, 3, 10,
     * 11, 16 and 18 to 20 to pick texts, panels and following scenes.
     */
    public int variant;
    public Animation introAnim;
    public Label titleLabel;
    public Animation waitAnim;
    public Container dialogNode;
    /**
     * Scratch colours recomputed for every board row from baseColors and gridColors, one RGB
     * triple per shade. Bonus values index it directly, so squareBonus results must lie in 0..4.
     */
    public short[][] tileColors;
    public Label turnLabel;
    /**
     * Set when the board view has been switched to its small layout by Game.setZoom(false), or by
     * the variant 16 timer; restoreView calls setZoom(true) and clears it.
     */
    public boolean zoomedOut;
    public Container backgroundNode;
    public Game game;
    public Container turnArrow;
    public Container tileLayer;
    /**
     * Start colours of the row gradient: index 0 for the plain background and indexes 1 to 4 for
     * the bonus values, each an RGB triple set in the board-view constructor.
     */
    public short[][] baseColors;
    public Label messageLabel;
    public Label promptLabel;
    public Container content;
    public Label rackLabel;
    public Text[][] letterTexts;
    public Container slider;
    public int slideTime;
    /**
     * In the board view this selects the 20-pixel grid over the 10-pixel one. In the game and
     * intro scenes the same field serves as a one-shot request flag that update consumes and
     * clears.
     */
    public boolean largeBoard;
    public GameScene boardScene;
    public Container pieceNode;
    /**
     * Tip or action number waiting to be acted on, with 0 meaning none; 17 follows its own
     * two-second rule in update instead of the 500 ms one.
     */
    public byte pendingTip;
    public Font inactiveFont;
    public Label scoreLabel;
    public Container rightButton;
    /**
     * Index of the message block in dialog resources, six consecutive assets per message. The game
     * scene reuses it as milliseconds elapsed while computer tiles drop onto the board, resetting
     * it to 0 at the start of a human turn.
     */
    public int messageIndex;
    public Label bagCountLabel;
    public Container leftButton;
    public Container footerNode;
    public SpriteSheet letterSheet;
    public Container recallButton;
    public Text[] tipTexts;
    public Context context;
    public Resource resources;
    /**
     * Sixteen tile slots filled while the game scene loads (slots 0 to 14 are used) and detached
     * and cleared on teardown.
     */
    public Tile[] sprites;
    public SpriteSheet iconSheet;

    /**
     * Paints only the cells that overlap the painter's clip. The clip rectangle is turned into a
     * cell range, then row backgrounds, grid lines, bonus squares and letters are drawn in that
     * order, and Container.paint draws the attached child nodes last so they sit on top of the
     * grid.
     */
    private void drawBoard(Painter painter) {
        // Clip corner in board-local pixels, found by removing the painter's translation from the
        // clip position.
        short left = (short) (painter.clipX - painter.originX);
        short top = (short) (painter.clipY - painter.originY);
        short clipWidth = painter.clipWidth;
        short clipHeight = painter.clipHeight;
        short[] firstCell = Game.copyPoint(Game.screenToCell(left, top, this));
        short firstCol = firstCell[0];
        short firstRow = firstCell[1];
        // The end indices are exclusive: one past the cell under the clip's far corner, so a clip
        // inside a single cell still covers that cell.
        short[] lastCell = Game.copyPoint(Game.screenToCell(left + clipWidth, top + clipHeight, this));
        int endCol = lastCell[0] + 1;
        int endRow = lastCell[1] + 1;
        Game board = context.game.board;
        short[] origin = Game.copyPoint(boardOrigin(this));
        short originX = origin[0];
        short originY = origin[1];
        short[] pitch = Game.copyPoint(cellPitch(this));
        // Filled squares are one pixel smaller than the pitch (9 of 10, or 19 of 20), leaving a
        // one-pixel gap between them for the grid lines.
        short[] sizeArr = makePoint((short) 9, (short) 9);
        if (largeBoard) {
            sizeArr[0] = 19;
            sizeArr[1] = 19;
        }
        short[] size = Game.copyPoint(sizeArr);
        short pitchX = pitch[0];
        short pitchY = pitch[1];
        short cellWidth = size[0];
        short cellHeight = size[1];
        // The large board gets a two-pixel black border on all four edges of its 305 by 305 area.
        if (largeBoard) {
            Game.fillRect((short) 0, (short) 0, (short) 2, (short) 305, 0, 0, 0, painter);
            Game.fillRect((short) 0, (short) 0, (short) 305, (short) 2, 0, 0, 0, painter);
            Game.fillRect((short) 303, (short) 0, (short) 2, (short) 305, 0, 0, 0, painter);
            Game.fillRect((short) 0, (short) 303, (short) 305, (short) 2, 0, 0, 0, painter);
        }
        // Row backgrounds span the whole board width, 149 or 299 pixels, even when the clip covers
        // only part of it.
        int rowWidth;
        if (largeBoard) {
            rowWidth = 299;
        } else {
            rowWidth = 149;
        }
        // row backgrounds
        for (int row = firstRow; row < endRow; row++) {
            // Each row's colour is interpolated between baseColors[0] and gridColors[0] by row
            // number, giving a vertical gradient; the result is written into tileColors[0] before
            // the fill uses it.
            short[] color = tileColors[0];
            Game.copyColor(Game.blendColor(baseColors[0], gridColors[0], row), color);
            Game.fillRect(originX, (short) (originY + row * pitchY), (short) rowWidth, cellHeight, tileColors[0][0], tileColors[0][1], tileColors[0][2], painter);
        }
        // Lines start one pixel up and left of the origin so they fall into the gaps between
        // filled squares: with origin 1 and pitch 10, line k lies at 10k.
        int lineX = originX - 1;
        int lineY = originY - 1;
        int lineWidth;
        if (largeBoard) {
            lineWidth = 301;
        } else {
            lineWidth = 151;
        }
        // When the clipped range reaches the last row (end 15), one more line is drawn to close
        // the bottom edge; 15 rows at pitch 10 after the 1-pixel origin give the 151-pixel board
        // size.
        int rowLines = endRow;
        if (endRow == 15) {
            rowLines = endRow + 1;
        }
        for (int row = firstRow; row < rowLines; row++) {
            Game.fillRect((short) lineX, (short) (lineY + row * pitchY), (short) lineWidth, (short) 1, 204, 234, 230, painter);
        }
        int lineHeight;
        if (largeBoard) {
            lineHeight = 301;
        } else {
            lineHeight = 151;
        }
        // Same closing-line rule for columns: a clip reaching column 15 adds the rightmost line.
        int colLines = endCol;
        if (endCol == 15) {
            colLines = endCol + 1;
        }
        for (int col = firstCol; col < colLines; col++) {
            Game.fillRect((short) (lineX + col * pitchX), (short) lineY, (short) 1, (short) lineHeight, 204, 234, 230, painter);
        }
        // bonus squares
        for (int row = firstRow; row < endRow; row++) {
            // Shades 1 to 4 get the same per-row interpolation as the background, so every bonus
            // colour follows the gradient too.
            for (int shade = 1; shade < 5; shade++) {
                short[] color = tileColors[shade];
                Game.copyColor(Game.blendColor(baseColors[shade], gridColors[shade], row), color);
            }
            for (int col = firstCol; col < endCol; col++) {
                int bonus = Game.squareBonus((short) col, (short) row, board);
                short[] position = Game.copyPoint(Game.cellToScreen(col, row, this));
                short cellX = position[0];
                short cellY = position[1];
                // Squares with bonus 0 keep only the row background painted earlier; other values
                // fill the square with the matching shade.
                if (bonus != 0) {
                    Game.fillRect(cellX, cellY, cellWidth, cellHeight, tileColors[bonus][0], tileColors[bonus][1], tileColors[bonus][2], painter);
                    if (largeBoard) {
                        // On the large board each bonus draws five bonusSheet frames starting at
                        // bonus*5. The centre cell (7,7) uses frames 25 to 29 instead.
                        int frameBase = bonus * 5;
                        if (col == 7 && row == 7) {
                            frameBase = 25;
                        }
                        for (int part = 0; part < 5; part++) {
                            drawFrame(frameBase + part, painter, (short) (cellX - 1), (short) (cellY - 1), bonusSheet);
                        }
                    } else if (col == 7 && row == 7 && Game.letterAt(col, row, board) == 32 && rackLetterAt(col, row, board) == 32) {
                        // On the small board the centre cell (7,7) shows the centreSheet image
                        // only while neither the board nor the rack has a letter on it, 32 being
                        // the empty value.
                        Game.drawImage(centreSheet, (short) (cellX + 1), (short) (cellY + 1), (short) 0, (short) 0, centreSheet.width, centreSheet.height, painter);
                    }
                }
            }
        }
        // letters
        int startCol;
        // Letters are drawn starting one column and one row before the clip, clamped at 0, so
        // cells just above and to the left of the clip are repainted as well.
        if ((startCol = firstCol - 1) < 0) {
            startCol = 0;
        }
        int row;
        if ((row = firstRow - 1) < 0) {
            row = 0;
        }
        for (; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                short[] position = Game.copyPoint(Game.cellToScreen(col, row, this));
                short cellX = position[0];
                short cellY = position[1];
                byte letter = Game.letterAt(col, row, board);
                // 32 marks an empty cell. The large board draws letters through Game.drawLetter;
                // the small one draws a blank tile and then the letter frame on top of it.
                if (letter != 32) {
                    if (largeBoard) {
                        Game.drawLetter(painter, letter, cellX, cellY, true);
                    } else if (letter != 32) {
                        Game.drawImage(blankTile, cellX, cellY, (short) 0, (short) 0, blankTile.width, blankTile.height, painter);
                        // On the small board the frame is letter & 0x3f, drawn from the letterSheet
                        // of the context's current scene rather than this board scene.
                        drawFrame((byte) (letter & 0x3f), painter, (short) (cellX + 1), (short) (cellY + 1), context.scene.letterSheet);
                    }
                }
            }
        }
        // Children attached to the board view, such as placed tiles, are painted after the grid so
        // they cover it.
        super.paint(painter);
    }

    /**
     * Handles the scene-stack commands for every type except the board view, which defers to
     * Container; dispatch reaches this only after handleEvent declines. -119 detaches the source
     * node, -118 prepares the scene, -117 unwinds the chain from the source down to this scene,
     * and -116 either passes on down the stack or removes this scene when it is the last one.
     * Unknown commands return false so dispatch keeps climbing.
     */
    public final boolean handleCommand(Node source, int command, int arg) {
        if (sceneType != 8) {
            boolean handled;
            switch (command) {
                case -119:
                    attach(null, source);
                    handled = true;
                    break;
                case -118:
                    Game.prepareScene(this);
                    handled = true;
                    break;
                case -117:
                    {
                        GameScene following;
                        // Each scene between source and this is unlinked and then sent -119 from
                        // the scene beneath it, whose handler detaches it; nextScene is read
                        // before it is cleared so the walk can continue.
                        for (GameScene scene = (GameScene) source; scene != this; scene = following) {
                            following = scene.nextScene;
                            scene.nextScene = null;
                            dispatch(scene, -119, -1, following);
                        }
                        handled = true;
                        break;
                    }
                case -116:
                    if (nextScene != null) {
                        // With a scene below, this one is detached and the same command is
                        // forwarded to the next scene down.
                        attach(null, this);
                        dispatch(source, command, arg, nextScene);
                    } else {
                        // At the bottom of the stack the current root scene is unwound down to
                        // this one, this scene becomes the root scene with transition 0, and
                        // popScene(-3) then finds no nextScene and detaches it.
                        Context root = Game.host.context;
                        dispatch(root.scene, -117, -1, this);
                        root.scene = this;
                        root.transition = 0;
                        popScene(-3);
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
        return super.handleCommand(source, command, arg);
    }

    /**
     * Routes input and lifecycle events for the non-board scenes. Selection events first refresh
     * the icons of option items; a second switch then handles focus (-127), activation (-125),
     * teardown (-123 from the scene itself with arg 0), key press and release (-122 and -121) and
     * the load request (-118). Types 8 and 10 defer to Container, and the returned flag tells
     * dispatch whether to stop climbing the parent chain.
     */
    public final boolean handleEvent(Node source, int event, int arg) {
        byte type = sceneType;
        if (type != 8 && type != 10) {
            // -123 only refreshes icons when arg is non-zero; with arg 0 it is the teardown
            // request handled further down.
            if ((event == -123 || event == -127 || event == -126 || event == -128 || event == -125) && (event != -123 || arg != 0)) {
                switch (sceneType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        updateOptionIcon(source);
                        break;
                    default:
                        // Kind-2 items with id 5 or 6 are shown only while checked and become the
                        // selection when checked; id 5 also restyles every label in its child list
                        // to match its own highlight state.
                        if (source instanceof Container && Game.isKind(((Container) source).kind, (byte) 2)) {
                            Container item = (Container) source;
                            boolean highlighted = item.highlighted;
                            boolean checked = item.checked;
                            switch (item.id) {
                                case 5:
                                    setVisible(checked, item);
                                    if (checked) {
                                        Game.selectItem(item, this);
                                        Container list = (Container) Game.childAt(1, item);
                                        for (int index = 0; index < list.itemCount; index++) {
                                            highlightLabel((Label) Game.childAt(0, Game.itemAt(index, list)), highlighted, this);
                                        }
                                    }
                                    break;
                                case 6:
                                    setVisible(checked, item);
                                    if (checked) {
                                        Game.selectItem(item, this);
                                    }
                                    break;
                                default:
                                    updateOptionIcon(source);
                                    break;
                            }
                        }
                        break;
                }
            }
            boolean handled = false;
            switch (event) {
                case -128:
                    handled = false;
                    break;
                case -127:
                    switch (sceneType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                            handled = false;
                            return handled;
                        default:
                            handled = false;
                            // When a kind-2 item becomes highlighted (setHighlight sends -127 with
                            // 1), focus moves into its first child if that child is a kind-1
                            // container.
                            if (arg == 1 && source instanceof Container && Game.isKind(((Container) source).kind, (byte) 2)) {
                                Node child = Game.childAt(0, (Container) source);
                                if (child instanceof Container && Game.isKind(((Container) child).kind, (byte) 1)) {
                                    Game.focus((Container) child);
                                    handled = true;
                                }
                            }
                            return handled;
                    }
                case -126:
                    handled = false;
                    break;
                case -125:
                    handled = false;
                    // Activation with arg 0 runs the item's action byte through Game.runAction,
                    // whose result becomes the handled flag.
                    if (source instanceof Container && Game.isKind(((Container) source).kind, (byte) 2) && arg == 0) {
                        handled = Game.runAction(((Container) source).action, this);
                    }
                    break;
                case -123:
                    // Teardown: only the scene's own -123 with arg 0 counts. Every branch removes
                    // the scene timer and closes the scene; the intro scene (3) first stops its
                    // animation and the game scene (5) does the longer cleanup below.
                    if (source == this && arg == 0) {
                        byte current = sceneType;
                        if (current != 3) {
                            if (current != 5) {
                                if (current != 0) {
                                    Game.removeSceneTimer(this, Game.host.context.clock);
                                    Game.closeScene(this);
                                } else {
                                    Game.removeSceneTimer(this, Game.host.context.clock);
                                    Game.closeScene(this);
                                }
                            } else {
                                // Game-scene teardown order: stop the wait animation, drop the
                                // current player's rack selection, refresh and resync, detach each
                                // non-null sprite, stop the player timer, then stop the flying
                                // tile and hand back its letter if it holds one, before detaching
                                // it and the board view.
                                Game game = this.game;
                                Game.removeAnimationTimer(waitAnim, Game.host.context.clock);
                                Game player = game.players[game.turn];
                                deselectRack(player);
                                Game.refreshPlayer(player);
                                Game.syncBoard(this);
                                Game.refreshScene(this);
                                for (int index = 0; index < 16; index++) {
                                    if (sprites[index] != null) {
                                        attach(null, sprites[index]);
                                    }
                                }
                                Game.removePlayerTimer(player, Game.host.context.clock);
                                if (movingTile != null) {
                                    Game.removeTileTimer(movingTile, Game.host.context.clock);
                                    if (movingTile.letter != 32) {
                                        Game.returnMovingTile(this);
                                    }
                                }
                                attach(null, movingTile);
                                attach(null, boardScene);
                                movingTile = null;
                                boardScene = null;
                                // The slots are cleared only after all detaching is done, so every
                                // sprite has already left the tree.
                                for (int index = 0; index < 16; index++) {
                                    sprites[index] = null;
                                }
                                Game.removeSceneTimer(this, Game.host.context.clock);
                                Game.closeScene(this);
                            }
                        } else {
                            if (introAnim != null) {
                                Game.removeAnimationTimer(introAnim, Game.host.context.clock);
                            }
                            Game.removeSceneTimer(this, Game.host.context.clock);
                            Game.closeScene(this);
                        }
                    }
                    handled = true;
                    break;
                case -122:
                    // Presses (-122) and releases (-121) go to Game.handleKey with the pressed
                    // flag set accordingly; keyPressed feeds presses through the same call.
                    handled = Game.handleKey((byte) arg, true, this);
                    break;
                case -121:
                    handled = Game.handleKey((byte) arg, false, this);
                    break;
                case -120:
                    // -120 is consumed without action, which stops it from climbing to the
                    // parents.
                    handled = true;
                    break;
                case -118:
                    // Load request sent by pushScene: the context is marked busy, this scene's
                    // resource is opened and the scene is registered with the clock, after which
                    // update polls until the resource reports state 6.
                    Game.setBusy(true, context);
                    resources = Game.openResource(resourceId, true, context);
                    Game.addSceneTimer(this, Game.host.context.clock);
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
        return super.handleEvent(source, event, arg);
    }

    /**
     * Per-tick driver for non-board scenes. While content is null the scene is still loading and
     * update waits for the resource to reach state 6 before building it. Afterwards the intro
     * scene (3) runs its timed switch, the game scene (5) runs the turn and phase state machine,
     * and other types except 0 run their exit sequence. Types 8 and 10 defer to Container.
     */
    public final void update(int time, int delta) {
        byte type = sceneType;
        if (type != 8 && type != 10) {
            int elapsedTime = delta;
            // A zero delta is raised to 1 so the accumulating timers still move forward on every
            // tick.
            if (delta == 0) {
                elapsedTime = 1;
            }
            if (content != null) {
                byte kind = sceneType;
                if (kind != 3) {
                    if (kind != 5) {
                        if (kind != 0) {
                            int ticks = elapsedTime;
                            if (elapsedTime == 0) {
                                ticks = 1;
                            }
                            Context context = this.context;
                            Game game = context.game;
                            // Variant 16 with the flag set plays sound 1 once after 3000 ms;
                            // setting zoomedOut stops this timer from firing again.
                            if (variant == 16 && largeBoard && !zoomedOut) {
                                elapsed += ticks;
                                if (elapsed >= 3000) {
                                    zoomedOut = true;
                                    elapsed = 0;
                                    Game.playSound(1, true, context.sounds);
                                }
                            }
                            // Exit sequence spread over two updates: the first only sets the busy
                            // state and returns, the second clears the request and acts on
                            // counter.
                            if (exitRequested) {
                                step++;
                                if (step == 1) {
                                    Game.setBusy(true, context);
                                    return;
                                }
                                if (step == 2) {
                                    exitRequested = false;
                                    step = 0;
                                    // counter 1 quits: the scene stack is popped, the root scene
                                    // is sent -116 once if the context was not yet resumed, and
                                    // the application exits.
                                    if (1 == counter) {
                                        popScene(0);
                                        Context root = Game.host.context;
                                        if (!root.resumed) {
                                            GameScene scene = root.scene;
                                            if (scene != null) {
                                                dispatch(scene, -116, -1, scene);
                                            }
                                            root.resumed = true;
                                        }
                                        Game.exitApp(Game.application);
                                        return;
                                    }
                                    // counter 0 applies setting 0, clears the busy state and runs
                                    // action 1.
                                    if (counter == 0) {
                                        Game.applySetting(0, context);
                                        Game.setBusy(false, context);
                                        Game.runAction(1, this);
                                        return;
                                    }
                                    // counter 2 starts play: the game is reset, its character map
                                    // is loaded from asset 4 of resource 3, the players are
                                    // prepared for the mode, and then either action 23 runs when a
                                    // saved game exists or scene 18 plus playerMode opens
                                    // (playerMode 1 gives scene 19).
                                    if (2 == counter) {
                                        Game.setBusy(false, context);
                                        game.inProgress = true;
                                        Game.resetGame(game);
                                        game.charMap = (byte[]) Game.loadAsset(4, Game.openResource(3, true, Game.host.context));
                                        Game.prepareGame(1 + game.playerMode, context);
                                        if (Game.hasSavedGame(game)) {
                                            Game.runAction(23, this);
                                            return;
                                        }
                                        Game.switchScene(18 + game.playerMode, context);
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        int ticks = elapsedTime;
                        if (elapsedTime == 0) {
                            ticks = 1;
                        }
                        Game game = this.game;
                        // The game timer runs only during phase 4 while the current player is in
                        // state 7, or during phase 6, and stays frozen while it holds -1.
                        if (game.phase == 4 && game.players[game.turn].state == 7 || game.phase == 6) {
                            if (game.timer != -1) {
                                game.timer += ticks;
                            }
                        }
                        int phase = game.phase;
                        Game player = game.players[game.turn];
                        int playerState = player.state;
                        boolean human = Game.isHuman(player);
                        // Here largeBoard is a two-frame request to leave the round. The first
                        // frame sets busy; the second clears the flag, applies settings and then
                        // either switches scene (4 once the phase is 13 or more, else 16) when
                        // exitRequested is set, or clears busy and finishes the round.
                        if (largeBoard) {
                            counter++;
                            if (counter == 1) {
                                Game.setBusy(true, this.context);
                                return;
                            }
                            if (counter == 2) {
                                largeBoard = false;
                                counter = 0;
                                // Setting 1 plus playerMode is applied only for modes other than
                                // 3, outside phase 15 and while the game is in progress; setting 0
                                // is applied in every case.
                                if (3 != game.playerMode && 15 != game.phase && game.inProgress) {
                                    Game.applySetting(1 + game.playerMode, this.context);
                                }
                                Game.applySetting(0, this.context);
                                if (exitRequested) {
                                    if (phase >= 13) {
                                        Game.switchScene(4, this.context);
                                        return;
                                    }
                                    Game.switchScene(16, this.context);
                                    return;
                                }
                                Game.setBusy(false, this.context);
                                Game.finishRound(this);
                                return;
                            }
                        } else {
                            // A pending tip is acted on after 500 ms according to the game status:
                            // 2 runs it as an action, 3 shows it as a tip, 5 focuses the player
                            // with that number, and any other status drops it. After acting,
                            // tipTimer becomes 350, so it repeats once it passes 500 again.
                            if (pendingTip != 0) {
                                tipTimer += ticks;
                                if (tipTimer > 500 && pendingTip != 17) {
                                    int status = game.status;
                                    if (status != 2 && status != 3 && status != 5) {
                                        tipTimer = 0;
                                        pendingTip = 0;
                                    } else {
                                        switch (status) {
                                            case 2:
                                                Game.runAction(pendingTip, this);
                                                break;
                                            case 3:
                                                Game.showTip(pendingTip, this);
                                                break;
                                            case 5:
                                                Game.focusPlayer(pendingTip, this);
                                                break;
                                            default:
                                                break;
                                        }
                                        tipTimer = 350;
                                    }
                                }
                                // Tip 17 in status 3 cancels the current player's placed tiles
                                // after 2000 ms unless isRackEmpty reports the board rack empty,
                                // then updates the recall button, clears the selection and plays
                                // sound level -1.
                                if (pendingTip == 17 && game.status == 3 && tipTimer > 2000 && !isRackEmpty(game.board)) {
                                    Game state = this.game;
                                    Game.cancelMove(state.players[state.turn]);
                                    updateRecallButton(this);
                                    Game.clearSelection(this);
                                    setSoundLevel(-1, this.context.sounds);
                                }
                            }
                            // Phase 8 ends a turn over three updates driven by step: step 0 shows
                            // the next player's score and marks the current one, step 1 waits
                            // while status is 1, and step 2 moves to phase 6 and either lets a
                            // non-human player act through event 21 or prepares the view for a
                            // human.
                            if (phase == 8) {
                                Game state = this.game;
                                Game owner = state.players[state.turn];
                                switch (step) {
                                    case 0:
                                        {
                                            // With one player (playerMode 2) nextPlayer returns 0,
                                            // so that player's own score is shown.
                                            int next = nextPlayer(state.turn, state);
                                            setScoreLabel(next, this.game.players[next].score, this);
                                            setVisible(false, recallButton);
                                            Game.markPlayer(state.turn, this);
                                            if (Game.isHuman(owner)) {
                                                state.status = 0;
                                            } else if (1 == state.playerMode && state.moveCount > 0) {
                                                Game.showTip(11, this);
                                            }
                                            step++;
                                            return;
                                        }
                                    case 1:
                                        if (state.status == 1) {
                                            return;
                                        }
                                        step++;
                                        return;
                                    case 2:
                                        setSoundLevel(11, this.context.sounds);
                                        if (1 == state.playerMode && state.moveCount > 0) {
                                            Game.focusPlayer(state.turn, this);
                                        }
                                        Game.setPhase(6, -666, state);
                                        if (!Game.isHuman(owner)) {
                                            restoreView(this);
                                            Game.playerEvent(21, owner);
                                            Game.postEvent(21, -666, this);
                                        } else {
                                            // For a human player a large board view is switched to
                                            // the small layout and zoomedOut records it, so
                                            // restoreView can switch back before the next computer
                                            // move.
                                            if (boardScene.largeBoard) {
                                                Game.setZoom(false, this);
                                                updateBagCount(this);
                                                zoomedOut = true;
                                            }
                                            Game.refreshScene(this);
                                            messageIndex = 0;
                                        }
                                        step = 0;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Phase 9: if the game is still in progress, largeBoard is raised with
                            // exitRequested cleared, so the two-frame leave sequence above ends in
                            // finishRound; otherwise the round finishes at once.
                            if (phase == 9) {
                                if (this.game.status != 1) {
                                    if (this.game.inProgress) {
                                        largeBoard = true;
                                        exitRequested = false;
                                        return;
                                    }
                                    Game.finishRound(this);
                                    return;
                                }
                            } else if (phase != 10 && phase != 11 && phase != 12) {
                                // Phase 13 announces the result once status is not 1: tip 18 by
                                // default, 20 in playerMode 2, and 19 when players 0 and 1 have
                                // equal scores.
                                if (13 == phase) {
                                    Game state = this.game;
                                    if (state.status != 1) {
                                        Game.markPlayer(2, this);
                                        int tip = 18;
                                        if (2 == state.playerMode) {
                                            tip = 20;
                                        } else {
                                            if (state.players[0].score == state.players[1].score) {
                                                tip = 19;
                                            }
                                        }
                                        Game.showTip(tip, this);
                                        return;
                                    }
                                } else if (phase != 2 && phase != 3) {
                                    // Phase 5: the board is resynced in playerMode 1 and a human
                                    // player's board tiles are reattached; then the phase is set
                                    // to 4, the bag counter is refreshed, and the phase is set
                                    // back to 5.
                                    if (phase == 5) {
                                        Game state = this.game;
                                        if (1 == state.playerMode) {
                                            Game.syncBoard(this);
                                        }
                                        if (Game.isHuman(state.players[state.turn])) {
                                            Game.refreshScene(this);
                                            attachBoardTiles(this);
                                        }
                                        Game.setPhase(4, -666, state);
                                        updateBagCount(this);
                                        Game.setPhase(5, -666, state);
                                        return;
                                    }
                                    // Phase 6 waits for an event from elsewhere and does nothing
                                    // per tick.
                                    if (phase == 6) {
                                        return;
                                    }
                                    // Phase 7 opens play: it shows the score labels for one player
                                    // in playerMode 2 or for two otherwise, then shows tip 29 when
                                    // player 0 has unplayed tiles, or else begins turn 0.
                                    if (phase == 7) {
                                        Game.syncBoard(this);
                                        Game.focusPlayer(0, this);
                                        Game.markPlayer(2, this);
                                        int index = 0;
                                        while (true) {
                                            int playerCount;
                                            if (2 == this.game.playerMode) {
                                                playerCount = 1;
                                            } else {
                                                playerCount = 2;
                                            }
                                            if (index >= playerCount) {
                                                break;
                                            }
                                            setScoreLabel(index, this.game.players[index].score, this);
                                            index++;
                                        }
                                        if (Game.unplayedCount(this.game.players[0]) > 0) {
                                            Game.showTip(29, this);
                                            return;
                                        }
                                        Game.beginTurn(0, this);
                                        return;
                                    }
                                    if (phase == 4) {
                                        // States 4 and 8 end the current player's move (handled in
                                        // the else branch); states 2, 7 and 6 are handled below.
                                        if (4 != playerState && 8 != playerState) {
                                            if (2 == playerState) {
                                                // A non-human player in state 2 lays its tiles one
                                                // by one onto the board, while a human's settled
                                                // tiles are moved into the board view instead.
                                                if (!human) {
                                                    int delay = ticks;
                                                    Game state = this.game;
                                                    if (!isRackEmpty(state.board)) {
                                                        if (messageIndex == 0) {
                                                            Game.markPlayer(state.turn, this);
                                                        }
                                                        messageIndex += delay;
                                                        Game board = state.board;
                                                        int count = Game.tileCount(board);
                                                        int index = 0;
                                                        int freeSlot;
                                                        while (true) {
                                                            // freeSlot becomes the first board tile not yet
                                                            // attached to any parent, or -1 when every tile
                                                            // already has one.
                                                            if (index >= count) {
                                                                freeSlot = -1;
                                                                break;
                                                            }
                                                            if (board.tiles[index].parent == null) {
                                                                freeSlot = index;
                                                                break;
                                                            }
                                                            index++;
                                                        }
                                                        // With every tile placed, event 22 is posted only
                                                        // once none of them is still moving; until then
                                                        // update keeps returning.
                                                        if (-1 == freeSlot) {
                                                            Game placed = state.board;
                                                            int placedCount = Game.tileCount(placed);
                                                            int placedIndex = 0;
                                                            int moving;
                                                            while (true) {
                                                                if (placedIndex >= placedCount) {
                                                                    moving = 0;
                                                                    break;
                                                                }
                                                                if (Game.isMoving(placed.tiles[placedIndex])) {
                                                                    moving = 1;
                                                                    break;
                                                                }
                                                                placedIndex++;
                                                            }
                                                            if (moving == 0) {
                                                                Game.playerEvent(22, state.players[state.turn]);
                                                                Game.postEvent(22, -666, this);
                                                                return;
                                                            }
                                                            return;
                                                        }
                                                        // tiles drop in one by one, every 300 ms
                                                        if (messageIndex / 300 >= freeSlot) {
                                                            // With messageIndex counting milliseconds, tile k
                                                            // drops once messageIndex reaches 300 times k, so
                                                            // tile 2 starts at 600 ms. It is attached to
                                                            // content, placed one tile height above the top edge
                                                            // at x equal to Game.random(0, 14) times 10, and
                                                            // moved to its cell position with duration 400.
                                                            Tile tile = state.board.tiles[freeSlot];
                                                            attach(content, tile);
                                                            Game.refreshTile(tile);
                                                            short[] target = Game.cellPosition(tile.column, tile.row, true, this);
                                                            Game.placeTile(makePoint((short) (Game.random((short) 0, (short) 14) * 10),
                                                                    (short) -tile.height), tile);
                                                            Game.moveTile(target, 716, 0, 400, tile);
                                                            return;
                                                        }
                                                        return;
                                                    }
                                                    // While the board rack is empty the spinner label
                                                    // advances one frame every 400 ms, wrapping at its
                                                    // frame count; sheets hold eight shorts per frame,
                                                    // hence the shift by 3.
                                                    blinkTimer += ticks;
                                                    if (blinkTimer >= 400) {
                                                        Label spinner = (Label) Game.childAt(1, spinnerNode);
                                                        showFrame((spinner.frame + 1) % (spinner.sheet.frames.length >> 3), spinner);
                                                        blinkTimer = 0;
                                                        return;
                                                    }
                                                } else {
                                                    int count = Game.tileCount(game.board);
                                                    for (int index = 0; index < count; index++) {
                                                        Tile tile = game.board.tiles[index];
                                                        // Only tiles still under content's first child that
                                                        // have stopped moving are handed to the board view,
                                                        // and they are redrawn if visible.
                                                        if (tile.parent == Game.childAt(0, content) && !Game.isMoving(tile)) {
                                                            attach(boardScene, tile);
                                                            if (isTileVisible(tile)) {
                                                                Game.refreshTile(tile);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (7 == playerState) {
                                                // State 7 runs the tutorial steps stored on the
                                                // board: each step shows a pointer between two
                                                // stored points with the timer parked at -1, the
                                                // timer starts at 0 once the dialog is visible, and
                                                // a finished step credits its points to the shown
                                                // score and advances. After the last step the dialog
                                                // hides and the turn begins.
                                                Game state = this.game;
                                                Game board = state.board;
                                                int tipIndex = state.tutorialStep;
                                                if (tipIndex >= Game.tutorialSteps(board)) {
                                                    setVisible(false, dialogNode);
                                                    Game.beginTurn(state.turn, this);
                                                    return;
                                                }
                                                if (!dialogNode.visible) {
                                                    short[] from = Game.copyPoint(board.pointerStart[tipIndex]);
                                                    short[] to = Game.copyPoint(board.pointerEnd[tipIndex]);
                                                    Game.showPointer(from[0], from[1], to[0], to[1], board.stepPoints[tipIndex], this);
                                                    state.timer = -1;
                                                    if (tipIndex == 0) {
                                                        Game.setWaiting(true, this);
                                                        return;
                                                    }
                                                } else if (!Game.isStepDone(state) && dialogNode.visible) {
                                                    if (state.timer == -1) {
                                                        state.timer = 0;
                                                        return;
                                                    }
                                                } else if (Game.isStepDone(state)) {
                                                    addAndRedraw(state.turn, board.stepPoints[tipIndex], this);
                                                    setVisible(false, dialogNode);
                                                    state.tutorialStep++;
                                                    state.timer = -1;
                                                    return;
                                                }
                                            } else if (6 == playerState && !isFinished(this.waitAnim)) {
                                                Game state = this.game;
                                                Game owner = state.players[state.turn];
                                                hintTimer += ticks;
                                                if (hintTimer > 2000) {
                                                    Animation anim = this.waitAnim;
                                                    anim.frame = 0;
                                                    anim.finished = true;
                                                    hintTimer = 0;
                                                    setVisible(false, dialogNode);
                                                    Game.playerEvent(21, owner);
                                                    Game.postEvent(21, -666, this);
                                                    return;
                                                }
                                            }
                                        } else {
                                            // A non-human player in state 4 begins the same turn
                                            // again; in state 8 play moves to phase 8.
                                            if (!human) {
                                                if (4 == playerState) {
                                                    Game.beginTurn(game.turn, this);
                                                    return;
                                                }
                                                Game.setPhase(8, -666, game);
                                                return;
                                            }
                                            // A human player's move is handled only when status is
                                            // not 1: state 4 commits the move, refreshes the bag
                                            // counter and shows tip 3, while state 8 shows tip 2.
                                            if (1 != game.status) {
                                                Game.setWaiting(true, this);
                                                if (4 == playerState) {
                                                    Game.commitMove(player);
                                                    updateBagCount(this);
                                                    Game.showTip(3, this);
                                                    return;
                                                }
                                                Game.showTip(2, this);
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    Game state = this.game;
                                    // Phases 2 and 3 are draws for players 0 and 1, since the
                                    // drawer index is the phase minus 2.
                                    int drawer = state.phase - 2;
                                    Game owner = state.players[drawer];
                                    // A human player draws directly through setPhase(2, drawer)
                                    // while not already drawing and the bag is not empty;
                                    // otherwise the draw is skipped and the bag counter refreshed.
                                    if (Game.isHuman(owner)) {
                                        if (!Game.isDrawing(owner) && !Game.isBagEmpty(state.bag)) {
                                            Game.setPhase(2, drawer, state);
                                            return;
                                        }
                                        Game.skipDraw(this);
                                        updateBagCount(this);
                                        return;
                                    }
                                    // For a non-human player movingTile animates each draw; once
                                    // it has landed holding a letter, the letter is handed back to
                                    // the owner first.
                                    if (!Game.isMoving(movingTile)) {
                                        if (movingTile.letter != 32) {
                                            Game.returnMovingTile(this);
                                            return;
                                        }
                                    }
                                    if (movingTile.letter == 32 && !Game.isMoving(movingTile)) {
                                        // With nothing more to draw, the bag slider first opens to
                                        // x 176, and only then is the draw skipped.
                                        if (Game.isDrawing(owner) || Game.isBagEmpty(state.bag)) {
                                            if (absoluteX(this.slider) < 176) {
                                                slideOpen(ticks, this);
                                                return;
                                            }
                                            Game.skipDraw(this);
                                            return;
                                        }
                                        // With the slider closed (x at most 150) one tile is
                                        // drawn: the owner's last rack tile is placed and hidden,
                                        // and movingTile is set at (152,122) and flown to that
                                        // tile's screen spot over a random 300 to 400 ms, carrying
                                        // its letter.
                                        if (absoluteX(this.slider) <= 150) {
                                            Game.setPhase(2, drawer, state);
                                            updateBagCount(this);
                                            int last = rackSize(owner) - 1;
                                            Tile tile = owner.tiles[last];
                                            applyPosition(tile);
                                            setVisible(false, tile);
                                            Game.repaint(tile);
                                            Tile flying = movingTile;
                                            short[] start = makePoint(absoluteX(tile), Game.nodeY(tile));
                                            setPosition(makePoint((short) 152, (short) 122), flying);
                                            applyPosition(flying);
                                            Game.moveTile(start, 0, 2344, Game.random((short) 300, (short) 400), flying);
                                            movingTile.letter = tile.letter;
                                            return;
                                        }
                                        // slide the bag panel closed
                                        slideTime += ticks;
                                        // Closing follows x = 176 - 173 * slideTime / 1000, so
                                        // after 151 ms x is 150 (176 - 26); both nodes are then
                                        // scrolled by 150 and the timer is reset.
                                        short sliderX = (short) (176 - 173 * slideTime / 1000);
                                        Container panel = slidePanel;
                                        moveTo(sliderX, Game.nodeY(slidePanel), panel);
                                        Container sliderNode = this.slider;
                                        moveTo(sliderX, Game.nodeY(this.slider), sliderNode);
                                        if (absoluteX(this.slider) <= 150) {
                                            slideTime = 0;
                                            Container closedPanel = slidePanel;
                                            scrollBy((short) 150, Game.nodeY(slidePanel), closedPanel);
                                            Container closedSlider = this.slider;
                                            scrollBy((short) 150, Game.nodeY(slidePanel), closedSlider);
                                            return;
                                        }
                                    } else {
                                        // While the tile is still moving with a letter and there
                                        // is nothing more to draw, the slider keeps opening.
                                        if (movingTile.letter != 32 && (Game.isDrawing(owner) || Game.isBagEmpty(this.game.bag)) && absoluteX(this.slider) < 176) {
                                            slideOpen(ticks, this);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // Phases 10 to 12 tally the end of the game once status is not 1;
                                // phase 10 finishes at once with tip 17.
                                Game state = this.game;
                                int finished = 0;
                                if (state.status != 1) {
                                    if (10 == state.phase) {
                                        finished = 1;
                                        Game.showTip(17, this);
                                    } else {
                                        // Every 400 ms one tile leaves the scoring player's rack:
                                        // its letter value is subtracted from that player's shown
                                        // score and, when playerMode is not 2, added to the other
                                        // player's shown score if their real score is above it. A
                                        // tile worth 4 turns shown scores 120 and 98 into 116 and
                                        // 102.
                                        tallyTimer -= ticks;
                                        if (tallyTimer <= 0) {
                                            int scorer = Game.scoringPlayer(state);
                                            Game owner = state.players[scorer];
                                            // Once the scorer has no tiles left, phase 13 is set
                                            // with the next player, and the tally counts as
                                            // finished only if the phase then reads 11 or 12.
                                            if (Game.hasNoTiles(owner)) {
                                                Game.setPhase(13, nextPlayer(scorer, state), state);
                                                int done;
                                                if (11 != state.phase && 12 != state.phase) {
                                                    done = 0;
                                                } else {
                                                    done = 1;
                                                }
                                                finished = done;
                                            } else {
                                                int last = rackSize(owner) - 1;
                                                int value = Game.letterValue(owner.tiles[last].letter, state.bag);
                                                addAndRedraw(scorer, -value, this);
                                                if (2 != state.playerMode) {
                                                    int other = nextPlayer(scorer, state);
                                                    if (state.players[other].score > state.shownScores[other]) {
                                                        addAndRedraw(other, value, this);
                                                    }
                                                }
                                                Game.removeTile(last, owner);
                                            }
                                            tallyTimer = 400;
                                        }
                                    }
                                }
                                // A finished tally resyncs the board and then focuses, marks and
                                // refreshes the scoring player.
                                if (finished != 0) {
                                    int scorer = Game.scoringPlayer(state);
                                    Game.syncBoard(this);
                                    Game.focusPlayer(scorer, this);
                                    Game.markPlayer(scorer, this);
                                    Game.refreshPlayer(state.players[scorer]);
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    int ticks = elapsedTime;
                    if (elapsedTime == 0) {
                        ticks = 1;
                    }
                    // Intro scene: the first update only bumps counter; on the next, variant 3
                    // starts the intro animation and sound level 2, bumping counter so this
                    // happens once.
                    if (counter < 1) {
                        counter++;
                        return;
                    }
                    if (variant == 3 && counter == 1) {
                        counter++;
                        Game.addAnimationTimer(this.introAnim, Game.host.context.clock);
                        this.introAnim.finished = false;
                        setSoundLevel(2, this.context.sounds);
                    }
                    elapsed += ticks;
                    // After 2500 ms, or at once when largeBoard is set, the scene switches:
                    // variant 0 to scene 1, 1 to 3, 3 to 4 (stopping the intro animation first),
                    // and any other variant to -1.
                    if (largeBoard || elapsed >= 2500) {
                        largeBoard = false;
                        int next = -1;
                        if (variant == 0) {
                            next = 1;
                        } else if (variant == 1) {
                            next = 3;
                        } else if (variant == 3) {
                            next = 4;
                            Animation anim = this.introAnim;
                            anim.frame = 0;
                            anim.finished = true;
                            Game.removeAnimationTimer(this.introAnim, Game.host.context.clock);
                        }
                        Game.switchScene(next, this.context);
                        return;
                    }
                }
            } else {
                // Loading path: nothing happens until the resource reports state 6. Then the scene
                // is prepared, the nodes for its type are built in the first switch, and the
                // second switch attaches and fills the content.
                if (resources.state == 6) {
                    Game.prepareScene(this);
                    switch (sceneType) {
                        case 0:
                            Game.setupMenu(this);
                            break;
                        case 1:
                        case 2:
                        case 7:
                            Game.setupDialog(this);
                            break;
                        case 3:
                            Game.setupMenu(this);
                            if (variant == 3) {
                                // Variant 3 loads the intro animation and opens the music resource
                                // only when the sound bank has none yet.
                                this.introAnim = (Animation) Game.loadAsset(3, resources);
                                SoundBank sounds = this.context.sounds;
                                if (sounds.musicResource == null) {
                                    sounds.musicResource = Game.openResource(4, true, sounds.context);
                                    Game.loadSounds(sounds.musicResource, 2, 3, 0, sounds);
                                }
                            }
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            Game.setupList(this);
                            break;
                        case 5:
                            {
                                Game.setupMenu(this);
                                SoundBank sounds = this.context.sounds;
                                // The effects resource is opened and loaded only when the sound
                                // bank lacks one, so later game scenes reuse it.
                                if (sounds.effectsResource == null) {
                                    sounds.effectsResource = Game.openResource(6, false, sounds.context);
                                    Game.loadSounds(sounds.effectsResource, 3, 12, 0, sounds);
                                }
                                backgroundNode = (Container) Game.loadAsset(4, resources);
                                boardFrame = (Container) Game.loadAsset(3, resources);
                                // The board view is a second GameScene of type 8 built by the
                                // private constructor and attached under boardFrame; it shares
                                // this context and resource.
                                boardScene = new GameScene(boardFrame, this.context, resources, 8);
                                Container firstNode = (Container) Game.loadAsset(145, resources);
                                SpriteSheet firstSheet = (SpriteSheet) Game.loadAsset(146, resources);
                                // Sprite slots fill in order: 0 to 3 from the first four node and
                                // sheet pairs, 4 the rack, 5 to 7 the rack extras, 8 and 9 the bag
                                // nodes, 10 the piece, 11 the marker, 12 and 13 the player panels,
                                // and 14 the logo.
                                this.sprites[0] = new Tile(firstNode, firstSheet, 3);
                                Container secondNode = (Container) Game.loadAsset(15, resources);
                                SpriteSheet secondSheet = (SpriteSheet) Game.loadAsset(39, resources);
                                this.sprites[1] = new Tile(secondNode, secondSheet, 3);
                                Container thirdNode = (Container) Game.loadAsset(22, resources);
                                SpriteSheet thirdSheet = (SpriteSheet) Game.loadAsset(40, resources);
                                this.sprites[2] = new Tile(thirdNode, thirdSheet, 3);
                                Container fourthNode = (Container) Game.loadAsset(16, resources);
                                SpriteSheet fourthSheet = (SpriteSheet) Game.loadAsset(41, resources);
                                this.sprites[3] = new Tile(fourthNode, fourthSheet, 3);
                                // Two text assets per letter index, at 57 plus twice the letter
                                // plus the form: letter 26, form 1 is asset 110.
                                for (int letter = 0; letter < 27; letter++) {
                                    for (int form = 0; form < 2; form++) {
                                        letterTexts[letter][form] = (Text) Game.loadAsset(57 + letter * 2 + form, resources);
                                    }
                                }
                                boardNode = (Container) Game.loadAsset(6, resources);
                                scoreLabel = (Label) Game.loadAsset(29, resources);
                                turnLabel = (Label) Game.loadAsset(30, resources);
                                rackNode = (Container) Game.loadAsset(11, resources);
                                SpriteSheet rackSheet = (SpriteSheet) Game.loadAsset(46, resources);
                                this.sprites[4] = new Tile(rackNode, rackSheet, 3);
                                int slot = 5;
                                for (int index = 0; index < 3; index++) {
                                    Container rackExtra = (Container) Game.loadAsset(24 + index, resources);
                                    this.sprites[slot] = new Tile(rackExtra, rackSheet, 3);
                                    slot++;
                                }
                                bagNode = (Container) Game.loadAsset(5, resources);
                                short[] tint = makeColor(109, 109, 131);
                                SpriteSheet bagTileSheet = (SpriteSheet) Game.loadAsset(45, resources);
                                // Both bag tiles share one sheet and the tint (109,109,131), while
                                // the marker tile gets its own tint below.
                                this.sprites[slot] = new Tile(bagNode, bagTileSheet, tint, 3);
                                Container bagExtra = (Container) Game.loadAsset(23, resources);
                                Tile[] list = this.sprites;
                                Tile bagExtraTile = new Tile(bagExtra, bagTileSheet, tint, 3);
                                int bagSlot = slot + 1;
                                list[bagSlot] = bagExtraTile;
                                turnArrow = (Container) Game.loadAsset(19, resources);
                                dialogNode = (Container) Game.loadAsset(13, resources);
                                rackLabel = (Label) Game.loadAsset(31, resources);
                                bagSheet = (SpriteSheet) Game.loadAsset(35, resources);
                                promptLabel = (Label) Game.loadAsset(52, resources);
                                infoLabel = (Label) Game.loadAsset(53, resources);
                                pieceNode = (Container) Game.loadAsset(14, resources);
                                pieceSheet = (SpriteSheet) Game.loadAsset(34, resources);
                                Tile[] pieceList = this.sprites;
                                Tile pieceTile = new Tile(pieceNode, pieceSheet, 3);
                                int pieceSlot = bagSlot + 1;
                                pieceList[pieceSlot] = pieceTile;
                                this.waitAnim = (Animation) Game.loadAsset(54, resources);
                                // The wait animation is registered with the clock but parked at
                                // frame 0 and marked finished until a player state starts it.
                                Game.addAnimationTimer(this.waitAnim, Game.host.context.clock);
                                Animation anim = this.waitAnim;
                                anim.frame = 0;
                                anim.finished = true;
                                SpriteSheet markSheet = (SpriteSheet) Game.loadAsset(38, resources);
                                Container markNode = (Container) Game.loadAsset(144, resources);
                                Tile[] markList = this.sprites;
                                Tile markTile = new Tile(markNode, markSheet, makeColor(171, 138, 91), 3);
                                int markSlot = pieceSlot + 1;
                                markList[markSlot] = markTile;
                                int panelSlot = markSlot + 1;
                                SpriteSheet panelSheet = (SpriteSheet) Game.loadAsset(42, resources);
                                for (int index = 0; index < 2; index++) {
                                    scoreLabels[index] = (Label) Game.loadAsset(27 + index, resources);
                                    playerPanels[index] = (Container) Game.loadAsset(17 + index, resources);
                                    this.sprites[panelSlot] = new Tile(playerPanels[index], panelSheet, 3);
                                    panelSlot++;
                                }
                                spinnerNode = (Container) Game.loadAsset(12, resources);
                                Container logoNode = (Container) Game.loadAsset(7, resources);
                                SpriteSheet logoSheet = (SpriteSheet) Game.loadAsset(36, resources);
                                this.sprites[panelSlot] = new Tile(logoNode, logoSheet, 3);
                                tileX = (SpriteSheet) Game.loadAsset(33, resources);
                                letterSheet = (SpriteSheet) Game.loadAsset(32, resources);
                                scoreNode = (Container) Game.loadAsset(8, resources);
                                blankTile = (SpriteSheet) Game.loadAsset(138, resources);
                                centreSheet = (SpriteSheet) Game.loadAsset(137, resources);
                                iconSheet = (SpriteSheet) Game.loadAsset(142, resources);
                                hintSheet = (SpriteSheet) Game.loadAsset(47, resources);
                                markerSheet = (SpriteSheet) Game.loadAsset(48, resources);
                                bonusSheet = (SpriteSheet) Game.loadAsset(37, resources);
                                titleLabel = (Label) Game.loadAsset(49, resources);
                                statusLabel = (Label) Game.loadAsset(50, resources);
                                messageLabel = (Label) Game.loadAsset(51, resources);
                                footerNode = (Container) Game.loadAsset(20, resources);
                                // Tip texts are assets 111 to 129, one per slot of tipTexts.
                                for (int index = 0; index < 19; index++) {
                                    tipTexts[index] = (Text) Game.loadAsset(111 + index, resources);
                                }
                                slidePanel = (Container) Game.loadAsset(140, resources);
                                this.slider = (Container) Game.loadAsset(139, resources);
                                bagCountLabel = (Label) Game.loadAsset(141, resources);
                                tileLayer = (Container) Game.loadAsset(10, resources);
                                recallButton = (Container) Game.loadAsset(21, resources);
                                // The flying tile starts idle with letter 32, lives on tileLayer
                                // and gets its own clock timer, so it can move while other nodes
                                // change.
                                movingTile = new Tile((byte) 0, 0, 0);
                                movingTile.letter = 32;
                                attach(tileLayer, movingTile);
                                Game.addTileTimer(movingTile, Game.host.context.clock);
                                menuNode = (Container) Game.loadAsset(9, resources);
                                break;
                            }
                        default:
                            Game.setupList(this);
                            // Other types load two extra panels: scorePanel, whose second child is
                            // the level list, and secondaryPanel, whose second child is the hint
                            // list.
                            scorePanel = (Container) Game.loadAsset(10, resources);
                            secondaryPanel = (Container) Game.loadAsset(11, resources);
                            break;
                    }
                    switch (sceneType) {
                        case 0:
                            Game.setBusy(false, this.context);
                            attach(this, content);
                            break;
                        case 1:
                            {
                                Game.setBusy(false, this.context);
                                attach(this, content);
                                // The version label shows a text built from three numbers joined
                                // by dots. It is compared with the MIDlet-Version application
                                // property, and on a mismatch -Error is appended to the built
                                // text.
                                Label versionLabel = (Label) Game.loadAsset(4, resources);
                                Text shown = new Text();
                                Text key = Game.text("MIDlet-Version");
                                Text actual = new Text(Game.text(((MIDlet) Game.host.midlet).getAppProperty(toJavaString(key))));
                                Text dot = new Text(Game.text("."));
                                Text built = new Text((byte) 1);
                                Game.appendText(dot, built);
                                Game.appendText(new Text((byte) 16), built);
                                Game.appendText(dot, built);
                                Game.appendText(new Text((short) 60), built);
                                Text expected = new Text(built);
                                Text result;
                                if (textEquals(expected, actual)) {
                                    result = expected;
                                } else {
                                    Game.appendText(Game.text("-Error"), expected);
                                    result = expected;
                                }
                                Game.assignText(result, shown);
                                setText(shown, versionLabel);
                                Game.focus((Container) Game.loadAsset(3, resources));
                                setRoot(this.menu, Game.host.context);
                                break;
                            }
                        case 2:
                            {
                                Game.setBusy(false, this.context);
                                attach(this, content);
                                Label titleText = (Label) Game.loadAsset(4, resources);
                                Label bodyText = (Label) Game.loadAsset(5, resources);
                                Node frame = (Label) Game.loadAsset(6, resources);
                                // Each message takes six consecutive assets from 7 + messageIndex
                                // * 6: body, title, left text, right text, left value and right
                                // value; messageIndex 2 uses assets 19 to 24.
                                int base = 7 + messageIndex * 6;
                                int titleIndex = base + 1;
                                Text body = (Text) Game.loadAsset(base, resources);
                                Text title = (Text) Game.loadAsset(titleIndex, resources);
                                int leftIndex = titleIndex + 1;
                                int rightIndex = leftIndex + 1;
                                Text leftText = (Text) Game.loadAsset(leftIndex, resources);
                                int valueIndex = rightIndex + 1;
                                Text rightText = (Text) Game.loadAsset(rightIndex, resources);
                                int leftValue = (Integer) Game.loadAsset(valueIndex, resources);
                                int rightValue = (Integer) Game.loadAsset(valueIndex + 1, resources);
                                setText(title, titleText);
                                setText(body, bodyText);
                                short width;
                                // The frame is as wide as the body text plus 8 pixels, but never
                                // narrower than 128.
                                if (128 > (width = (short) (textWidth(body, bodyText.font) + 8))) {
                                    width = 128;
                                }
                                Game.resize(width, frame.height, frame);
                                setButtonText(false, leftText, this);
                                setButtonText(true, rightText, this);
                                setButtonValue(false, leftValue, this);
                                setButtonValue(true, rightValue, this);
                                // A button value of 0 means no action, so that button is disabled
                                // and hidden.
                                if (leftValue == 0) {
                                    setButtonEnabled(false, false, this);
                                    Game.showButton(false, false, this);
                                }
                                if (rightValue == 0) {
                                    setButtonEnabled(true, false, this);
                                    Game.showButton(true, false, this);
                                }
                                Game.focus((Container) this.menu);
                                setRoot(this.menu, Game.host.context);
                                break;
                            }
                        case 3:
                        case 7:
                            Game.setBusy(false, this.context);
                            attach(this, content);
                            break;
                        case 4:
                            Game.showList(this);
                            // Three high-score rows; the second column appends the entry name in
                            // parentheses after the score text, and each row's focus node is asset
                            // 16 plus the row.
                            for (int row = 0; row < 3; row++) {
                                Text name = new Text();
                                Game.assignText(new Text(Game.highScoreText(0, row, this.context)), name);
                                Text score = new Text();
                                Game.assignText(new Text(Game.highScoreText(1, row, this.context)), score);
                                Game.appendText(Game.text(" ("), score);
                                Game.appendText(this.context.entryNames[row], score);
                                Game.appendText(Game.text(")"), score);
                                Text extra = new Text();
                                Game.assignText(new Text(Game.highScoreText(2, row, this.context)), extra);
                                Label nameLabel = (Label) Game.loadAsset(7 + row, resources);
                                Label scoreText = (Label) Game.loadAsset(10 + row, resources);
                                Label extraLabel = (Label) Game.loadAsset(13 + row, resources);
                                setText(name, nameLabel);
                                setText(score, scoreText);
                                setText(extra, extraLabel);
                                Game.focus((Container) Game.loadAsset(16 + row, resources));
                            }
                            setRoot(this.menu, Game.host.context);
                            break;
                        case 5:
                            {
                                Game.setBusy(false, this.context);
                                attach(this, content);
                                SoundBank sounds = this.context.sounds;
                                // The music resource is finished and released as play starts, and
                                // Game.beginGame takes over from here.
                                Game.finishSounds(sounds.musicResource, 2, 3, 4, sounds);
                                sounds.musicResource = null;
                                Game.beginGame(this);
                                break;
                            }
                        case 6:
                            Game.showList(this);
                            Game.showSetting(0, this.context.soundSetting, this);
                            Game.showSetting(1, this.context.vibrationSetting, this);
                            Game.showSetting(2, this.context.hintSetting, this);
                            Game.showSetting(3, this.context.languageSetting, this);
                            setRoot(this.menu, Game.host.context);
                            break;
                        case 9:
                            {
                                Label titleText = (Label) Game.loadAsset(6, resources);
                                Label bodyText = (Label) Game.loadAsset(7, resources);
                                Node frame = (Label) Game.loadAsset(8, resources);
                                Container leftNode = (Container) Game.loadAsset(10, resources);
                                Container rightNode = (Container) Game.loadAsset(11, resources);
                                Container focusNode = (Container) Game.loadAsset(9, resources);
                                // Message blocks here start at 12 + messageIndex * 6 and are
                                // ordered title, body, left text, right text, left value and right
                                // value.
                                int base = 12 + messageIndex * 6;
                                int bodyIndex = base + 1;
                                Text title = (Text) Game.loadAsset(base, resources);
                                Text body = (Text) Game.loadAsset(bodyIndex, resources);
                                Text shownBody = body;
                                int leftIndex = bodyIndex + 1;
                                int rightIndex = leftIndex + 1;
                                Text leftText = (Text) Game.loadAsset(leftIndex, resources);
                                int valueIndex = rightIndex + 1;
                                Text rightText = (Text) Game.loadAsset(rightIndex, resources);
                                // For variants 10 and 11 with a saved game, asset 48 is appended
                                // to a new Text built from the body, and that text is shown
                                // instead.
                                if ((11 == variant || 10 == variant) && Game.hasSavedGame(this.context.game)) {
                                    Text suffix = (Text) Game.loadAsset(48, resources);
                                    Text combined = new Text(body);
                                    shownBody = combined;
                                    Game.appendText(suffix, combined);
                                }
                                int leftValue = (Integer) Game.loadAsset(valueIndex, resources);
                                int rightValue = (Integer) Game.loadAsset(valueIndex + 1, resources);
                                setText(shownBody, bodyText);
                                setText(title, titleText);
                                short width;
                                // Width follows the title plus 8 pixels, at least 128, and the
                                // frame is centred in 176 pixels: width 140 gives x 18.
                                if (128 > (width = (short) (textWidth(title, titleText.font) + 8))) {
                                    width = 128;
                                }
                                Game.resize(width, frame.height, frame);
                                moveTo((short) ((176 - width) / 2), makePoint(frame.x, frame.y)[1], frame);
                                leftNode.action = (byte) leftValue;
                                rightNode.action = (byte) rightValue;
                                setButtonText(false, leftText, this);
                                setButtonText(true, rightText, this);
                                // singleButton disables and hides the right button, leaving only
                                // the left one.
                                setButtonEnabled(true, !singleButton, this);
                                Game.showButton(true, !singleButton, this);
                                Game.focus(focusNode);
                                Game.showList(this);
                                setRoot(this.menu, Game.host.context);
                                break;
                            }
                        case 11:
                            Game.showList(this);
                            break;
                        default:
                            {
                                int textIndex = 0;
                                // Variants 18, 19 and 20 select title texts 7, 8 and 9, and 19 and
                                // 20 also hide and disable the secondary panel; other variants use
                                // text 0.
                                switch (variant) {
                                    case 18:
                                        textIndex = 7;
                                        break;
                                    case 19:
                                        textIndex = 8;
                                        setVisible(false, secondaryPanel);
                                        Game.setEnabled(false, secondaryPanel);
                                        break;
                                    case 20:
                                        textIndex = 9;
                                        setVisible(false, secondaryPanel);
                                        Game.setEnabled(false, secondaryPanel);
                                        break;
                                    default:
                                        break;
                                }
                                setText((Text) Game.loadAsset(textIndex, resources), (Label) Game.loadAsset(6, resources));
                                Game.showList(this);
                                Container levelList = (Container) Game.childAt(1, scorePanel);
                                Game.setFrameIndex(this.context.levelChoice, false, levelList);
                                // A hint choice is shown only while the secondary panel is
                                // checked; otherwise it is reset to 0.
                                if (secondaryPanel.checked) {
                                    Container hintList = (Container) Game.childAt(1, secondaryPanel);
                                    Game.setFrameIndex(this.context.hintChoice, false, hintList);
                                } else {
                                    this.context.hintChoice = 0;
                                }
                                setRoot(this.menu, Game.host.context);
                                break;
                            }
                    }
                    J2MEApp app = Game.application;
                    // Under the app's lock, o_2 is reset to 0 and events of type 2 and 4 are
                    // queued when k and e are set, so the queue restarts with at most those two
                    // entries.
                    synchronized (app.l) {
                        app.o_2 = 0;
                        if (app.k) {
                            queueEvent(-1, 2, app);
                        }
                        if (app.e) {
                            queueEvent(-1, 4, app);
                        }
                    }
                    return;
                }
            }
            return;
        }
        super.update(time, delta);
    }

    /**
     * The board view draws itself through drawBoard; every other type paints as a Container.
     */
    public final void paint(Painter painter) {
        if (sceneType != 8) {
            super.paint(painter);
            return;
        }
        drawBoard(painter);
    }

    /**
     * Shows a scene. Mode -2 pushes it on top of the stack, linking the previous root scene below
     * it; other modes leave the stack alone. The transition kind is stored, the context becomes
     * the display root, and -118 is dispatched to the scene so its handleEvent opens its resource.
     */
    public static void pushScene(byte transitionKind, GameScene scene, int mode) {
        Context root = Game.host.context;
        if (mode == -2) {
            scene.nextScene = root.scene;
            root.scene = scene;
        }
        root.transition = transitionKind;
        setRoot(root, Game.host.context);
        dispatch(root.scene, -118, mode, scene);
    }

    /**
     * Refreshes the icon of option items with id 7 to 10: ids 7 and 8 set toggle frames through
     * Game.setToggleFrames, while ids 9 and 10 pick a label frame from the checked and toggled
     * state.
     */
    private static void updateOptionIcon(Node source) {
        if (source instanceof Container && Game.isKind(((Container) source).kind, (byte) 2)) {
            Container item = (Container) source;
            switch (item.id) {
                case 7:
                    Game.setToggleFrames(item, 2, 0);
                    return;
                case 8:
                    Game.setToggleFrames(item, 3, 1);
                    return;
                case 9:
                    updateLabel(item, 0, 2, 4);
                    return;
                case 10:
                    updateLabel(item, 1, 3, 5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The action is stored as a byte, so values outside -128..127 wrap.
     */
    private static void setButtonValue(boolean right, int value, GameScene scene) {
        if (right) {
            scene.rightButton.action = (byte) value;
            return;
        }
        scene.leftButton.action = (byte) value;
    }

    /**
     * An option counts as off when the second child of menu item index shows frame 0.
     */
    public static boolean isOptionOff(int index, GameScene scene) {
        if (((Container) Game.childAt(1, Game.itemAt(index, (Container) scene.menu))).frame == 0) {
            return true;
        }
        return false;
    }

    /**
     * Slides the bag panel and slider right: x = 150 + 173 * slideTime / 1000, so after 151 ms x
     * is 176 and the slide stops, resetting slideTime and scrolling both nodes by 176.
     */
    private static void slideOpen(int ticks, GameScene scene) {
        scene.slideTime += ticks;
        short sliderX = (short) (150 + 173 * scene.slideTime / 1000);
        Container panel = scene.slidePanel;
        moveTo(sliderX, Game.nodeY(scene.slidePanel), panel);
        Container sliderNode = scene.slider;
        moveTo(sliderX, Game.nodeY(scene.slider), sliderNode);
        if (absoluteX(scene.slider) >= 176) {
            scene.slideTime = 0;
            Container openPanel = scene.slidePanel;
            scrollBy((short) 176, Game.nodeY(scene.slidePanel), openPanel);
            Container openSlider = scene.slider;
            scrollBy((short) 176, Game.nodeY(scene.slidePanel), openSlider);
        }
    }

    /**
     * Switches a label between the active and inactive font; layout, wrapping and repainting
     * happen only when the font actually changes.
     */
    public static final void highlightLabel(Label label, boolean highlighted, GameScene scene) {
        Font font;
        if (highlighted) {
            font = scene.activeFont;
        } else {
            font = scene.inactiveFont;
        }
        if (label.font != font) {
            label.font = font;
            Game.resetLayout(label);
            if (!label.fixedWidth) {
                wrapText(true, label);
            }
            Game.repaint(label);
        }
    }

    /**
     * Soft key 1 opens scene 23; any other key is reported unhandled.
     */
    public static boolean onSoftKey(int key, GameScene scene) {
        boolean handled = true;
        switch (key) {
            case 1:
                Game.switchScene(23, scene.context);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Undoes the small layout while zoomedOut is set, refreshing the bag counter; otherwise
     * nothing changes.
     */
    public static void restoreView(GameScene scene) {
        if (scene.zoomedOut) {
            Game.setZoom(true, scene);
            updateBagCount(scene);
            scene.zoomedOut = false;
        }
    }

    public static final void setButtonEnabled(boolean right, boolean enabled, GameScene scene) {
        if (right) {
            Game.setEnabled(enabled, scene.rightButton);
            return;
        }
        Game.setEnabled(enabled, scene.leftButton);
    }

    /**
     * A side without a label is skipped without effect.
     */
    public static final void setButtonText(boolean right, Text text, GameScene scene) {
        if (right) {
            if (scene.rightLabel != null) {
                setText(text, scene.rightLabel);
                return;
            }
        } else if (scene.leftLabel != null) {
            setText(text, scene.leftLabel);
        }
    }

    /**
     * Shared setup for the message constructor: counter starts at 3, as in the other constructors,
     * and the message index and single-button flag are stored.
     */
    private static void initScene(Context ctx, int resource, int variant, int messageIndex, boolean singleButton, GameScene scene) {
        Game.setupScene(ctx, resource, variant, scene);
        scene.counter = 3;
        scene.messageIndex = messageIndex;
        scene.singleButton = singleButton;
    }

    /**
     * Board geometry: cell n's left edge is origin + n * pitch, so column 7 sits at 71 on the
     * small board (origin 1, pitch 10) and at 143 on the large one (origin 3, pitch 20).
     */
    public static short[] boardOrigin(GameScene scene) {
        short[] origin = makePoint((short) 1, (short) 1);
        if (scene.largeBoard) {
            origin[0] = 3;
            origin[1] = 3;
        }
        return origin;
    }

    /**
     * Nominal cell size, 10 or 19 pixels; drawBoard itself fills 9 on the small board.
     */
    public static final short[] cellSize(GameScene scene) {
        short[] size = makePoint((short) 10, (short) 10);
        if (scene.largeBoard) {
            size[0] = 19;
            size[1] = 19;
        }
        return size;
    }

    /**
     * Detaches the content, closes the resource and drops the references; the scene must load
     * again before its content is used.
     */
    public static void unload(GameScene scene) {
        if (scene.content != null) {
            attach(null, scene.content);
        }
        Game.closeResource(scene.resourceId, scene.context);
        scene.content = null;
        scene.resources = null;
        scene.leftButton = null;
        scene.rightButton = null;
    }

    /**
     * Moves all seven board tiles into the board view, whatever their letters.
     */
    public static void attachBoardTiles(GameScene scene) {
        Game board = scene.game.board;
        for (int index = 0; index < 7; index++) {
            attach(scene.boardScene, board.tiles[index]);
        }
    }

    /**
     * Cell spacing of 10 or 20 pixels; together with boardOrigin it places every cell.
     */
    public static final short[] cellPitch(GameScene scene) {
        short[] pitch = makePoint((short) 10, (short) 10);
        if (scene.largeBoard) {
            pitch[0] = 20;
            pitch[1] = 20;
        }
        return pitch;
    }

    /**
     * The recall button is visible only while the board rack holds at least one tile.
     */
    public static void updateRecallButton(GameScene scene) {
        setVisible(!isRackEmpty(scene.game.board), scene.recallButton);
    }

    /**
     * Hides the turn arrow and clears the selection; showRack also shows the rack again.
     */
    public static void hideTurnArrow(boolean showRack, GameScene scene) {
        setVisible(false, scene.turnArrow);
        Game.clearSelection(scene);
        if (showRack) {
            Game.showRack(scene);
        }
    }

    /**
     * Scores are capped at 999 for display, so 1234 shows as 999; the stored score is untouched.
     */
    public static void setScoreLabel(int player, int score, GameScene scene) {
        if (score >= 999) {
            score = 999;
        }
        Label label = scene.scoreLabels[player];
        setText(new Text(score), label);
    }

    /**
     * Steps the four-frame arrow; adding 4 keeps the sum non-negative, so going back from frame 0
     * gives (0 - 1 + 4) % 4 = 3.
     */
    public static void rotateTurnArrow(boolean back, GameScene scene) {
        int frame = scene.turnArrow.frame;
        int direction;
        if (back) {
            direction = -1;
        } else {
            direction = 1;
        }
        Game.setFrameIndex((frame + direction + 4) % 4, false, scene.turnArrow);
    }

    /**
     * Shows the number of tiles left in the bag.
     */
    public static void updateBagCount(GameScene scene) {
        int remaining = Game.bagSize(scene.game.bag);
        Label label = scene.bagCountLabel;
        setText(new Text(remaining), label);
    }

    /**
     * Changes only the shown score in shownScores, which the tally animates, and redraws that
     * player's label.
     */
    private static void addAndRedraw(int player, int amount, GameScene scene) {
        int[] scores = scene.game.shownScores;
        int total = scene.game.shownScores[player] + amount;
        scores[player] = total;
        setScoreLabel(player, total, scene);
    }

    public static void launchTile(short[] target, Tile tile) {
        // Tile positions are fixed point times 1000: target x 10 is compared with fixedX 10000.
        // Each speed is signed towards the target, and the target is stored through setPosition.
        if (target[0] * 1000 < tile.fixedX) {
            tile.speedX = -2900;
            tile.accelX = 0;
        } else {
            tile.speedX = 2900;
            tile.accelX = 0;
        }
        if (target[1] * 1000 < tile.fixedY) {
            tile.speedY = -281;
            tile.accelY = 0;
        } else {
            tile.speedY = 281;
            tile.accelY = 0;
        }
        setPosition(target, tile);
    }

    public static final Text readName(int player, Game game) {
        int length = 0;
        byte[] name = new byte[17];
        // Reads up to 16 bytes and stops at the first 32, leaving room for the terminating 0. Each
        // byte is masked to 0..63 before the charMap lookup, so charMap needs 64 entries.
        for (; length < 16 && 32 != game.playerNames[player][length]; length++) {
            name[length] = game.alphabet.charMap[(byte) (game.playerNames[player][length] & 0x3f)];
        }
        name[length] = 0;
        return new Text(name);
    }

    /**
     * Reads the MoreGames-Impl application property case-insensitively: 0 for a missing or unknown
     * value, 1 for static, 2 for wap with a non-blank MoreGames-WAP-URI, and 3 for wapstatic with
     * one. wap without a URI gives 0, while wapstatic without one falls back to 1.
     */
    public static final int moreGamesMode(J2MEApp app) {
        String impl = app.getAppProperty("MoreGames-Impl");
        if (impl == null) {
            return 0;
        }
        String mode = impl.toLowerCase();
        if (!mode.equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
            return 0;
        }
        if (mode.equals("static")) {
            return 1;
        }
        String uri = app.getAppProperty("MoreGames-WAP-URI");
        if (mode.equals("wap") && (uri == null || uri.trim().equals(""))) {
            return 0;
        }
        if (mode.equals("wapstatic")) {
            if (uri != null && !uri.trim().equals("")) {
                return 3;
            }
            return 1;
        }
        return 2;
    }

    // CRC-32 over data[offset .. offset + length)
    public static long crc32(byte[] data, int offset, int length) {
        // The 256-entry table for the reflected polynomial 0xEDB88320 is rebuilt on every call.
        long[] table = new long[256];
        for (int index = 0; index < 256; index++) {
            long value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            table[index] = value;
        }
        // Standard CRC-32 start value and final inversion; an empty range returns 0.
        long crc = 4294967295L;
        for (int index = offset; index < length + offset; index++) {
            // The byte is sign-extended before the XOR, but masking with 0xff keeps only its low
            // eight bits for the table index.
            crc = table[(int) (crc ^ data[index]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Sprite sheets store eight shorts per frame, so the frame count is frames.length >> 3 and the
     * frame wraps modulo that count: 40 shorts give 5 frames and frame 7 becomes 2. Fixed width or
     * height keep the label's own size on that axis.
     */
    public static final void showFrame(int frame, Label label) {
        SpriteSheet sheet = label.sheet;
        if (sheet != null) {
            int index = frame % (sheet.frames.length >> 3);
            label.frame = index;
            short width = frameWidth(index, sheet);
            short height = Game.frameHeight(index, sheet);
            if (label.fixedWidth) {
                width = label.width;
            }
            if (label.fixedHeight) {
                height = label.height;
            }
            Game.resize(width, height, label);
        }
    }

    /**
     * Weighted draw: a number between 1 and the bag size from Game.random is worked down through
     * letterCounts until it is used up. With counts 2, 0, 3 and a pick of 4 the remainder goes 2,
     * 2, -1, choosing letter 2. The chosen count is decremented, and index 26 is returned marked
     * as a blank.
     */
    public static final byte drawFromBag(Game bag) {
        int pick = Game.random((short) 1, (short) Game.bagSize(bag));
        int letter = 0;
        while (letter < 27 && pick > 0) {
            pick -= bag.letterCounts[letter];
            if (pick > 0) {
                letter++;
            }
        }
        byte chosen = (byte) letter;
        bag.letterCounts[chosen]--;
        byte result;
        if (chosen == 26) {
            result = Game.markBlank((byte) 26, true);
        } else {
            result = chosen;
        }
        return result;
    }

    /**
     * Rack tiles are packed from slot 0, so the first empty slot ends the scan; returns the letter
     * placed on the cell, or 32 when none is.
     */
    public static final byte rackLetterAt(int column, int row, Game player) {
        byte letter = 32;
        for (int index = 0; index < 7; index++) {
            if (player.tiles[index].letter == 32) {
                break;
            }
            if (player.tiles[index].column == column && player.tiles[index].row == row) {
                letter = player.tiles[index].letter;
                break;
            }
        }
        return letter;
    }

    /**
     * Empties all seven rack slots; with refresh, visible tiles are redrawn before their letter is
     * cleared.
     */
    public static final void clearTiles(boolean refresh, Game player) {
        for (int index = 0; index < 7; index++) {
            if (refresh) {
                Tile tile = player.tiles[index];
                if (isTileVisible(tile)) {
                    Game.refreshTile(tile);
                }
                tile.letter = 32;
            } else {
                player.tiles[index].letter = 32;
            }
        }
    }

    /**
     * Format 2 labels load their own sprite sheet and frame and size themselves through showFrame;
     * formats 0 and 1 use the label's own readers, and other formats read only the base fields.
     */
    public static void readLabel(Resource resource, Label label) {
        switch (label.format) {
            case 0:
                label.readPlain(resource);
                return;
            case 1:
                label.readWrapped(resource);
                return;
            case 2:
                label.cache = null;
                label.readBase(resource);
                label.sheet = (SpriteSheet) Game.loadSheet((short) -56, true, false, resource);
                label.frame = Game.readIndex(resource);
                showFrame(label.frame, label);
                return;
            default:
                label.readBase(resource);
                return;
        }
    }

    /**
     * Resets playback to speed 65536 and position 0 with an empty event list that grows in steps
     * of 32.
     */
    public static void initAnim(Animation animation) {
        animation.speed = 65536;
        animation.events = new Vector<>(0, 32);
        animation.position = 0;
    }

    /**
     * Moves the tile to the position last stored by setPosition.
     */
    public static final void applyPosition(Tile tile) {
        Game.placeTile(makePoint(tile.position[0], tile.position[1]), tile);
    }

    /**
     * Streams are stored as numbered chunks of size bytes: chunks below position / size are full
     * and the one after holds the remainder, so position 2500 with size 1000 gives lengths 1000,
     * 1000 and 500. The chunk is opened as a class-path resource named basePath plus the index,
     * and input becomes null when none exists.
     */
    public static void openChunk(int index, DataStream stream) {
        int size = stream.size;
        if (size > 0) {
            int chunks = stream.position / size;
            int length;
            if (index < chunks) {
                length = size;
            } else {
                length = stream.position - chunks * size;
            }
            stream.chunkLength = length;
        }
        stream.offset = 0;
        String path = toJavaString(stream.basePath.append(new Text(index)));
        InputStream inputStream = System.out.getClass().getResourceAsStream(path);
        if (inputStream == null) {
            stream.input = null;
            return;
        }
        stream.input = inputStream;
    }

    /**
     * Stores one line-break entry, the measured width of the whole text, in a new array of
     * lineCount entries; labels without text or font, or fixed-width ones without a line buffer,
     * are left as they are.
     */
    public static void wrapText(boolean measure, Label label) {
        Font font = label.font;
        Text text = label.text;
        if (text != null && font != null && (!label.fixedWidth || label.lineBuffer != null)) {
            short[] breaks = new short[label.lineCount];
            breaks[0] = (short) Game.measureText(text, 0, cstrLength(text.bytes), measure, font);
            label.lineBreaks = breaks;
            return;
        }
    }

    /**
     * Moves node under parent, or detaches it when parent is null. Before removal the old area is
     * repainted and the node told it left the root; after adding, the same happens in reverse if
     * the new chain reaches the host context.
     */
    public static final void attach(Container parent, Node node) {
        Container oldParent = node.parent;
        if (oldParent != null) {
            if (isAttachedToRoot(node)) {
                Game.repaint(node);
                node.setAttached(false);
            }
            Game.removeChild(node, oldParent);
        }
        node.parent = parent;
        if (parent != null) {
            addChild(node, parent);
            if (isAttachedToRoot(node)) {
                Game.repaint(node);
                node.setAttached(true);
            }
        }
    }

    /**
     * Replaces the label's text, resets its layout, rewraps it unless the width is fixed, sets the
     * first visible line and repaints.
     */
    public static final void setText(Text text, Label label) {
        label.text = text;
        Game.resetLayout(label);
        if (!label.fixedWidth) {
            wrapText(true, label);
        }
        short firstLine;
        if (0 >= label.lineCount && label.lineCount > 0) {
            firstLine = (short) (label.lineCount - 1);
        } else {
            firstLine = 0;
        }
        label.firstLine = firstLine;
        Game.repaint(label);
    }

    /**
     * Raised tiles move to the front of their parent's children; lowered ones move to the back
     * unless pinned. A tile without a parent only has its flag stored.
     */
    public static final void setRaised(boolean raised, Tile tile) {
        tile.raised = raised;
        if (tile.parent != null) {
            if (raised) {
                Game.bringToFront(tile, tile.parent);
                Game.repaint(tile);
                return;
            }
            if (!tile.pinned) {
                Game.sendToBack(tile, tile.parent);
                Game.repaint(tile);
                return;
            }
            Game.repaint(tile);
        }
    }

    /**
     * Translates platform key codes into game key numbers: '0' to '9' (48 to 57) become 1 to 10,
     * '*' 11 and '#' 12; codes 1, 2, 5, 6 and 8 become 15, 13, 14, 16 and 17; -9996 and -9997
     * become 17 and 18, and 9998 becomes 19. Anything else gives 0, which keyPressed ignores; '5'
     * (53) maps to 6.
     */
    public static byte mapKey(int keyCode) {
        if (keyCode < 32) {
            if (keyCode < 0) {
                if (keyCode == -9996) {
                    return 17;
                }
                if (keyCode == -9997) {
                    return 18;
                }
            } else {
                switch (keyCode) {
                    case 1:
                        return 15;
                    case 2:
                        return 13;
                    case 5:
                        return 14;
                    case 6:
                        return 16;
                    case 8:
                        return 17;
                    default:
                        break;
                }
            }
        } else if (keyCode < 48) {
            if (keyCode == 42) {
                return 11;
            }
            if (keyCode == 35) {
                return 12;
            }
        } else if (keyCode <= 57) {
            return (byte) (keyCode - 48 + 1);
        }
        if (keyCode == 9998) {
            return 19;
        }
        return 0;
    }

    /**
     * Copies the zero-terminated bytes into one char each; the byte array must contain a 0.
     */
    public static String toJavaString(Text text) {
        char[] chars = new char[cstrLength(text.bytes)];
        for (int index = 0; index < cstrLength(text.bytes); index++) {
            chars[index] = (char) text.bytes[index];
        }
        return new String(chars);
    }

    /**
     * Acts only on a change; pausing also opens the pending resource when one is set.
     */
    public static final void setPaused(boolean paused, Context ctx) {
        if (ctx.paused != paused) {
            ctx.paused = paused;
            if (paused && ctx.pendingResource != 0) {
                Game.openResource(ctx.pendingResource, true, ctx);
            }
        }
    }

    /**
     * Completes an image buffer in place: a length field, four chars from writeChars and rawBytes
     * are written from byte 33 on, and then the whole buffer is decoded. decodeTarget must hold at
     * least 41 + rawBytes.length bytes.
     */
    public static final void loadImageBytes(byte[] decodeTarget, byte[] rawBytes, SpriteSheet sheet) {
        // The big-endian length written at bytes 35 and 36 is rawBytes.length minus 4, so 100 raw
        // bytes give 0x00 and 0x60.
        int chunkLen = rawBytes.length - 4;

        decodeTarget[33] = 0x0;
        decodeTarget[34] = 0x0;
        decodeTarget[35] = (byte) (chunkLen >>> 8);
        decodeTarget[36] = (byte) (chunkLen & 0xff);

        Game.writeChars("\u504C\u5445", decodeTarget, 37);

        System.arraycopy(rawBytes, 0, decodeTarget, 41, rawBytes.length);

        // The decoded image's size is copied into the sheet along with the image.
        Image image = Image.createImage(decodeTarget, 0, decodeTarget.length);
        sheet.width = (short) image.getWidth();
        sheet.height = (short) image.getHeight();
        sheet.image = image;
    }

    /**
     * Byte-wise comparison of two zero-terminated texts, false as soon as lengths or any byte
     * differ.
     */
    public static final boolean textEquals(Text text, Text other) {
        int length = cstrLength(other.bytes);
        if (cstrLength(text.bytes) != length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (other.bytes[index] != text.bytes[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the point into the tile's own position array instead of keeping the caller's array.
     */
    public static final void setPosition(short[] position, Tile piece) {
        piece.position[0] = position[0];
        piece.position[1] = position[1];
    }

    // packs the event code into the low and the event type into the high 32 bits
    public static final void queueEvent(int code, int type, J2MEApp app) {
        synchronized (app.l) {
            app.l[app.o_2++] = code & 0xffffffffL | (long) type << 32;
        }
        // n is set outside the lock to the type of the last event queued.
        app.n = type;
    }

    /**
     * Tiles on layer 1 must also lie inside the board; every tile needs a letter other than 32.
     */
    public static boolean isTileVisible(Tile tile) {
        if (tile.layer != 1) {
            return tile.letter != 32;
        }
        return Game.isInsideBoard(tile.column, tile.row) && tile.letter != 32;
    }

    /**
     * Makes the node's resolved root the display top and hands Game.transition the old and new
     * tops with their depth difference, depth counting nodes up to the top: 3 levels against 1
     * gives 2. A previous top must exist.
     */
    public static final void setRoot(Node node, Context ctx) {
        Node top = node.resolveRoot();
        Node previous = ctx.top;
        ctx.top = top;
        Node walker = top;
        int newDepth = 0;
        do {
            newDepth++;
            walker = walker.parent;
        } while (walker != null);
        int depth = newDepth;
        Node previousWalker = previous;
        int oldDepth = 0;
        do {
            oldDepth++;
            previousWalker = previousWalker.parent;
        } while (previousWalker != null);
        Game.transition(previous, top, depth - oldDepth);
    }

    /**
     * Maps the 0..255 level to VolumeControl's 0..100 under the sound lock (255 gives 100, 128
     * gives 50); the level is stored even without an active player, and any exception is
     * swallowed.
     */
    public static void setVolume(short percent, SoundBank sounds) {
        try {
            synchronized (Game.soundLock()) {
                sounds.volume = percent;
                if (sounds.current != null) {
                    VolumeControl control = (VolumeControl) sounds.current.player.getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(percent * 100 / 255);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * An animation counts as finished when flagged or when its speed is 0.
     */
    public static final boolean isFinished(Animation animation) {
        if (!animation.finished) {
            if (animation.speed != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only occupied slots are unselected.
     */
    public static final void deselectRack(Game player) {
        for (int index = 0; index < 7; index++) {
            if (player.tiles[index].letter != 32) {
                selectRackTile(index, false, player);
            }
        }
    }

    /**
     * Creates a message scene; kind 9 goes through initScene, which does the same steps with
     * singleButton false.
     */
    public GameScene(Context ctx, int resource, int variant, int messageIndex, int kind) {
        super(3);
        sceneType = (byte) kind;
        if (kind != 9) {
            Game.setupScene(ctx, resource, variant, this);
            counter = 3;
            this.messageIndex = messageIndex;
            return;
        }
        initScene(ctx, resource, variant, messageIndex, false, this);
    }

    /**
     * Creates a scene of the given kind. The game kind (5) also allocates its asset arrays and
     * sixteen sprite slots, binds the context's game and marks it in progress while its phase is
     * below 9. Kinds 1, 2, 7, 9, 11 and any unlisted kind start counter at 3, while 0, 3 and 5
     * leave it at 0.
     */
    public GameScene(Context ctx, int resource, int variant, int kind) {
        super(3);
        sceneType = (byte) kind;
        switch (kind) {
            case 0:
                Game.setupScene(ctx, resource, variant, this);
                return;
            case 1:
            case 9:
            case 11:
                Game.setupScene(ctx, resource, variant, this);
                counter = 3;
                return;
            case 2:
            case 7:
                Game.setupScene(ctx, resource, variant, this);
                counter = 3;
                return;
            case 3:
                Game.setupScene(ctx, resource, variant, this);
                return;
            case 5:
                {
                    Game.setupScene(ctx, resource, variant, this);
                    letterTexts = new Text[27][2];
                    scoreLabels = new Label[2];
                    tipTexts = new Text[19];
                    playerPanels = new Container[2];
                    sprites = new Tile[16];
                    this.game = ctx.game;
                    tallyTimer = 400;
                    pendingTip = 0;
                    Game game = this.game;
                    game.inProgress = this.game.phase < 9;
                    return;
                }
            default:
                Game.setupScene(ctx, resource, variant, this);
                counter = 3;
                return;
        }
    }

    /**
     * Builds a one-character zero-terminated text for directions 0 to 3; any other value leaves
     * the first byte 0, giving an empty text.
     */
    public static Text directionGlyph(int direction) {
        byte[] glyph = new byte[2];
        glyph[1] = 0;
        switch (direction) {
            case 0:
                glyph[0] = 122;
                break;
            case 1:
                glyph[0] = 120;
                break;
            case 2:
                glyph[0] = 121;
                break;
            case 3:
                glyph[0] = 119;
                break;
            default:
                break;
        }
        return new Text().append(new Text(glyph));
    }

    /**
     * Saves or loads a single-record store named by the text. Writing deletes the store first, so
     * it then holds only this record, and length -1 means the whole array; reading returns the
     * most recently added record. Any store error yields null, and the store is closed in every
     * case.
     */
    public static byte[] accessRecord(Text name, byte[] data, int length, boolean write) {
        String storeName = toJavaString(name);
        if (write) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e) {}
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (RecordStoreException e) {
            // A failed save or load returns null.
            data = null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        }
        return data;
    }

    /**
     * Width of the whole zero-terminated text in the given font.
     */
    public static final int textWidth(Text text, Font font) {
        return Game.measureText(text, 0, cstrLength(text.bytes), true, font);
    }

    /**
     * Stores the frame index in column and launches the piece to x = index * 18 at its current y,
     * so index 3 targets x 54.
     */
    public static final void setPieceFrame(int frameIndex, Tile piece) {
        piece.column = frameIndex;
        launchTile(makePoint((short) (piece.column * 18), piece.position[1]), piece);
    }

    /**
     * Creates and realizes a player from the sound's bytes and content type under the sound lock;
     * failures are ignored.
     */
    public static final void startPlayer(Sound sound) {
        try {
            synchronized (Game.soundLock()) {
                sound.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), Game.contentType(sound));
                sound.player.realize();
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Lowers the raised rack tile, if any, before raising the chosen one, so at most one tile is
     * raised.
     */
    public static final void selectTile(int index, Game player) {
        int raised = Game.raisedIndex(player);
        if (raised != -1) {
            setRaised(false, player.tiles[raised]);
        }
        setRaised(true, player.tiles[index]);
    }

    /**
     * Big-endian: 0x01020304 is written as 01 02 03 04 through the stream's scratch buffer.
     */
    public static final void writeInt(int value, DataStream stream) {
        byte[] buffer = stream.scratch;
        buffer[0] = (byte) (0xff & value >> 24);
        buffer[1] = (byte) (0xff & value >> 16);
        buffer[2] = (byte) (0xff & value >> 8);
        buffer[3] = (byte) (0xff & value);
        write(buffer, 4, stream);
    }

    /**
     * Reads x, y, width, height and a flags byte whose bit 0 is the visibility.
     */
    public static void readBounds(Resource resource, Node node) {
        node.x = Game.readShort(resource);
        node.y = Game.readShort(resource);
        node.width = Game.readShort(resource);
        node.height = Game.readShort(resource);
        node.visible = (readByte(resource) & 1) != 0;
    }

    /**
     * Replaces the text with length bytes from src plus a terminating 0; copying stops early after
     * a 0 byte.
     */
    public static final void setJavaString(byte[] src, int start, int length, Text text) {
        text.bytes = null;
        text.bytes = new byte[length + 1];
        copyString(text.bytes, src, 0, start, length);
        text.bytes[text.bytes.length - 1] = 0;
    }

    /**
     * column is set to the sheet's frame count, eight shorts per frame.
     */
    public static final void setPieceTile(SpriteSheet tile, Tile piece) {
        piece.sheet = tile;
        piece.column = piece.sheet.frames.length >> 3;
    }

    /**
     * Stops channel 0 under the sound lock.
     */
    public static final void stopChannels(SoundBank sounds) {
        synchronized (Game.soundLock()) {
            for (int index = 0; index < 1; index++) {
                Game.stopChannel(sounds.channels[index]);
            }
        }
    }

    public static byte[] readBytes(int count, Resource resource) {
        byte[] data = new byte[count];
        Game.readFully(data, 0, count, resource.input);
        return data;
    }

    /**
     * Copies up to count bytes and stops right after copying a 0 byte.
     */
    public static void copyString(byte[] dest, byte[] src, int destOffset, int srcOffset, int count) {
        for (int i = 0; i < count; i++) {
            dest[destOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
    }

    /**
     * Reads count words from the resource in order.
     */
    public static short[] readShorts(int count, Resource resource) {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = Game.readWord(resource);
        }
        return values;
    }

    /**
     * Packs cell index and value as index * 128 + value: cell 3 with value 5 gives 389; the short
     * casts wrap past 32767.
     */
    public static short computeOffset(byte value, int column, int row, Game board) {
        return (short) ((short) ((short) Game.cellIndex(column, row, board) << 7) + value);
    }

    /**
     * Appends at position and extends size and length when the write passes the old end; the
     * buffer must have room for length more bytes.
     */
    public static int write(byte[] data, int length, DataStream stream) {
        System.arraycopy(data, 0, stream.buffer, stream.position, length);
        stream.position += length;
        if (stream.position > stream.size) {
            stream.size = stream.position;
            stream.length = stream.position;
        }
        return length;
    }

    /**
     * Relies on racks being packed from slot 0, so an empty first slot means an empty rack.
     */
    public static final boolean isRackEmpty(Game player) {
        if (player.tiles[0].letter == 32) {
            return true;
        }
        return false;
    }

    /**
     * Returns the player's state, or 0 when no player exists.
     */
    public static final int soundState(Sound sound) {
        int returnValue = 0;
        synchronized (Game.soundLock()) {
            if (sound.player != null) {
                returnValue = sound.player.getState();
            }
        }
        return returnValue;
    }

    /**
     * Walks to the top of the parent chain; true only when that top is the host context.
     */
    private static boolean isAttachedToRoot(Node node) {
        Node last;
        do {
            last = node;
            node = node.parent;
        } while (node != null);
        if (last == Game.host.context) {
            return true;
        }
        return false;
    }

    public static short[] makeColor(int red, int green, int blue) {
        short[] color = new short[3];
        color[0] = (short) red;
        color[1] = (short) green;
        color[2] = (short) blue;
        return color;
    }

    /**
     * Wraps to the player count: with two players turns alternate 0 and 1, while playerMode 2 has
     * one player and always gives 0.
     */
    public static final int nextPlayer(int player, Game game) {
        int next = player + 1;
        int playerCount;
        if (2 == game.playerMode) {
            playerCount = 1;
        } else {
            playerCount = 2;
        }
        return next % playerCount;
    }

    /**
     * Reads the header and key times; the event list is sized to half the key count, so 7 keys
     * give 3 events.
     */
    public static final void readAnimation(Resource resource, Animation animation) {
        Game.readAnimationHeader(resource, animation);
        short count = Game.readShort(resource);
        animation.keyTimes = readShorts(count, resource);
        int pairs = count / 2;
        animation.events.setSize(pairs);
    }

    // offers the event to each node up the parent chain until one handles it
    public static final void dispatch(Node source, int event, int arg, Node target) {
        do {
            // Each node gets handleEvent first and handleCommand second; the first true return
            // stops the climb.
            if (target.handleEvent(source, event, arg)) {
                return;
            }
            if (target.handleCommand(source, event, arg)) {
                return;
            }
            target = target.parent;
        } while (target != null);
    }

    /**
     * Counts occupied slots through Game.hasTile over all seven.
     */
    public static final int rackSize(Game player) {
        int count = 0;
        for (int index = 0; index < 7; index++) {
            if (Game.hasTile(index, player)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Repaints the old and the new area around the change and lays the node out again.
     */
    public static final void setBounds(short x, short y, short width, short height, Node node) {
        Game.repaint(node);
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        node.layout();
        Game.repaint(node);
    }

    public static byte readByte(Resource resource) {
        return Game.readSignedByte(resource.input);
    }

    /**
     * Scroll offsets are added, and absoluteX subtracts them when placing children.
     */
    public static final void scrollBy(short dx, short dy, Container node) {
        node.scrollX += dx;
        node.scrollY += dy;
        Game.repaint(node);
    }

    public static void drawFrame(int frame, Painter painter, short x, short y, SpriteSheet sheet) {
        Game.drawSprite(frame, painter, x, y, (short) 0, (short) 0, false, false, sheet);
    }

    /**
     * Sums x up the chain minus each parent's scroll: a node at x 10 inside a parent at 50
     * scrolled by 20 lands at 40.
     */
    public static final short absoluteX(Node node) {
        Container parent = node.parent;
        if (parent != null) {
            return (short) (node.x + absoluteX(parent) - parent.scrollX);
        }
        return node.x;
    }

    public static short[][] make2dShorts(int rows) {
        short[][] result = new short[rows][];
        for (int i = 0; i < rows; i++) {
            result[i] = new short[2];
        }
        return result;
    }

    private static short[][] makeColorTable(int rows) {
        short[][] result = new short[rows][];
        for (int i = 0; i < rows; i++) {
            result[i] = new short[3];
        }
        return result;
    }

    /**
     * True when at least seven tiles remain in the bag.
     */
    public static final boolean hasFullRack(Game game) {
        if (Game.bagSize(game.bag) >= 7) {
            return true;
        }
        return false;
    }

    public static int charWidth(byte character, boolean relative, boolean ensure, Font font) {
        return Game.measureChar(character, relative, ensure, true, font);
    }

    /**
     * Only a real change sends -127 with 1 or 0 through dispatch, which handleEvent turns into
     * focusing the first child.
     */
    public static final void setHighlight(boolean visible, Container node) {
        if (visible != node.highlighted) {
            node.highlighted = visible;
            int flag;
            if (visible) {
                flag = 1;
            } else {
                flag = 0;
            }
            dispatch(node, -127, flag, node);
        }
    }

    /**
     * Mapped keys go to the current key scene as presses; codes that map to 0 are dropped.
     */
    public static final void keyPressed(int keyCode, KeyTarget target) {
        byte key = mapKey(keyCode);
        if (key != 0) {
            Game.handleKey(key, true, Game.keyScene);
        }
    }

    public static final short[] copyInto(short[] src, short[] dest) {
        dest[0] = src[0];
        dest[1] = src[1];
        return dest;
    }

    public static int[] makeIntArray(int count) {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = 0;
        }
        return values;
    }

    /**
     * Gives a tile the default speeds that launchTile also uses and a fresh position array.
     */
    public static void initTile(byte letter, Tile tile) {
        tile.letter = letter;
        tile.speedX = 2900;
        tile.speedY = 281;
        tile.position = new short[2];
    }

    public static void setSoundLevel(int percent, SoundBank sounds) {
        Game.playSound(percent, false, sounds);
    }

    /**
     * Appends child at the tail of the singly linked list; paintChildren draws in list order, so
     * later children appear on top. The parent field is set by attach.
     */
    public static final void addChild(Node child, Container parent) {
        Node last = parent.lastChild;
        child.next = null;
        if (last != null) {
            last.next = child;
        } else {
            parent.firstChild = child;
        }
        parent.lastChild = child;
        Game.repaint(child);
    }

    public static final void selectRackTile(int index, boolean selected, Game player) {
        Game.highlightTile(selected, player.tiles[index]);
    }

    /**
     * Walks kindParents from kind until base is reached (true) or -1 ends the chain (false).
     */
    public static boolean isSubclass(byte kind, byte base) {
        byte[] parents = Game.kindParents;
        for (; kind != base; kind = parents[kind]) {
            if (kind == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only visible children are painted, in list order.
     */
    public static final void paintChildren(Painter painter, Container parent) {
        for (Node node = parent.firstChild; node != null; node = node.next) {
            if (node.visible) {
                node.paint(painter);
            }
        }
    }

    /**
     * Returns the child before node, or null when node is the first child.
     */
    public static final Node previousSibling(Node node, Container parent) {
        Node previous = null;
        for (Node current = parent.firstChild; current != null && node != current; current = current.next) {
            previous = current;
        }
        return previous;
    }

    /**
     * Repaints the old and new area around the move and lays the node out again.
     */
    public static final void moveTo(short x, short y, Node node) {
        Game.repaint(node);
        node.x = x;
        node.y = y;
        node.layout();
        Game.repaint(node);
    }

    public static short[] makePoint(short x, short y) {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    /**
     * An IOException is only printed; input is cleared either way.
     */
    public static void closeStream(DataStream stream) {
        try {
            stream.input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream.input = null;
    }

    public static final short childCount(Container parent) {
        short count = 0;
        for (Node node = parent.firstChild; node != null; node = node.next) {
            count++;
        }
        return count;
    }

    /**
     * Only a real change invalidates and repaints the node.
     */
    public static final void setVisible(boolean visible, Node node) {
        if (node.visible != visible) {
            node.visible = visible;
            node.invalidate();
            Game.repaint(node);
        }
    }

    /**
     * True when a store with this name can be opened without creating it.
     */
    public static boolean recordExists(Text name) {
        try {
            RecordStore.openRecordStore(toJavaString(name), false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Passes -1 as the extra argument of openResourceRange.
     */
    public static Resource openStream(int resource, int start, int count, int step, int type, Context ctx) {
        return Game.openResourceRange(resource, start, count, step, type, -1, ctx);
    }

    /**
     * Frame records are eight shorts: offset 0 source x, 1 source y, 4 origin x and 6 width.
     */
    public static final short frameOriginX(int frame, SpriteSheet sheet) {
        return sheet.frames[(frame << 3) + 4];
    }

    public static final short frameWidth(int frame, SpriteSheet sheet) {
        return sheet.frames[(frame << 3) + 6];
    }

    public static final short frameSourceX(int frame, SpriteSheet sheet) {
        return sheet.frames[(frame << 3) + 0];
    }

    public static final short frameSourceY(int frame, SpriteSheet sheet) {
        return sheet.frames[(frame << 3) + 1];
    }

    /**
     * Counts bytes up to the first 0; the array must contain one.
     */
    public static int cstrLength(byte[] str) {
        int len;
        for (len = 0; str[len] != 0; len++) {}
        return len;
    }

    /**
     * Sets absolute scroll offsets, unlike scrollBy, which adds to them.
     */
    public static final void scrollTo(short x, short y, Container node) {
        node.scrollX = x;
        node.scrollY = y;
        Game.repaint(node);
    }

    /**
     * Builds the board view: five base and far colours for the row gradient, the bonus, centre,
     * blank and tile sheets, attachment under parentNode, and a 151 by 151 size that fits 15 cells
     * at pitch 10 after the 1-pixel origin.
     */
    private GameScene(Container parentNode, Context ctx, Resource resource, int kind) {
        super(3);
        sceneType = (byte) kind;
        tileColors = makeColorTable(5);
        baseColors = makeColorTable(5);
        gridColors = makeColorTable(5);
        this.context = ctx;
        attach(parentNode, this);
        bonusSheet = (SpriteSheet) Game.loadAsset(43, resource);
        centreSheet = (SpriteSheet) Game.loadAsset(44, resource);
        blankTile = (SpriteSheet) Game.loadAsset(143, resource);
        tileX = (SpriteSheet) Game.loadAsset(34, resource);

        short[] baseTarget = baseColors[0];
        Game.copyColor(makeColor(29, 198, 180), baseTarget);
        baseTarget = baseColors[1];
        Game.copyColor(makeColor(175, 217, 248), baseTarget);
        baseTarget = baseColors[2];
        Game.copyColor(makeColor(4, 167, 230), baseTarget);
        baseTarget = baseColors[3];
        Game.copyColor(makeColor(251, 200, 178), baseTarget);
        baseTarget = baseColors[4];
        Game.copyColor(makeColor(228, 63, 67), baseTarget);

        baseTarget = gridColors[0];
        Game.copyColor(makeColor(13, 148, 133), baseTarget);
        baseTarget = gridColors[1];
        Game.copyColor(makeColor(142, 190, 225), baseTarget);
        baseTarget = gridColors[2];
        Game.copyColor(makeColor(0, 142, 196), baseTarget);
        baseTarget = gridColors[3];
        Game.copyColor(makeColor(230, 161, 131), baseTarget);
        baseTarget = gridColors[4];
        Game.copyColor(makeColor(190, 29, 33), baseTarget);

        Game.resize((short) 151, (short) 151, this);
        initialized = true;
    }

    /**
     * Unchecked items show disabledFrame; checked ones show checkedFrame when toggled and
     * uncheckedFrame otherwise.
     */
    public static void updateLabel(Container root, int checkedFrame, int uncheckedFrame, int disabledFrame) {
        Label label = (Label) Game.childAt(0, root);
        if (root.checked) {
            int frame;
            if (root.toggled) {
                frame = checkedFrame;
            } else {
                frame = uncheckedFrame;
            }
            showFrame(frame, label);
            return;
        }
        showFrame(disabledFrame, label);
    }

    /**
     * Brings back the scene below the root scene with transition 1, passing result as the mode;
     * with nothing below, the root scene is cleared and detached.
     */
    public static void popScene(int result) {
        Context root = Game.host.context;
        GameScene scene = root.scene;
        GameScene previous = scene.nextScene;
        if (previous != null) {
            pushScene((byte) 1, previous, result);
            return;
        }
        setRoot(root, Game.host.context);
        root.scene = null;
        attach(null, scene);
    }
}
