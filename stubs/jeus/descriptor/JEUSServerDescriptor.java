package jeus.descriptor;

import jeus.xml.binding.jeusDD.ClusterType;

/**
 * Stand-in for the host server's runtime server descriptor, reduced to the cluster this server
 * belongs to (null when it belongs to none).
 */
public class JEUSServerDescriptor {
    private ClusterType clusterType;

    public ClusterType getClusterType() {
        return clusterType;
    }

    public void setClusterType(ClusterType clusterType) {
        this.clusterType = clusterType;
    }
}
