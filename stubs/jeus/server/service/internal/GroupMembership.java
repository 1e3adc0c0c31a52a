package jeus.server.service.internal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.net.PortAcceptor;
import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.event.UserMessage;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.scf.listener.SCFListener;
import jeus.util.properties.JeusNetProperties;

/**
 * Stands in for the host server's membership engine of one server process, over loopback TCP.
 *
 * <p>Every process dials every peer's listen port (membership channel) and sends, every 250 ms, a
 * heartbeat with its name, location, port, a per-process random incarnation and the groups it has
 * joined; user messages and a final goodbye travel on the same outbound link. What a peer dials
 * to us is read by one thread per peer: a member is alive in a group while its inbound link lives
 * and its last heartbeat lists that group. Silence for 1 s or a dropped link is a Fail, a goodbye
 * or a group missing from the heartbeat a Leave. The alive sets change first, then the events go,
 * in order, to one dispatcher thread per process.
 */
final class GroupMembership {
    private static final Logger LOGGER = Logger.getLogger("jeus.scf");
    private static final String DOMAIN_KEY = "D";
    private static final String CLUSTER_PREFIX = "C";
    private static final String LOOPBACK = "127.0.0.1";
    private static final int HEARTBEAT_MS = 250;
    private static final int SILENCE_MS = 1000;
    private static final int DIAL_TIMEOUT_MS = 1000;
    private static final byte HEARTBEAT = 1;
    private static final byte BYE = 2;
    private static final byte MESSAGE = 3;

    private final Object lock = new Object();
    private final String myName;
    private final int port;
    private final MemberInfo myInfo;
    private final long incarnation = new Random().nextLong();
    private final Map<String, Integer> configuredPeers;
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Group domain;
    /** Keys of the groups this server has announced to the others. */
    private final Set<String> joined = new HashSet<String>();
    private final Map<String, Peer> peers = new HashMap<String, Peer>();
    private final ExecutorService dispatcher;
    private final Thread shutdownHook = new Thread(this::stop, "scf-shutdown");
    private PortAcceptor acceptor;
    private boolean stopped;

    GroupMembership(String myName, int port, String location, Map<String, Integer> configuredPeers) {
        this.myName = myName;
        this.port = port;
        this.myInfo = new MemberInfo(myName, new SocketID(LOOPBACK, port), location);
        this.configuredPeers = new HashMap<String, Integer>(configuredPeers);
        this.domain = new Group(DOMAIN_KEY);
        groups.put(DOMAIN_KEY, domain);
        joined.add(DOMAIN_KEY);
        this.dispatcher = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "scf-dispatcher-" + myName);
            thread.setDaemon(true);
            return thread;
        });
    }

    String myName() {
        return myName;
    }

    void start() throws IOException {
        acceptor = PortAcceptor.open(port);
        acceptor.register(PortAcceptor.MEMBERSHIP, this::serveInbound);
        synchronized (lock) {
            for (Map.Entry<String, Integer> entry : configuredPeers.entrySet()) {
                if (!entry.getKey().equals(myName)) {
                    peer(entry.getKey(), entry.getValue());
                }
            }
        }
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    void stop() {
        List<Peer> all;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            stopped = true;
            all = new ArrayList<Peer>(peers.values());
        }
        for (Peer peer : all) {
            peer.link.close();
            Socket inbound = peer.inbound;
            if (inbound != null) {
                closeQuietly(inbound);
            }
        }
        acceptor.deregister(PortAcceptor.MEMBERSHIP);
        dispatcher.shutdown();
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
            // called from the hook itself
        }
    }

    SCFContext domainGroup() {
        return domain;
    }

    SCFContext clusterGroup(String name) {
        synchronized (lock) {
            return group(CLUSTER_PREFIX + name);
        }
    }

    private Group group(String key) {
        Group group = groups.get(key);
        if (group == null) {
            group = new Group(key);
            groups.put(key, group);
        }
        return group;
    }

    /**
     * Returns the peer of that name, creating it and its outbound link on first sight.
     */
    private Peer peer(String name, int peerPort) {
        Peer peer = peers.get(name);
        if (peer == null) {
            peer = new Peer(name, new MemberInfo(name, new SocketID(LOOPBACK, peerPort), LOOPBACK));
            peers.put(name, peer);
            Thread thread = new Thread(peer.link, "scf-link-" + myName + "-" + name);
            thread.setDaemon(true);
            thread.start();
        }
        return peer;
    }

    // ---- inbound links ----

    private void serveInbound(Socket socket) {
        String name = null;
        try {
            socket.setSoTimeout(SILENCE_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte type = in.readByte();
                if (type == HEARTBEAT) {
                    String from = in.readUTF();
                    String location = in.readUTF();
                    int peerPort = in.readInt();
                    long peerIncarnation = in.readLong();
                    int count = in.readInt();
                    if (count < 0 || count > 100000) {
                        throw new IOException("bad group count " + count);
                    }
                    Set<String> keys = new HashSet<String>();
                    for (int i = 0; i < count; i++) {
                        keys.add(in.readUTF());
                    }
                    if (name == null) {
                        name = from;
                    } else if (!name.equals(from)) {
                        throw new IOException("member " + name + " renamed itself to " + from);
                    }
                    onHeartbeat(socket, name, location, peerPort, peerIncarnation, keys);
                } else if (name == null) {
                    throw new IOException("membership link did not start with a heartbeat");
                } else if (type == BYE) {
                    onInboundEnded(socket, name, false);
                    return;
                } else if (type == MESSAGE) {
                    String key = in.readUTF();
                    String component = in.readUTF();
                    String to = in.readUTF();
                    int length = in.readInt();
                    if (length < 0 || length > JeusNetProperties.MESSAGE_MAX_SIZE) {
                        throw new IOException("bad message length " + length);
                    }
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    onUserMessage(name, key, component, to, bytes);
                } else {
                    throw new IOException("unknown membership frame " + type);
                }
            }
        } catch (IOException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, myName + ": membership link from " + name + " ended", e);
            }
        } finally {
            closeQuietly(socket);
            if (name != null) {
                onInboundEnded(socket, name, true);
            }
        }
    }

    private void onHeartbeat(Socket socket, String name, String location, int peerPort, long peerIncarnation,
            Set<String> keys) {
        Socket stale = null;
        Peer peer;
        synchronized (lock) {
            if (stopped || name.equals(myName)) {
                return;
            }
            peer = peer(name, peerPort);
            if (peer.inbound != socket) {
                if (peer.inbound != null) {
                    // The peer dialled again; a new incarnation means the old process is gone.
                    stale = peer.inbound;
                    if (peer.incarnation != peerIncarnation) {
                        depart(peer, true);
                    }
                }
                peer.inbound = socket;
                peer.incarnation = peerIncarnation;
            }
            if (peer.info.getAddress().getBasePort() != peerPort
                    || !location.equals(peer.info.getPhysicalInformation())) {
                peer.info = new MemberInfo(name, new SocketID(LOOPBACK, peerPort), location);
            }
            for (Iterator<String> it = peer.groups.iterator(); it.hasNext(); ) {
                String key = it.next();
                if (!keys.contains(key)) {
                    it.remove();
                    Group group = group(key);
                    group.alive.remove(name);
                    post(group, new Leave(peer.info));
                }
            }
            for (String key : keys) {
                if (peer.groups.add(key)) {
                    Group group = group(key);
                    group.alive.add(name);
                    post(group, new Join(peer.info, !group.seen.add(name)));
                }
            }
        }
        if (stale != null) {
            closeQuietly(stale);
        }
        peer.link.setPort(peerPort);
        peer.link.wake();
    }

    /**
     * The peer's inbound link ended: with a goodbye (a Leave) or without one (a Fail).
     */
    private void onInboundEnded(Socket socket, String name, boolean failed) {
        synchronized (lock) {
            Peer peer = peers.get(name);
            if (peer != null && peer.inbound == socket) {
                peer.inbound = null;
                depart(peer, failed);
            }
        }
    }

    /**
     * Takes the peer out of every group it was in, then posts a Fail or Leave to each.
     */
    private void depart(Peer peer, boolean failed) {
        for (String key : peer.groups) {
            Group group = group(key);
            group.alive.remove(peer.name);
            post(group, failed ? new Fail(peer.info) : new Leave(peer.info));
        }
        peer.groups.clear();
    }

    private void onUserMessage(String from, String key, String component, String to, byte[] bytes) {
        synchronized (lock) {
            Group group = groups.get(key);
            Peer peer = peers.get(from);
            if (stopped || group == null || peer == null || (!to.isEmpty() && !to.equals(myName))) {
                return;
            }
            final List<SCFListener> targets = new ArrayList<SCFListener>(group.listeners);
            final UserMessage message = new UserMessage(peer.info, bytes);
            dispatcher.execute(() -> {
                for (SCFListener listener : targets) {
                    if (listener instanceof MessageListener && group.listeners.contains(listener)) {
                        try {
                            MessageListener messageListener = (MessageListener) listener;
                            if (component.equals(messageListener.getComponentName())) {
                                messageListener.onMessage(message);
                            }
                        } catch (Throwable t) {
                            LOGGER.log(Level.WARNING, myName + ": message listener failed", t);
                        }
                    }
                }
            });
        }
    }

    // ---- dispatch ----

    /**
     * Queues a membership event for the group's current listeners; called under the lock.
     */
    private void post(Group group, Object event) {
        if (stopped || group.listeners.isEmpty()) {
            return;
        }
        final List<SCFListener> targets = new ArrayList<SCFListener>(group.listeners);
        dispatcher.execute(() -> {
            for (SCFListener listener : targets) {
                if (listener instanceof MembershipListener && group.listeners.contains(listener)) {
                    deliver((MembershipListener) listener, event);
                }
            }
        });
    }

    private void deliver(MembershipListener listener, Object event) {
        try {
            if (event instanceof Join) {
                listener.memberJoined((Join) event);
            } else if (event instanceof Leave) {
                listener.memberLeft((Leave) event);
            } else {
                listener.memberFailed((Fail) event);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, myName + ": membership listener failed", t);
        }
    }

    /**
     * Runs on the dispatcher: announces joining or leaving the group if its listeners changed that.
     */
    private void announce(Group group) {
        byte[] frame;
        List<Peer> all;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            boolean member = group == domain || !group.listeners.isEmpty();
            if (!(member ? joined.add(group.key) : joined.remove(group.key))) {
                return;
            }
            frame = heartbeatFrame();
            all = new ArrayList<Peer>(peers.values());
        }
        for (Peer peer : all) {
            try {
                peer.link.write(frame);
            } catch (IOException e) {
                // not connected yet: its first heartbeat carries the groups
            }
        }
    }

    // ---- frames ----

    private byte[] heartbeatFrame() {
        Set<String> keys;
        synchronized (lock) {
            keys = new HashSet<String>(joined);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(HEARTBEAT);
            out.writeUTF(myName);
            out.writeUTF(myInfo.getPhysicalInformation());
            out.writeInt(port);
            out.writeLong(incarnation);
            out.writeInt(keys.size());
            for (String key : keys) {
                out.writeUTF(key);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.toByteArray();
    }

    private static byte[] messageFrame(String key, String component, String to, byte[] message) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(MESSAGE);
        out.writeUTF(key);
        out.writeUTF(component);
        out.writeUTF(to);
        out.writeInt(message.length);
        out.write(message);
        return buffer.toByteArray();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * One membership group as this server sees it.
     */
    private final class Group implements SCFContext {
        private final String key;
        /** Alive peers, sorted (this server is added when the set is handed out); guarded by the lock. */
        private final Set<String> alive = new TreeSet<String>();
        /** Peers that were ever alive in this group; guarded by the lock. */
        private final Set<String> seen = new HashSet<String>();
        private final List<SCFListener> listeners = new CopyOnWriteArrayList<SCFListener>();

        Group(String key) {
            this.key = key;
        }

        public MemberInfo getMyInfo() {
            return myInfo;
        }

        public Set<String> getCurrentAliveMemberNames() {
            synchronized (lock) {
                Set<String> names = new HashSet<String>(alive);
                names.add(myName);
                return names;
            }
        }

        public MemberInfo getCurrentMemberInfo(String memberName) {
            synchronized (lock) {
                if (myName.equals(memberName)) {
                    return myInfo;
                }
                Peer peer = peers.get(memberName);
                if (peer != null && (this == domain || seen.contains(memberName))) {
                    return peer.info;
                }
                if (this == domain) {
                    throw new IllegalStateException("unknown server " + memberName);
                }
                return null;
            }
        }

        public void registerListener(SCFListener listener) {
            synchronized (lock) {
                if (stopped || listeners.contains(listener)) {
                    return;
                }
                listeners.add(listener);
                if (listener instanceof MembershipListener) {
                    final List<MemberInfo> members = new ArrayList<MemberInfo>();
                    members.add(myInfo);
                    for (String name : alive) {
                        members.add(peers.get(name).info);
                    }
                    dispatcher.execute(() -> {
                        for (MemberInfo member : members) {
                            if (listeners.contains(listener)) {
                                deliver((MembershipListener) listener, new Join(member, false));
                            }
                        }
                    });
                }
                dispatcher.execute(() -> announce(this));
            }
        }

        public void deregisterListener(SCFListener listener) {
            synchronized (lock) {
                if (listeners.remove(listener) && !stopped) {
                    dispatcher.execute(() -> announce(this));
                }
            }
        }

        public void sendMessage(String component, byte[] message) throws IOException {
            send(component, null, message);
        }

        public void sendMessage(String component, String member, byte[] message) throws IOException {
            send(component, member, message);
        }

        private void send(String component, String member, byte[] message) throws IOException {
            List<PeerLink> targets = new ArrayList<PeerLink>();
            synchronized (lock) {
                if (stopped) {
                    return;
                }
                for (String name : alive) {
                    if (member == null || member.equals(name)) {
                        targets.add(peers.get(name).link);
                    }
                }
            }
            if (targets.isEmpty()) {
                return;
            }
            byte[] frame = messageFrame(key, component, member == null ? "" : member, message);
            IOException failure = null;
            for (PeerLink link : targets) {
                try {
                    link.awaitConnected();
                    link.write(frame);
                } catch (IOException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * A peer as this server sees it; guarded by the lock.
     */
    private final class Peer {
        private final String name;
        private final PeerLink link;
        private MemberInfo info;
        private long incarnation;
        private volatile Socket inbound;
        private final Set<String> groups = new HashSet<String>();

        Peer(String name, MemberInfo info) {
            this.name = name;
            this.info = info;
            this.link = new PeerLink(name, info.getAddress().getBasePort());
        }
    }

    /**
     * This server's outbound link to one peer: dials it until it answers, then sends a heartbeat
     * every 250 ms. A watcher thread reads the socket (the peer never writes), so a peer that goes
     * away is noticed at once and dialled again.
     */
    private final class PeerLink implements Runnable {
        private final String name;
        private int peerPort;
        private Socket socket;
        private OutputStream out;
        private boolean closed;

        PeerLink(String name, int peerPort) {
            this.name = name;
            this.peerPort = peerPort;
        }

        public void run() {
            while (true) {
                boolean connected;
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    connected = out != null;
                }
                if (connected) {
                    try {
                        write(heartbeatFrame());
                    } catch (IOException e) {
                        // dropped; dialled again below
                    }
                } else {
                    dial();
                }
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    try {
                        wait(HEARTBEAT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private void dial() {
            int target;
            synchronized (this) {
                target = peerPort;
            }
            Socket dialled;
            try {
                dialled = PortAcceptor.dial(new InetSocketAddress(InetAddress.getLoopbackAddress(), target),
                        DIAL_TIMEOUT_MS, PortAcceptor.MEMBERSHIP);
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (closed) {
                    closeQuietly(dialled);
                    return;
                }
                try {
                    socket = dialled;
                    out = dialled.getOutputStream();
                } catch (IOException e) {
                    disconnect();
                    return;
                }
                notifyAll();
            }
            Thread watcher = new Thread(() -> watch(dialled), "scf-watch-" + myName + "-" + name);
            watcher.setDaemon(true);
            watcher.start();
            try {
                write(heartbeatFrame());
            } catch (IOException e) {
                // dropped; dialled again
            }
        }

        private void watch(Socket watched) {
            try {
                InputStream in = watched.getInputStream();
                while (in.read() >= 0) {
                    // the peer never writes on this link
                }
            } catch (IOException e) {
                // gone
            }
            synchronized (this) {
                if (socket == watched) {
                    disconnect();
                    notifyAll();
                }
            }
        }

        synchronized void setPort(int newPort) {
            peerPort = newPort;
        }

        /**
         * Makes the link dial now if it is not connected.
         */
        synchronized void wake() {
            if (out == null) {
                notifyAll();
            }
        }

        /**
         * Waits up to the dial timeout for the link to be connected.
         */
        synchronized void awaitConnected() {
            long deadline = System.currentTimeMillis() + DIAL_TIMEOUT_MS;
            long left;
            notifyAll();
            while (out == null && !closed && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        synchronized void write(byte[] frame) throws IOException {
            if (out == null) {
                throw new IOException(myName + " is not connected to " + name);
            }
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                disconnect();
                throw e;
            }
        }

        /**
         * Says goodbye (the peer sees a Leave) and stops the link.
         */
        synchronized void close() {
            closed = true;
            if (out != null) {
                try {
                    out.write(BYE);
                    out.flush();
                } catch (IOException e) {
                    // the peer sees a Fail instead
                }
            }
            disconnect();
            notifyAll();
        }

        private void disconnect() {
            if (socket != null) {
                closeQuietly(socket);
            }
            socket = null;
            out = null;
        }
    }
}
