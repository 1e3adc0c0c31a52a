package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's descriptor element of a session cluster scoped to one session
 * manager: the manager name and its session-cluster configuration.
 */
public class SpecificScopeClusterType {
    private String name;
    private SessionClusterConfigType sessionClusterConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SessionClusterConfigType getSessionClusterConfig() {
        return sessionClusterConfig;
    }
}
