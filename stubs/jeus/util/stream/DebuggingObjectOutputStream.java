package jeus.util.stream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's object output stream for session attributes: a plain
 * ObjectOutputStream. Like any, it buffers primitive writes until it is flushed.
 */
public class DebuggingObjectOutputStream extends ObjectOutputStream {
    public DebuggingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
