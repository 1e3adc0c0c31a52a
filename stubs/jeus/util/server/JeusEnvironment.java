package jeus.util.server;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the host server's process environment: who this server is and where it listens,
 * set once at start-up through configure.
 */
public final class JeusEnvironment {
    private static volatile String currentServerName;
    private static volatile int listenPort;
    private static volatile ServerContext serverContext = new ServerContext(null, null, null);

    private JeusEnvironment() {
    }

    /**
     * Sets this process's identity. serverName must equal the server's group member name;
     * listenPort is the port of the session transport's acceptor.
     */
    public static void configure(String serverName, String domainName, int listenPort, String localAddress,
            String adminServerName) {
        JeusEnvironment.currentServerName = serverName;
        JeusEnvironment.listenPort = listenPort;
        JeusEnvironment.serverContext = new ServerContext(domainName, localAddress, adminServerName);
    }

    public static String getCurrentServerName() {
        return currentServerName;
    }

    public static int getListenPort() {
        return listenPort;
    }

    public static ServerContext currentServerContext() {
        return serverContext;
    }

    /**
     * Domain-level facts about the running server.
     */
    public static final class ServerContext {
        private final String domainName;
        private final String localAddress;
        private final String domainAdminServerName;

        private ServerContext(String domainName, String localAddress, String domainAdminServerName) {
            this.domainName = domainName;
            this.localAddress = localAddress;
            this.domainAdminServerName = domainAdminServerName;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getLocalAddress() {
            return localAddress;
        }

        /**
         * Always null: the stand-in servers talk plain TCP.
         */
        public SSLContext getSSLContext() {
            return null;
        }

        public String getDomainAdminServerName() {
            return domainAdminServerName;
        }
    }
}
