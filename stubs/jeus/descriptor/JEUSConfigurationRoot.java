package jeus.descriptor;

/**
 * Stand-in for the host server's configuration root: the process-wide holder of the runtime
 * domain and server descriptors, which start empty and are filled in by the host at start-up.
 */
public final class JEUSConfigurationRoot {
    private static final JEUSConfigurationRoot instance = new JEUSConfigurationRoot();

    private final JEUSDomainDescriptor runtimeDomainDescriptor = new JEUSDomainDescriptor();
    private final JEUSServerDescriptor runtimeServerDescriptor = new JEUSServerDescriptor();

    private JEUSConfigurationRoot() {
    }

    public static JEUSConfigurationRoot getInstance() {
        return instance;
    }

    public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
        return runtimeDomainDescriptor;
    }

    public JEUSServerDescriptor getRuntimeServerDescriptor() {
        return runtimeServerDescriptor;
    }
}
