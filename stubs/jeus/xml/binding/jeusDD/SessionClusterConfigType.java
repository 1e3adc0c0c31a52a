/*
 * Plain holder of session-cluster settings whose fields start at fixed defaults. Setters store
 * values without checks, and ignoreFlowControl, backupQueueSize and backupUnitSize have no
 * setters, so they always keep their defaults. Each isSetX method only tests whether its field is
 * non-null.
 */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's session-cluster configuration descriptor element, with its
 * schema defaults in the fields. Timeouts are in milliseconds, the fail-over and restart delays in
 * seconds. The optional elements (backup level, passivation, properties, login manager) are null
 * when absent; isSetX tells whether they are present.
 */
public class SessionClusterConfigType {
    private long connectTimeout = 5000;
    private long readTimeout = 10000;
    private boolean ignoreFlowControl = false;
    private int backupQueueSize = 1024;
    private int backupUnitSize = 100;
    private boolean preventMigration = false;
    private boolean allowFailBack = true;
    private BackupLevelType backupLevel;
    private long failoverDelay = 30;
    private long restartDelay = 30;
    private PassivationType passivation;
    private Properties properties;
    private JeusLoginManagerType jeusLoginManager;

    /**
     * The properties element: a live list of property entries.
     */
    public static class Properties {
        private final List<PropertyType> property = new ArrayList<PropertyType>();

        public List<PropertyType> getProperty() {
            return property;
        }
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean getIgnoreFlowControl() {
        return ignoreFlowControl;
    }

    public int getBackupQueueSize() {
        return backupQueueSize;
    }

    public int getBackupUnitSize() {
        return backupUnitSize;
    }

    public boolean getPreventMigration() {
        return preventMigration;
    }

    public void setPreventMigration(boolean preventMigration) {
        this.preventMigration = preventMigration;
    }

    public boolean getAllowFailBack() {
        return allowFailBack;
    }

    public void setAllowFailBack(boolean allowFailBack) {
        this.allowFailBack = allowFailBack;
    }

    public BackupLevelType getBackupLevel() {
        return backupLevel;
    }

    public void setBackupLevel(BackupLevelType backupLevel) {
        this.backupLevel = backupLevel;
    }

    public long getFailoverDelay() {
        return failoverDelay;
    }

    public void setFailoverDelay(long failoverDelay) {
        this.failoverDelay = failoverDelay;
    }

    public long getRestartDelay() {
        return restartDelay;
    }

    public void setRestartDelay(long restartDelay) {
        this.restartDelay = restartDelay;
    }

    public boolean isSetPassivation() {
        return passivation != null;
    }

    public PassivationType getPassivation() {
        return passivation;
    }

    public void setPassivation(PassivationType passivation) {
        this.passivation = passivation;
    }

    public boolean isSetProperties() {
        return properties != null;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isSetJeusLoginManager() {
        return jeusLoginManager != null;
    }

    public JeusLoginManagerType getJeusLoginManager() {
        return jeusLoginManager;
    }

    public void setJeusLoginManager(JeusLoginManagerType jeusLoginManager) {
        this.jeusLoginManager = jeusLoginManager;
    }
}
