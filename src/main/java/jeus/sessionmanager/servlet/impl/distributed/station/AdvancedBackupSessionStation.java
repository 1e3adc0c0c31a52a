package jeus.sessionmanager.servlet.impl.distributed.station;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;

/**
 * The backup copies this server holds for other servers' primaries.
 */
public class AdvancedBackupSessionStation {
    private static final String TODO = "Session stations: the local store with file passivation, and the backup store";

    public AdvancedBackupSessionStation(DistributedSessionManagerConfig config) {
    }

    public void clear() {
        throw new UnsupportedOperationException(TODO);
    }

    public void revokeFailBackList(String internalId) {
        throw new UnsupportedOperationException(TODO);
    }

    public MemoryReplicateSession getSession(String internalId, boolean remove) {
        throw new UnsupportedOperationException(TODO);
    }

    public MemoryReplicateSession getSessionWithPassivation(String primaryServer, String internalId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addBackupSession(String primaryServer, String internalId, MemoryReplicateSession session) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addBackupSessions(int sessionCount, List<ByteArray> serializedSessionList, String fromServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean isSessionUpgraded(String internalId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void removeSession(String internalId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void scavenge(Integer timeMin) {
        throw new UnsupportedOperationException(TODO);
    }

    public int getActiveSessionCount() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getPassivatedSessionCount() {
        throw new UnsupportedOperationException(TODO);
    }

    public Collection<MemoryReplicateSession> getSessionFromServer(String primaryServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public ArrayList<String> getUpgradeSessionListFromServer(String downedServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addUpgradeSessionListFromServer(String downedServer, ArrayList<String> internalIds) {
        throw new UnsupportedOperationException(TODO);
    }

    public void removeUpgradeSessionListFromServer(String downedServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public void backupLocalSession(String targetServer, String internalId, MemoryReplicateSession session) {
        throw new UnsupportedOperationException(TODO);
    }

    public List<String> getBackupServerList() {
        throw new UnsupportedOperationException(TODO);
    }

    public void clearServerBackup(String primaryServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public Collection<String> getSessionIdFromServer(String primaryServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public void destroy(String primaryServer, String internalId, boolean notify) {
        throw new UnsupportedOperationException(TODO);
    }
}
