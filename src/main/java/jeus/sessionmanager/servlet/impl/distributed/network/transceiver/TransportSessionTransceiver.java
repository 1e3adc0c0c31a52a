package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.DistributedConnectionListener;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.transport.TransportAcceptor;
import jeus.transport.TransportConnection;
import jeus.util.logging.JeusLogger;

/**
 * The channel that carries session packets between servers. It listens on this server's listen
 * port with DistributedConnectionListener on every accepted connection, keeps one connection to
 * each peer (whose first message names this server, so the peer's handlers know the sender),
 * sends packets and waits for their replies, and fronts the listener's registry of session and
 * login managers.
 */
public class TransportSessionTransceiver {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private final DistributedSessionManagerConfig config;
    private final Map<String, TransportConnection> connections = new ConcurrentHashMap<String, TransportConnection>();
    private TransportAcceptor acceptor;

    TransportSessionTransceiver(DistributedSessionManagerConfig config) {
        this.config = config;
    }

    /**
     * Starts listening; later calls do nothing.
     */
    public synchronized void start() throws IOException {
        if (acceptor == null) {
            acceptor = TransportAcceptor.listen(config.getListenPort(), DistributedConnectionListener.getInstance());
        }
    }

    /**
     * On a server the config names as primary or secondary login-manager server, the cluster's
     * login manager is made and registered under the cluster name.
     */
    public synchronized void addSessionManagerConfig(String shareScope, DistributedSessionManagerConfig managerConfig) {
        String serverName = managerConfig.getServerName();
        if ((serverName.equals(managerConfig.getPrimaryServerName()) || serverName.equals(managerConfig.getSecondaryServerName()))
                && getLoginManager(managerConfig.getClusterName()) == null) {
            DistributedConnectionListener.getInstance().registerLoginManager(managerConfig.getClusterName(), new JeusLoginManager(managerConfig, this));
        }
    }

    public Object getLoginManager(String clusterName) {
        return DistributedConnectionListener.getInstance().getLoginManager(clusterName);
    }

    /**
     * @return each peer ever connected to, with its address and whether the connection is up
     */
    public Map getConnectionStatus() {
        Map<String, String> status = new TreeMap<String, String>();
        for (Map.Entry<String, TransportConnection> entry : connections.entrySet()) {
            TransportConnection connection = entry.getValue();
            status.put(entry.getKey(), connection.getRemoteAddress() + (connection.isConnected() ? " connected" : " disconnected"));
        }
        return status;
    }

    public long getConnectionCount() {
        long count = 0;
        for (TransportConnection connection : connections.values()) {
            if (connection.isConnected()) {
                count++;
            }
        }
        return count;
    }

    public boolean checkAndConnectToTarget(String serverName) {
        return getConnection(serverName) != null;
    }

    public void registerSessionManager(String name, JeusWebSessionManager manager) {
        DistributedConnectionListener.getInstance().registerSessionManager(name, manager);
    }

    public void unRegisterSessionManager(String name) {
        DistributedConnectionListener.getInstance().unRegisterSessionManager(name);
    }

    /**
     * @return the reply, or null when the peer answered nothing
     * @throws IOException when the peer cannot be reached, or does not answer within the read
     *                     timeout
     */
    public SessionPacket sendPacket(String targetServer, SessionPacket packet) throws IOException {
        TransportConnection connection = getConnection(targetServer);
        if (connection == null) {
            throw new IOException("cannot connect to " + targetServer);
        }
        Object reply;
        try {
            reply = connection.request(packet.getByteArrayMessage(), config.getReadTimeout());
        } catch (SocketTimeoutException e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL, JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184,
                        new String[]{targetServer, Integer.toHexString(packet.getOpcode())});
            }
            throw e;
        } catch (IOException e) {
            if (!connection.isConnected()) {
                connections.remove(targetServer, connection);
                if (logger.isLoggable(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL, JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189, e);
                }
            }
            throw e;
        }
        if (reply == null) {
            return null;
        }
        try {
            return SessionPacket.recv(reply);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * @return a live connection to the server, opened now if there was none, or null when the
     * server cannot be reached
     */
    private TransportConnection getConnection(String serverName) {
        TransportConnection connection = connections.get(serverName);
        if (connection != null && connection.isConnected()) {
            return connection;
        }
        synchronized (connections) {
            connection = connections.get(serverName);
            if (connection != null && connection.isConnected()) {
                return connection;
            }
            try {
                InetSocketAddress address = config.getServerINetSocketAddress(serverName);
                connection = TransportConnection.connect(address, (int) config.getConnectTimeout(), config.getServerName());
                connections.put(serverName, connection);
                return connection;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionInitFailed_2191_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ConnectionInitFailed_2191_LEVEL, JeusMessage_Session_Distributed.ConnectionInitFailed_2191, serverName + ": " + e);
                }
                return null;
            }
        }
    }
}
