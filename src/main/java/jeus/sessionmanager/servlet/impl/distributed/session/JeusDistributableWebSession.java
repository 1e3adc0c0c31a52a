/*
 * Holds each session attribute inside a SessionAttributeWrapper and records every wrapper that is
 * read, set or removed in accessedAttributeSet, so a later write can send either every attribute
 * or only the touched ones. Output goes into a list of ByteArray chunks, used for replication and
 * migration (with a session header) or for file passivation (without one). While a
 * MemoryReplicateSession is attached, the attributes stay in its serialized form:
 * writeSessionAttribute forwards to it, getAttributeNames reads its keys, and deSerializeSession
 * decodes each of its byte arrays into the attributes map and then detaches it. serializeCount is
 * a running size that moves by the per-attribute size changes found during access-only writes.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.session.DistributedSessionSerializer;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.MonitorableSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.util.exception.SerializationException;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.stream.DebuggingObjectOutputStream;
import jeus.util.stream.SessionByteArrayInputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * There are two states : updateReplicationAttributesOnly or updateAllOfReplicationAttributes .
 * Different operations are performed on each each session state according to the session state.
 */
public class JeusDistributableWebSession extends JeusWebSession {
	private MemoryReplicateSession memoryReplicateSession;
	private Set<SessionAttributeWrapper> accessedAttributeSet = new HashSet<SessionAttributeWrapper>();
	private final transient DistributedSessionSerializer serializer;
	private boolean getAccess;
	private boolean filePassivated;
	private boolean remotePassivated;
	
	/**
	 * Starts at 96. writeAccessedAttribute moves it by the size difference reported for each
	 * attribute it writes, and setSerializeCount replaces it outright.
	 */
	private int serializeCount = 96;
	private boolean needUpdateOnlyAccess;
	
	// Only for PersistScope
	private String primaryServer;
	
	// for MemorySessionMigration
	private volatile boolean migrated;

	public JeusDistributableWebSession(ServletContextConfig sessionConfig) {
		super(sessionConfig);
		serializer = new DistributedSessionSerializer();
	}
	
	@Override
	public HttpSession getMonitorableSession() {
		MonitorableSession monitorableSession = (MonitorableSession) super.getMonitorableSession();
		if(isFilePassivated()) {
			monitorableSession.setPassivated();
		}
		return monitorableSession;
	}
	
	public Set<SessionAttributeWrapper> getAccessedAttributeSet() {
		return accessedAttributeSet;
	}
	
	public boolean isFilePassivated() {
		return filePassivated;
	}

	public void setFilePassivated(boolean filePassivated) {
		// Under accessLock the live attributes are dropped as soon as the flag is set, so a
		// passivated session keeps no attribute objects in memory.
		synchronized (accessLock) {
			this.filePassivated = filePassivated;
			if(filePassivated) {
				attributes.clear();
			}
		}
	}
	
	public void setRemotePassivated(boolean passivated) {
		this.remotePassivated = passivated;
	}
	
	public boolean isRemotePassivated() {
		return remotePassivated;
	}

	public int getSerializeCount() {
		return serializeCount;
	}

	/**
	 * @param newSerializeCount the new serialize count
	 * @return difference between the new and the previous count
	 */
	public int setSerializeCount(int newSerializeCount) {
		// Example: count 96, new value 200 gives 200 - 96 = 104, and the count becomes 200.
		int diff = newSerializeCount - serializeCount;
		serializeCount = newSerializeCount;
		return diff;
	}
	
	private int updateSerializeCount(int updateSize) {
		serializeCount += updateSize;
		
		return serializeCount;
	}

	@Override
	protected Object doGetAttribute(String name) {
		// Any read sets getAccess, even when the attribute does not exist.
		setGetAccess(true);
		// The map holds wrappers, not raw values, so the value is unwrapped here; a read attribute
		// also goes into the set written by an access-only write.
		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doGetAttribute(name);
		if(wrapper != null) {
			accessedAttributeSet.add(wrapper); // In case of using reff
			return wrapper.getValue();
		}
		return null;
	}
	
	@Override
	protected Object doRemoveAttribute(String name) {
		setNeedUpdate(true);
		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doRemoveAttribute(name);
		if(null != wrapper) {
			Object oldValue = wrapper.getValue();
			
			// The wrapper is left with a null value and kept in the accessed set, so the next
			// access-only write still has an entry for this name.
			wrapper.value=null;
			accessedAttributeSet.add(wrapper);
			return oldValue;
		}
		return null;
	}
	
	@Override
	protected Object doSetAttribute(String name, Object value) {
		setNeedUpdate(true);
		// Setting null is treated as removal.
		if(null ==value) {
			return doRemoveAttribute(name);
		}
		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doGetAttribute(name);
		// An existing wrapper is updated in place, so the one already in the accessed set stays
		// the same object and keeps its recorded size for the next size comparison.
		if(wrapper != null) {
			Object oldValue = wrapper.getValue();
			wrapper.value = value;
			super.doSetAttribute(name, wrapper);
			accessedAttributeSet.add(wrapper);
			
			return oldValue;
		}else {
			wrapper = new SessionAttributeWrapper(name, value);
			super.doSetAttribute(name, wrapper);
			accessedAttributeSet.add(wrapper);
			return null;
		}
	}

	/**
	 * @see MemoryReplicateSession
	 */
	public void setMemoryReplicateSession(MemoryReplicateSession session) {
		this.memoryReplicateSession = session;
	}

	/**
	 * @see MemoryReplicateSession
	 */
	public MemoryReplicateSession getMemoryReplicatedSession() {
		return memoryReplicateSession;
	}

	/**
	 * @see MemoryReplicateSession
	 */
	public void initByMemoryReplicateSession(MemoryReplicateSession memoryReplicateSession) {
		this.memoryReplicateSession = memoryReplicateSession;

		// A null argument only detaches the replicated session and leaves id and times unchanged.
		if (memoryReplicateSession != null) {
			setSessionId(memoryReplicateSession.getInternalId());
			initializeTimes(memoryReplicateSession.getCreationTime(), memoryReplicateSession.getLastAccessedTime(), memoryReplicateSession.getThisAccessedTime(), memoryReplicateSession.getMaxInactiveInterval());
		}
	}

	/**
	 * @see MemoryReplicateSession
	 */
	private void deserializeAttribute(ByteArray byteArray) throws Exception {
		// The lock is held on the map being filled; if decoding fails, the map is cleared so no
		// partial set of attributes remains, and the error is rethrown. Errors from closing the
		// stream are ignored.
		synchronized (attributes) {
			DataInputStream dataInputStream = null;
			try {
				SessionByteArrayInputStream sessionbyteArrayInputStream = new SessionByteArrayInputStream(byteArray.getArray(), 0, byteArray.getArray().length);
				dataInputStream = new DataInputStream(sessionbyteArrayInputStream);
				
				serializer.deserialize(dataInputStream, attributes);
			} catch (Exception e) {
				attributes.clear();
				
				throw (e);
			} finally {
				try {
					if (dataInputStream != null) {
						dataInputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean getAccess() {
		return getAccess;
	}

	public void setGetAccess(boolean getAccess) {
		this.getAccess = getAccess;
	}

	/**
	 * @see JeusWebSession#requestLogin(String, String)
	 */
	public boolean requestLogin(String attributeName, String userId) throws RuntimeException {
		checkExpire();
		
		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) servletContextConfig.getWebSessionManager();
		
		if (manager == null) {
			return false;
		}
		
		// On refusal the attribute is removed straight from the map, which bypasses
		// doRemoveAttribute, so the removal is neither flagged for update nor added to the
		// accessed set.
		if (!manager.requestLogin(userId, getInternalId())) {
			if(attributeName != null) {
				attributes.remove(attributeName);
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * for JeusSessionUtil internal operation
	 */
	protected Object getAttributeInternal(String attributeName) {
		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doGetAttribute(attributeName);
		if(wrapper != null) {
			return wrapper.getValue();
		}
		return null;
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#getAttributeNames()
	 */
	public Enumeration<String> getAttributeNames() {
		if(isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}

		// While attributes are still in serialized form, and the session is not file-passivated,
		// names come from the replicated session. Both branches copy the keys into a list so later
		// changes do not affect the enumeration.
		if (memoryReplicateSession != null && !isFilePassivated()) {
			return Collections.enumeration(new ArrayList<String>((memoryReplicateSession.getAttributes().keySet())));
		}
		return Collections.enumeration(new ArrayList<String>((attributes.keySet())));
	}
	
	/**
	 * @see JeusWebSession#requestLogout(String, String)
	 */
	public boolean requestLogout(String userId, String sessionId) throws IllegalStateException {
		checkExpire();
		
		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) servletContextConfig.getWebSessionManager();
		return (manager != null && manager.requestLogout(userId, getInternalId()));
	}

	private void checkExpire() throws IllegalStateException {
		if(isExpired()) {
			throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Default.ERRORSessionAlreadyInvalidated_9203));
		}
	}

	/**
	 * Return true if the session is valid, not in use, not already file passivated, has attributes
	 * and has been idle longer than passivationTo.
	 */
	public boolean checkPassivation(long currentTime, long passivationTo) {
		if (passivationTo <= 0) {
			return false;
		}
		
		if(isExpired()) {
			return false;
		}
		
		if (getConcurrentAccessCount() > 0) {
			return false;
		}
		
		if(isFilePassivated()) {
			return false;
		}

		// A session with no attributes and nothing held in serialized form has nothing to
		// passivate.
		if (attributes.size() == 0 && memoryReplicateSession == null) {
			return false;
		}
		
		if (memoryReplicateSession != null && memoryReplicateSession.getAttributes().isEmpty()) {
			return false;
		}

		// Example: last access 1000, now 5000, passivationTo 3000 gives 4000 > 3000, so true; an
		// idle time exactly equal to passivationTo gives false.
		return (currentTime - getLastAccessedTime()) > passivationTo;
	}

	@SuppressWarnings("unchecked")
	protected int writeSessionAttribute(List<ByteArray> bytesList, boolean accessOnly) throws Exception {
		// The serialized form takes priority, so accessOnly is ignored while a replicated session
		// is attached.
		if(memoryReplicateSession != null) {
			return memoryReplicateSession.writeSessionAttribute(bytesList);
		}else {
			if(accessOnly) {
				return writeAccessedAttribute(bytesList, getAccessedAttributeSet());
			}else {
				return serializer.serializeAttributeWrapperMap(bytesList, attributes);
				
			}
		}
	}
	
	private int writeAccessedAttribute(List<ByteArray> bytesList, Set<SessionAttributeWrapper> accessedAttributeSet) throws Exception {
		int beforeAttributeSize = 0;
		if(accessedAttributeSet != null && !accessedAttributeSet.isEmpty()) {
			beforeAttributeSize = accessedAttributeSet.size();
		}
		
		// An empty or null set writes only the zero-count chunk and returns 4, the size of that
		// int count.
		if(beforeAttributeSize == 0) {
			bytesList.add(JeusSessionManagerConstants.SIZE_ZERO_BYTE_ARRAY);
			return 4;
		}
		
		int totalCount = 0;
		String attributeName = null;
		Object attribute = null;
		int serializeSuccessCount = 0;
		// The index of the count chunk is kept so the count can be corrected after the loop if
		// fewer attributes were written.
		int sizePos = bytesList.size();
		ByteArray sizeByteArray = new ByteArray(ByteUtil.convertToByte(beforeAttributeSize));
		// reserve attr number
		bytesList.add(sizeByteArray);
		
		totalCount += 4;
		try {
			for(SessionAttributeWrapper attributeWrapper : accessedAttributeSet) {
				boolean forRemove = attributeWrapper.removed();
				attributeName = attributeWrapper.getAttributeName();
				attribute = attributeWrapper.getValue();
				
				// check only for set operation
				if(!forRemove) {
					if( !(attribute instanceof Serializable)) {
						if(logger.isLoggable(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL, JeusMessage_Session_Distributed.AttributeNotSerializable_2782, new Object[] { attributeName, attribute });
						}
						
						throw new Exception(attribute.toString());
					}
				}
				
				SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(out);
				
				// reserve stream size
				dataOutputStream.writeInt(0);
				DebuggingObjectOutputStream oos = new DebuggingObjectOutputStream(dataOutputStream);
				
				oos.writeObject(attributeName);
				oos.writeBoolean(forRemove); // forRemovalFlag
				if(!forRemove) {
					synchronized (attribute) {
						oos.writeObject(attribute);
					}
				}
				oos.flush();
				
				// The length is taken before the placeholder is overwritten; it covers the length
				// int, the name, the removal flag and, for a set, the value.
				int attributeLength = out.getCount();
				ByteArray byteArray = new ByteArray(out.getByteArray(), 0, attributeLength);
				
				out.writeInt(0, attributeLength);
		
				totalCount += attributeLength;
				
				// change size
				int diffAttributeSize = attributeWrapper.setAttributeSize(attributeLength);
				updateSerializeCount(diffAttributeSize);
				
				bytesList.add(byteArray);
				
				serializeSuccessCount++;
			}
		}catch (Exception e) {
			throw new SerializationException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.AttributeSerializeFailed_2783, new Object[] { attributeName, attribute }));
		}
		
		if(beforeAttributeSize != serializeSuccessCount) {
			sizeByteArray = new ByteArray(ByteUtil.convertToByte(serializeSuccessCount));
			bytesList.add(sizePos, sizeByteArray);
		}
		
		return totalCount;
	}
	
	/**
	 * Serialize this session as byte array and save it BytesUnit list.
	 * 
	 * @param bytesList the list of byte array to serialized
	 * @param accessOnly true for serialize only accessed attribute
	 * @param withMetaData true for serialize session header.
	 * @return serialized byte size
	 * @throws Exception occurred while serialization.
	 */
	public int writeSession(List<ByteArray> bytesList, boolean accessOnly, boolean withMetaData) throws Exception {
		int totalSerializeSize = 0;
		
		// The header is written only with metadata. File passivation omits it; replication and
		// migration include it.
		if (withMetaData) {
			totalSerializeSize += writeSessionHeader(bytesList);
		}

		totalSerializeSize += writeSessionAttribute(bytesList, accessOnly);

		return totalSerializeSize;
	}
	
	/**
	 * File passivation writes all attributes without a header, replication writes a header plus
	 * all or only the accessed attributes, and migration writes all attributes with a header; each
	 * notifies listeners before writing.
	 */
	public int serializeOnlyAttributeForFilePassivation(List<ByteArray> byteArrayList) throws Exception {
		notifySessionWillPassivatedEvent(true);
		return writeSession(byteArrayList, false, false);
	}
	
	public int serializeSessionForReplication(List<ByteArray> byteArrayList, boolean accessAttributeOnly) throws Exception {
		notifySessionWillPassivatedEvent(false);
		return writeSession(byteArrayList, accessAttributeOnly, true);
	}
	
	public int serializeSessionForMigration(List<ByteArray> byteArrayList) throws Exception {
		notifySessionWillPassivatedEvent(true);
		return writeSession(byteArrayList, false, true);
	}
	
	public boolean deSerializeForActivation() throws Exception {
		// Activation listeners are notified only when serialized attributes were actually decoded.
		if(deSerializeSession()) {
			notifySessionDidActivateEvent(true);
			return true;
		}
		return false;
	}

	public boolean deSerializeForService() throws Exception {
		if(deSerializeSession()) {
			notifySessionDidActivateEvent(false);
			return true;
		}
		return false;
	}

	private boolean deSerializeSession() throws Exception {
		// Returns true whenever a replicated session was attached, even if it had no attributes.
		if (memoryReplicateSession != null) {
			Map<String, ByteArray> serializedAttributes = memoryReplicateSession.getAttributes();

			try {
				if (serializedAttributes != null && !serializedAttributes.isEmpty()) {
					for (ByteArray attribute : serializedAttributes.values()) {
						deserializeAttribute(attribute);
					}
				}
			} finally {
				// The replicated session is detached even when decoding throws, so isSerialized
				// turns false and later access uses the attributes map.
				memoryReplicateSession = null;
			}
			return true;
		}
		
		return false;
	}

	/**
	 * True while the attributes are still held in serialized form.
	 */
	public boolean isSerialized() {
		return ((memoryReplicateSession != null));
	}

	public void setNeedUpdateOnlyAccess(boolean enable) {
		needUpdateOnlyAccess = enable;
	}
	
	/**
	 * can update SessionAttribute only in memory
	 */
	public boolean needUpdateOnlyAccess() {
		return needUpdateOnlyAccess;
	}
	
	public void clearAccessSet() {
		accessedAttributeSet.clear();
	}

	public String getPrimaryServer() {
		return primaryServer;
	}

	public void setPrimaryServer(String primaryServer) {
		this.primaryServer = primaryServer;
	}

	public boolean isMigrated() {
		return migrated;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}
}
