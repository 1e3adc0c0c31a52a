package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's session-cluster descriptor element: the cluster mode and the
 * configuration shared by a domain-wide session cluster.
 */
public class SessionClusterType {
    private ClusterModeType clusterMode = ClusterModeType.DEFAULT;
    private SessionClusterConfigType commonClusterConfig;

    public ClusterModeType getClusterMode() {
        return clusterMode;
    }

    public void setClusterMode(ClusterModeType clusterMode) {
        this.clusterMode = clusterMode;
    }

    public SessionClusterConfigType getCommonClusterConfig() {
        return commonClusterConfig;
    }

    public void setCommonClusterConfig(SessionClusterConfigType commonClusterConfig) {
        this.commonClusterConfig = commonClusterConfig;
    }
}
