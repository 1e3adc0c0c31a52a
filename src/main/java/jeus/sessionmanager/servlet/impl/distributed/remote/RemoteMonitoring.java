package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.util.Map;

/**
 * What an administrator can read of a remote engine: its connections and its backup table.
 */
public interface RemoteMonitoring {
    public Map getConnectionStatus();

    public long getConnectionCount();

    public String getBackupTableInfo();
}
