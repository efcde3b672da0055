/*
 * Byte strings that the game builds, copies and joins, each ending at its first zero byte.
 */
package unnamed;

/**
 * A 0-terminated byte string, one byte a character.
 */
public final class Text {
    public byte[] bytes;

    /**
     * A single zero byte, which is the empty text.
     */
    public Text() {
        bytes = new byte[1];
    }

    public Text(Text other) {
        // Sizes the copy to the characters plus one; the last byte is never written, so it stays
        // 0.
        bytes = new byte[GameScene.cstrLength(other.bytes) + 1];
        GameScene.copyString(bytes, other.bytes, 0, 0, bytes.length - 1);
    }

    /**
     * The decimal digits of value.
     */
    public Text(int value) {
        this(String.valueOf(value).getBytes());
    }

    public Text(byte[] bytes) {
        // An array that already holds a zero is kept and shared, not copied.
        this.bytes = bytes;
        if (indexOfZero(bytes) < 0) {
            this.bytes = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
        }
    }

    private static int indexOfZero(byte[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A new text holding this one followed by other; neither is changed.
     */
    public Text append(Text other) {
        int length = GameScene.cstrLength(bytes);
        int otherLength = GameScene.cstrLength(other.bytes);
        // For example, "ab" and "c" give 4 bytes; the last byte is never written, so it stays 0
        // and the constructor keeps the array.
        byte[] joined = new byte[length + otherLength + 1];
        System.arraycopy(bytes, 0, joined, 0, length);
        System.arraycopy(other.bytes, 0, joined, length, otherLength);
        return new Text(joined);
    }
}
