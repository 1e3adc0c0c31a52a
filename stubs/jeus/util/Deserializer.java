package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Stand-in for the host server's object deserializer: an ObjectInputStream that resolves classes
 * through the thread context class loader first, so web-application classes are found, and falls
 * back to the default resolution.
 */
public class Deserializer extends ObjectInputStream {
    public Deserializer(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // fall back to the default resolution
            }
        }
        return super.resolveClass(desc);
    }
}
