package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's cluster descriptor element, reduced to the cluster name.
 */
public class ClusterType {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
