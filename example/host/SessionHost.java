/*
 * Runs one cluster node as a command-driven host: main has parse fill the options from a table of
 * defaults and "--name value" pairs. Then boot sets up logging, the environment, the runtime
 * descriptors and group membership, and may deploy a session manager. Last, serve answers commands
 * from standard input until end of input or exit. The options map is filled once by parse and read
 * by every later step through option(). The factory gets this object as its ServletContextConfig,
 * so the manager reads the timeout, router and manager through the getters below.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.servlet.impl.JeusDistributedSessionManagerFactory;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

/**
 * Example host: one cluster node. It plays the server and its web container for one web
 * application: it sets up the host stand-ins (environment, descriptors, membership on loopback),
 * builds the application's session manager through the factory, and serves typed commands on
 * standard input, each as a request of the application would, with one answer line each.
 */
public class SessionHost implements ServletContextConfig {
    /**
     * The "jeus" logger of java.util.logging; boot gives it its level and console handler.
     */
    private static final Logger JEUS_LOGGER = Logger.getLogger("jeus");

    /**
     * Option values as strings, keyed by name without the leading "--".
     */
    private final Map<String, String> options = new HashMap<String, String>();
    private final JeusDistributedSessionManagerFactory factory = new JeusDistributedSessionManagerFactory();
    private final StickyRouter stickyRouter = new StickyRouter();
    /**
     * Set by describe: the app name, or the server name under the shared scope; deploy and
     * undeploy use it.
     */
    private String managerName;
    /**
     * Null until deploy and again after undeploy; execute refuses most commands while it is null.
     */
    private WebSessionManager manager;

    public static void main(String[] args) throws Throwable {
        SessionHost host = new SessionHost();
        host.parse(args);
        host.boot();
        host.serve(new BufferedReader(new InputStreamReader(System.in)));
    }

    public StickyRouter getStickyRouter() {
        return stickyRouter;
    }

    public WebSessionManager getWebSessionManager() {
        return manager;
    }

    public int getSessionTimeout() {
        // Parsed on each call, so a timeout option that is not a number throws
        // NumberFormatException here.
        return Integer.parseInt(option("timeout"));
    }

    private void parse(String[] args) {
        String[][] defaults = {
                {"server", "s1"}, {"port", "9101"}, {"peers", ""}, {"location", "127.0.0.1"},
                {"domain", "d1"}, {"cluster", "c1"}, {"app", "app1"},
                {"type", "distributed"}, {"scope", "cluster"}, {"strategy", "none"}, {"failback", "true"},
                {"backup-level", "access"}, {"redundancy", "1"}, {"timeout", "1800"},
                {"passivation-dir", ""}, {"passivation-ms", "-1"}, {"passivation-count", "-1"},
                {"passivation-memory", "-1"}, {"lm-primary", ""}, {"lm-secondary", ""},
                {"failover-delay", "1"}, {"restart-delay", "1"}, {"read-timeout", "3000"},
                {"connect-timeout", "1000"}, {"deploy", "true"}, {"log", "INFO"}};
        for (String[] pair : defaults) {
            options.put(pair[0], pair[1]);
        }
        // Arguments are read in pairs, and a lone last argument is ignored; for example "--port
        // 9102 --peers s2:9102" sets two options.
        for (int i = 0; i + 1 < args.length; i += 2) {
            // An argument shorter than two characters throws StringIndexOutOfBoundsException here,
            // before the check below.
            String name = args[i].substring(2);
            // Only names in the defaults table are accepted, so that table is also the list of
            // valid options.
            if (!args[i].startsWith("--") || !options.containsKey(name)) {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
            options.put(name, args[i + 1]);
        }
    }

    private String option(String name) {
        return options.get(name);
    }

    private void boot() throws Throwable {
        // Level.parse takes a level name such as INFO or FINE, or an integer; any other value
        // throws IllegalArgumentException and boot stops.
        JEUS_LOGGER.setLevel(Level.parse(option("log").toUpperCase()));
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        // getMessage gives the raw message, not one formatted with its parameters, so "{0}"
        // placeholders print as written.
        handler.setFormatter(new Formatter() {
            public String format(LogRecord record) {
                String line = record.getLevel() + " " + record.getMessage() + System.lineSeparator();
                if (record.getThrown() != null) {
                    line += "  " + record.getThrown() + System.lineSeparator();
                }
                return line;
            }
        });
        JEUS_LOGGER.addHandler(handler);
        // Without this, records would also reach the root logger's handlers and print twice.
        JEUS_LOGGER.setUseParentHandlers(false);

        String server = option("server");
        int port = Integer.parseInt(option("port"));
        JeusEnvironment.configure(server, option("domain"), port, "127.0.0.1", null);
        describe();

        Map<String, Integer> peers = new LinkedHashMap<String, Integer>();
        // Peers are given as comma-separated "name:port" entries; for example "s2:9102,s3:9103"
        // gives {s2=9102, s3=9103} in that order. The empty default splits to one empty entry,
        // which is skipped. An entry without ":" throws ArrayIndexOutOfBoundsException.
        for (String peer : option("peers").split(",")) {
            if (!peer.isEmpty()) {
                String[] nameAndPort = peer.split(":");
                peers.put(nameAndPort[0], Integer.parseInt(nameAndPort[1]));
            }
        }
        // A standalone node starts no group membership service.
        if (!"standalone".equals(option("type"))) {
            JEUSGroupManagementService.start(server, port, option("location"), peers);
        }
        // With deploy set to false, the manager stays null until a deploy command.
        if (Boolean.parseBoolean(option("deploy"))) {
            deploy();
        }
    }

    /**
     * Builds the runtime descriptors of the domain and of this server from the options.
     */
    private void describe() {
        String cluster = option("cluster");
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        ClusterType clusterType = new ClusterType();
        clusterType.setName(cluster);
        root.getRuntimeServerDescriptor().setClusterType(clusterType);

        SessionClusterConfigType config = new SessionClusterConfigType();
        // Only type "persist" turns on prevent-migration; "distributed" and "standalone" leave it
        // off.
        config.setPreventMigration("persist".equals(option("type")));
        config.setAllowFailBack(Boolean.parseBoolean(option("failback")));
        // "access" becomes ACCESS, so the value must name a BackupLevelType constant once
        // upper-cased.
        config.setBackupLevel(BackupLevelType.valueOf(option("backup-level").toUpperCase()));
        config.setFailoverDelay(Long.parseLong(option("failover-delay")));
        config.setRestartDelay(Long.parseLong(option("restart-delay")));
        config.setReadTimeout(Long.parseLong(option("read-timeout")));
        config.setConnectTimeout(Long.parseLong(option("connect-timeout")));
        // Passivation is configured only when a directory is given; the -1 defaults of the trigger
        // values are passed as they are.
        if (!option("passivation-dir").isEmpty()) {
            PassivationTriggerType trigger = new PassivationTriggerType();
            trigger.setTimeout(Long.parseLong(option("passivation-ms")));
            trigger.setCountThreshold(Integer.parseInt(option("passivation-count")));
            trigger.setMemoryThreshold(Integer.parseInt(option("passivation-memory")));
            PassivationType passivation = new PassivationType();
            passivation.setFilePath(option("passivation-dir"));
            passivation.setTrigger(trigger);
            config.setPassivation(passivation);
        }
        if (!option("lm-primary").isEmpty() || !option("lm-secondary").isEmpty()) {
            JeusLoginManagerType loginManager = new JeusLoginManagerType();
            // An empty option becomes null, which LoginManagerConfig uses to mean that no server
            // is configured.
            loginManager.setPrimary(option("lm-primary").isEmpty() ? null : option("lm-primary"));
            loginManager.setSecondary(option("lm-secondary").isEmpty() ? null : option("lm-secondary"));
            config.setJeusLoginManager(loginManager);
        }
        SessionClusterConfigType.Properties properties = new SessionClusterConfigType.Properties();
        properties.getProperty().add(property("jeus.sessionmanager.cluster.failover.strategy", option("strategy"), "java.lang.String"));
        properties.getProperty().add(property("jeus.sessionmanager.backup.redundancy", option("redundancy"), "java.lang.Integer"));
        config.setProperties(properties);

        SessionClusterDescriptor descriptor = root.getRuntimeDomainDescriptor().getSessionClusterDescriptor();
        Map<String, SessionClusterConfigType> byName = new HashMap<String, SessionClusterConfigType>();
        managerName = option("app");
        // The scope picks where the config is registered. "domain-wide" makes it the common
        // config; "specific" keys it by app name; "shared" keys it by cluster and names the
        // manager after this server. Any other value, "cluster" by default, keys it by cluster
        // name.
        switch (option("scope")) {
            case "domain-wide":
                SessionClusterType domainWide = new SessionClusterType();
                domainWide.setClusterMode(ClusterModeType.DOMAIN_WIDE);
                domainWide.setCommonClusterConfig(config);
                descriptor.setSessionClusterType(domainWide);
                descriptor.setDomainWideSessionCluster(true);
                break;
            case "specific":
                byName.put(managerName, config);
                descriptor.setSpecificScopeClusterConfigs(byName);
                break;
            case "shared":
                // A manager named after the current server is what isSharedSessionManager treats
                // as the server-wide manager.
                managerName = option("server");
                byName.put(cluster, config);
                descriptor.setSessionClusterConfigs(byName);
                break;
            default:
                byName.put(cluster, config);
                descriptor.setSessionClusterConfigs(byName);
        }
    }

    private static PropertyType property(String key, String value, String type) {
        PropertyType property = new PropertyType();
        property.setKey(key);
        property.setValue(value);
        property.setType(type);
        return property;
    }

    private void deploy() throws Throwable {
        // Every type but "standalone", "persist" included, gets a distributed manager.
        SessionManagerType type = "standalone".equals(option("type")) ? SessionManagerType.STAND_ALONE : SessionManagerType.DISTRIBUTED;
        manager = factory.createWebSessionManager(managerName, this, type);
        manager.start();
    }

    private void serve(BufferedReader in) {
        String line;
        try {
            while ((line = in.readLine()) != null) {
                // The line is split on whitespace after trimming, so a blank line gives one empty
                // word and is skipped.
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String answer;
                try {
                    answer = execute(words);
                } catch (Throwable t) {
                    answer = "ERR " + t;
                }
                System.out.println(answer);
                // Flushed so that a process reading the pipe sees each answer at once.
                System.out.flush();
                // Exit is answered first and then ends the loop.
                if ("exit".equals(words[0])) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JVM ends here after exit, end of input, or a read failure.
        System.exit(0);
    }

    private String execute(String[] words) throws Throwable {
        String command = words[0];
        // Only deploy and exit work without a manager; every other command answers "ERR no
        // manager".
        if (manager == null && !command.equals("deploy") && !command.equals("exit")) {
            return "ERR no manager";
        }
        switch (command) {
            case "create": {
                WebSession session = manager.createSession();
                // The update ends the access that createSession began and hands the new session to
                // the manager's update path.
                manager.updateSession(session);
                return "OK " + session.getId();
            }
            case "set":
            case "get":
            case "remove":
            case "invalidate":
            case "login":
            case "logout":
                return request(command, words);
            case "scavenge":
                ((jeus.sessionmanager.servlet.JeusWebSessionManager) manager).doScavenge();
                return "OK";
            case "stats":
                return stats();
            case "dump":
                ((JeusDistributedWebSessionManager) manager).dumpBackup();
                return "OK";
            case "stop":
                manager.stop();
                return "OK";
            case "start":
                manager.start();
                return "OK";
            case "deploy":
                deploy();
                return "OK";
            case "undeploy":
                // The field is cleared before the destroy call, so later commands get "ERR no
                // manager" even if that call throws.
                manager = null;
                return "OK " + factory.destroySessionManager(managerName);
            case "exit":
                // Destroys all session managers, then stops group membership; serve then exits the
                // process.
                factory.destroyAllSessionManager();
                JEUSGroupManagementService.stop();
                return "OK";
            default:
                return "ERR unknown command " + command;
        }
    }

    /**
     * One request of the application: the session named by the id is got, used, and updated at the
     * end, so that the change is backed up.
     */
    private String request(String command, String[] words) throws Exception {
        // Words needed: "set id name value" needs 4, "invalidate id" needs 2, and get, remove,
        // login and logout need 3 (the id and one more).
        int needed = "set".equals(command) ? 4 : "invalidate".equals(command) ? 2 : 3;
        if (words.length < needed) {
            return "ERR missing argument";
        }
        String id = words[1];
        WebSession session = manager.getSession(id);
        // Asked before the null check; the base manager returns null, which adds no cookie to the
        // answer.
        String cookie = manager.rerouteCookie(id);
        if (session == null) {
            return "ERR no session " + id;
        }
        String answer = "OK";
        switch (command) {
            case "set":
                session.setAttribute(words[2], words[3]);
                break;
            case "get":
                answer = "OK value=" + session.getAttribute(words[2]) + " id=" + session.getId();
                break;
            case "remove":
                session.removeAttribute(words[2]);
                break;
            case "invalidate":
                session.invalidate();
                // Returns at once, so an invalidated session is never passed to updateSession.
                return "OK";
            case "login":
            case "logout":
                if (!(session instanceof JeusDistributableWebSession)) {
                    // The update still runs, so the access begun by getSession ends before the
                    // error answer.
                    manager.updateSession(session);
                    return "ERR login needs a distributed session manager";
                }
                JeusDistributableWebSession distributable = (JeusDistributableWebSession) session;
                // Login always uses the user name "user" with the third word; logout passes the
                // third word and the session's internal id.
                boolean result = "login".equals(command) ? distributable.requestLogin("user", words[2])
                        : distributable.requestLogout(words[2], session.getInternalId());
                answer = "OK " + result;
                break;
        }
        manager.updateSession(session);
        // For example "get id1 k" on a session holding k=v, with no reroute, answers "OK value=v
        // id=id1".
        return cookie == null ? answer : answer + " cookie=" + cookie;
    }

    private String stats() {
        if (!(manager instanceof JeusDistributedWebSessionManager)) {
            // A manager that is not distributed reports only its local session count.
            return "OK active=" + ((jeus.sessionmanager.servlet.JeusWebSessionManager) manager).getAllSessionCount();
        }
        JeusDistributedWebSessionManager distributed = (JeusDistributedWebSessionManager) manager;
        List<String> parts = new ArrayList<String>();
        parts.add("active=" + distributed.getActiveSessionCount());
        parts.add("passivated=" + distributed.getPassivatedSessionCount());
        parts.add("backup=" + distributed.getBackupSessionCount());
        parts.add("backupPassivated=" + distributed.getPassivatedBackupSessionCount());
        parts.add("connections=" + distributed.getConnectionCount());
        // Backup server names are asked for only while the manager is started; otherwise "[]" is
        // printed.
        parts.add("backupServers=" + (distributed.isStarted() ? distributed.getBackupServerName() : "[]"));
        return "OK " + String.join(" ", parts);
    }
}
