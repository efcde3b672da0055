package unnamed;

import java.util.Vector;

/**
 * The root of the scene tree: the scene stack, the clock whose timers run every frame, the
 * settings, the high scores and the open packages.
 */
public final class Context extends Container {
    public Game game;
    public GameScene scene;
    public byte transition;
    public boolean resumed;
    public Vector clock = new Vector();
    public SoundBank sounds;
    public Text[] entryNames = new Text[3];
    public int[] bestScores = new int[6];
    public byte soundSetting = 1;
    public byte vibrationSetting = 1;
    public byte hintSetting = 1;
    public byte languageSetting;
    public byte levelChoice;
    public byte hintChoice;
    public boolean paused;
    public boolean busy;
    public byte pendingResource;
    public Node top;
    public Container focus;
    public Resource[] resources = new Resource[16];

    public Context() {
        super(0);
        width = 176;
        height = 208;
        top = this;
        for (int row = 0; row < 3; row++) {
            entryNames[row] = new Text();
        }
    }
}
