package jeus.net;

import java.io.Serializable;

/**
 * Stands in for the host server's socket identifier of a member: the host and the base (listen)
 * port on which that member accepts connections.
 */
public class SocketID implements Serializable {
    private final String host;
    private final int basePort;

    public SocketID(String host, int basePort) {
        this.host = host;
        this.basePort = basePort;
    }

    public String getHost() {
        return host;
    }

    public int getBasePort() {
        return basePort;
    }
}
