package jeus.sessionmanager.servlet.config;

/**
 * Where this server listens for session traffic from the other servers.
 */
public interface SessionNetworkConfig {
    public int getListenPort();
}
