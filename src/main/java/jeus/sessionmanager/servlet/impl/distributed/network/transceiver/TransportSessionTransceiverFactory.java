package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;

/**
 * Hands out the transceiver of a network scope.
 */
public class TransportSessionTransceiverFactory {
    public static TransportSessionTransceiver createSessionTransceiver(String networkScope, DistributedSessionManagerConfig config) {
        throw new UnsupportedOperationException("The network between servers: transceiver, server location and membership events");
    }
}
