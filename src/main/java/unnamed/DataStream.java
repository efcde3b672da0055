package unnamed;

import java.io.InputStream;

/**
 * Bytes read from the chunk files of a package (basePath + chunk index), or written into buffer
 * for a record.
 */
public final class DataStream {
    public int size;
    public int position;
    public int chunkLength;
    public int offset;
    public Text basePath;
    public InputStream input;
    public byte[] scratch = new byte[4];
    public byte[] buffer;
    public int length;
}
