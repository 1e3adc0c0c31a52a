package jeus.server.service.internal;

import java.io.IOException;
import java.util.Map;

import jeus.scf.SCFContext;

/**
 * Stands in for the host server's group management service: the membership groups this server
 * process takes part in. The host starts it once, before anything else, with this server's name,
 * its listen port, its location and the other servers' names and ports (all on 127.0.0.1), and
 * stops it on exit (a shutdown hook stops it too).
 */
public final class JEUSGroupManagementService {
    private static GroupMembership membership;

    private JEUSGroupManagementService() {
    }

    /**
     * Binds 127.0.0.1:port (shared with the session transport), joins the domain group and starts
     * linking to the peers. A null location means "127.0.0.1"; a peer named like this server is
     * skipped.
     */
    public static synchronized void start(String serverName, int port, String location, Map<String, Integer> peers)
            throws IOException {
        if (membership != null) {
            throw new IllegalStateException("group management already started as " + membership.myName());
        }
        GroupMembership started =
                new GroupMembership(serverName, port, location == null ? "127.0.0.1" : location, peers);
        started.start();
        membership = started;
    }

    /**
     * Leaves every group cleanly: the other servers see a Leave, not a Fail. Does nothing if not
     * running.
     */
    public static void stop() {
        GroupMembership current;
        synchronized (JEUSGroupManagementService.class) {
            current = membership;
        }
        if (current != null) {
            current.stop();
        }
    }

    /**
     * The group of every running server of the domain; this server is in it from start.
     */
    public static SCFContext getDomainSCFContext() {
        return running().domainGroup();
    }

    /**
     * The group of the given name (a share scope such as "app1[c1]" or a cluster name), created
     * on first use. This server joins it by registering a listener.
     */
    public static SCFContext getClusterSCFContext(String name) {
        return running().clusterGroup(name);
    }

    /**
     * The domain group, whose getCurrentMemberInfo also answers for configured servers that are
     * not running and throws IllegalStateException for unknown names.
     */
    public static SCFContext getMultiDomainSCFContext() {
        return running().domainGroup();
    }

    private static synchronized GroupMembership running() {
        if (membership == null) {
            throw new IllegalStateException("group management not started");
        }
        return membership;
    }
}
