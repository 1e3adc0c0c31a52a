/*
 * Keeps the mapping from each server to its backup servers, plus a per-server history of every
 * backup server it has been assigned. makeBackupTable sorts the given server locations and, only
 * when they differ from the last accepted snapshot, bumps the table version, rebuilds the current
 * table through ServerLocationInfoTable and merges it into the history. The getters read either
 * the current table or the history. printTable renders both, listing history only for servers
 * absent from the current table.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;
import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfoTable;

public class DynamicBackupTable {
    /**
     * History: each server mapped to every backup server it has had, ordered from least to most
     * recently assigned; entries are removed only by clearPreviousBackupServerList.
     */
    private final ConcurrentHashMap<String, LinkedList<String>> DYNAMIC_BACKUP_TABLE;
    /**
     * Current assignment, cleared and refilled on each rebuild; the first element of each list is
     * the one getBackupServer returns.
     */
    private final Hashtable<String, List<String>> BACKUP_TABLE;

    private String scope;

    /**
     * Sorted copy of the last server list that produced a table, compared with each new sorted
     * list to decide whether a rebuild is needed.
     */
    private ArrayList<ServerLocationInfo> beforeSortedList;
    private int tableVersion = 0;
    private int backupRedundancy = 0;

    public DynamicBackupTable() {
        this.DYNAMIC_BACKUP_TABLE = new ConcurrentHashMap<String, LinkedList<String>>();
        this.BACKUP_TABLE = new Hashtable<String, List<String>>();
    }

    public String getBackupServer(String targetServer) {
        if (targetServer == null)
            return null;

        List<String> backupList = BACKUP_TABLE.get(targetServer);

        if (backupList != null && !backupList.isEmpty()) {
            return backupList.get(0);
        } else {
            return null;
        }
    }

    public List<String> getBackupServerList(String targetServer) {
        if (targetServer == null) {
            return Collections.emptyList();
        }

        // The stored list itself is returned, not a copy.
        List<String> backupServerList = BACKUP_TABLE.get(targetServer);
        if (backupServerList == null)
            return Collections.emptyList();
        else
            return backupServerList;
    }

    public synchronized Iterator<String> getBackupServerIterator(String targetServer) {
        if (targetServer == null) {
            return Collections.emptyIterator();
        }

        List<String> previousBackupServerList = DYNAMIC_BACKUP_TABLE.get(targetServer);

        if (previousBackupServerList != null && !previousBackupServerList.isEmpty()) {

            // The iterator walks the stored LinkedList directly; only its creation happens inside
            // this lock.
            return previousBackupServerList.listIterator(0);
        } else {
            return Collections.emptyIterator();
        }
    }

    public synchronized List<String> getPreviousBackupServerList(String targetServer) {
        if (targetServer == null) {
            return Collections.emptyList();
        }

        List<String> previousBackupServerList = DYNAMIC_BACKUP_TABLE.get(targetServer);
        if (previousBackupServerList != null && !previousBackupServerList.isEmpty()) {
            return previousBackupServerList;
        } else {
            return Collections.emptyList();
        }
    }

    public synchronized void clearPreviousBackupServerList(String targetServer) {
        if (targetServer == null)
            return;

        DYNAMIC_BACKUP_TABLE.remove(targetServer);
    }

    public void setTableScope(String scope) {
        this.scope = scope;
    }

    public void setBackupRedundancy(int backupRedundancy) {
        this.backupRedundancy = backupRedundancy;
    }

    // Appends the current backup servers to each server's history, moving already known ones to the end
    private void updateBackupTable(Hashtable<String, List<String>> backupTable) {
        String server;
        LinkedList<String> allBackupServerList;
        Iterator<String> backupServerIterator;

        // Example: history [C, B] and current [C, D] give [B, C, D], because C is removed and
        // re-added at the tail and D is appended.
        for (Map.Entry<String, List<String>> entry : backupTable.entrySet()) {
            server = entry.getKey();
            List<String> backupServerList = entry.getValue();
            // putIfAbsent followed by get yields the same list whether it existed before or was
            // just created.
            DYNAMIC_BACKUP_TABLE.putIfAbsent(server, new LinkedList<String>());

            allBackupServerList = DYNAMIC_BACKUP_TABLE.get(server);
            backupServerIterator = backupServerList.listIterator(0);

            while (backupServerIterator.hasNext()) {
                String backupServer = backupServerIterator.next();
                allBackupServerList.remove(backupServer);
                allBackupServerList.add(backupServer);
            }
        }
    }

    private synchronized String makeupSimpleBackupTable(List<ServerLocationInfo> servers) {
        return makeupFlexibleBackupTable(servers);
    }

    private List sortList(List target) {
        Object[] objects = target.toArray();

        Arrays.sort(objects);
        List sortedList = new ArrayList();
        Collections.addAll(sortedList, objects);

        return sortedList;
    }

    private synchronized String makeupFlexibleBackupTable(List<ServerLocationInfo> serverLocationInfoList) {

        // Sorts the caller's list in place, so a change in input order alone does not make it
        // differ from the sorted snapshot.
        Collections.sort(serverLocationInfoList);

        if (!serverLocationInfoList.equals(beforeSortedList)) {

            // The version wraps to 0 instead of reaching Integer.MAX_VALUE; example: 2147483646
            // becomes 0, and the next change gives 1.
            if (tableVersion == Integer.MAX_VALUE - 1) {
                this.tableVersion = 0;
            } else {
                this.tableVersion++;
            }

            ServerLocationInfoTable locationInfoTable = new ServerLocationInfoTable(serverLocationInfoList, backupRedundancy);

            BACKUP_TABLE.clear();

            // Fewer than two servers leave the current table empty; the history is kept as it was
            // and the snapshot is emptied.
            if (serverLocationInfoList.size() < 2) {
                if (beforeSortedList != null)
                    beforeSortedList.clear();
                return printTable();
            }

            BACKUP_TABLE.putAll(locationInfoTable.getBackupTable());

            updateBackupTable(BACKUP_TABLE);

            // The copy is taken before the caller's list is cleared below; keeping a reference to
            // the caller's list would leave an empty snapshot.
            beforeSortedList = new ArrayList<>(serverLocationInfoList);

            // The caller's list is emptied after every rebuild with two or more servers.
            serverLocationInfoList.clear();

            return printTable();
        }

        // An unchanged list keeps the version and both tables as they are and only renders them.
        return printTable();
    }

    private String printTable() {
    	List<String> currentKeySet;
    	List<String> dynamicKeySet;
        StringBuilder builder = new StringBuilder(2048);

        currentKeySet = new ArrayList<>(BACKUP_TABLE.keySet());
        Collections.sort(currentKeySet);

        dynamicKeySet = new ArrayList<>(DYNAMIC_BACKUP_TABLE.keySet());

        Collections.sort(dynamicKeySet);
        // Servers in the current table appear once under Current; Previous shows history only for
        // servers no longer present.
        dynamicKeySet.removeAll(currentKeySet);

        if (scope == null) {
            builder.append("<< Dynamic Session Backup Table ( domain-wide-shared ) >> ").append("\n");
        } else {
            builder.append("<< Dynamic Session Backup Table ( " + scope + " ) >>").append("\n");
        }

        builder.append("- Current : ").append("\n");

        if (!currentKeySet.isEmpty()) {
            for (String key : currentKeySet) {
                builder.append("\t- primary=").append(key).append(", backup=").append(BACKUP_TABLE.get(key).toString()).append("\n");
            }
        } else {
            builder.append("\tno entry").append("\n");
        }

        if (!dynamicKeySet.isEmpty()) {
            builder.append("- Previous : ").append("\n");
            for (String key : dynamicKeySet) {
                builder.append("\t- primary=").append(key).append(", backup=").append(DYNAMIC_BACKUP_TABLE.get(key).toString()).append("\n");
            }
        }

        return builder.toString();
    }

    public synchronized String printSimpleTable() {
        StringBuilder builder = new StringBuilder(2048);
        List<String> currentKeySet;

        currentKeySet = new ArrayList<>(BACKUP_TABLE.keySet());
        Collections.sort(currentKeySet);

        if (!currentKeySet.isEmpty()) {
            for (String key : currentKeySet) {
                builder.append(key).append(" -> ").append(BACKUP_TABLE.get(key).toString()).append("\n");
            }
            // Drops the newline after the last entry.
            builder.setLength(builder.length() - 1);
        } else {
            builder.append("no entry");
        }

        return builder.toString();
    }

    @Override
    public synchronized String toString() {
        return printTable();
    }

    public String makeBackupTable(List<ServerLocationInfo> servers) {
        return makeupFlexibleBackupTable(servers);
    }

    /**
     * Starts at 0 and changes only when makeBackupTable sees a server list that differs from the
     * snapshot.
     */
    public synchronized int getBackupTableVersion() {
        return tableVersion;
    }
}
