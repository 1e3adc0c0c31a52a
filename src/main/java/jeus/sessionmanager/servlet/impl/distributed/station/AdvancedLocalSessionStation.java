package jeus.sessionmanager.servlet.impl.distributed.station;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.station.LocalSessionStation;

/**
 * The primary copies of a distributed manager, with passivation to files.
 */
public class AdvancedLocalSessionStation extends LocalSessionStation {
    private static final String TODO = "Session stations: the local store with file passivation, and the backup store";

    public AdvancedLocalSessionStation(ServletContextConfig sessionConfig, DistributedSessionManagerConfig config) {
    }

    public void activate(JeusDistributableWebSession session) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
