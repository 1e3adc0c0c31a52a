/*
 * Holds the settings of one distributed session manager by wrapping a session-cluster JAXB
 * descriptor, while domain- and cluster-level values such as server name, network scope, cluster
 * mode and share scope live in plain fields that callers set. Timeouts, backup and passivation
 * values are read from and written to the descriptor itself, so there is no separate copy to keep
 * in sync. Instances come from the public cluster constructor, from createSessionDescriptor, or
 * from getJeusDefaultManagerConfig, which builds a descriptor filled with defaults. Descriptor
 * properties are loaded into a Hashtable at construction, and updateSessionClusterProperties later
 * adds only keys still missing. Address, port, SSL and SCF details are fetched from the server
 * environment on every call rather than stored.
 */
package jeus.sessionmanager.servlet.impl.distributed.config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBException;

import jeus.net.SocketID;
import jeus.scf.SCFContext;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusSessionClusterProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

@SuppressWarnings({ "hiding", "rawtypes", "unchecked" })
public class DistributedSessionManagerConfigImpl implements DistributedSessionManagerConfig {

	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	// Backs most getters and setters; setters change this object in place, and
	// getSessionRouterConfigJAXB hands out the same reference.
	private SessionClusterConfigType sessionRouterConfigJAXB;
	// Cached numeric backup level; 0 means not yet resolved, and getBackupLevelInt then derives it
	// from the descriptor through setBackupLevel.
	private int backupLevelInt;
	private String sessionManagerName;

	// domain specific
	private String serverId;
	private String networkScope;
	private int reservedThreadNum;
	private String clusterName;

	private String shareScope;

	// Session timeout in seconds, Integer.MAX_VALUE until setSessionTimeout is called.
	private int maxInactiveInterval;

	// Property values read by getProperty; filled from the descriptor at construction and extended
	// by updateSessionClusterProperties.
	private Hashtable<String, Object> configurationMap;

	// Stays null until setClusterMode is called, and in that case both isDefaultClusterMode and
	// isDomainWideClusterMode return false.
	private ClusterModeType clusterType;
	private boolean excludeDasInCluster;
	private String backupDasName;
	private String stickyRoutingRule;

	// Leaves the descriptor null; getJeusDefaultManagerConfig calls fillDefaultDescriptor right
	// after, because every descriptor-backed getter would fail on a null descriptor.
	private DistributedSessionManagerConfigImpl() {
		maxInactiveInterval = Integer.MAX_VALUE;
		configurationMap = new Hashtable<String, Object>();
		sessionRouterConfigJAXB = null;
		serverId = null;
		networkScope = null;
		clusterName = null;
		reservedThreadNum = 0;
	}

	// The descriptor must not be null, since initConfigurationMap dereferences it immediately.
	private DistributedSessionManagerConfigImpl(SessionClusterConfigType sessionRouterConfigJAXB) {
		this.maxInactiveInterval = Integer.MAX_VALUE;
		this.configurationMap = new Hashtable<String, Object>();
		this.sessionRouterConfigJAXB = sessionRouterConfigJAXB;
		// Initialize session manager name to empty String and scope to null
		this.setSessionManagerName("");
		this.setNetworkScope(null);
		this.initConfigurationMap(sessionRouterConfigJAXB);
	}

	/**
	 * Initializes Distributed Session Manager with its session-cluster deployment descriptor
	 * and sets clusterName to the name of the given cluster.
	 * 
	 * @param sessionClusterType
	 *            SpecificScopeClusterType contains session-cluster deployment
	 *            descriptor
	 */
	public DistributedSessionManagerConfigImpl(SpecificScopeClusterType sessionClusterType) {
		// Delegating first loads the descriptor properties before the cluster name is recorded.
		this(sessionClusterType.getSessionClusterConfig());
		this.setClusterName(sessionClusterType.getName());
	}

	// Copies the descriptor's property list into configurationMap through
	// applyClusterPropertySettings, then logs every resulting key and value at the property log
	// level.
	private void initConfigurationMap(SessionClusterConfigType sessionRouterConfigJAXB) {
		if (sessionRouterConfigJAXB.isSetProperties()) {
			List<PropertyType> propertyTypeList = sessionRouterConfigJAXB.getProperties().getProperty();
			JeusSessionClusterProperties.applyClusterPropertySettings(configurationMap, propertyTypeList);
		}
		if (configurationMap.size() > 0) {
			for (Map.Entry<String, Object> entry : configurationMap.entrySet()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerProperty_1001_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.SessionManagerProperty_1001_LEVEL,
							JeusMessage_Session_Distributed.SessionManagerProperty_1001, new String[] {
							entry.getKey(),
							entry.getValue().toString() });
				}
			}
		}
	}

	// Returns null when the key is absent and throws ClassCastException when the stored value is
	// not of the requested type; getFailOverStrategy, for example, asks for a String.
	public <T> T getProperty(String key, Class<T> type) {
		return type.cast(configurationMap.get(key));
	}

	public int getSessionTimeout() {
		return maxInactiveInterval;
	}

	public void setSessionTimeout(int secondsInterval) {
		this.maxInactiveInterval = secondsInterval;
	}

	// Connect and read timeouts are kept only in the descriptor, so these accessors write to and
	// read from it directly.
	public void setConnectTimeout(long value) {
		this.sessionRouterConfigJAXB.setConnectTimeout(value);
	}

	public long getConnectTimeout() {
		return this.sessionRouterConfigJAXB.getConnectTimeout();
	}

	public void setReadTimeout(long value) {
		this.sessionRouterConfigJAXB.setReadTimeout(value);
	}

	public long getReadTimeout() {
		return this.sessionRouterConfigJAXB.getReadTimeout();
	}

	// Returns null without a passivation element; one trailing separator is removed, so with '/'
	// as separator "/data/sess/" becomes "/data/sess", while "/data//" only becomes "/data/".
	public String getFilePath() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType == null)
			return null;
		String path = passivationType.getFilePath();

		// path must not end with File.separator
		if (path != null && path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	// -1 signals that no passivation element exists.
	public int getSingleFolderFileLimit() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			return passivationType.getSingleFolderFileLimit();
		}
		return -1;
	}

	// Does nothing when either the passivation element or its trigger is missing, so the timeout
	// is not stored anywhere in that case.
	public void setPassivationTimeout(long passivationTo) {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				passivationTriggerType.setTimeout(passivationTo);
			}
		}
	}

	// These trigger getters share one pattern: the trigger value when both passivation and trigger
	// exist, otherwise -1.
	public long getPassivationTimeout() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getTimeout();
			}
		}
		return -1;
	}

	public int getPassivationCountThreshold() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getCountThreshold();
			}
		}
		return -1;
	}

	public int getPassivationMemoryThreshold() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getMemoryThreshold();
			}
		}
		return -1;
	}

	// Falls back to 0.7 when the descriptor has no passivation element.
	public float getPassivationRatio() {
		PassivationType passivationType = this.getPassivation();
		if (passivationType != null) {
			return passivationType.getRatio();
		}
		return 0.7f;
	}

	@Override
	public boolean ignoreFlowControl() {
		return sessionRouterConfigJAXB.getIgnoreFlowControl();
	}

	@Override
	public int getBackupQueueSize() {
		return sessionRouterConfigJAXB.getBackupQueueSize();
	}

	@Override
	public int getBackupUnitSize() {
		return sessionRouterConfigJAXB.getBackupUnitSize();
	}

	public boolean preventMigration() {
		return this.sessionRouterConfigJAXB.getPreventMigration();
	}

	public boolean allowFailBack() {
		return this.sessionRouterConfigJAXB.getAllowFailBack();
	}

	public void setFailOverStrategy(DistributedSessionManagerConfig.FAIL_OVER_TYPE type) {

	}

	// Matching is exact and case-sensitive, so "Upgrade" or any unknown text maps to NONE, as does
	// a missing property; "handover" maps to the HANOVER constant.
	public DistributedSessionManagerConfig.FAIL_OVER_TYPE getFailOverStrategy() {
		String type = this.getProperty("jeus.sessionmanager.cluster.failover.strategy", String.class);
		if (type == null) {
			return FAIL_OVER_TYPE.NONE;
		}
		switch (type) {
			case "none":
				return FAIL_OVER_TYPE.NONE;
			case "handover":
				return FAIL_OVER_TYPE.HANOVER;
			case "upgrade":
				return FAIL_OVER_TYPE.UPGRADE;
			default:
				return FAIL_OVER_TYPE.NONE;
		}
	}

	// Passivation to file counts as enabled whenever the descriptor has a passivation element;
	// fillDefaultDescriptor sets one before filling defaults.
	@Override
	public boolean useFile() {
		return (getPassivation() != null);
	}

	// Resolves lazily on first call, and setBackupLevel also writes the normalized level back into
	// the descriptor.
	public int getBackupLevelInt() {
		if (this.backupLevelInt == 0) {
			this.setBackupLevel(this.sessionRouterConfigJAXB.getBackupLevel());
		}
		return this.backupLevelInt;
	}

	@Override
	public long getFailOverDelay() {
		return this.sessionRouterConfigJAXB.getFailoverDelay();
	}

	@Override
	public void setFailOverDelay(long timeout) {
		this.sessionRouterConfigJAXB.setFailoverDelay(timeout);
	}

	@Override
	public long getRestartDelay() {
		return this.sessionRouterConfigJAXB.getRestartDelay();
	}

	@Override
	public void setRestartDelay(long timeout) {
		this.sessionRouterConfigJAXB.setRestartDelay(timeout);
	}

	@Override
	public void setNetworkScope(String scope) {
		this.networkScope = scope;
	}

	@Override
	public String getNetworkScope() {
		return this.networkScope;
	}

	// Uses the private constructor, so the cluster name stays null, the manager name is "" and the
	// network scope is null.
	public static DistributedSessionManagerConfigImpl createSessionDescriptor(String serverName,
			SessionClusterConfigType configType) {
		DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl(configType);
		desc.setServerName(serverName);
		return desc;
	}

	// initConfigurationMap is not run on this path, so configurationMap starts empty until
	// updateSessionClusterProperties adds entries.
	public static DistributedSessionManagerConfigImpl getJeusDefaultManagerConfig(String serverName) throws JAXBException {
		DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl();
		desc.fillDefaultDescriptor(serverName);

		return desc;
	}

	public void setServerName(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverId;
	}

	public void setSessionManagerName(String name) {
		sessionManagerName = name;
	}

	public String getSessionManagerName() {
		return sessionManagerName;
	}

	private PassivationType getPassivation() {
		return this.sessionRouterConfigJAXB.getPassivation();
	}

	// Builds the text only when the log level is enabled; calling getBackupLevel here can store
	// ACCESS in the descriptor as a side effect.
	public void printDescriptor() {
		if (logger.isLoggable(JeusMessage_Session_Distributed.SessionPlainTextLog_1101_LEVEL)) {
			StringBuilder buf = new StringBuilder(1280);
			buf.append("\n    <<< Distributed Session Manager Information >>>\n");

			buf.append("        - connect timeout              : ").append(this.getConnectTimeout()).append("\n");
			buf.append("        - read timeout                 : ").append(this.getReadTimeout()).append("\n");
			buf.append("        - backup-level                 : ").append(this.getBackupLevel()).append("\n");

			if (this.useFile()) {
				buf.append("        - <passivation>\n");
				buf.append("            - file-path                : ").append(this.getFilePath()).append("\n");
				buf.append("            - passivation-timeout      : ").append(this.getPassivationTimeout()).append("\n");
				buf.append("            - count-threshold          : ").append(this.getPassivationCountThreshold())
						.append("\n");
				buf.append("            - memory-threshold         : ").append(this.getPassivationMemoryThreshold())
						.append("\n");
				buf.append("            - single-folder-file-limit : ").append(this.getSingleFolderFileLimit())
						.append("\n");
				buf.append("            - ratio                    : ").append(this.getPassivationRatio()).append("\n");
			}
			logger.log(JeusMessage_Session_Distributed.SessionPlainTextLog_1101_LEVEL,
					JeusMessage_Session_Distributed.SessionPlainTextLog_1101, buf.toString());
		}
	}

	// Replaces any existing descriptor; a passivation element with an empty trigger is attached
	// before XmlUtils.fillDefault runs, and the object it returns becomes the descriptor.
	private void fillDefaultDescriptor(String serverName) throws JAXBException {
		this.sessionRouterConfigJAXB = new SessionClusterConfigType();
		if (!this.sessionRouterConfigJAXB.isSetPassivation()) {
			PassivationType passivationType = new PassivationType();
			passivationType.setTrigger(new PassivationTriggerType());
			this.sessionRouterConfigJAXB.setPassivation(passivationType);
		}
		this.sessionRouterConfigJAXB = (SessionClusterConfigType) XmlUtils.fillDefault(this.sessionRouterConfigJAXB);
		this.setServerName(serverName);
		// Initialize session manager name to "" and scope to null
		this.setSessionManagerName("");
		this.setNetworkScope(null);

	}

	private void setDefaultFileDB(PassivationType passivationType) {
		this.sessionRouterConfigJAXB.setPassivation(passivationType);
	}

	// Maps each known enum value to its constant; null or any other value falls back to ACCESS,
	// and the chosen level is written back to the descriptor so later reads of the string and
	// numeric forms agree.
	private void setBackupLevel(BackupLevelType level) {
		if (level == BackupLevelType.SET) {
			this.backupLevelInt = BACKUP_LEVEL_SET;
		} else if (level == BackupLevelType.GET) {
			this.backupLevelInt = BACKUP_LEVEL_GET;
		} else if (level == BackupLevelType.ALL) {
			this.backupLevelInt = BACKUP_LEVEL_ALL;
		}
		else if (level == BackupLevelType.ACCESS) {
			this.backupLevelInt = BACKUP_LEVEL_ACCESS;
		} else {
			this.backupLevelInt = BACKUP_LEVEL_ACCESS;
			level = BackupLevelType.ACCESS;
		}
		this.sessionRouterConfigJAXB.setBackupLevel(level);
	}

	// A missing level is replaced by ACCESS, which also updates backupLevelInt, before the string
	// form is returned.
	private String getBackupLevel() {
		if (this.sessionRouterConfigJAXB.getBackupLevel() == null) {
			setBackupLevel(BackupLevelType.ACCESS);
			return BackupLevelType.ACCESS.value();
		}
		return this.sessionRouterConfigJAXB.getBackupLevel().value();
	}

	@Override
	public void setReservedThreadNum(int reservedThreadNum) {
		this.reservedThreadNum = reservedThreadNum;
	}

	@Override
	public int getReservedThreadNum() {
		return this.reservedThreadNum;
	}

	// Primary and secondary names are null when the descriptor has no login-manager element.
	@Override
	public String getPrimaryServerName() {
		if (this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			return this.sessionRouterConfigJAXB.getJeusLoginManager().getPrimary();
		}
		return null;
	}

	@Override
	public String getSecondaryServerName() {
		if (this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			return this.sessionRouterConfigJAXB.getJeusLoginManager().getSecondary();
		}
		return null;
	}

	// Creates the login-manager element on first use, so setting only the primary leaves the
	// secondary unset inside the new element.
	public void setPrimaryServerName(String serverName) {
		if (!this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			this.sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
		}
		this.sessionRouterConfigJAXB.getJeusLoginManager().setPrimary(serverName);
	}

	public void setSecondaryServerName(String serverName) {
		if (!this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			this.sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
		}
		this.sessionRouterConfigJAXB.getJeusLoginManager().setSecondary(serverName);
	}

	// SCF contexts come from the group management service on every call and are not cached here.
	@Override
	public SCFContext getDomainSCF() {
		return JEUSGroupManagementService.getDomainSCFContext();
	}

	@Override
	public SCFContext getClusterSCF(String clusterName) {
		return JEUSGroupManagementService.getClusterSCFContext(clusterName);
	}

	// Domain name, local address and SSL context are taken from the current server context at call
	// time.
	public String getDomainName() {
		return JeusEnvironment.currentServerContext().getDomainName();
	}

	public String getLocalAddress() {
		return JeusEnvironment.currentServerContext().getLocalAddress();
	}

	@Override
	public int getListenPort() {
		return JeusEnvironment.getListenPort();
	}

	public SSLContext getSslContext() {
		return JeusEnvironment.currentServerContext().getSSLContext();
	}

	@Override
	public void setClusterName(String name) {
		clusterName = name;
	}

	@Override
	public String getClusterName() {
		return clusterName;
	}

	// Looks up the target member in the multi-domain SCF context and builds the address from its
	// host and base port, returning null when the member has no address.
	@Override
	public InetSocketAddress getServerINetSocketAddress(String target) {
		SocketID socketID = JEUSGroupManagementService.getMultiDomainSCFContext().getCurrentMemberInfo(target)
				.getAddress();
		if (socketID != null) {
			return new InetSocketAddress(socketID.getHost(), socketID.getBasePort());
		}
		return null;
	}

	/**
	 * @return the sessionRouterConfigJAXB
	 */
	public SessionClusterConfigType getSessionRouterConfigJAXB() {
		return sessionRouterConfigJAXB;
	}

	// Adds only keys with no existing value, so values loaded from the descriptor take priority;
	// with "a"=1 present and "a"=2, "b"=3 incoming, only "b" is added. Each added entry is logged.
	public void updateSessionClusterProperties(
			Hashtable<String, Object> sessionClusterProperties) {

		for (Map.Entry<String, Object> entry : sessionClusterProperties.entrySet()) {
			if (this.configurationMap.get(entry.getKey()) == null) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.SessionClusterProperty_1002_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.SessionClusterProperty_1002_LEVEL,
							JeusMessage_Session_Distributed.SessionClusterProperty_1002, new String[] {
							entry.getKey(),
							entry.getValue().toString() });
				}
				this.configurationMap.put(entry.getKey(), entry.getValue());
			}

		}
	}

	@Override
	public String getSessionShareScope() {
		return shareScope;
	}

	@Override
	public void setSessionShareScope(String name) {
		shareScope = name;
	}

	// Cluster mode is compared by identity against the enum constants held in clusterType.
	@Override
	public boolean isDefaultClusterMode() {
		return clusterType == ClusterModeType.DEFAULT;
	}
	
	@Override
	public boolean isDomainWideClusterMode() {
		return clusterType == ClusterModeType.DOMAIN_WIDE;
	}

	@Override
	public boolean excludeDasInCluster() {
		return excludeDasInCluster;
	}
	
	@Override
	public String getBackupDasName() {
		return backupDasName;
	}

	// Returns the value stored by setStickyEncodingRule, held in stickyRoutingRule.
	@Override
	public String getStickyEncodingRule() {
		return stickyRoutingRule;
	}

	@Override
	public void setClusterMode(ClusterModeType mode) {
		this.clusterType = mode;
	}

	@Override
	public void setExcludeDasInCluster(boolean enable) {
		this.excludeDasInCluster = enable;
	}

	@Override
	public void setBackupDasName(String backupDasName) {
		this.backupDasName = backupDasName;
	}

	@Override
	public void setStickyEncodingRule(String rule) {
		this.stickyRoutingRule = rule;
	}

}
