package jeus.descriptor;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;

/**
 * Stand-in for the host server's runtime domain descriptor, reduced to the domain's
 * session-cluster settings.
 */
public class JEUSDomainDescriptor {
    private final SessionClusterDescriptor sessionClusterDescriptor = new SessionClusterDescriptor();

    public SessionClusterDescriptor getSessionClusterDescriptor() {
        return sessionClusterDescriptor;
    }
}
