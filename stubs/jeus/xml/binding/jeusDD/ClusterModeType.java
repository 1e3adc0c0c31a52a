package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's session-cluster mode values: per-cluster (DEFAULT) or one cluster
 * over the whole domain (DOMAIN_WIDE).
 */
public enum ClusterModeType {
    DEFAULT,
    DOMAIN_WIDE
}
