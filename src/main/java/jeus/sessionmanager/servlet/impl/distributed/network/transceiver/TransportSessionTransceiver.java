package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.io.IOException;
import java.util.Map;

import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;

/**
 * The channel that carries session packets between servers.
 */
public class TransportSessionTransceiver {
    private static final String TODO = "The network between servers: transceiver, server location and membership events";

    public void start() {
        throw new UnsupportedOperationException(TODO);
    }

    public void addSessionManagerConfig(String shareScope, DistributedSessionManagerConfig config) {
        throw new UnsupportedOperationException(TODO);
    }

    public Object getLoginManager(String clusterName) {
        throw new UnsupportedOperationException(TODO);
    }

    public Map getConnectionStatus() {
        throw new UnsupportedOperationException(TODO);
    }

    public long getConnectionCount() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean checkAndConnectToTarget(String serverName) {
        throw new UnsupportedOperationException(TODO);
    }

    public void registerSessionManager(String name, JeusWebSessionManager manager) {
        throw new UnsupportedOperationException(TODO);
    }

    public void unRegisterSessionManager(String name) {
        throw new UnsupportedOperationException(TODO);
    }

    public SessionPacket sendPacket(String targetServer, SessionPacket packet) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
