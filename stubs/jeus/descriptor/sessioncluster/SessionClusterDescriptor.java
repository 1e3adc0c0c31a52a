package jeus.descriptor.sessioncluster;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jeus.util.properties.JeusSessionClusterProperties;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

/**
 * Stand-in for the host server's domain session-cluster descriptor: the session-cluster element,
 * the configurations per cluster name and per session-manager name, and the cluster-wide
 * properties.
 */
public class SessionClusterDescriptor {
    private SessionClusterType sessionClusterType = new SessionClusterType();
    private boolean domainWideSessionCluster;
    private Map<String, SessionClusterConfigType> specificScopeClusterConfigs = new HashMap<>();
    private Map<String, SessionClusterConfigType> sessionClusterConfigs = new HashMap<>();
    private boolean excludeDasInCluster;
    private String stickyEncodingRule;

    public SessionClusterType getSessionClusterType() {
        return sessionClusterType;
    }

    public void setSessionClusterType(SessionClusterType sessionClusterType) {
        this.sessionClusterType = sessionClusterType;
    }

    /**
     * Set it together with the session-cluster element's mode DOMAIN_WIDE; both describe the same
     * fact.
     */
    public boolean isDomainWideSessionCluster() {
        return domainWideSessionCluster;
    }

    public void setDomainWideSessionCluster(boolean domainWideSessionCluster) {
        this.domainWideSessionCluster = domainWideSessionCluster;
    }

    /**
     * The configuration for the session manager of that name, or null when it has none.
     */
    public SessionClusterConfigType getSpecificScopeClusterConfigJaxb(String sessionManagerName) {
        return specificScopeClusterConfigs.get(sessionManagerName);
    }

    /**
     * Configurations by session-manager name.
     */
    public void setSpecificScopeClusterConfigs(Map<String, SessionClusterConfigType> configs) {
        this.specificScopeClusterConfigs = configs;
    }

    /**
     * The configuration for the cluster of that name, or null when it has none.
     */
    public SessionClusterConfigType getSessionClusterConfigJaxb(String clusterName) {
        return sessionClusterConfigs.get(clusterName);
    }

    /**
     * Configurations by cluster name.
     */
    public void setSessionClusterConfigs(Map<String, SessionClusterConfigType> configs) {
        this.sessionClusterConfigs = configs;
    }

    public boolean isExcludeDasInCluster() {
        return excludeDasInCluster;
    }

    public String getStickyEncodingRule() {
        return stickyEncodingRule;
    }

    /**
     * A fresh table: the default of every session-cluster key; this stand-in's descriptor sets no
     * cluster-wide property entries.
     */
    public Hashtable<String, Object> getProperties() {
        return JeusSessionClusterProperties.getDefaultProperties();
    }
}
