package jeus.sessionmanager.servlet.config;

/**
 * The servers that run the cluster's login manager; null when none is configured.
 */
public interface LoginManagerConfig {
    public String getPrimaryServerName();

    public String getSecondaryServerName();
}
