package util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer for downloads read one byte at a time.
 */
public class ByteBuffer2 {

    private final ByteArrayOutputStream bytes;

    public ByteBuffer2(int capacity) {
        bytes = new ByteArrayOutputStream(capacity);
    }

    public void append(byte b) {
        bytes.write(b);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
