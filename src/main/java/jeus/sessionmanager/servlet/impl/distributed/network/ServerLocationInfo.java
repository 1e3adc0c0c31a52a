package jeus.sessionmanager.servlet.impl.distributed.network;

/**
 * One live server and the location it runs in, for building the backup table. Ordered and equal
 * by name and location only, so the same members always give the same table; the backup count
 * is working state of one table build.
 */
public class ServerLocationInfo implements Comparable<ServerLocationInfo> {
    private final String serverName;
    private final String location;
    private int backupCount;

    public ServerLocationInfo(String serverName, Object physicalInformation) {
        this.serverName = serverName;
        this.location = String.valueOf(physicalInformation);
    }

    public String getServerName() {
        return serverName;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @return how many primaries chose this server as backup in the table being built
     */
    public int getBackupCount() {
        return backupCount;
    }

    public void increaseBackupCount() {
        backupCount++;
    }

    public int compareTo(ServerLocationInfo o) {
        int result = serverName.compareTo(o.serverName);
        return result != 0 ? result : location.compareTo(o.location);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerLocationInfo)) {
            return false;
        }
        ServerLocationInfo that = (ServerLocationInfo) o;
        return serverName.equals(that.serverName) && location.equals(that.location);
    }

    @Override
    public int hashCode() {
        return serverName.hashCode() * 31 + location.hashCode();
    }

    @Override
    public String toString() {
        return serverName + "@" + location;
    }
}
