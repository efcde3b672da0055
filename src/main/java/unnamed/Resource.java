package unnamed;

import java.io.InputStream;

/**
 * An open package: its numbered assets, read from input. state is 6 once every asset is read.
 */
public final class Resource {
    public byte state;
    public InputStream input;
    public int id;
    public Object[] assets;
}
