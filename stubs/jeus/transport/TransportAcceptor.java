package jeus.transport;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.net.PortAcceptor;

/**
 * Stands in for the host server's transport acceptor: it takes the session-transport connections
 * arriving on this server's listen port (shared with the membership links) and gives each one, as
 * a TransportConnection, to one MessageTransportListener. Each connection is read by a thread of
 * its own; requests run on a shared pool of worker threads.
 */
public final class TransportAcceptor {
    private static final Map<Integer, TransportAcceptor> LISTENING = new HashMap<Integer, TransportAcceptor>();

    private final PortAcceptor port;
    private final ExecutorService workers;
    private volatile MessageTransportListener listener;

    private TransportAcceptor(PortAcceptor port, MessageTransportListener listener) {
        this.port = port;
        this.listener = listener;
        AtomicInteger count = new AtomicInteger();
        this.workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "transport-worker-" + port.getPort() + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Starts accepting transport connections on 127.0.0.1:port (binding the port unless the
     * membership already did). If this process already listens there, the listener is replaced and
     * the same acceptor returned.
     */
    public static TransportAcceptor listen(int port, MessageTransportListener listener) throws IOException {
        synchronized (LISTENING) {
            TransportAcceptor acceptor = LISTENING.get(port);
            if (acceptor != null) {
                acceptor.listener = listener;
                return acceptor;
            }
            acceptor = new TransportAcceptor(PortAcceptor.open(port), listener);
            acceptor.port.register(PortAcceptor.TRANSPORT, acceptor::serve);
            LISTENING.put(port, acceptor);
            return acceptor;
        }
    }

    private void serve(Socket socket) {
        TransportConnection connection;
        try {
            connection = new TransportConnection(socket, listener, workers);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already failing
            }
            return;
        }
        connection.readLoop();
    }
}
