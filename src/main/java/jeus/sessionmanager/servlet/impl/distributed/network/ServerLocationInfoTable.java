/*
 * Computes a backup server list for each server, spreading the backups across locations. The
 * constructor caps redundancy, copies the input and groups the servers by location, with locations
 * in sorted name order. getBackupTable fills each primary's backups from other locations first,
 * taking in each visited location the candidate with the lowest backup count. It then fills any
 * redundancy still left with servers from the primary's own location. Backup counts are kept on
 * the shared ServerLocationInfo objects, so each pick steers the picks for later primaries.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ServerLocationInfoTable {
    private int redundancy;
    private int locationSize;
    private List<ServerLocationInfo> sortedServerRoutingInfoList;
    private List<List<ServerLocationInfo>> serverListsByLocation;
    public ServerLocationInfoTable(List<ServerLocationInfo> sortedServerRoutingInfoList, int redundancy) {
        // A server cannot back itself up, so redundancy is at most the server count minus one;
        // with 3 servers and a requested redundancy of 5, redundancy becomes 2.
        if (redundancy >= sortedServerRoutingInfoList.size()) {
            this.redundancy = sortedServerRoutingInfoList.size() - 1;
        } else {
            this.redundancy = redundancy;
        }

        this.serverListsByLocation = new ArrayList<List<ServerLocationInfo>>();
        this.sortedServerRoutingInfoList = new ArrayList<ServerLocationInfo>(sortedServerRoutingInfoList);
        int locationCount = 0;
        List<String> locationList = new ArrayList<String>();
        String location;
        // Gathers the distinct locations in the order they are met, so locationCount always ends
        // up equal to locationList.size().
        for (ServerLocationInfo info : sortedServerRoutingInfoList) {
            location = info.getLocation();
            if (!locationList.contains(location)) {
                locationList.add(location);
                locationCount++;
            }
        }
        // Sorting fixes the location indexes: index i in serverListsByLocation is the i-th
        // location name in sorted order, while the servers within each location keep their input
        // order.
        Collections.sort(locationList);
        for (String targetLocation : locationList) {
            ArrayList<ServerLocationInfo> locationServers = new ArrayList<ServerLocationInfo>();
            for (Iterator iter = sortedServerRoutingInfoList.iterator(); iter.hasNext();) {
                ServerLocationInfo info = (ServerLocationInfo) iter.next();
                location = info.getLocation();
                if (targetLocation.equals(location)) {
                    locationServers.add(info);
                }
            }
            this.serverListsByLocation.add(locationServers);
        }
        this.locationSize = locationCount;
    }

    public Hashtable<String, List<String>> getBackupTable() {
        Hashtable<String, List<String>> backupTable = new Hashtable<String, List<String>>();
        for (int locationIndex = 0; locationIndex < this.locationSize; locationIndex++) {
            List<ServerLocationInfo> serverList = this.serverListsByLocation.get(locationIndex);
            for (int serverIndex = 0; serverIndex < serverList.size(); serverIndex++) {
                ServerLocationInfo primaryServerInfo = serverList.get(serverIndex);
                int targetLocationIndex = locationIndex;
                ServerLocationInfo backupServerInfo = null;
                List<String> backupList = new ArrayList<String>(this.redundancy);
                int redundancyForOtherLocation = this.redundancy;
                int redundancyForSameLocation = 0;
                // When the other locations together hold fewer servers than redundancy, the
                // shortfall comes from the primary's own location; with 5 servers in total, 3 of
                // them in the primary's location and redundancy 3, that gives 2 backups from other
                // locations and 1 from the same one.
                if (this.redundancy > this.sortedServerRoutingInfoList.size() - serverList.size()) {
                    redundancyForOtherLocation = this.sortedServerRoutingInfoList.size() - serverList.size();
                    redundancyForSameLocation = this.redundancy - redundancyForOtherLocation;
                }

                for (int picked = 0; picked < redundancyForOtherLocation; ++picked) {
                    // Steps through locations round-robin, starting after the primary's location
                    // and skipping it. A location can be visited again, but earlier picks are
                    // excluded. A visit that finds no candidate does not count, so the next
                    // location is tried; other locations hold at least this many servers.
                    targetLocationIndex = ++targetLocationIndex % this.locationSize;
                    // Skips the primary's own location; with locations 0, 1 and 2 and the primary
                    // in 1, the visit order is 2, 0, 2, 0 and so on.
                    if (targetLocationIndex == locationIndex) {
                        targetLocationIndex = ++targetLocationIndex % this.locationSize;
                    }
                    backupServerInfo = chooseBackupServerInLocation(primaryServerInfo, targetLocationIndex, backupList);
                    if (backupServerInfo != null) {
                        backupList.add(backupServerInfo.getServerName());
                    } else {
                        --picked;
                    }
                }

                int targetServerIndex = serverIndex;
                // Walks forward from the primary's position and wraps around its location; because
                // redundancy is capped at the server count minus one, this count is at most the
                // location size minus one, so the primary is never picked and no name repeats.
                for (int picked = 0; picked < redundancyForSameLocation; ++picked) {
                    targetServerIndex = ++targetServerIndex % serverList.size();
                    if (targetServerIndex == serverIndex) {
                        targetServerIndex = ++targetServerIndex % serverList.size();
                    }
                    backupList.add(serverList.get(targetServerIndex).getServerName());
                }
                // Sorting by name means the stored order does not show the order in which backups
                // were picked.
                Collections.sort(backupList);
                backupTable.put(primaryServerInfo.getServerName(), backupList);
            }
        }
        return backupTable;
    }

    private ServerLocationInfo chooseBackupServerInLocation(ServerLocationInfo primaryServerInfo, int locationIndex, List<String> backupList) {
        List<ServerLocationInfo> servers = new ArrayList<ServerLocationInfo>();
        List<ServerLocationInfo> locationServers = this.serverListsByLocation.get(locationIndex);
        for (ServerLocationInfo serverInfo : locationServers) {
            // Leaves out the primary and any server already chosen for it, so a later visit to the
            // same location yields a different server.
            if (!primaryServerInfo.equals(serverInfo) && !backupList.contains(serverInfo.getServerName())) {
                servers.add(serverInfo);
            }
        }
        // Sorts ascending by backup count; Collections.sort is stable, so among equal counts the
        // first server in the location's list wins.
        Collections.sort(servers, new Comparator<ServerLocationInfo>() {
            @Override
            public int compare(ServerLocationInfo o1, ServerLocationInfo o2) {
                if (o1.getBackupCount() > o2.getBackupCount()) {
                    return 1;
                } else if (o1.getBackupCount() < o2.getBackupCount()) {
                    return -1;
                }
                return 0;
            }});
        // no candidate left in this location
        ServerLocationInfo backupServerInfo = servers.isEmpty() ? null : servers.get(0);
        if (backupServerInfo != null) {
            // Raising the count makes this server less preferred when backups are chosen for the
            // primaries that come after.
            backupServerInfo.increaseBackupCount();
            return backupServerInfo;
        }
        return null;
    }
}
