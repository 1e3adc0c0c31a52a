/*
 * Cluster-level session settings: cluster mode, DAS exclusion, backup DAS name and sticky encoding
 * rule. The factory sets all four from the domain's session-cluster descriptor.
 */
package jeus.sessionmanager.servlet.config;

import jeus.xml.binding.jeusDD.ClusterModeType;

public interface SessionClusterConfig {
    public boolean isDefaultClusterMode();

    public boolean isDomainWideClusterMode();

    public boolean excludeDasInCluster();

    public String getBackupDasName();

    public String getStickyEncodingRule();

    public void setClusterMode(ClusterModeType clusterMode);

    public void setExcludeDasInCluster(boolean exclude);

    public void setBackupDasName(String backupDasName);

    public void setStickyEncodingRule(String stickyEncodingRule);
}
