package jeus.util.stream;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the host server's session input stream: a ByteArrayInputStream that tells the
 * absolute index of the next byte it will read.
 */
public class SessionByteArrayInputStream extends ByteArrayInputStream {
    public SessionByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    public synchronized int getPos() {
        return pos;
    }
}
