/*
 * Checks three rules in-process: which session cluster config a distributed manager picks from the
 * runtime descriptors, the default fail-over strategy, and how session ids map to buckets.
 * shareScope builds a manager through the factory and returns its share scope. Each call therefore
 * registers a manager, which destroy or an explicit destroyAllSessionManager clears. The
 * descriptors are set on the instance returned by JEUSConfigurationRoot.getInstance().
 */
package jeus.sessionmanager.servlet.impl.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.sessionmanager.servlet.impl.JeusDistributedSessionManagerFactory;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig.FAIL_OVER_TYPE;
import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.config.TestServletContext;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

/**
 * The rules that manager scopes and handover rest on: which descriptor config a manager gets, and where a session id hashes to.
 */
public class DistributedManagerRulesTest {
    private final JeusDistributedSessionManagerFactory factory = new JeusDistributedSessionManagerFactory();

    private final TestServletContext context = new TestServletContext(60);

    @After
    public void destroy() {
        factory.destroyAllSessionManager();
    }

    private String shareScope(String managerName) {
        WebSessionManager manager = factory.createWebSessionManager(managerName, context, SessionManagerType.DISTRIBUTED);
        // The share scope string names the config that was chosen, for example SPECIFIC[app1] or
        // app2[c1].
        return ((JeusDistributedWebSessionManager) manager).managerConfig.getSessionShareScope();
    }

    @Test
    public void configIsChosenDomainWideThenByManagerThenByCluster() {
        JeusEnvironment.configure("s1", "d1", 0, "127.0.0.1", null);
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        ClusterType cluster = new ClusterType();
        cluster.setName("c1");
        // The server is placed in cluster c1, the key of the per-cluster config set below.
        root.getRuntimeServerDescriptor().setClusterType(cluster);
        SessionClusterDescriptor descriptor = root.getRuntimeDomainDescriptor().getSessionClusterDescriptor();
        SessionClusterType domainWide = new SessionClusterType();
        domainWide.setClusterMode(ClusterModeType.DOMAIN_WIDE);
        domainWide.setCommonClusterConfig(new SessionClusterConfigType());
        descriptor.setSessionClusterType(domainWide);
        // A domain-wide config, a config for app1 and a config for c1 are all present, so each
        // check shows which of them wins.
        descriptor.setDomainWideSessionCluster(true);
        descriptor.setSpecificScopeClusterConfigs(Collections.singletonMap("app1", new SessionClusterConfigType()));
        descriptor.setSessionClusterConfigs(Collections.singletonMap("c1", new SessionClusterConfigType()));

        // With the domain-wide flag on, even app1, which has its own entry, gets the domain-wide
        // scope.
        assertEquals("SHARED[DOMAIN_WIDE]", shareScope("app1"));
        // Managers already built are cleared, so the next call builds app1 again under the changed
        // flag.
        factory.destroyAllSessionManager();
        descriptor.setDomainWideSessionCluster(false);
        // With the flag off, app1 matches its specific entry.
        assertEquals("SPECIFIC[app1]", shareScope("app1"));
        // app2 has no specific entry and falls to cluster c1, so its scope is the manager name
        // followed by the cluster.
        assertEquals("app2[c1]", shareScope("app2"));
        // The manager named s1 gets SHARED[c1], not s1[c1].
        assertEquals("SHARED[c1]", shareScope("s1"));

        root.getRuntimeServerDescriptor().setClusterType(null);
        // With no cluster type, app3 has neither a specific entry nor a domain-wide config, and
        // creating its manager throws.
        assertThrows(RuntimeException.class, () -> shareScope("app3"));
    }

    @Test
    public void configWithoutFailOverPropertyFallsBackToNone() throws Exception {
        // The default config built for s1 has no fail-over property and falls back to NONE.
        assertEquals(FAIL_OVER_TYPE.NONE, DistributedSessionManagerConfigImpl.getJeusDefaultManagerConfig("s1").getFailOverStrategy());
    }

    @Test
    public void sessionIdHashesToTheSameBucketOnEveryCall() {
        Set<Integer> buckets = new HashSet<Integer>();
        for (int i = 0; i < 100; i++) {
            // Hashes 100 ids ending in s1 into 3 buckets. Each result must lie in 0 to 2 and be
            // the same on a second call.
            int bucket = JeusDistributedWebSessionManager.getSessionIdHashNum("SID" + i + "s1", 3);
            assertTrue(bucket >= 0 && bucket < 3);
            assertEquals(bucket, JeusDistributedWebSessionManager.getSessionIdHashNum("SID" + i + "s1", 3));
            buckets.add(bucket);
        }
        // The 100 ids together must reach all three buckets, so the hash does not send them all to
        // one.
        assertEquals(3, buckets.size());
    }
}
