package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's login-manager descriptor element: the names of the primary and
 * secondary login-manager servers.
 */
public class JeusLoginManagerType {
    private String primary;
    private String secondary;

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
