/*
 * Creates and tears down DynamicRemoteWebEngine instances by scope through one shared factory
 * instance. The static methods pass the scope to the inherited createObject, destroyObject and
 * destroyAll. The overridden hooks build an engine from a single config argument and stop an
 * object as a LifeCycle.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;

public class DynamicRemoteWebEngineFactory extends AbstractGlobalObjectFactory {
    private static final DynamicRemoteWebEngineFactory WEB_ENGINE_FACTORY_SINGLETON = new DynamicRemoteWebEngineFactory();

    public static DynamicRemoteWebEngine createRemoteEngine(String scope, DistributedSessionManagerConfig managerConfig) {
        return (DynamicRemoteWebEngine) WEB_ENGINE_FACTORY_SINGLETON.createObject(scope, new Object[]{managerConfig});
    }

    public static void destroyRemoteEngine(String scope) {
        WEB_ENGINE_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy() {
        WEB_ENGINE_FACTORY_SINGLETON.destroyAll();
    }

    @Override
    protected Object allocateObject(Object[] params) {
        // Bad arguments give null rather than an exception. Either a null array or one whose
        // length is not exactly 1 is rejected.
        if (params == null) {
            return null;
        }

        if (params.length != 1) {
            return null;
        }

        DistributedSessionManagerConfig managerConfig;

        try {
            // If the first element is not a DistributedSessionManagerConfig, the cast throws
            // ClassCastException, which is printed, and null is returned.
            managerConfig = (DistributedSessionManagerConfig) params[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new DynamicRemoteWebEngine(managerConfig);
    }

    @Override
    protected void destroyObject(Object object) {
        if (object == null) {
            return;
        }

        // Anything thrown, including a failed LifeCycle cast, is swallowed so that destroying one
        // object cannot abort a wider teardown.
        try {
            ((LifeCycle) object).stop();
        } catch (Throwable ignored) {
        }
    }
}
