package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The engine's and the game's state and rules. One class serves in several roles: the host
 * (context, midlet), a game (phase, turn, players, board, bag), a player (state, score, rack
 * tiles), the board (its grid, the tiles of the move being made, the tutorial's pointers), the bag
 * (letter counts) and the alphabet (charMap).
 */
public final class Game {
    public static Game host;
    public static J2MEApp application;
    public static GameScene keyScene;
    // Container kinds: 0 a group, 1 a list, 2 an item of a list, 3 a scene; each a kind of group.
    public static byte[] kindParents = {-1, 0, 0, 0};
    // 0 text, 1 highlighted text, 2 small text, 3 title, 4 dark small text
    public static Font[] fonts = {new Font(0, 0, 0xffffff), new Font(1, 0, 0xffe040), new Font(0, 8, 0xffffff), new Font(1, 16, 0xffa040), new Font(0, 8, 0x202020)};
    private static final Random randomSource = new Random();
    private static final Object soundMonitor = new Object();
    private static byte[] words;
    private static int[] wordStarts;

    // the host
    public Context context;
    public Object midlet;
    // a game
    public byte phase;
    public byte turn;
    public byte status;
    public Game[] players;
    public Game board;
    public Game bag;
    public Game alphabet;
    public int timer;
    public boolean inProgress;
    public byte playerMode;
    public int moveCount;
    public byte tutorialStep;
    public int[] shownScores;
    public byte[][] playerNames;
    public byte[] charMap;
    public boolean savedGame;
    public byte tip;
    public int passes;
    public int cursorColumn = 7;
    public int cursorRow = 7;
    public int choosing = -1;
    // a player (owner is its game)
    public Game owner;
    public byte state;
    public int score;
    public Tile[] tiles;
    public boolean human;
    public int unplayed;
    public int moveScore;
    public boolean searching;
    public int searchIndex;
    public int bestScore;
    public byte[] bestMove;
    // the board (tiles: the move being made)
    public byte[] grid;
    public short[][] pointerStart;
    public short[][] pointerEnd;
    public byte[] stepPoints;
    public byte[] tutorial;
    // the tutorial's pointers: 0 the hint sprite, 1 the marker
    public Tile[] pointers;
    // the bag
    public byte[] letterCounts;

    // ---- the node tree ----

    public static void removeChild(Node child, Container parent) {
        Node previous = GameScene.previousSibling(child, parent);
        if (previous == null) {
            if (parent.firstChild != child) {
                return;
            }
            parent.firstChild = child.next;
        } else {
            previous.next = child.next;
        }
        if (parent.lastChild == child) {
            parent.lastChild = previous;
        }
        child.next = null;
    }

    public static Node childAt(int index, Container parent) {
        Node node = parent.firstChild;
        for (int count = 0; node != null && count < index; count++) {
            node = node.next;
        }
        return node;
    }

    public static Container itemAt(int index, Container list) {
        return (Container) childAt(index, list);
    }

    private static int indexOf(Node child, Container parent) {
        int index = 0;
        for (Node node = parent.firstChild; node != null && node != child; node = node.next) {
            index++;
        }
        return index;
    }

    public static short nodeY(Node node) {
        Container parent = node.parent;
        if (parent != null) {
            return (short) (node.y + nodeY(parent) - parent.scrollY);
        }
        return node.y;
    }

    public static void resize(short width, short height, Node node) {
        GameScene.setBounds(node.x, node.y, width, height, node);
    }

    /**
     * Nothing to ask for: the frame loop paints the whole screen every frame, and after each key.
     */
    public static void repaint(Node node) {}

    public static void bringToFront(Tile tile, Container parent) {
        removeChild(tile, parent);
        GameScene.addChild(tile, parent);
    }

    public static void sendToBack(Tile tile, Container parent) {
        removeChild(tile, parent);
        tile.next = parent.firstChild;
        parent.firstChild = tile;
        if (parent.lastChild == null) {
            parent.lastChild = tile;
        }
    }

    public static boolean isKind(byte kind, byte base) {
        return GameScene.isSubclass(kind, base);
    }

    /**
     * A list takes the keys and highlights its item; an item is highlighted in its list; any other
     * group takes the keys itself (up and down scroll it).
     */
    public static void focus(Container node) {
        Context ctx = host.context;
        if (isKind(node.kind, (byte) 2) && node.parent != null && isKind(node.parent.kind, (byte) 1)) {
            ctx.focus = node.parent;
            setFrameIndex(indexOf(node, node.parent), true, node.parent);
            return;
        }
        ctx.focus = node;
        if (isKind(node.kind, (byte) 1)) {
            int index = node.frame;
            if (!isSelectable(itemAt(index, node))) {
                index = nextItem(node, -1, 1);
            }
            setFrameIndex(index, true, node);
        }
    }

    private static boolean isSelectable(Container item) {
        return item != null && item.checked && item.visible;
    }

    // the next item from index in direction step that can be chosen, or index itself
    private static int nextItem(Container list, int index, int step) {
        for (int next = index + step; next >= 0 && next < list.itemCount; next += step) {
            if (isSelectable(itemAt(next, list))) {
                return next;
            }
        }
        return index;
    }

    /**
     * With highlight, a list's item is highlighted and scrolled into view; without, only the
     * child shown by index stays visible (a choice, a switch, the turn arrow).
     */
    public static void setFrameIndex(int index, boolean highlight, Container node) {
        int old = node.frame;
        node.frame = (byte) index;
        if (highlight) {
            Container previous = itemAt(old, node);
            Container item = itemAt(index, node);
            if (previous != null && previous != item) {
                GameScene.setHighlight(false, previous);
            }
            if (item != null) {
                GameScene.setHighlight(true, item);
                if (item.y + item.height - node.scrollY > node.height) {
                    GameScene.scrollTo(node.scrollX, (short) (item.y + item.height - node.height), node);
                } else if (item.y < node.scrollY) {
                    GameScene.scrollTo(node.scrollX, item.y, node);
                }
            }
        } else {
            int count = 0;
            for (Node child = node.firstChild; child != null; child = child.next) {
                GameScene.setVisible(count++ == index, child);
            }
        }
        repaint(node);
    }

    public static void setEnabled(boolean enabled, Container node) {
        if (node != null && node.checked != enabled) {
            node.checked = enabled;
            GameScene.dispatch(node, -126, enabled ? 1 : 0, node);
        }
    }

    /**
     * A button's soft-key label is shown or hidden with it.
     */
    public static void showButton(boolean right, boolean visible, GameScene scene) {
        Container button = right ? scene.rightButton : scene.leftButton;
        if (button != null) {
            GameScene.setVisible(visible, button);
        }
    }

    /**
     * Items 7 and 8 show the first frame while highlighted and the second otherwise.
     */
    public static void setToggleFrames(Container item, int highlightedFrame, int frame) {
        Node icon = childAt(0, item);
        if (icon instanceof Label) {
            GameScene.showFrame(item.highlighted ? highlightedFrame : frame, (Label) icon);
        }
    }

    /**
     * The root changes only what takes the input; the screen is painted again.
     */
    public static void transition(Node from, Node to, int depth) {
        repaint(to);
    }

    public static void setBusy(boolean busy, Context ctx) {
        ctx.busy = busy;
    }

    // ---- text ----

    public static Text text(String value) {
        return new Text(value.getBytes());
    }

    public static void appendText(Text text, Text target) {
        target.bytes = target.append(text).bytes;
    }

    public static void assignText(Text text, Text target) {
        target.bytes = new Text(text).bytes;
    }

    public static void resetLayout(Label label) {
        label.cache = null;
    }

    /**
     * The width of length characters of the text from start, or their count when not measured.
     */
    public static int measureText(Text text, int start, int length, boolean measure, Font font) {
        if (!measure) {
            return length;
        }
        int width = 0;
        for (int index = start; index < start + length; index++) {
            width += GameScene.charWidth(text.bytes[index], false, false, font);
        }
        return width;
    }

    public static int measureChar(byte character, boolean relative, boolean ensure, boolean measure, Font font) {
        return font.systemFont().charWidth((char) (character & 0xff));
    }

    /**
     * Breaks text at spaces into at most lines lines of width pixels (one line: the whole text).
     */
    public static String[] breakLines(String text, int lines, int width, javax.microedition.lcdui.Font font) {
        Vector result = new Vector();
        int start = 0;
        while (start < text.length() && lines > 1 && result.size() < lines - 1) {
            int end = start;
            int space = -1;
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && space > start) {
                end = space;
            }
            result.addElement(text.substring(start, end));
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        if (start < text.length() || result.size() == 0) {
            result.addElement(text.substring(start));
        }
        String[] broken = new String[result.size()];
        result.copyInto(broken);
        return broken;
    }

    // ---- drawing ----

    public static void fillRect(short x, short y, short width, short height, int red, int green, int blue, Surface surface) {
        Graphics graphics = surface.graphics;
        graphics.setColor(red, green, blue);
        graphics.fillRect(surface.originX + x, surface.originY + y, width, height);
    }

    public static void drawImage(SpriteSheet sheet, short x, short y, short sourceX, short sourceY, short width, short height, Painter painter) {
        if (sheet.image != null) {
            painter.graphics.drawRegion(sheet.image, sourceX, sourceY, width, height, 0, painter.originX + x, painter.originY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame with its origin at x, y; a width or height of 0 takes the frame's own.
     */
    public static void drawSprite(int frame, Painter painter, short x, short y, short width, short height, boolean mirror, boolean flip, SpriteSheet sheet) {
        if (sheet.image == null || (frame << 3) + 7 >= sheet.frames.length) {
            return;
        }
        if (width == 0) {
            width = GameScene.frameWidth(frame, sheet);
        }
        if (height == 0) {
            height = frameHeight(frame, sheet);
        }
        int transform = mirror ? (flip ? 3 : 2) : (flip ? 1 : 0);
        painter.graphics.drawRegion(sheet.image, GameScene.frameSourceX(frame, sheet), GameScene.frameSourceY(frame, sheet), width, height, transform,
                painter.originX + x - GameScene.frameOriginX(frame, sheet), painter.originY + y - sheet.frames[(frame << 3) + 5], Graphics.TOP | Graphics.LEFT);
    }

    public static short frameHeight(int frame, SpriteSheet sheet) {
        return sheet.frames[(frame << 3) + 7];
    }

    /**
     * A tile: 19 pixels with the letter and its value when large, 9 pixels with the letter alone
     * otherwise. A blank shows its chosen letter in another colour; a direction glyph (the cursor)
     * is an outline.
     */
    public static void drawLetter(Painter painter, byte letter, short x, short y, boolean large) {
        Graphics graphics = painter.graphics;
        int size = large ? 19 : 9;
        int left = painter.originX + x;
        int top = painter.originY + y;
        int index = letter & 0x3f;
        if (index < 55) {
            graphics.setColor(0xf0d8a0);
            graphics.fillRect(left, top, size, size);
        }
        graphics.setColor(index < 55 ? 0x806040 : 0xd02020);
        graphics.drawRect(left, top, size - 1, size - 1);
        byte[] map = host != null && host.context.game.alphabet != null ? host.context.game.alphabet.charMap : null;
        char shown = map != null ? (char) map[index] : (char) ('A' + index);
        Font font = fonts[large ? 4 : 2];
        javax.microedition.lcdui.Font system = font.systemFont();
        graphics.setFont(system);
        graphics.setColor((letter & 0x40) != 0 ? 0x2040c0 : 0x202020);
        graphics.drawChar(shown, left + (size - system.charWidth(shown)) / 2, top + (size - system.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (large && index < 26 && (letter & 0x40) == 0) {
            graphics.setFont(fonts[2].systemFont());
            graphics.drawString(String.valueOf(LETTER_VALUES[index]), left + size - 1, top + size, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The colour step of the way from one colour to another: row 0 gives from, row 14 gives to.
     */
    public static short[] blendColor(short[] from, short[] to, int row) {
        short[] color = new short[3];
        for (int index = 0; index < 3; index++) {
            color[index] = (short) (from[index] + (to[index] - from[index]) * row / 14);
        }
        return color;
    }

    public static void copyColor(short[] from, short[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    public static short[] copyPoint(short[] point) {
        return GameScene.copyInto(point, new short[2]);
    }

    /**
     * A copy of the sheet with each palette colour scaled by the tint, with the palette's CRC made
     * anew.
     */
    public static SpriteSheet tintSheet(short[] tint, SpriteSheet sheet) {
        if (sheet.header == null) {
            return sheet;
        }
        SpriteSheet tinted = new SpriteSheet();
        tinted.frames = sheet.frames;
        byte[] raw = new byte[sheet.palette.length];
        System.arraycopy(sheet.palette, 0, raw, 0, raw.length);
        for (int index = 0; index < raw.length - 4; index++) {
            raw[index] = (byte) ((raw[index] & 0xff) * tint[index % 3] / 255);
        }
        byte[] target = new byte[sheet.header.length];
        System.arraycopy(sheet.header, 0, target, 0, target.length);
        writeChars("\u504C\u5445", target, 37);
        System.arraycopy(raw, 0, target, 41, raw.length - 4);
        long crc = GameScene.crc32(target, 37, raw.length);
        for (int index = 0; index < 4; index++) {
            raw[raw.length - 4 + index] = (byte) (crc >> 24 - index * 8);
        }
        GameScene.loadImageBytes(target, raw, tinted);
        return tinted;
    }

    // Each char becomes two bytes, high byte first.
    public static void writeChars(String chars, byte[] target, int offset) {
        for (int index = 0; index < chars.length(); index++) {
            target[offset + index * 2] = (byte) (chars.charAt(index) >> 8);
            target[offset + index * 2 + 1] = (byte) chars.charAt(index);
        }
    }

    // ---- the clock ----

    public static void addSceneTimer(GameScene scene, Vector clock) {
        addTimer(scene, clock);
    }

    public static void removeSceneTimer(GameScene scene, Vector clock) {
        clock.removeElement(scene);
    }

    public static void addAnimationTimer(Animation animation, Vector clock) {
        addTimer(animation, clock);
    }

    public static void removeAnimationTimer(Animation animation, Vector clock) {
        clock.removeElement(animation);
    }

    public static void addTileTimer(Tile tile, Vector clock) {
        addTimer(tile, clock);
    }

    public static void removeTileTimer(Tile tile, Vector clock) {
        clock.removeElement(tile);
    }

    public static void removePlayerTimer(Game player, Vector clock) {
        clock.removeElement(player);
    }

    private static void addTimer(Object timer, Vector clock) {
        if (!clock.contains(timer)) {
            clock.addElement(timer);
        }
    }

    /**
     * One frame: every timer on the clock moves on by delta milliseconds. A tile leaves the clock
     * once it stands still.
     */
    public static void tick(int time, int delta, Vector clock) {
        Object[] timers = new Object[clock.size()];
        clock.copyInto(timers);
        for (int index = 0; index < timers.length; index++) {
            Object timer = timers[index];
            if (!clock.contains(timer)) {
                continue;
            }
            if (timer instanceof Container) {
                ((Container) timer).update(time, delta);
            } else if (timer instanceof Animation) {
                ((Animation) timer).update(time, delta);
            } else if (timer instanceof Tile) {
                ((Tile) timer).update(time, delta);
                if (!isMoving((Tile) timer)) {
                    clock.removeElement(timer);
                }
            } else {
                updatePlayer(delta, (Game) timer);
            }
        }
    }

    // ---- packages ----

    public static Resource openResource(int id, boolean keep, Context ctx) {
        return GameScene.openStream(id, 0, 0, 0, keep ? 1 : 0, ctx);
    }

    /**
     * Reads package id from its chunk files, from chunk start on (count chunks, or up to the first
     * missing one when count is 0; step is the chunk size, 0 when unknown). Assets past limit are
     * skipped (-1: none). A package of type 1 stays open in the context until closeResource.
     */
    public static Resource openResourceRange(int id, int start, int count, int step, int type, int limit, Context ctx) {
        if (ctx.resources[id] != null) {
            return ctx.resources[id];
        }
        final DataStream stream = new DataStream();
        stream.basePath = text("/p" + id + "/");
        stream.size = step;
        final int first = start;
        final int last = count > 0 ? start + count - 1 : Integer.MAX_VALUE;
        GameScene.openChunk(start, stream);
        Resource resource = new Resource();
        resource.id = id;
        resource.input = new InputStream() {
            private int chunk = first;

            public int read() throws IOException {
                while (stream.input != null) {
                    int value = stream.input.read();
                    if (value >= 0) {
                        return value;
                    }
                    GameScene.closeStream(stream);
                    if (chunk < last) {
                        GameScene.openChunk(++chunk, stream);
                    }
                }
                return -1;
            }
        };
        int assetCount = readShort(resource);
        if (limit >= 0 && limit + 1 < assetCount) {
            assetCount = limit + 1;
        }
        resource.assets = new Object[assetCount];
        short[][] children = new short[assetCount][];
        for (int index = 0; index < assetCount; index++) {
            resource.assets[index] = readAsset(index, children, resource);
        }
        if (stream.input != null) {
            GameScene.closeStream(stream);
        }
        for (int index = 0; index < assetCount; index++) {
            Object asset = resource.assets[index];
            if (children[index] != null) {
                Container parent = (Container) asset;
                for (int child = 0; child < children[index].length; child++) {
                    GameScene.attach(parent, (Node) resource.assets[children[index][child]]);
                }
                if (isKind(parent.kind, (byte) 1)) {
                    parent.itemCount = (byte) GameScene.childCount(parent);
                }
            } else if (asset instanceof Animation && ((Animation) asset).targetIndex >= 0) {
                ((Animation) asset).target = (Label) resource.assets[((Animation) asset).targetIndex];
            }
        }
        resource.input = null;
        resource.state = 6;
        if (type == 1) {
            ctx.resources[id] = resource;
        }
        return resource;
    }

    // One asset: a type byte, then the asset (see tools/Packages.java).
    private static Object readAsset(int index, short[][] children, Resource resource) {
        switch (GameScene.readByte(resource)) {
            case 1:
                {
                    Container container = new Container(0);
                    GameScene.readBounds(resource, container);
                    container.kind = GameScene.readByte(resource);
                    container.id = GameScene.readByte(resource);
                    container.action = GameScene.readByte(resource);
                    container.frame = GameScene.readByte(resource);
                    int flags = GameScene.readByte(resource);
                    container.checked = (flags & 1) != 0;
                    container.toggled = (flags & 2) != 0;
                    children[index] = GameScene.readShorts(readIndex(resource), resource);
                    return container;
                }
            case 2:
                {
                    Label label = new Label();
                    label.format = GameScene.readByte(resource);
                    GameScene.readLabel(resource, label);
                    return label;
                }
            case 3:
                return loadSheet((short) -1, true, true, resource);
            case 4:
                return readText(resource);
            case 5:
                return new Integer(readInt(resource));
            case 6:
                {
                    Animation animation = new Animation();
                    GameScene.readAnimation(resource, animation);
                    return animation;
                }
            case 7:
                return GameScene.readBytes(readInt(resource), resource);
            default:
                return null;
        }
    }

    public static void closeResource(int id, Context ctx) {
        ctx.resources[id] = null;
    }

    public static Object loadAsset(int index, Resource resource) {
        return resource.assets[index];
    }

    public static Text readText(Resource resource) {
        int length = readShort(resource);
        Text text = new Text();
        GameScene.setJavaString(GameScene.readBytes(length, resource), 0, length, text);
        return text;
    }

    /**
     * A sheet: its frame table (frameCount frames, or a count read first when negative), then,
     * with image, the PNG: the 33 bytes up to the palette, the palette with its CRC, and the rest.
     * With keepParts the PNG stays in the sheet so that a tinted copy can be made.
     */
    public static Object loadSheet(short frameCount, boolean image, boolean keepParts, Resource resource) {
        SpriteSheet sheet = new SpriteSheet();
        int count = frameCount < 0 ? readShort(resource) : frameCount;
        sheet.frames = GameScene.readShorts(count * 8, resource);
        if (image) {
            byte[] header = GameScene.readBytes(33, resource);
            byte[] palette = GameScene.readBytes(readShort(resource), resource);
            byte[] rest = GameScene.readBytes(readShort(resource), resource);
            byte[] target = new byte[41 + palette.length + rest.length];
            System.arraycopy(header, 0, target, 0, 33);
            System.arraycopy(rest, 0, target, 41 + palette.length, rest.length);
            GameScene.loadImageBytes(target, palette, sheet);
            if (keepParts) {
                sheet.header = target;
                sheet.palette = palette;
            }
        }
        return sheet;
    }

    public static void readAnimationHeader(Resource resource, Animation animation) {
        GameScene.initAnim(animation);
        animation.loop = GameScene.readByte(resource) != 0;
        animation.targetIndex = readShort(resource);
    }

    public static void readFully(byte[] data, int offset, int count, InputStream input) {
        try {
            while (count > 0) {
                int read = input.read(data, offset, count);
                if (read < 0) {
                    throw new IOException("package ends early");
                }
                offset += read;
                count -= read;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static int readIndex(Resource resource) {
        return GameScene.readByte(resource) & 0xff;
    }

    public static short readShort(Resource resource) {
        return (short) (GameScene.readByte(resource) << 8 | GameScene.readByte(resource) & 0xff);
    }

    public static byte readSignedByte(InputStream input) {
        try {
            return (byte) input.read();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static short readWord(Resource resource) {
        return readShort(resource);
    }

    // ---- scenes ----

    // scene number: type, package, variant, message (-1: none), 1 when it opens on top of the scene before
    private static final byte[][] SCENES = {
        {0, 3, 1, 0, -1, 0}, {1, 3, 2, 1, -1, 0}, {3, 3, 5, 3, -1, 0}, {4, 11, 7, 4, -1, 0},
        {5, 6, 8, 5, -1, 0}, {6, 4, 9, 6, -1, 0}, {7, 7, 10, 7, -1, 0}, {8, 1, 11, 8, -1, 0},
        {9, 9, 12, 9, 0, 1}, {10, 2, 15, 10, 0, 1}, {16, 11, 7, 16, -1, 0}, {18, 12, 14, 18, -1, 0},
        {19, 12, 14, 19, -1, 0}, {20, 12, 14, 20, -1, 0}, {21, 5, 13, 21, -1, 0}, {23, 9, 12, 10, 1, 1}};

    public static void setupScene(Context ctx, int resource, int variant, GameScene scene) {
        scene.context = ctx;
        scene.resourceId = resource;
        scene.variant = variant;
    }

    /**
     * The scene that the number names replaces the scenes shown, or opens on top of the scene
     * shown (dialogs), which is unloaded until it is shown again.
     */
    public static void switchScene(int number, Context ctx) {
        byte[] entry = null;
        for (int index = 0; index < SCENES.length; index++) {
            if (SCENES[index][0] == number) {
                entry = SCENES[index];
            }
        }
        if (entry == null) {
            return;
        }
        GameScene scene;
        if (entry[4] >= 0) {
            scene = new GameScene(ctx, entry[2], entry[3], entry[4], entry[1]);
        } else {
            scene = new GameScene(ctx, entry[2], entry[3], entry[1]);
        }
        GameScene top = ctx.scene;
        if (top != null && entry[5] == 1) {
            removeSceneTimer(top, ctx.clock);
            GameScene.unload(top);
            GameScene.attach(null, top);
        } else if (top != null) {
            GameScene.dispatch(top, -123, 0, top);
            ctx.scene = null;
        }
        GameScene.pushScene((byte) 0, scene, -2);
    }

    /**
     * Back to the scene below: it is loaded again and this one is closed.
     */
    private static void closeTop(GameScene scene) {
        if (scene.nextScene == null) {
            switchScene(4, scene.context);
            return;
        }
        GameScene.popScene(-3);
        GameScene.dispatch(scene, -123, 0, scene);
    }

    public static void closeScene(GameScene scene) {
        Context ctx = scene.context;
        GameScene.unload(scene);
        GameScene.attach(null, scene);
        if (ctx.scene == scene) {
            ctx.scene = scene.nextScene;
        }
        scene.nextScene = null;
        if (keyScene == scene) {
            keyScene = null;
        }
    }

    /**
     * Every package starts with the content (asset 0), the node that takes the keys (1) and the
     * soft-key bar (2: the left and the right button, each with its label first); dialogs of type 9
     * have their buttons at 10 and 11.
     */
    public static void prepareScene(GameScene scene) {
        Resource resource = scene.resources;
        scene.content = (Container) loadAsset(0, resource);
        scene.menu = (Node) loadAsset(1, resource);
        scene.activeFont = fonts[1];
        scene.inactiveFont = fonts[0];
        Container bar = loadAsset(2, resource) instanceof Container ? (Container) loadAsset(2, resource) : null;
        if (scene.sceneType == 9) {
            scene.leftButton = (Container) loadAsset(10, resource);
            scene.rightButton = (Container) loadAsset(11, resource);
        } else if (bar != null) {
            scene.leftButton = (Container) childAt(0, bar);
            scene.rightButton = (Container) childAt(1, bar);
        }
        if (scene.leftButton != null) {
            scene.leftLabel = (Label) childAt(0, scene.leftButton);
        }
        if (scene.rightButton != null) {
            scene.rightLabel = (Label) childAt(0, scene.rightButton);
        }
        Context ctx = scene.context;
        resize(ctx.width, ctx.height, scene);
        GameScene.attach(ctx, scene);
        ctx.scene = scene;
        keyScene = scene;
    }

    public static void setupMenu(GameScene scene) {
        if (scene.sceneType == 5) {
            scene.menuNode = (Container) loadAsset(9, scene.resources);
            focus(scene.menuNode);
            GameScene.setVisible(false, scene.menuNode);
        }
    }

    public static void setupDialog(GameScene scene) {
        if (scene.sceneType == 7) {
            focus((Container) scene.menu);
        }
    }

    /**
     * The main menu offers "more games" only where the JAD allows it, and after leaving a game in
     * progress a left soft key that resumes it.
     */
    public static void setupList(GameScene scene) {
        if (scene.sceneType == 11) {
            Container more = itemAt(8, (Container) scene.menu);
            boolean offered = GameScene.moreGamesMode(application) != 0;
            setEnabled(offered, more);
            GameScene.setVisible(offered, more);
            boolean resumable = scene.variant == 16 && hasSavedGame(scene.context.game);
            GameScene.setButtonEnabled(false, resumable, scene);
            showButton(false, resumable, scene);
        }
    }

    public static void showList(GameScene scene) {
        setBusy(false, scene.context);
        GameScene.attach((Container) scene, scene.content);
        if (scene.sceneType != 9) {
            focus((Container) scene.menu);
        }
    }

    /**
     * Item 5 chooses the level and item 6 the hints, from the list that is their second child.
     */
    public static void selectItem(Container item, GameScene scene) {
        int choice = ((Container) childAt(1, item)).frame;
        if (item.id == 5) {
            scene.context.levelChoice = (byte) choice;
        } else {
            scene.context.hintChoice = (byte) choice;
        }
    }

    public static void showSetting(int index, int value, GameScene scene) {
        Container item = itemAt(index, (Container) scene.menu);
        item.toggled = value != 0;
        setFrameIndex(value, false, (Container) childAt(1, item));
        GameScene.dispatch(item, -128, value, item);
    }

    /**
     * A high score row: 0 its rank, 1 its score, 2 the moves it took.
     */
    public static Text highScoreText(int column, int row, Context ctx) {
        switch (column) {
            case 0:
                return new Text(row + 1);
            case 1:
                return new Text(ctx.bestScores[row * 2]);
            default:
                return new Text(ctx.bestScores[row * 2 + 1]);
        }
    }

    public static void exitApp(J2MEApp app) {
        app.notifyDestroyed();
    }

    /**
     * The actions of menu items, buttons and tips: 1 the main menu, 2 asks to exit, 3 to 6 the
     * options, high scores, help and about, 7 more games, 8 leaves the options keeping them, 9
     * exits, 10 to 13 start a game of mode 0 to 3, 14 closes a dialog, 15 changes the highlighted
     * option, 20 starts the game set up, 21 resumes the saved game, 22 starts a new one instead,
     * 23 offers the saved game, 30 to 36 the game's menu: submit, pass, exchange, zoom, help,
     * leave, close.
     */
    public static boolean runAction(int action, GameScene scene) {
        Context ctx = scene.context;
        Game game = ctx.game;
        switch (action) {
            case 1:
                switchScene(4, ctx);
                break;
            case 2:
                switchScene(9, ctx);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                switchScene(action + 2, ctx);
                break;
            case 7:
                {
                    int mode = GameScene.moreGamesMode(application);
                    if (mode == 1) {
                        switchScene(10, ctx);
                    } else if (mode > 1) {
                        try {
                            application.platformRequest(application.getAppProperty("MoreGames-WAP-URI").trim());
                        } catch (Exception e) {
                            switchScene(10, ctx);
                        }
                    }
                    break;
                }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if (action >= 10) {
                    game.playerMode = (byte) (action - 10);
                }
                scene.exitRequested = true;
                scene.counter = action == 8 ? 0 : action == 9 ? 1 : 2;
                break;
            case 14:
                closeTop(scene);
                break;
            case 15:
                {
                    int index = ((Container) scene.menu).frame;
                    int value = GameScene.isOptionOff(index, scene) ? 1 : 0;
                    if (index == 3) {
                        value = 0;
                    }
                    byte[] settings = {ctx.soundSetting, ctx.vibrationSetting, ctx.hintSetting, ctx.languageSetting};
                    settings[index] = (byte) value;
                    ctx.soundSetting = settings[0];
                    ctx.vibrationSetting = settings[1];
                    ctx.hintSetting = settings[2];
                    ctx.languageSetting = settings[3];
                    if (ctx.soundSetting == 0) {
                        GameScene.stopChannels(ctx.sounds);
                    }
                    showSetting(index, value, scene);
                    break;
                }
            case 20:
                switchScene(21, ctx);
                break;
            case 21:
                prepareGame(1 + game.playerMode, ctx);
                if (!hasSavedGame(game)) {
                    return runAction(22, scene);
                }
                switchScene(21, ctx);
                break;
            case 22:
                resetGame(game);
                switchScene(game.playerMode == 3 ? 21 : 18 + game.playerMode, ctx);
                break;
            case 23:
                return GameScene.onSoftKey(1, scene);
            default:
                if (action >= 30 && action <= 36) {
                    return gameAction(action, scene);
                }
                return false;
        }
        return true;
    }

    /**
     * Keys: in a list up and down move the highlight, left and right change an item's choice, the
     * centre key runs the item; the soft keys run the buttons, the right one goes back when there is
     * no button. A splash is cut short by any key, and the game scene takes its own keys.
     */
    public static boolean handleKey(byte key, boolean pressed, GameScene scene) {
        if (!pressed || scene == null) {
            return false;
        }
        if (scene.sceneType == 3) {
            scene.largeBoard = true;
            return true;
        }
        if (scene.sceneType == 5) {
            return gameKey(key, scene);
        }
        scene.largeBoard = true;
        Container node = scene.context.focus;
        Container item = null;
        if (node != null && isKind(node.kind, (byte) 1)) {
            item = itemAt(node.frame, node);
        }
        switch (key) {
            case 15:
            case 16:
                if (item != null) {
                    return listKey(key, node);
                } else if (node != null) {
                    int y = Math.max(0, node.scrollY + (key == 15 ? -12 : 12));
                    GameScene.scrollTo(node.scrollX, (short) y, node);
                }
                return true;
            case 13:
            case 14:
                if (item == null) {
                    return false;
                }
                if (item.action == 15) {
                    return runAction(15, scene);
                }
                if (childAt(1, item) instanceof Container && isKind(((Container) childAt(1, item)).kind, (byte) 1)) {
                    Container choices = (Container) childAt(1, item);
                    setFrameIndex((choices.frame + (key == 13 ? choices.itemCount - 1 : 1)) % choices.itemCount, false, choices);
                    GameScene.dispatch(item, -128, choices.frame, item);
                    return true;
                }
                return false;
            case 17:
                if (item != null) {
                    return listKey(key, node);
                }
                return pressButton(scene.leftButton);
            case 18:
                return pressButton(scene.leftButton);
            case 19:
                if (pressButton(scene.rightButton)) {
                    return true;
                }
                return runAction(scene.nextScene != null ? 14 : scene.sceneType == 6 ? 8 : 1, scene);
            default:
                return false;
        }
    }

    private static boolean pressButton(Container button) {
        if (button == null || !button.checked || !button.visible || button.action == 0) {
            return false;
        }
        GameScene.dispatch(button, -125, 0, button);
        return true;
    }

    // ---- the game ----

    // letters a to z and the blank (index 26)
    private static final byte[] LETTER_COUNTS = {9, 2, 2, 4, 12, 2, 2, 3, 8, 1, 1, 4, 2, 6, 8, 2, 1, 6, 5, 6, 4, 2, 2, 1, 2, 1, 2};
    static final byte[] LETTER_VALUES = {1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10, 0};
    // one quarter of the board, row by row: 1 double letter, 2 triple letter, 3 double word, 4 triple word
    private static final String BONUS = "4001000403000200003000101003000100003000020002000010001040010003";
    // the most a computer player of each level scores in a move, and a person's time for a turn
    private static final int[] LEVEL_CAPS = {10, 20, 9999};
    private static final int[] TURN_LIMITS = {0, 120000, 60000};

    public static void resetGame(Game game) {
        game.phase = 2;
        game.turn = 0;
        game.status = 0;
        game.timer = 0;
        game.moveCount = 0;
        game.tutorialStep = 0;
        game.passes = 0;
        game.tip = 0;
        game.choosing = -1;
        game.cursorColumn = 7;
        game.cursorRow = 7;
        game.savedGame = false;
        game.alphabet = game;
        game.board = new Game();
        game.board.owner = game;
        game.board.grid = new byte[225];
        for (int cell = 0; cell < 225; cell++) {
            game.board.grid[cell] = 32;
        }
        game.board.tiles = newTiles(1);
        game.bag = new Game();
        game.bag.letterCounts = new byte[27];
        System.arraycopy(LETTER_COUNTS, 0, game.bag.letterCounts, 0, 27);
        game.players = new Game[2];
        String[] names = game.playerMode == 0 ? new String[] {"PLAYER 1", "PLAYER 2"} : new String[] {"YOU", "PHONE"};
        game.playerNames = new byte[2][];
        for (int index = 0; index < 2; index++) {
            Game player = new Game();
            player.owner = game;
            player.tiles = newTiles(0);
            player.human = index == 0 || game.playerMode == 0 || game.playerMode == 2;
            game.players[index] = player;
            game.playerNames[index] = new byte[16];
            for (int at = 0; at < 16; at++) {
                char c = at < names[index].length() ? names[index].charAt(at) : ' ';
                game.playerNames[index][at] = (byte) (c == ' ' ? (at < names[index].length() ? 63 : 32) : c >= 'A' ? c - 'A' : c - '0' + 27);
            }
        }
        game.shownScores = GameScene.makeIntArray(2);
    }

    private static Tile[] newTiles(int layer) {
        Tile[] tiles = new Tile[7];
        for (int index = 0; index < 7; index++) {
            tiles[index] = new Tile((byte) 32, 0, 0);
            tiles[index].layer = (byte) layer;
            tiles[index].pinned = layer == 0;
        }
        return tiles;
    }

    private static int playerCount(Game game) {
        return game.playerMode == 2 ? 1 : 2;
    }

    /**
     * The game scene is built: the cursor (the four direction glyphs, one shown), the rack piece,
     * the tutorial's rack and pointers, the board's tiles and the players' timers.
     */
    public static void beginGame(GameScene scene) {
        Game game = scene.game;
        Context ctx = scene.context;
        for (int direction = 0; direction < 4; direction++) {
            Tile glyph = new Tile(GameScene.directionGlyph(direction).bytes[0], 0, 0);
            GameScene.attach(scene.turnArrow, glyph);
        }
        setFrameIndex(0, false, scene.turnArrow);
        Tile piece = scene.sprites[10];
        GameScene.setPieceTile(scene.pieceSheet, piece);
        placeTile(GameScene.makePoint((short) (piece.column * 18), (short) 0), piece);
        if (game.playerMode == 3 && game.moveCount == 0) {
            beginTutorial(scene);
        }
        GameScene.attachBoardTiles(scene);
        focusPlayer(game.turn, scene);
        for (int index = 0; index < playerCount(game); index++) {
            GameScene.setScoreLabel(index, game.players[index].score, scene);
        }
        GameScene.updateBagCount(scene);
        placeCursor(scene);
        GameScene.setVisible(false, scene.turnArrow);
        GameScene.setVisible(false, scene.dialogNode);
        GameScene.updateRecallButton(scene);
        addTimer(game.players[game.turn], ctx.clock);
    }

    /**
     * Tutorial data (asset 55): the rack's 7 letters, the number of steps, then each step's kind (0
     * choose a tile, 1 place it, 2 submit), rack slot, column and row. The pointer runs from the
     * rack slot to the cell, or stays on the slot, or on the menu's soft key. Each place step is
     * worth its letter, the submit step the rest of the move's score.
     */
    private static void beginTutorial(GameScene scene) {
        Game game = scene.game;
        Game board = game.board;
        Game player = game.players[0];
        byte[] data = (byte[]) loadAsset(55, scene.resources);
        for (int index = 0; index < 7; index++) {
            byte letter = data[index];
            game.bag.letterCounts[letter]--;
            player.tiles[index].letter = markBlank(letter, letter == 26);
        }
        int steps = data[7];
        board.tutorial = data;
        board.pointerStart = GameScene.make2dShorts(steps);
        board.pointerEnd = GameScene.make2dShorts(steps);
        board.stepPoints = new byte[steps];
        Game trial = new Game();
        trial.owner = game;
        trial.grid = board.grid;
        trial.tiles = newTiles(1);
        int placed = 0;
        int sum = 0;
        for (int step = 0; step < steps; step++) {
            int at = 8 + step * 4;
            Tile rackTile = player.tiles[data[at + 1]];
            short[] rackSlot = GameScene.makePoint((short) (GameScene.absoluteX(scene.rackNode) + data[at + 1] * 18 + 8), (short) (nodeY(scene.rackNode) + 8));
            short[] menuKey = GameScene.makePoint((short) 20, (short) (nodeY(scene.leftButton) + 4));
            GameScene.copyInto(data[at] == 2 ? menuKey : rackSlot, board.pointerStart[step]);
            GameScene.copyInto(data[at] == 1 ? cellPosition(data[at + 2], data[at + 3], true, scene) : data[at] == 2 ? menuKey : rackSlot, board.pointerEnd[step]);
            if (data[at] == 1) {
                trial.tiles[placed].letter = rackTile.letter;
                trial.tiles[placed].column = data[at + 2];
                trial.tiles[placed++].row = data[at + 3];
                board.stepPoints[step] = (byte) letterValue(rackTile.letter, game.bag);
                sum += board.stepPoints[step];
            } else if (data[at] == 2) {
                board.stepPoints[step] = (byte) (scoreMove(trial, false) - sum);
            }
        }
        player.unplayed = placed;
        board.pointers = new Tile[2];
        for (int index = 0; index < 2; index++) {
            Tile pointer = new Tile((Container) childAt(0, scene.content), index == 0 ? scene.hintSheet : scene.markerSheet, 2);
            board.pointers[index] = pointer;
            GameScene.setVisible(false, pointer);
        }
    }

    public static int tutorialSteps(Game board) {
        return board.stepPoints == null ? 0 : board.stepPoints.length;
    }

    public static boolean isStepDone(Game game) {
        byte[] data = game.board.tutorial;
        int at = 8 + game.tutorialStep * 4;
        switch (data[at]) {
            case 0:
                return raisedIndex(game.players[0]) == data[at + 1];
            case 1:
                return GameScene.rackLetterAt(data[at + 2], data[at + 3], game.board) != 32;
            default:
                return game.moveCount > 0;
        }
    }

    /**
     * The tutorial's pointer runs from the hint sprite at the first point to the marker at the
     * second; the dialog tells the step (its text is asset 130 + step) and what it is worth.
     */
    public static void showPointer(short fromX, short fromY, short toX, short toY, int points, GameScene scene) {
        Tile hint = scene.game.board.pointers[0];
        Tile marker = scene.game.board.pointers[1];
        placeTile(GameScene.makePoint(fromX, fromY), hint);
        placeTile(GameScene.makePoint(toX, toY), marker);
        GameScene.setVisible(true, hint);
        GameScene.setVisible(true, marker);
        Text text = new Text((Text) loadAsset(130 + scene.game.tutorialStep, scene.resources));
        if (points > 0) {
            appendText(text(" (+"), text);
            appendText(new Text(points), text);
            appendText(text(")"), text);
        }
        GameScene.setText(text, scene.messageLabel);
        GameScene.setVisible(true, scene.dialogNode);
    }

    /**
     * Phase 2 with a player draws one tile into that player's rack, shown; 4 and most others are plain;
     * 5 (after a move) and 8 (a turn without one) hand the turn over; 6 starts the turn's timer; 13
     * with a player tallies that player's rack if it has not been, else ends the tally.
     */
    public static void setPhase(int phase, int arg, Game game) {
        switch (phase) {
            case 2:
                {
                    Game player = game.players[arg];
                    int slot = GameScene.rackSize(player);
                    GameScene scene = keyScene;
                    if (scene != null && scene.sceneType == 5 && player.tiles[0].parent != scene.rackNode) {
                        focusPlayer(arg, scene);
                    }
                    if (slot < 7 && !isBagEmpty(game.bag)) {
                        player.tiles[slot].letter = GameScene.drawFromBag(game.bag);
                        refreshTile(player.tiles[slot]);
                    }
                    return;
                }
            case 5:
            case 8:
                handOver(phase == 5, game);
                return;
            case 6:
                game.phase = 6;
                game.timer = 0;
                if (game.players[game.turn].human) {
                    vibrate(host.context);
                }
                return;
            case 13:
                game.phase = (byte) (game.phase == 11 && arg == 1 ? 12 : 13);
                return;
            default:
                game.phase = (byte) phase;
                return;
        }
    }

    private static void handOver(boolean moved, Game game) {
        Game mover = game.players[game.turn];
        mover.state = 0;
        removePlayerTimer(mover, host.context.clock);
        game.passes = moved ? 0 : game.passes + 1;
        if (isBagEmpty(game.bag) && hasNoTiles(mover) || game.passes >= 2 * playerCount(game)) {
            game.phase = 9;
            return;
        }
        game.turn = (byte) GameScene.nextPlayer(game.turn, game);
        game.players[game.turn].state = 0;
        game.timer = 0;
        game.phase = 8;
        addTimer(game.players[game.turn], host.context.clock);
    }

    /**
     * A player who has just moved (or finished the tutorial) first fills the rack again; then the
     * player's turn begins with its hand-over.
     */
    public static void beginTurn(int player, GameScene scene) {
        Game game = scene.game;
        Game owner = game.players[player];
        if (owner.state == 4 || owner.state == 7) {
            if (owner.state == 7) {
                GameScene.setVisible(false, game.board.pointers[0]);
                GameScene.setVisible(false, game.board.pointers[1]);
            }
            owner.state = 4;
            game.phase = (byte) (2 + player);
            return;
        }
        game.turn = (byte) player;
        owner.state = 0;
        game.phase = 8;
        addTimer(owner, scene.context.clock);
    }

    /**
     * Drawing is over for the player whose turn it is, or, at the start, for both players in turn.
     */
    public static void skipDraw(GameScene scene) {
        Game game = scene.game;
        if (game.players[game.turn].state == 4) {
            game.phase = 5;
        } else if (game.phase == 2 && playerCount(game) == 2) {
            game.phase = 3;
        } else {
            game.phase = 7;
        }
    }

    // A player is done drawing once the rack is full.
    public static boolean isDrawing(Game player) {
        return GameScene.rackSize(player) == 7;
    }

    public static boolean isBagEmpty(Game bag) {
        return bagSize(bag) == 0;
    }

    public static int bagSize(Game bag) {
        int size = 0;
        for (int letter = 0; letter < 27; letter++) {
            size += bag.letterCounts[letter];
        }
        return size;
    }

    public static byte markBlank(byte letter, boolean blank) {
        return (byte) (blank ? letter | 0x40 : letter & 0x3f);
    }

    public static int letterValue(byte letter, Game bag) {
        return (letter & 0x40) != 0 ? 0 : LETTER_VALUES[letter & 0x3f];
    }

    public static int random(short low, short high) {
        return low + randomSource.nextInt(high - low + 1);
    }

    // ---- the board ----

    public static int cellIndex(int column, int row, Game board) {
        return row * 15 + column;
    }

    public static byte letterAt(int column, int row, Game board) {
        return board.grid[cellIndex(column, row, board)];
    }

    private static byte cellLetter(int column, int row, Game board) {
        if (!isInsideBoard(column, row)) {
            return 32;
        }
        byte letter = letterAt(column, row, board);
        return letter != 32 ? letter : GameScene.rackLetterAt(column, row, board);
    }

    public static boolean isInsideBoard(int column, int row) {
        return column >= 0 && column < 15 && row >= 0 && row < 15;
    }

    public static int squareBonus(short column, short row, Game board) {
        int folded = Math.min(row, 14 - row) * 8 + Math.min(column, 14 - column);
        return BONUS.charAt(folded) - '0';
    }

    public static int tileCount(Game board) {
        int count = 0;
        while (count < 7 && board.tiles[count].letter != 32) {
            count++;
        }
        return count;
    }

    public static short[] cellToScreen(int column, int row, GameScene scene) {
        short[] origin = GameScene.boardOrigin(scene);
        short[] pitch = GameScene.cellPitch(scene);
        return GameScene.makePoint((short) (origin[0] + column * pitch[0]), (short) (origin[1] + row * pitch[1]));
    }

    public static short[] screenToCell(int x, int y, GameScene scene) {
        short[] origin = GameScene.boardOrigin(scene);
        short[] pitch = GameScene.cellPitch(scene);
        int column = Math.max(0, Math.min(14, (x - origin[0]) / pitch[0]));
        int row = Math.max(0, Math.min(14, (y - origin[1]) / pitch[1]));
        return GameScene.makePoint((short) column, (short) row);
    }

    /**
     * Where a tile stands on a cell of the game scene's board: in the board's own coordinates, or
     * in those of the scene's content when absolute.
     */
    public static short[] cellPosition(int column, int row, boolean absolute, GameScene scene) {
        GameScene board = scene.boardScene;
        short[] position = cellToScreen(column, row, board);
        if (absolute) {
            position[0] += GameScene.absoluteX(board) - GameScene.absoluteX(scene.content);
            position[1] += nodeY(board) - nodeY(scene.content);
        }
        return position;
    }

    public static void setZoom(boolean large, GameScene scene) {
        GameScene board = scene.boardScene;
        board.largeBoard = large;
        short size = (short) (large ? 305 : 151);
        resize(size, size, board);
        syncBoard(scene);
        placeCursor(scene);
    }

    // The cursor shows on its cell; a zoomed board scrolls to keep it in view.
    private static void placeCursor(GameScene scene) {
        Game game = scene.game;
        GameScene board = scene.boardScene;
        short[] cell = cellToScreen(game.cursorColumn, game.cursorRow, board);
        short[] size = GameScene.cellSize(board);
        int range = board.width - scene.boardFrame.width;
        GameScene.scrollTo((short) Math.max(0, Math.min(range, cell[0] - 66)), (short) Math.max(0, Math.min(range, cell[1] - 66)), scene.boardFrame);
        short[] position = cellPosition(game.cursorColumn, game.cursorRow, true, scene);
        GameScene.moveTo(position[0], position[1], scene.turnArrow);
        for (Node glyph = scene.turnArrow.firstChild; glyph != null; glyph = glyph.next) {
            glyph.width = size[0];
            glyph.height = size[1];
        }
    }

    // ---- tiles and racks ----

    /**
     * A tile on a board scene takes its cell's place and size; one in a rack its slot's.
     */
    public static void refreshTile(Tile tile) {
        if (tile.parent instanceof GameScene) {
            GameScene board = (GameScene) tile.parent;
            short[] size = GameScene.cellSize(board);
            tile.width = size[0];
            tile.height = size[1];
            placeTile(cellToScreen(tile.column, tile.row, board), tile);
        }
        repaint(tile);
    }

    public static void placeTile(short[] point, Tile tile) {
        GameScene.setPosition(point, tile);
        tile.fixedX = point[0] * 1000;
        tile.fixedY = point[1] * 1000;
        tile.speedX = 0;
        tile.speedY = 0;
        tile.accelX = 0;
        tile.accelY = 0;
        GameScene.moveTo(point[0], point[1], tile);
    }

    /**
     * The tile flies to target in duration milliseconds, accelerated by accelX and accelY pixels a
     * second squared.
     */
    public static void moveTile(short[] target, int accelX, int accelY, int duration, Tile tile) {
        int time = Math.max(1, duration);
        tile.fixedX = tile.x * 1000;
        tile.fixedY = tile.y * 1000;
        tile.accelX = (short) accelX;
        tile.accelY = (short) accelY;
        tile.speedX = (short) ((target[0] - tile.x) * 1000 / time - accelX * time / 2000);
        tile.speedY = (short) ((target[1] - tile.y) * 1000 / time - accelY * time / 2000);
        GameScene.setPosition(target, tile);
        addTileTimer(tile, host.context.clock);
    }

    public static boolean isMoving(Tile tile) {
        return tile.x != tile.position[0] || tile.y != tile.position[1];
    }

    public static boolean hasTile(int index, Game player) {
        return player.tiles[index].letter != 32;
    }

    public static boolean hasNoTiles(Game player) {
        return GameScene.isRackEmpty(player);
    }

    // The rack closes up behind the removed tile.
    public static void removeTile(int index, Game player) {
        for (int slot = index; slot < 6; slot++) {
            player.tiles[slot].letter = player.tiles[slot + 1].letter;
        }
        player.tiles[6].letter = 32;
        refreshPlayer(player);
    }

    public static int raisedIndex(Game player) {
        for (int index = 0; index < 7; index++) {
            if (player.tiles[index].raised && player.tiles[index].letter != 32) {
                return index;
            }
        }
        return -1;
    }

    public static void highlightTile(boolean highlighted, Tile tile) {
        tile.highlighted = highlighted;
        repaint(tile);
    }

    public static int scoringPlayer(Game game) {
        return game.phase == 12 ? 1 : 0;
    }

    public static int unplayedCount(Game player) {
        return player.unplayed;
    }

    public static boolean isHuman(Game player) {
        return player.human;
    }

    /**
     * The rack's tiles stand in their slots, shown while they hold a letter.
     */
    public static void refreshPlayer(Game player) {
        for (int index = 0; index < 7; index++) {
            Tile tile = player.tiles[index];
            tile.width = 17;
            tile.height = 17;
            if (tile.raised && tile.letter == 32) {
                GameScene.setRaised(false, tile);
                highlightTile(false, tile);
            }
            placeTile(GameScene.makePoint((short) (index * 18), (short) 0), tile);
            GameScene.setVisible(tile.letter != 32, tile);
        }
    }

    /**
     * The rack shown is the given player's.
     */
    public static void focusPlayer(int player, GameScene scene) {
        Game game = scene.game;
        for (int index = 0; index < 2; index++) {
            for (int slot = 0; slot < 7; slot++) {
                Tile tile = game.players[index].tiles[slot];
                if (index == player) {
                    GameScene.attach(scene.rackNode, tile);
                } else if (tile.parent == scene.rackNode) {
                    GameScene.attach(null, tile);
                }
            }
        }
        refreshPlayer(game.players[player]);
    }

    public static void showRack(GameScene scene) {
        focusPlayer(scene.game.turn, scene);
    }

    /**
     * The mark stands by the panel of the player whose turn it is (none for 2), whose name the
     * turn label shows.
     */
    public static void markPlayer(int player, GameScene scene) {
        Tile mark = scene.sprites[11];
        if (player < 2) {
            Container panel = scene.playerPanels[player];
            placeTile(GameScene.makePoint((short) (GameScene.absoluteX(panel) - 4), nodeY(panel)), mark);
            GameScene.setText(GameScene.readName(player, scene.game), scene.turnLabel);
        }
        GameScene.setVisible(player < 2, mark);
    }

    public static void syncBoard(GameScene scene) {
        Game board = scene.game.board;
        for (int index = 0; index < 7; index++) {
            if (board.tiles[index].parent == scene.boardScene) {
                refreshTile(board.tiles[index]);
            }
        }
        repaint(scene.boardScene);
    }

    public static void refreshScene(GameScene scene) {
        Game game = scene.game;
        showRack(scene);
        GameScene.updateRecallButton(scene);
        GameScene.updateBagCount(scene);
        placeCursor(scene);
        GameScene.setVisible(isComposing(game), scene.turnArrow);
        for (int index = 0; index < playerCount(game); index++) {
            GameScene.setScoreLabel(index, game.players[index].score, scene);
        }
    }

    public static void setWaiting(boolean waiting, GameScene scene) {
        if (waiting) {
            GameScene.hideTurnArrow(true, scene);
        } else {
            GameScene.setVisible(true, scene.turnArrow);
        }
    }

    public static void clearSelection(GameScene scene) {
        Game player = scene.game.players[scene.game.turn];
        int raised = raisedIndex(player);
        if (raised >= 0) {
            GameScene.setRaised(false, player.tiles[raised]);
        }
        GameScene.deselectRack(player);
        Tile piece = scene.sprites[10];
        GameScene.setPieceFrame(scene.pieceSheet.frames.length >> 3, piece);
        addTileTimer(piece, scene.context.clock);
    }

    /**
     * The flying tile has landed: the rack tile it stood for shows again.
     */
    public static void returnMovingTile(GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.phase == 2 || game.phase == 3 ? game.phase - 2 : game.turn];
        for (int index = 0; index < 7; index++) {
            GameScene.setVisible(player.tiles[index].letter != 32, player.tiles[index]);
        }
        scene.movingTile.letter = 32;
        repaint(scene.movingTile);
    }

    /**
     * The move's tiles go back to the rack; a blank forgets its letter.
     */
    public static void cancelMove(Game player) {
        Game game = player.owner;
        Game board = game.board;
        for (int index = 0; index < tileCount(board); index++) {
            byte letter = board.tiles[index].letter;
            player.tiles[GameScene.rackSize(player)].letter = (letter & 0x40) != 0 ? markBlank((byte) 26, true) : letter;
        }
        GameScene.clearTiles(true, board);
        game.choosing = -1;
        refreshPlayer(player);
    }

    /**
     * The move's letters join the board and its score the player's.
     */
    public static void commitMove(Game player) {
        Game game = player.owner;
        Game board = game.board;
        for (int index = 0; index < tileCount(board); index++) {
            Tile tile = board.tiles[index];
            board.grid[cellIndex(tile.column, tile.row, board)] = tile.letter;
            GameScene.attach(null, tile);
        }
        GameScene.clearTiles(false, board);
        player.score += player.moveScore;
        game.moveCount++;
    }

    // ---- moves ----

    /**
     * The score of the move in the board's tiles, or -1 when the tiles are not in one line, leave
     * a gap, stand on taken cells, do not join the board (the first move: cover the centre), or
     * form a word that is not in the word list (checked when check is set).
     */
    public static int scoreMove(Game board, boolean check) {
        int count = tileCount(board);
        if (count == 0) {
            return -1;
        }
        Tile first = board.tiles[0];
        boolean across = true;
        boolean down = true;
        boolean joined = false;
        boolean centre = false;
        for (int index = 0; index < count; index++) {
            Tile tile = board.tiles[index];
            across &= tile.row == first.row;
            down &= tile.column == first.column;
            if (letterAt(tile.column, tile.row, board) != 32) {
                return -1;
            }
            for (int other = 0; other < index; other++) {
                if (board.tiles[other].column == tile.column && board.tiles[other].row == tile.row) {
                    return -1;
                }
            }
            for (int side = 0; side < 4; side++) {
                int column = tile.column + (side == 0 ? -1 : side == 1 ? 1 : 0);
                int row = tile.row + (side == 2 ? -1 : side == 3 ? 1 : 0);
                joined |= isInsideBoard(column, row) && letterAt(column, row, board) != 32;
            }
            centre |= tile.column == 7 && tile.row == 7;
        }
        if (across && down) {
            across = cellLetter(first.column - 1, first.row, board) != 32 || cellLetter(first.column + 1, first.row, board) != 32;
        }
        if (!across && !down || !(isBoardEmpty(board) ? centre : joined)) {
            return -1;
        }
        int stepColumn = across ? 1 : 0;
        int stepRow = across ? 0 : 1;
        for (int index = 0; index < count; index++) {
            Tile tile = board.tiles[index];
            for (int column = first.column, row = first.row; column != tile.column || row != tile.row; column += Integer.signum(tile.column - first.column), row += Integer.signum(tile.row - first.row)) {
                if (cellLetter(column, row, board) == 32) {
                    return -1;
                }
            }
        }
        int total = wordScore(first.column, first.row, stepColumn, stepRow, check, board);
        if (total <= 0) {
            return -1;
        }
        for (int index = 0; index < count; index++) {
            int score = wordScore(board.tiles[index].column, board.tiles[index].row, stepRow, stepColumn, check, board);
            if (score < 0) {
                return -1;
            }
            total += score;
        }
        return count == 7 ? total + 50 : total;
    }

    private static boolean isBoardEmpty(Game board) {
        for (int cell = 0; cell < 225; cell++) {
            if (board.grid[cell] != 32) {
                return false;
            }
        }
        return true;
    }

    // The word through a cell in one direction: its score with the new tiles' premiums, 0 for a
    // single letter, -1 when it is not a word.
    private static int wordScore(int column, int row, int stepColumn, int stepRow, boolean check, Game board) {
        while (cellLetter(column - stepColumn, row - stepRow, board) != 32) {
            column -= stepColumn;
            row -= stepRow;
        }
        byte[] word = new byte[15];
        int length = 0;
        int sum = 0;
        int factor = 1;
        for (; cellLetter(column, row, board) != 32; column += stepColumn, row += stepRow) {
            byte letter = cellLetter(column, row, board);
            int value = letterValue(letter, board.owner.bag);
            if (letterAt(column, row, board) == 32) {
                int bonus = squareBonus((short) column, (short) row, board);
                value *= bonus == 1 ? 2 : bonus == 2 ? 3 : 1;
                factor *= bonus == 3 ? 2 : bonus == 4 ? 3 : 1;
            }
            word[length++] = (byte) ('a' + (letter & 0x3f));
            sum += value;
        }
        if (length < 2) {
            return 0;
        }
        if (check && !isWord(word, length)) {
            return -1;
        }
        return sum * factor;
    }

    private static void loadWords() {
        if (words == null) {
            words = (byte[]) loadAsset(5, openResource(3, true, host.context));
            int count = 0;
            for (int index = 0; index < words.length; index++) {
                if (words[index] == '\n') {
                    count++;
                }
            }
            wordStarts = new int[count + 1];
            count = 1;
            for (int index = 0; index < words.length; index++) {
                if (words[index] == '\n') {
                    wordStarts[count++] = index + 1;
                }
            }
        }
    }

    /**
     * Whether the lower-case word is in the word list (sorted, one word a line).
     */
    public static boolean isWord(byte[] word, int length) {
        loadWords();
        int low = 0;
        int high = wordStarts.length - 2;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int start = wordStarts[middle];
            int end = wordStarts[middle + 1] - 1;
            int order = 0;
            for (int index = 0; order == 0 && index < length && start + index < end; index++) {
                order = (words[start + index] & 0xff) - (word[index] & 0xff);
            }
            if (order == 0) {
                order = (end - start) - length;
            }
            if (order == 0) {
                return true;
            }
            if (order < 0) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return false;
    }

    // ---- the computer player ----

    private static void startSearch(Game player) {
        loadWords();
        player.searching = true;
        player.searchIndex = 0;
        player.bestScore = -1;
        player.bestMove = null;
    }

    /**
     * Tries the next words of the list at every place of the board where the rack can make them,
     * keeping the move the player's level takes: the best one scoring at most the level's cap, or
     * else the lowest one.
     */
    private static void searchStep(int budget, Game player) {
        Game game = player.owner;
        Game board = game.board;
        int[] rack = new int[27];
        for (int index = 0; index < GameScene.rackSize(player); index++) {
            byte letter = player.tiles[index].letter;
            rack[(letter & 0x40) != 0 ? 26 : letter]++;
        }
        int[] onBoard = new int[26];
        for (int cell = 0; cell < 225; cell++) {
            if (board.grid[cell] != 32) {
                onBoard[board.grid[cell] & 0x3f]++;
            }
        }
        int cap = player.human ? LEVEL_CAPS[2] : LEVEL_CAPS[host.context.levelChoice];
        int end = Math.min(wordStarts.length - 1, player.searchIndex + budget);
        byte[] word = new byte[15];
        for (; player.searchIndex < end; player.searchIndex++) {
            int start = wordStarts[player.searchIndex];
            int length = wordStarts[player.searchIndex + 1] - 1 - start;
            int[] need = new int[26];
            int missing = 0;
            for (int index = 0; index < length; index++) {
                word[index] = (byte) (words[start + index] - 'a');
                if (++need[word[index]] > rack[word[index]] + onBoard[word[index]]) {
                    missing++;
                }
            }
            if (missing > rack[26]) {
                continue;
            }
            for (int line = 0; line < 30; line++) {
                for (int at = 0; at + length <= 15; at++) {
                    tryPlace(word, length, line, at, rack, cap, player);
                }
            }
        }
        GameScene.clearTiles(false, board);
        if (player.searchIndex >= wordStarts.length - 1) {
            player.searching = false;
        }
    }

    // Places the word on line (0 to 14 rows across, 15 to 29 columns down) from cell at, if the
    // rack's tiles can make it there, and keeps it when the player's level takes it.
    private static void tryPlace(byte[] word, int length, int line, int at, int[] rack, int cap, Game player) {
        Game board = player.owner.board;
        boolean across = line < 15;
        int fixed = line % 15;
        int stepColumn = across ? 1 : 0;
        int stepRow = across ? 0 : 1;
        int column = across ? at : fixed;
        int row = across ? fixed : at;
        if (isInsideBoard(column - stepColumn, row - stepRow) && letterAt(column - stepColumn, row - stepRow, board) != 32
                || isInsideBoard(column + length * stepColumn, row + length * stepRow) && letterAt(column + length * stepColumn, row + length * stepRow, board) != 32) {
            return;
        }
        int[] left = new int[27];
        System.arraycopy(rack, 0, left, 0, 27);
        int placed = 0;
        GameScene.clearTiles(false, board);
        for (int index = 0; index < length; index++, column += stepColumn, row += stepRow) {
            byte letter = letterAt(column, row, board);
            if (letter != 32) {
                if ((letter & 0x3f) != word[index]) {
                    return;
                }
                continue;
            }
            if (left[word[index]] > 0) {
                left[word[index]]--;
                letter = word[index];
            } else if (left[26] > 0) {
                left[26]--;
                letter = markBlank(word[index], true);
            } else {
                return;
            }
            Tile tile = board.tiles[placed++];
            tile.letter = letter;
            tile.column = column;
            tile.row = (byte) row;
        }
        if (placed == 0) {
            return;
        }
        int score = scoreMove(board, true);
        int best = player.bestScore;
        if (score >= 0 && (best < 0 || (score <= cap ? best > cap || score > best : best > cap && score < best))) {
            player.bestScore = score;
            player.bestMove = new byte[placed * 3];
            for (int index = 0; index < placed; index++) {
                player.bestMove[index * 3] = board.tiles[index].letter;
                player.bestMove[index * 3 + 1] = (byte) board.tiles[index].column;
                player.bestMove[index * 3 + 2] = board.tiles[index].row;
            }
        }
    }

    /**
     * The player's move found goes into the board's tiles, off the board until they drop; with no
     * move the player exchanges the rack while the bag allows it, or passes.
     */
    private static void playMove(Game player) {
        Game game = player.owner;
        Game board = game.board;
        byte[] move = player.bestMove;
        if (move == null) {
            if (GameScene.hasFullRack(game)) {
                exchange(player);
            }
            player.state = 8;
            return;
        }
        for (int index = 0; index < move.length / 3; index++) {
            Tile tile = board.tiles[index];
            GameScene.attach(null, tile);
            tile.letter = move[index * 3];
            tile.column = move[index * 3 + 1];
            tile.row = move[index * 3 + 2];
            byte letter = (tile.letter & 0x40) != 0 ? markBlank((byte) 26, true) : tile.letter;
            for (int slot = 0; slot < 7; slot++) {
                if (player.tiles[slot].letter == letter) {
                    removeTile(slot, player);
                    break;
                }
            }
        }
        player.moveScore = player.bestScore;
        player.bestMove = null;
    }

    // The rack goes back into the bag and seven new tiles are drawn.
    private static void exchange(Game player) {
        Game bag = player.owner.bag;
        byte[] letters = new byte[7];
        for (int index = 0; index < 7; index++) {
            letters[index] = player.tiles[index].letter;
            player.tiles[index].letter = GameScene.drawFromBag(bag);
        }
        for (int index = 0; index < 7; index++) {
            bag.letterCounts[(letters[index] & 0x40) != 0 ? 26 : letters[index]]++;
        }
        refreshPlayer(player);
    }

    /**
     * Event 21 starts a computer player's turn (it thinks while the wait animation runs) and, the
     * second time, ends its wait: it plays what it found, or will once the search is over. Event 22
     * (its tiles have landed) commits the move.
     */
    public static void playerEvent(int event, Game player) {
        Game game = player.owner;
        if (event == 22) {
            commitMove(player);
            player.state = 4;
        } else if (player.state == 0) {
            player.state = 6;
            game.phase = 4;
            startSearch(player);
        } else if (player.state == 6) {
            player.state = 2;
            if (!player.searching) {
                playMove(player);
            }
        }
    }

    /**
     * The scene's side of the events: while a player thinks the wait animation runs and the
     * dialog says so (tip 12); once its tiles have landed the board and the score show the move.
     */
    public static void postEvent(int event, int arg, GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.turn];
        if (event == 21 && player.state == 6) {
            scene.waitAnim.finished = false;
            scene.waitAnim.time = 0;
            scene.hintTimer = 0;
            GameScene.setText(new Text(scene.tipTexts[tipIndex(12)]), scene.messageLabel);
            GameScene.setVisible(true, scene.dialogNode);
        } else if (event == 22) {
            syncBoard(scene);
            GameScene.setScoreLabel(game.turn, player.score, scene);
        }
    }

    /**
     * A player's timer: a computer searches a little every frame and plays once its wait is over;
     * a person's tile that has landed on the board lets the turn go on, a hint found is shown, and
     * a turn past the level's time passes.
     */
    private static void updatePlayer(int delta, Game player) {
        Game game = player.owner;
        GameScene scene = keyScene;
        if (player.searching) {
            searchStep(1500, player);
            if (!player.searching && player.human && scene != null && scene.sceneType == 5) {
                showHint(scene);
            }
        }
        if (!player.human) {
            if (!player.searching && player.state == 2 && tileCount(game.board) == 0) {
                playMove(player);
            }
            return;
        }
        if (player.state == 2 && game.phase == 4 && scene != null && scene.sceneType == 5) {
            for (int index = 0; index < tileCount(game.board); index++) {
                if (game.board.tiles[index].parent != scene.boardScene) {
                    return;
                }
            }
            player.state = 0;
            game.phase = 6;
        } else if (game.phase == 6 && player.state == 0 && TURN_LIMITS[host.context.levelChoice] > 0 && game.timer > TURN_LIMITS[host.context.levelChoice]) {
            cancelMove(player);
            player.state = 8;
            game.phase = 4;
        }
    }

    private static void showHint(GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.turn];
        if (player.bestMove == null || !isComposing(game)) {
            showTip(15, scene);
            return;
        }
        game.cursorColumn = player.bestMove[1];
        game.cursorRow = player.bestMove[2];
        boolean across = player.bestMove.length < 6 || player.bestMove[4] != player.bestMove[1];
        GameScene.setVisible(true, scene.turnArrow);
        setFrameIndex(across ? 0 : 1, false, scene.turnArrow);
        placeCursor(scene);
        player.bestMove = null;
        showTip(14, scene);
    }

    // ---- the game's keys and menu ----

    private static boolean isComposing(Game game) {
        Game player = game.players[game.turn];
        return player.human && (game.phase == 6 && player.state == 0 || game.phase == 4 && (player.state == 7 || player.state == 2));
    }

    /**
     * Any key closes a tip. The left soft key opens the menu. In a person's turn the arrows move
     * the cursor, 1 to 7 choose a rack tile, the centre key places it (a blank then takes its
     * letter with up and down), star and pound turn the direction, 0 and the right soft key take
     * the tiles back.
     */
    private static boolean gameKey(byte key, GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.turn];
        Game board = game.board;
        if (game.status == 1) {
            dismissTip(scene);
            return true;
        }
        if (scene.menuNode.visible) {
            if (key == 18 || key == 19) {
                return gameAction(36, scene);
            }
            return key == 15 || key == 16 || key == 17 ? listKey(key, scene.menuNode) : false;
        }
        if (key == 18) {
            boolean composing = isComposing(game);
            Container menu = scene.menuNode;
            for (int index = 0; index < 3; index++) {
                setEnabled(composing && (index != 2 || GameScene.hasFullRack(game)), itemAt(index, menu));
            }
            GameScene.setVisible(true, menu);
            focus(menu);
            setFrameIndex(nextItem(menu, -1, 1), true, menu);
            return true;
        }
        if (game.choosing >= 0) {
            Tile tile = board.tiles[game.choosing];
            if (key == 15 || key == 16) {
                tile.letter = markBlank((byte) (((tile.letter & 0x3f) + (key == 16 ? 1 : 25)) % 26), true);
                refreshTile(tile);
            } else if (key == 17) {
                game.choosing = -1;
            }
            return true;
        }
        if (!isComposing(game)) {
            return false;
        }
        GameScene.setVisible(true, scene.turnArrow);
        if (key >= 2 && key <= 8) {
            int index = key - 2;
            if (hasTile(index, player)) {
                GameScene.deselectRack(player);
                GameScene.selectTile(index, player);
                GameScene.selectRackTile(index, true, player);
                GameScene.setPieceFrame(index, scene.sprites[10]);
                addTileTimer(scene.sprites[10], scene.context.clock);
            }
            return true;
        }
        switch (key) {
            case 13:
            case 14:
            case 15:
            case 16:
                game.cursorColumn = Math.max(0, Math.min(14, game.cursorColumn + (key == 13 ? -1 : key == 14 ? 1 : 0)));
                game.cursorRow = Math.max(0, Math.min(14, game.cursorRow + (key == 15 ? -1 : key == 16 ? 1 : 0)));
                placeCursor(scene);
                return true;
            case 11:
            case 12:
                GameScene.rotateTurnArrow(key == 11, scene);
                return true;
            case 17:
                placeSelected(scene);
                return true;
            case 1:
            case 19:
                GameScene.restoreView(scene);
                cancelMove(player);
                GameScene.updateRecallButton(scene);
                Game.clearSelection(scene);
                return true;
            default:
                return false;
        }
    }

    // Up and down move a list's highlight; the centre key runs its item.
    private static boolean listKey(byte key, Container list) {
        if (key == 17) {
            Container item = itemAt(list.frame, list);
            GameScene.dispatch(item, -125, 0, item);
        } else {
            setFrameIndex(nextItem(list, list.frame, key == 15 ? -1 : 1), true, list);
        }
        return true;
    }

    /**
     * The chosen rack tile goes to the cursor's cell, flying there from the rack (in the tutorial
     * it is set down at once); the cursor moves on in the arrow's direction.
     */
    private static void placeSelected(GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.turn];
        Game board = game.board;
        int raised = raisedIndex(player);
        int column = game.cursorColumn;
        int row = game.cursorRow;
        if (raised < 0 || cellLetter(column, row, board) != 32) {
            return;
        }
        Tile rackTile = player.tiles[raised];
        int index = tileCount(board);
        Tile tile = board.tiles[index];
        tile.letter = rackTile.letter;
        tile.column = column;
        tile.row = (byte) row;
        short[] from = GameScene.makePoint(GameScene.absoluteX(rackTile), nodeY(rackTile));
        GameScene.setRaised(false, rackTile);
        highlightTile(false, rackTile);
        removeTile(raised, player);
        clearSelection(scene);
        if (player.state == 7) {
            GameScene.attach(scene.boardScene, tile);
            refreshTile(tile);
        } else {
            GameScene.attach((Container) childAt(0, scene.content), tile);
            tile.width = 17;
            tile.height = 17;
            placeTile(from, tile);
            moveTile(cellPosition(column, row, true, scene), 0, 0, 250, tile);
            player.state = 2;
            game.phase = 4;
        }
        if ((tile.letter & 0x3f) == 26) {
            tile.letter = markBlank((byte) 0, true);
            game.choosing = index;
        }
        int direction = scene.turnArrow.frame;
        int stepColumn = direction == 0 ? 1 : direction == 2 ? -1 : 0;
        int stepRow = direction == 1 ? 1 : direction == 3 ? -1 : 0;
        do {
            column += stepColumn;
            row += stepRow;
        } while (isInsideBoard(column, row) && cellLetter(column, row, board) != 32);
        if (isInsideBoard(column, row)) {
            game.cursorColumn = column;
            game.cursorRow = row;
        }
        placeCursor(scene);
        GameScene.updateRecallButton(scene);
    }

    private static boolean gameAction(int action, GameScene scene) {
        Game game = scene.game;
        Game player = game.players[game.turn];
        GameScene.setVisible(false, scene.menuNode);
        boolean composing = isComposing(game) && game.choosing < 0;
        switch (action) {
            case 30:
                if (composing && tileCount(game.board) > 0) {
                    int score = scoreMove(game.board, true);
                    player.moveScore = score;
                    if (player.state == 7) {
                        if (score >= 0) {
                            commitMove(player);
                            refreshScene(scene);
                        } else {
                            cancelMove(player);
                        }
                        return true;
                    }
                    if (score < 0) {
                        cancelMove(player);
                    }
                    player.state = (byte) (score >= 0 ? 4 : 8);
                    game.phase = 4;
                }
                return true;
            case 31:
            case 32:
                if (composing && player.state != 7) {
                    cancelMove(player);
                    if (action == 32 && GameScene.hasFullRack(game)) {
                        exchange(player);
                    }
                    player.state = 8;
                    game.phase = 4;
                }
                return true;
            case 33:
                setZoom(!scene.boardScene.largeBoard, scene);
                scene.zoomedOut = false;
                return true;
            case 34:
                if (composing && scene.context.hintChoice == 1 && tileCount(game.board) == 0 && !player.searching) {
                    startSearch(player);
                    return true;
                }
                showTip(15, scene);
                return true;
            case 35:
                scene.largeBoard = true;
                scene.exitRequested = true;
                return true;
            default:
                return true;
        }
    }

    // ---- tips ----

    // Tips 11 to 29 are the game's texts 0 to 18; tips 2 and 3 take the places of 21 and 22.
    private static int tipIndex(int tip) {
        return (tip + 8) % 19;
    }

    /**
     * A tip shows in the dialog until a key closes it (status 1); one asked for meanwhile waits
     * (status 3). With hints off the tips that only inform are left out.
     */
    public static void showTip(int tip, GameScene scene) {
        Game game = scene.game;
        if (game.status == 1) {
            if (game.tip != tip) {
                scene.pendingTip = (byte) tip;
                game.status = 3;
            }
            return;
        }
        if (scene.context.hintSetting == 0 && (tip == 11 || tip == 17)) {
            tipDone(tip, scene);
            return;
        }
        Text text = new Text(scene.tipTexts[tipIndex(tip)]);
        Game player = game.players[game.turn];
        if (tip == 3) {
            appendText(new Text(player.moveScore), text);
        } else if (tip == 18) {
            appendText(GameScene.readName(game.players[0].score > game.players[1].score ? 0 : 1, game), text);
        } else if (tip == 20) {
            appendText(new Text(game.players[0].score), text);
        }
        GameScene.setText(text, scene.messageLabel);
        GameScene.setVisible(true, scene.dialogNode);
        game.status = 1;
        game.tip = (byte) tip;
        if (tip >= 18 && tip <= 20) {
            vibrate(scene.context);
        }
    }

    private static void dismissTip(GameScene scene) {
        Game game = scene.game;
        int tip = game.tip;
        GameScene.setVisible(false, scene.dialogNode);
        game.status = (byte) (scene.pendingTip != 0 ? 3 : 0);
        game.tip = 0;
        tipDone(tip, scene);
    }

    // What follows a tip: 2 the turn passes, 3 the rack fills and the turn passes, 17 the tally,
    // 18 to 20 the game is left, 29 the tutorial's steps.
    private static void tipDone(int tip, GameScene scene) {
        Game game = scene.game;
        switch (tip) {
            case 2:
                setPhase(8, -666, game);
                break;
            case 3:
                beginTurn(game.turn, scene);
                break;
            case 17:
                game.phase = 11;
                break;
            case 18:
            case 19:
            case 20:
                game.phase = 15;
                scene.largeBoard = true;
                scene.exitRequested = true;
                break;
            case 29:
                game.players[0].state = 7;
                game.players[0].unplayed = 0;
                game.phase = 4;
                break;
            default:
                break;
        }
    }

    /**
     * The game is over: the racks' values leave their players' scores and go to a player who has
     * none left (the tally then shows it), the high scores take the people's scores, and no saved
     * game is kept.
     */
    public static void finishRound(GameScene scene) {
        Game game = scene.game;
        Context ctx = scene.context;
        cancelMove(game.players[game.turn]);
        int total = 0;
        int out = -1;
        for (int index = 0; index < playerCount(game); index++) {
            Game player = game.players[index];
            game.shownScores[index] = player.score;
            for (int slot = 0; slot < 7; slot++) {
                int value = player.tiles[slot].letter == 32 ? 0 : letterValue(player.tiles[slot].letter, game.bag);
                player.score -= value;
                total += value;
            }
            if (hasNoTiles(player)) {
                out = index;
            }
        }
        if (out >= 0 && playerCount(game) > 1) {
            game.players[out].score += total;
        }
        for (int index = 0; index < playerCount(game); index++) {
            if (game.players[index].human) {
                addHighScore(game.players[index].score, game.moveCount, GameScene.readName(index, game), ctx);
            }
        }
        game.phase = 10;
        game.status = 0;
        game.inProgress = false;
        game.savedGame = false;
        applySetting(0, ctx);
        record(1 + game.playerMode, new byte[0], 0);
    }

    private static void addHighScore(int score, int moves, Text name, Context ctx) {
        for (int row = 0; row < 3; row++) {
            if (score > ctx.bestScores[row * 2]) {
                for (int below = 2; below > row; below--) {
                    ctx.bestScores[below * 2] = ctx.bestScores[below * 2 - 2];
                    ctx.bestScores[below * 2 + 1] = ctx.bestScores[below * 2 - 1];
                    ctx.entryNames[below] = ctx.entryNames[below - 1];
                }
                ctx.bestScores[row * 2] = score;
                ctx.bestScores[row * 2 + 1] = moves;
                ctx.entryNames[row] = name;
                return;
            }
        }
    }

    // ---- records ----

    // Record slot 0 holds the settings and high scores, slot 1 + playerMode a saved game; an
    // empty record holds none.
    private static byte[] record(int slot, byte[] data, int length) {
        Text name = text("slot" + slot);
        if (data == null && !GameScene.recordExists(name)) {
            return null;
        }
        return GameScene.accessRecord(name, data, length, data != null);
    }

    private static void writeByte(int value, DataStream stream) {
        byte[] data = {(byte) value};
        GameScene.write(data, 1, stream);
    }

    private static int readInt(Resource resource) {
        return readShort(resource) << 16 | readShort(resource) & 0xffff;
    }

    /**
     * Slot 0 keeps the settings, the choices of the last game set up and the high scores; slot 1 +
     * playerMode keeps the context's game, without the move being made.
     */
    public static void applySetting(int slot, Context ctx) {
        DataStream stream = new DataStream();
        stream.buffer = new byte[1024];
        if (slot == 0) {
            byte[] settings = {ctx.soundSetting, ctx.vibrationSetting, ctx.hintSetting, ctx.languageSetting, ctx.levelChoice, ctx.hintChoice};
            GameScene.write(settings, settings.length, stream);
            for (int row = 0; row < 3; row++) {
                GameScene.writeInt(ctx.bestScores[row * 2], stream);
                GameScene.writeInt(ctx.bestScores[row * 2 + 1], stream);
                byte[] name = ctx.entryNames[row].bytes;
                writeByte(GameScene.cstrLength(name), stream);
                GameScene.write(name, GameScene.cstrLength(name), stream);
            }
        } else {
            Game game = ctx.game;
            cancelMove(game.players[game.turn]);
            byte[] header = {game.phase, game.turn, game.playerMode, ctx.levelChoice, ctx.hintChoice};
            GameScene.write(header, header.length, stream);
            int[] numbers = {game.moveCount, game.passes, game.players[0].score, game.players[1].score, game.shownScores[0], game.shownScores[1]};
            for (int index = 0; index < numbers.length; index++) {
                GameScene.writeInt(numbers[index], stream);
            }
            GameScene.write(game.bag.letterCounts, 27, stream);
            for (int index = 0; index < 2; index++) {
                for (int slotIndex = 0; slotIndex < 7; slotIndex++) {
                    writeByte(game.players[index].tiles[slotIndex].letter, stream);
                }
                GameScene.write(game.playerNames[index], 16, stream);
            }
            int letters = 0;
            for (int cell = 0; cell < 225; cell++) {
                letters += game.board.grid[cell] != 32 ? 1 : 0;
            }
            GameScene.writeInt(letters, stream);
            for (int cell = 0; cell < 225; cell++) {
                if (game.board.grid[cell] != 32) {
                    GameScene.writeInt(GameScene.computeOffset(game.board.grid[cell], cell % 15, cell / 15, game.board), stream);
                }
            }
            game.savedGame = true;
        }
        record(slot, stream.buffer, stream.length);
    }

    /**
     * Reads slot 0 into the context's settings, or the saved game of slot 1 + playerMode into the
     * context's game; a game caught in the middle of a turn starts that turn again.
     */
    public static void prepareGame(int slot, Context ctx) {
        byte[] data = record(slot, null, 0);
        Game game = ctx.game;
        if (slot > 0) {
            game.savedGame = false;
        }
        if (data == null || data.length == 0) {
            return;
        }
        Resource resource = new Resource();
        resource.input = new ByteArrayInputStream(data);
        if (slot == 0) {
            byte[] settings = GameScene.readBytes(6, resource);
            ctx.soundSetting = settings[0];
            ctx.vibrationSetting = settings[1];
            ctx.hintSetting = settings[2];
            ctx.languageSetting = settings[3];
            ctx.levelChoice = settings[4];
            ctx.hintChoice = settings[5];
            for (int row = 0; row < 3; row++) {
                ctx.bestScores[row * 2] = readInt(resource);
                ctx.bestScores[row * 2 + 1] = readInt(resource);
                ctx.entryNames[row] = new Text(GameScene.readBytes(readIndex(resource), resource));
            }
            return;
        }
        byte[] header = GameScene.readBytes(5, resource);
        game.playerMode = header[2];
        resetGame(game);
        game.turn = header[1];
        game.phase = header[0];
        if (game.phase >= 4 && game.phase <= 8) {
            game.phase = 8;
        }
        ctx.levelChoice = header[3];
        ctx.hintChoice = header[4];
        game.moveCount = readInt(resource);
        game.passes = readInt(resource);
        for (int index = 0; index < 2; index++) {
            game.players[index].score = readInt(resource);
        }
        for (int index = 0; index < 2; index++) {
            game.shownScores[index] = readInt(resource);
        }
        game.bag.letterCounts = GameScene.readBytes(27, resource);
        for (int index = 0; index < 2; index++) {
            byte[] rack = GameScene.readBytes(7, resource);
            for (int slotIndex = 0; slotIndex < 7; slotIndex++) {
                game.players[index].tiles[slotIndex].letter = rack[slotIndex];
            }
            game.playerNames[index] = GameScene.readBytes(16, resource);
        }
        for (int letters = readInt(resource); letters > 0; letters--) {
            int offset = readInt(resource);
            game.board.grid[offset >> 7] = (byte) (offset & 0x7f);
        }
        game.savedGame = true;
    }

    public static boolean hasSavedGame(Game game) {
        return game.savedGame;
    }

    // ---- sound ----

    public static Object soundLock() {
        return soundMonitor;
    }

    /**
     * Sounds first to first + count - 1 of the package take the bank's numbers from slot on.
     */
    public static void loadSounds(Resource resource, int first, int count, int slot, SoundBank bank) {
        synchronized (soundMonitor) {
            for (int index = 0; index < count; index++) {
                release(bank.sounds[slot + index]);
                Sound sound = new Sound();
                sound.data = (byte[]) loadAsset(first + index, resource);
                sound.resource = resource;
                bank.sounds[slot + index] = sound;
            }
        }
    }

    /**
     * The package's sounds are let go and the package (id) closed.
     */
    public static void finishSounds(Resource resource, int first, int count, int id, SoundBank bank) {
        if (resource == null) {
            return;
        }
        synchronized (soundMonitor) {
            for (int slot = 0; slot < bank.sounds.length; slot++) {
                if (bank.sounds[slot] != null && bank.sounds[slot].resource == resource) {
                    release(bank.sounds[slot]);
                    bank.sounds[slot] = null;
                }
            }
            for (int index = first; index < first + count; index++) {
                resource.assets[index] = null;
            }
        }
        closeResource(id, bank.context);
    }

    private static void release(Sound sound) {
        if (sound != null && sound.player != null) {
            stopChannel(sound);
            sound.player.close();
            sound.player = null;
        }
    }

    /**
     * Sound number on the one channel, if the sound setting is on: a sound that interrupts stops
     * the one playing, another waits for silence; music loops. A negative number stops the
     * channel.
     */
    public static void playSound(int number, boolean interrupt, SoundBank bank) {
        synchronized (soundMonitor) {
            if (number < 0) {
                GameScene.stopChannels(bank);
                return;
            }
            Sound sound = bank.sounds[number];
            Sound playing = bank.channels[0];
            if (bank.context.soundSetting == 0 || sound == null || playing != null && !interrupt && GameScene.soundState(playing) == Player.STARTED) {
                return;
            }
            GameScene.stopChannels(bank);
            if (sound.player == null) {
                GameScene.startPlayer(sound);
            }
            try {
                if (sound.resource == bank.musicResource) {
                    sound.player.setLoopCount(-1);
                }
                sound.player.start();
                System.out.println("sound " + number + " started (" + contentType(sound) + ")");
            } catch (Exception e) {
                System.out.println("sound " + number + " cannot play: " + e);
            }
            bank.channels[0] = sound;
            bank.current = sound;
            GameScene.setVolume(bank.volume, bank);
        }
    }

    public static void stopChannel(Sound sound) {
        if (sound != null && sound.player != null) {
            try {
                sound.player.stop();
            } catch (Exception e) {
                sound.player = null;
            }
        }
    }

    public static String contentType(Sound sound) {
        byte[] data = sound.data;
        if (data.length > 3 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return "audio/x-wav";
        }
        return "audio/midi";
    }

    private static void vibrate(Context ctx) {
        if (ctx.vibrationSetting != 0 && host.midlet != null) {
            Display.getDisplay((MIDlet) host.midlet).vibrate(300);
        }
    }
}
