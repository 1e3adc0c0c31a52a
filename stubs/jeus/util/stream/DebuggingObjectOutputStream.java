package jeus.util.stream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's object output stream for session attributes. Every primitive
 * write is flushed at once, so the bytes are in the underlying stream as soon as the call returns
 * even though callers never flush or close it (a record may end with a boolean).
 */
public class DebuggingObjectOutputStream extends ObjectOutputStream {
    public DebuggingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        super.writeBoolean(value);
        flush();
    }

    @Override
    public void writeByte(int value) throws IOException {
        super.writeByte(value);
        flush();
    }

    @Override
    public void writeChar(int value) throws IOException {
        super.writeChar(value);
        flush();
    }

    @Override
    public void writeShort(int value) throws IOException {
        super.writeShort(value);
        flush();
    }

    @Override
    public void writeInt(int value) throws IOException {
        super.writeInt(value);
        flush();
    }

    @Override
    public void writeLong(long value) throws IOException {
        super.writeLong(value);
        flush();
    }

    @Override
    public void writeFloat(float value) throws IOException {
        super.writeFloat(value);
        flush();
    }

    @Override
    public void writeDouble(double value) throws IOException {
        super.writeDouble(value);
        flush();
    }
}
