package jeus.util.stream;

import java.io.ByteArrayOutputStream;

import jeus.util.cnet.NetUtil;

/**
 * Stand-in for the host server's session byte stream: a ByteArrayOutputStream that exposes its
 * internal buffer without copying and can patch an int inside what was already written.
 */
public class SessionByteArrayOutputStream extends ByteArrayOutputStream {
    public SessionByteArrayOutputStream() {
        super();
    }

    /**
     * The internal buffer itself, which may be longer than getCount(); later writeInt patches
     * show through it as long as nothing more is written.
     */
    public synchronized byte[] getByteArray() {
        return buf;
    }

    public synchronized int getCount() {
        return count;
    }

    /**
     * Overwrites the 4 bytes at position with value, big-endian, leaving the count unchanged.
     */
    public synchronized void writeInt(int position, int value) {
        NetUtil.writeInt(buf, position, value);
    }
}
