/*
 * Builds and tears down web session managers for a named scope. createWebSessionManager picks or
 * derives a configuration by manager type and passes a four-element array of scope, type, servlet
 * config and descriptor to the inherited createObject. The overridden allocateObject unpacks that
 * array in the same order, so both sides must stay aligned. Teardown goes through the inherited
 * destroyObject and destroyAll, while the overridden destroyObject(Object) stops a single manager.
 */
package jeus.sessionmanager.servlet.impl;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.JeusPersistWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSessionFactory;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusPersistWebSessionFactory;
import jeus.sessionmanager.servlet.impl.standard.JeusStandardWebSessionManager;
import jeus.sessionmanager.servlet.impl.standard.config.StandardSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.standard.session.StandardWebSessionFactory;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

public class JeusDistributedSessionManagerFactory extends AbstractGlobalObjectFactory implements WebSessionManagerFactory {
    /**
     * Shared session logger, assigned once in the constructor.
     */
    private JeusLogger logger;

    public JeusDistributedSessionManagerFactory() {
        this.logger = JeusSessionManagerConstants.SESSION_LOGGER;
    }

    @Override
    public WebSessionManager createWebSessionManager(String scope, ServletContextConfig sessionConfig, SessionManagerType type) {
        SessionManagerConfig sessionConfigDescriptor = null;

        // A null type throws NullPointerException here, because a switch on an enum reference
        // dereferences it.
        switch (type) {
            case STAND_ALONE:
                sessionConfigDescriptor = new StandardSessionManagerConfigImpl();
                break;
            case DISTRIBUTED:
                sessionConfigDescriptor = getDistributedSessionConfig(scope);
                break;
            default:
                // Unknown types are logged only when that level is enabled, and no manager is
                // created.
                if (logger.isLoggable(JeusMessage_Session_Distributed.InvalidSessionManagerType_1182_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.InvalidSessionManagerType_1182_LEVEL, JeusMessage_Session_Distributed.InvalidSessionManagerType_1182);
                }
                return null;
        }

        if (sessionConfigDescriptor == null) {
            return null;
        }

        // The scope string becomes params[0], which allocateObject uses as the manager name.
        return (WebSessionManager) this.createObject(scope, new Object[]{scope, type, sessionConfig, sessionConfigDescriptor});
    }

    @Override
    public boolean destroySessionManager(String sessionManagerName) {
        // Delegates to the base class by name and returns its boolean result.
        return destroyObject(sessionManagerName);
    }

    // cacheName : web session manager name
    // key       : web session manager name
    @Override
    protected Object allocateObject(Object[] params) {
        String managerName;
        SessionManagerType type;
        ServletContextConfig sessionConfig;
        SessionManagerConfig sessionConfigDescriptor;

        if (params == null) {
            return null;
        }

        // A short array or a wrong element type is caught here, printed and turned into a null
        // result.
        try {
            managerName = (String) params[0];
            type = (SessionManagerType) params[1];
            sessionConfig = (ServletContextConfig) params[2];
            sessionConfigDescriptor = (SessionManagerConfig) params[3];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        WebSessionManager manager = null;

        // Any type other than the two handled cases leaves manager null. A null type throws here,
        // outside the try block.
        switch (type) {
            case STAND_ALONE:
                manager = new JeusStandardWebSessionManager(managerName, new StandardWebSessionFactory(), sessionConfig, sessionConfigDescriptor);
                break;
            case DISTRIBUTED:
                // A descriptor that is not a DistributedSessionManagerConfig throws
                // ClassCastException, and that exception is not caught here.
                DistributedSessionManagerConfig distributedDescriptor = (DistributedSessionManagerConfig) sessionConfigDescriptor;

                // Each manager class is paired with its matching session factory: persist sessions
                // when migration is prevented, distributable sessions otherwise.
                if (distributedDescriptor.preventMigration()) {
                    manager = new JeusPersistWebSessionManager(managerName, new JeusPersistWebSessionFactory(), sessionConfig, distributedDescriptor);
                } else {
                    manager = new JeusDistributedWebSessionManager(managerName, new JeusDistributableWebSessionFactory(), sessionConfig, distributedDescriptor);
                }
                break;
        }

        return manager;
    }

    @Override
    protected void destroyObject(Object object) {
        if (object == null) {
            return;
        }

        // A Throwable is swallowed, whether from stop() or from an object that is not a LifeCycle,
        // so the teardown always returns normally.
        try {
            ((LifeCycle) object).stop();
        } catch (Throwable t) {
        }
    }

    /**
     * Resolves the cluster config in three steps: a domain-wide cluster first, then a config
     * registered for this manager name, then the current server's cluster. Example: server "s1" in
     * cluster "c1" with manager "app" gets cluster name "c1" and share scope "app[c1]"; with
     * manager "s1" the share scope becomes "SHARED[c1]".
     */
    private SessionManagerConfig getDistributedSessionConfig(String sessionManagerName) {
        DistributedSessionManagerConfigImpl sessionConfig = null;
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        JEUSServerDescriptor serverDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();

        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
        String serverName = JeusEnvironment.getCurrentServerName();
        SessionClusterType sessionClusterType = sessionClusterDescriptor.getSessionClusterType();

        // 1 - Domain-wide session cluster
        if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
            SessionClusterConfigType sessionClusterConfigType = sessionClusterType.getCommonClusterConfig();
            sessionConfig = DistributedSessionManagerConfigImpl.createSessionDescriptor(serverName, sessionClusterConfigType);
            sessionConfig.setClusterName("DOMAIN_WIDE");
            sessionConfig.setSessionShareScope("SHARED[DOMAIN_WIDE]");
        } else {
            // 2 - Specific scope or the server's cluster
            SessionClusterConfigType sessionClusterConfigType = sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(sessionManagerName);

            if (sessionClusterConfigType != null) {
                sessionConfig = DistributedSessionManagerConfigImpl.createSessionDescriptor(serverName, sessionClusterConfigType);
                sessionConfig.setClusterName(sessionManagerName);
                sessionConfig.setSessionShareScope("SPECIFIC[" + sessionManagerName + "]");
            } else {
                ClusterType clusterType = serverDescriptor.getClusterType();

                if (clusterType == null) {
                    // With no specific-scope config and no server cluster, there is nothing to
                    // bind to, so a RuntimeException without a message is thrown.
                    throw new RuntimeException();
                } else
                    sessionClusterConfigType = sessionClusterDescriptor.getSessionClusterConfigJaxb(clusterType.getName());

                sessionConfig = DistributedSessionManagerConfigImpl.createSessionDescriptor(serverName, sessionClusterConfigType);
                sessionConfig.setClusterName(clusterType.getName());
                sessionConfig.setSessionShareScope(sessionManagerName + "[" + clusterType.getName() + "]");

                // A manager named after the current server is treated as the server-wide shared
                // scope and overrides the name-based scope set above.
                if (serverName.equals(sessionManagerName))
                    sessionConfig.setSessionShareScope("SHARED[" + clusterType.getName() + "]");
            }
        }

        // These settings are applied after every branch, so the domain-wide, specific and
        // server-cluster configs all get the same name, properties, cluster mode, DAS exclusion
        // and sticky rule.
        sessionConfig.setSessionManagerName(sessionManagerName);
        sessionConfig.updateSessionClusterProperties(sessionClusterDescriptor.getProperties());
        sessionConfig.setClusterMode(sessionClusterDescriptor.getSessionClusterType().getClusterMode());
        sessionConfig.setExcludeDasInCluster(sessionClusterDescriptor.isExcludeDasInCluster());
        sessionConfig.setStickyEncodingRule(sessionClusterDescriptor.getStickyEncodingRule());
        // Sets the literal string "Null", not a null reference.
        sessionConfig.setBackupDasName("Null");

        // Prints the final descriptor before handing it back to createWebSessionManager.
        sessionConfig.printDescriptor();

        return sessionConfig;
    }

    @Override
    public void destroyAllSessionManager() {
        destroyAll();
    }
}
