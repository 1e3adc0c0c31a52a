/*
 * Keeps one TransportSessionTransceiver per network scope in a static map. The first request for a
 * scope builds the transceiver from the config passed then; later requests for that scope return
 * the same object and ignore their config. A null scope is a valid HashMap key.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.util.HashMap;
import java.util.Map;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;

/**
 * Hands out one transceiver per network scope; a null scope is the server-wide transceiver.
 */
public class TransportSessionTransceiverFactory {
    private static final Map<String, TransportSessionTransceiver> TRANSCEIVERS = new HashMap<String, TransportSessionTransceiver>();

    /**
     * Synchronized on the class because the HashMap is not thread-safe, and so two callers cannot
     * both create a transceiver for one scope.
     */
    public static synchronized TransportSessionTransceiver createSessionTransceiver(String networkScope, DistributedSessionManagerConfig config) {
        TransportSessionTransceiver transceiver = TRANSCEIVERS.get(networkScope);
        if (transceiver == null) {
            transceiver = new TransportSessionTransceiver(config);
            TRANSCEIVERS.put(networkScope, transceiver);
        }
        return transceiver;
    }
}
