/*
 * Combines the cluster, manager, SCF, login-manager and network settings into one configuration
 * contract for distributed session managers. It adds timeouts, server and cluster naming, backup
 * level, passivation limits, fail-over strategy and typed property lookup. The factory in this
 * package fills it per manager and reads preventMigration to choose the manager class.
 */
package jeus.sessionmanager.servlet.config;

import java.net.InetSocketAddress;

public interface DistributedSessionManagerConfig extends SessionClusterConfig, SessionManagerConfig,
                                                         SessionSCFConfig, LoginManagerConfig, SessionNetworkConfig {
    /**
     * Integer backup level codes from 1 to 4; interface fields are implicitly public, static and
     * final even without the final modifier.
     */
    public static int BACKUP_LEVEL_SET = 1;
    public static int BACKUP_LEVEL_GET = 2;
    public static int BACKUP_LEVEL_ALL = 3;
    public static int BACKUP_LEVEL_ACCESS = 4;

    public long getConnectTimeout();

    public void setConnectTimeout(long connectTimeout);

    public long getReadTimeout();

    public void setReadTimeout(long readTimeout);

    public String getServerName();

    public void setServerName(String serverName);

    public void setSessionManagerName(String sessionManagerName);

    public String getSessionManagerName();

    /**
     * Integer form of the backup level, comparable with the BACKUP_LEVEL constants above.
     */
    public int getBackupLevelInt();

    public long getFailOverDelay();

    public void setFailOverDelay(long failOverDelay);

    public long getRestartDelay();

    public void setRestartDelay(long restartDelay);

    public String getNetworkScope();

    public void setNetworkScope(String networkScope);

    public int getReservedThreadNum();

    public void setReservedThreadNum(int reservedThreadNum);

    public String getClusterName();

    public void setClusterName(String clusterName);

    public String getFilePath();

    public void printDescriptor();

    public InetSocketAddress getServerINetSocketAddress(String serverName);

    public void setPassivationTimeout(long passivationTimeout);

    public boolean useFile();

    public int getSingleFolderFileLimit();

    public long getPassivationTimeout();

    public int getPassivationCountThreshold();

    public int getPassivationMemoryThreshold();

    public float getPassivationRatio();

    public boolean ignoreFlowControl();

    public int getBackupQueueSize();

    public int getBackupUnitSize();

    public boolean allowFailBack();

    public void setFailOverStrategy(FAIL_OVER_TYPE strategy);

    public FAIL_OVER_TYPE getFailOverStrategy();

    /**
     * When true, the factory builds a persist-style manager instead of the distributable one.
     */
    public boolean preventMigration();

    /**
     * Typed lookup of a configuration property by key, with the expected type passed as a Class.
     */
    public <T> T getProperty(String key, Class<T> clazz);

    public String getSessionShareScope();

    public void setSessionShareScope(String shareScope);

    /**
     * Allowed fail-over strategies, read and written through getFailOverStrategy and
     * setFailOverStrategy.
     */
    public enum FAIL_OVER_TYPE {
        NONE, HANOVER, UPGRADE
    }
}
