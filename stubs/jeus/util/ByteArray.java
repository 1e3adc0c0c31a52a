package jeus.util;

import java.io.Serializable;

/**
 * Stand-in for the host server's byte-array view. The three-argument constructor keeps the given
 * array without copying, so later writes into it stay visible; getArray() returns that whole
 * backing array, and getLength() the number of bytes that belong to this view.
 */
public class ByteArray implements Serializable {
    private final byte[] array;
    private final int offset;
    private final int length;

    public ByteArray(byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArray(byte[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getArray() {
        return array;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
