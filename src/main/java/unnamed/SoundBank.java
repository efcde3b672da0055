package unnamed;

/**
 * The loaded sounds by number, and the one channel that plays them.
 */
public final class SoundBank {
    public Resource musicResource;
    public Resource effectsResource;
    public Context context;
    public short volume = 255;
    public Sound current;
    public Sound[] channels = new Sound[1];
    public Sound[] sounds = new Sound[16];
}
