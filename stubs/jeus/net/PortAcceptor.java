package jeus.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the host server's single listen port, shared by its services. Every connection
 * starts with one channel byte written by the dialler; the acceptor answers with one accept byte
 * and hands the socket to the handler registered for that channel, on a thread of its own that the
 * handler keeps as its reader. A connection for a channel with no handler is closed, so the dial
 * fails.
 */
public final class PortAcceptor {
    /** Channel of the membership links. */
    public static final int MEMBERSHIP = 'M';
    /** Channel of the session transport. */
    public static final int TRANSPORT = 'T';

    private static final Logger LOGGER = Logger.getLogger("jeus.transport");
    private static final int ACCEPTED = 1;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final Map<Integer, PortAcceptor> OPEN = new HashMap<Integer, PortAcceptor>();

    private final int port;
    private final ServerSocket serverSocket;
    private final Map<Integer, Consumer<Socket>> handlers = new HashMap<Integer, Consumer<Socket>>();

    private PortAcceptor(int port) throws IOException {
        this.port = port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::acceptLoop, "port-acceptor-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns this process's acceptor on the port, binding 127.0.0.1:port on the first call.
     */
    public static synchronized PortAcceptor open(int port) throws IOException {
        PortAcceptor acceptor = OPEN.get(port);
        if (acceptor == null) {
            acceptor = new PortAcceptor(port);
            OPEN.put(port, acceptor);
        }
        return acceptor;
    }

    /**
     * Dials a peer's port for a channel and waits (up to timeoutMs, 0 = no limit) until the peer
     * accepted it. Throws ConnectException if the peer has no handler for the channel.
     */
    public static Socket dial(InetSocketAddress address, int timeoutMs, int channel) throws IOException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(address, timeoutMs);
            socket.setSoTimeout(timeoutMs);
            socket.getOutputStream().write(channel);
            socket.getOutputStream().flush();
            if (socket.getInputStream().read() != ACCEPTED) {
                throw new ConnectException("refused by " + address + " for channel " + (char) channel);
            }
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Hands later connections for the channel to the handler, replacing an earlier one.
     */
    public synchronized void register(int channel, Consumer<Socket> handler) {
        handlers.put(channel, handler);
    }

    /**
     * Stops handing connections to the channel; the port is closed when no channel is left.
     */
    public void deregister(int channel) {
        synchronized (PortAcceptor.class) {
            synchronized (this) {
                handlers.remove(channel);
                if (!handlers.isEmpty()) {
                    return;
                }
            }
            OPEN.remove(port);
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private synchronized Consumer<Socket> handler(int channel) {
        return handlers.get(channel);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOGGER.log(Level.WARNING, "accept failed on port " + port, e);
                }
                continue;
            }
            Thread thread = new Thread(() -> serve(socket), "port-" + port + "-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        Consumer<Socket> handler;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            int channel = in.read();
            handler = channel < 0 ? null : handler(channel);
            if (handler == null) {
                socket.close();
                return;
            }
            socket.setSoTimeout(0);
            socket.getOutputStream().write(ACCEPTED);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already failing
            }
            return;
        }
        handler.accept(socket);
    }
}
