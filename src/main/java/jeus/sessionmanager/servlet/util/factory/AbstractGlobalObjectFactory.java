package jeus.sessionmanager.servlet.util.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates one object per key, hands the same object out until it is destroyed by that key, and
 * destroys all on demand.
 */
public abstract class AbstractGlobalObjectFactory {
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public synchronized Object createObject(String key, Object[] params) {
        Object object = objects.get(key);
        if (object == null) {
            object = allocateObject(params);
            if (object != null) {
                objects.put(key, object);
            }
        }
        return object;
    }

    /**
     * @return true if an object was registered under the key
     */
    public boolean destroyObject(String key) {
        Object object;
        synchronized (this) {
            object = objects.remove(key);
        }
        if (object == null) {
            return false;
        }
        destroyObject(object);
        return true;
    }

    public void destroyAll() {
        List<Object> all;
        synchronized (this) {
            all = new ArrayList<Object>(objects.values());
            objects.clear();
        }
        for (Object object : all) {
            destroyObject(object);
        }
    }

    protected abstract Object allocateObject(Object[] params);

    protected abstract void destroyObject(Object object);
}
