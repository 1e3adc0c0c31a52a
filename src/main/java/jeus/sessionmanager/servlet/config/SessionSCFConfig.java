package jeus.sessionmanager.servlet.config;

import jeus.scf.SCFContext;

/**
 * Group membership contexts a distributed session manager works in.
 */
public interface SessionSCFConfig {
    public SCFContext getDomainSCF();

    /**
     * @param clusterName a share scope or a cluster name; the context is made on first use
     */
    public SCFContext getClusterSCF(String clusterName);
}
