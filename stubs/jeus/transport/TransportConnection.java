/*
 * Moves framed messages over a loopback socket, with one reader thread per connection (readLoop)
 * decoding frames and dispatching them by kind. Each outgoing frame is built whole in a buffer
 * whose leading int is patched afterwards with the count of bytes after it (a null payload gives 1
 * + 8 + 1 = 10). It is then written under a lock on the output stream, so concurrent senders do
 * not interleave. A request registers a future under a fresh id before writing; the reader
 * completes it on REPLY or FAILURE, and request removes it whatever the outcome. When the reader
 * stops, at end of stream, on a bad frame or after a local stop, it closes the socket and fails
 * every still-pending future. On the accepting side it then calls onException, passing the
 * IOException only if one arose while the connection was not yet marked closed, and null
 * otherwise; a reply the encoder rejects goes back as a FAILURE frame carrying the error text.
 */
package jeus.transport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.net.PortAcceptor;
import jeus.util.ByteArray;
import jeus.util.properties.JeusNetProperties;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * Stands in for the host server's transport connection over loopback TCP, on either end.
 * A dialled connection (connect) sends requests and one-way messages, and many threads may wait
 * on it at once: replies find their caller by correlation id. An accepted connection (built by
 * TransportAcceptor) hands one-way messages to its listener on the reader thread and requests to
 * a worker thread, and sends the listener's return value back as the reply.
 *
 * <p>Frame: int length, byte kind, long id, payload. Payload: byte tag, then nothing (null), int
 * length + UTF-8 bytes (String), or int count + count times (int length, bytes) (ByteArray[]; a
 * ByteArray sends only array[offset, offset+length) and arrives as new ByteArray(exactBytes)).
 */
public class TransportConnection implements Transport {
    private static final Logger LOGGER = Logger.getLogger("jeus.transport");
    /** Largest frame: the largest message body plus room for the framing of its parts. */
    private static final int MAX_FRAME = JeusNetProperties.MESSAGE_MAX_SIZE + 1024 * 1024;

    private static final byte REQUEST = 1;
    private static final byte REPLY = 2;
    private static final byte FAILURE = 3;
    private static final byte ONE_WAY = 4;

    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte BYTE_ARRAYS = 2;

    private final Socket socket;
    private final String remoteAddress;
    private final DataInputStream in;
    private final OutputStream out;
    private final MessageTransportListener listener;
    private final Executor workers;
    private final AtomicLong ids = new AtomicLong();
    private final ConcurrentHashMap<Long, CompletableFuture<Object>> pending =
            new ConcurrentHashMap<Long, CompletableFuture<Object>>();
    private volatile boolean closed;

    TransportConnection(Socket socket, MessageTransportListener listener, Executor workers) throws IOException {
        this.socket = socket;
        this.remoteAddress = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.listener = listener;
        this.workers = workers;
    }

    /**
     * Dials a server's transport port (waiting up to connectTimeoutMs) and sends localServerName
     * as the first, one-way message. Fails if the peer is down or has no transport listener yet.
     */
    public static TransportConnection connect(InetSocketAddress address, int connectTimeoutMs, String localServerName)
            throws IOException {
        Socket socket = PortAcceptor.dial(address, connectTimeoutMs, PortAcceptor.TRANSPORT);
        TransportConnection connection = new TransportConnection(socket, null, null);
        Thread reader = new Thread(connection::readLoop,
                "transport-reader-" + address.getPort() + "-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
        connection.send(localServerName);
        return connection;
    }

    /**
     * Sends a request (null, String or ByteArray[]) and waits up to readTimeoutMs (0 = no limit)
     * for its reply. Throws IOException on timeout, on a closed connection or when the peer's
     * listener threw.
     */
    public Object request(Object message, long readTimeoutMs) throws IOException {
        long id = ids.incrementAndGet();
        CompletableFuture<Object> reply = new CompletableFuture<Object>();
        pending.put(id, reply);
        try {
            if (closed) {
                throw new IOException("connection to " + remoteAddress + " is closed");
            }
            write(REQUEST, id, message);
            return readTimeoutMs > 0 ? reply.get(readTimeoutMs, TimeUnit.MILLISECONDS) : reply.get();
        } catch (TimeoutException e) {
            throw new SocketTimeoutException("no reply from " + remoteAddress + " within " + readTimeoutMs + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for " + remoteAddress);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } finally {
            pending.remove(id);
        }
    }

    /**
     * Sends a one-way message (null, String or ByteArray[]).
     */
    public void send(Object message) throws IOException {
        if (closed) {
            throw new IOException("connection to " + remoteAddress + " is closed");
        }
        write(ONE_WAY, 0L, message);
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isConnected() {
        return !closed;
    }

    public void stop() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * Reads frames until the connection ends; runs on the connection's own thread.
     */
    void readLoop() {
        Exception cause = null;
        try {
            while (true) {
                int length = in.readInt();
                if (length < 9 || length > MAX_FRAME) {
                    throw new IOException("bad frame length " + length + " from " + remoteAddress);
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame));
                byte kind = data.readByte();
                long id = data.readLong();
                Object payload = decode(data);
                handle(kind, id, payload);
            }
        } catch (EOFException e) {
            cause = null;
        } catch (IOException e) {
            cause = closed ? null : e;
        } finally {
            stop();
            IOException gone = new IOException("connection to " + remoteAddress + " closed");
            for (CompletableFuture<Object> reply : pending.values()) {
                reply.completeExceptionally(gone);
            }
            if (listener != null) {
                listener.onException(this, cause);
            }
        }
    }

    private void handle(byte kind, long id, Object payload) {
        CompletableFuture<Object> reply;
        switch (kind) {
            case REQUEST:
                if (listener != null) {
                    workers.execute(() -> answer(id, payload));
                }
                break;
            case REPLY:
                reply = pending.get(id);
                if (reply != null) {
                    reply.complete(payload);
                }
                break;
            case FAILURE:
                reply = pending.get(id);
                if (reply != null) {
                    reply.completeExceptionally(new IOException("request failed at " + remoteAddress + ": " + payload));
                }
                break;
            case ONE_WAY:
                if (listener != null) {
                    try {
                        listener.onMessage(this, payload);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "message listener failed for " + remoteAddress, e);
                    }
                }
                break;
            default:
                LOGGER.warning("unknown frame kind " + kind + " from " + remoteAddress);
        }
    }

    private void answer(long id, Object payload) {
        try {
            Object result;
            try {
                result = listener.onRequest(this, new Request(payload));
            } catch (Exception e) {
                write(FAILURE, id, String.valueOf(e));
                return;
            }
            try {
                write(REPLY, id, result);
            } catch (IllegalArgumentException e) {
                write(FAILURE, id, e.getMessage());
            }
        } catch (IOException e) {
            // the connection is gone; the reader reports it
        }
    }

    private void write(byte kind, long id, Object message) throws IOException {
        SessionByteArrayOutputStream buffer = new SessionByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        data.writeInt(0);
        data.writeByte(kind);
        data.writeLong(id);
        encode(data, message);
        int length = buffer.getCount() - 4;
        if (length > MAX_FRAME) {
            throw new IOException("message of " + length + " bytes exceeds the frame limit " + MAX_FRAME);
        }
        buffer.writeInt(0, length);
        synchronized (out) {
            out.write(buffer.getByteArray(), 0, buffer.getCount());
            out.flush();
        }
    }

    private static void encode(DataOutputStream data, Object message) throws IOException {
        if (message == null) {
            data.writeByte(NULL);
        } else if (message instanceof String) {
            byte[] bytes = ((String) message).getBytes(StandardCharsets.UTF_8);
            data.writeByte(STRING);
            data.writeInt(bytes.length);
            data.write(bytes);
        } else if (message instanceof ByteArray[]) {
            ByteArray[] parts = (ByteArray[]) message;
            data.writeByte(BYTE_ARRAYS);
            data.writeInt(parts.length);
            for (ByteArray part : parts) {
                if (part == null) {
                    data.writeInt(-1);
                } else {
                    data.writeInt(part.getLength());
                    data.write(part.getArray(), part.getOffset(), part.getLength());
                }
            }
        } else {
            throw new IllegalArgumentException("cannot send a " + message.getClass().getName());
        }
    }

    private static Object decode(DataInputStream data) throws IOException {
        byte tag = data.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return new String(readBytes(data, data.readInt()), StandardCharsets.UTF_8);
            case BYTE_ARRAYS:
                int count = data.readInt();
                if (count < 0 || count > MAX_FRAME / 4) {
                    throw new IOException("bad part count " + count);
                }
                ByteArray[] parts = new ByteArray[count];
                for (int i = 0; i < count; i++) {
                    int length = data.readInt();
                    parts[i] = length < 0 ? null : new ByteArray(readBytes(data, length));
                }
                return parts;
            default:
                throw new IOException("unknown payload tag " + tag);
        }
    }

    private static byte[] readBytes(DataInputStream data, int length) throws IOException {
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad length " + length);
        }
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return bytes;
    }
}
