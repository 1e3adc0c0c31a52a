package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.Deserializer;
import jeus.util.SafeCastingUtil;
import jeus.util.cnet.NetUtil;
import jeus.util.collections.LazyAllocHashtable;
import jeus.util.logging.JeusLogger;
import jeus.util.stream.SessionByteArrayInputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * If session clustering is used, session data is stored in the following format to be replicated.
 * In addition, this class provides methods to read and write session data from the input and output streams.
 * <pre>
 * +----------------------------+
 * | SessionHeader
 * | 4byte - internal id length
 * | String - internal id
 * | 8byte - last accessed time
 * | 8byte - this accessed time
 * | 8byte - creation time
 * | 4byte - max inactive interval(seconds)
 * +----------------------------+
 * | SessionAttributes
 * | 4byte: attribute count
 * | for each attribute:
 * |    4byte: attribute length
 * |    serialized attribute name
 * |    removed flag
 * |    attribute object bytes.
 * +----------------------------+
 * </pre>
 *
 */
public class MemoryReplicateSession {
	/**
	 * Logger shared by the session manager; readSession(byte[], boolean) uses it to report
	 * attribute read failures.
	 */
	protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;
	
	/**
	 * Serialized session attributes, keyed by attribute name.
	 */
	private Map<String, ByteArray> attributes = new LazyAllocHashtable();
	/** This is used to check whether the session is expired. */
	private volatile boolean expired;
	/** internal id of a session. */
	protected String internalId;
	/** The time when session was created. */
	protected long creationTime;
	/** The last accessed time of a session. */
	protected long lastAccessedTime;
	/** The current accessed time of a session. */
	protected long thisAccessedTime;
	/** The maximum inactive interval of a session. */
	protected int maxInactiveInterval;

	/**
	 * This is used for a file passivation. filePassivated member is set to
	 * 'true' when file passivation is done, otherwise it should be 'false'.
	 */
	protected final Object passivationLock = new Object();
	/**
	 * Guarded by passivationLock in both the getter and the setter.
	 */
	private boolean filePassivated;
	
	/**
	 * Running total of serialized bytes. readContents adjusts it by each attribute's size change
	 * through updateSerializeCount.
	 */
	private int serializeCount = 96;
	
	public MemoryReplicateSession() {
	}
	
	public MemoryReplicateSession(String internalId) {
		this.internalId = internalId;
	}

	public boolean isFilePassivated() {
		synchronized (passivationLock) {
			return filePassivated;
		}
	}

	/**
	 * Marking passivated drops the in-memory attribute bytes under passivationLock. Setting false
	 * does not bring them back.
	 */
	public void setFilePassivated(boolean filePassivated) {
		synchronized (passivationLock) {
			this.filePassivated = filePassivated;

			if (filePassivated) {
				attributes.clear();
			}
		}
	}

	public Map<String, ByteArray> getAttributes() {
		return attributes;
	}

	public boolean isExpired() {
		return expired;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public long getThisAccessedTime() {
		return thisAccessedTime;
	}

	public void setThisAccessedTime(long thisAccessedTime) {
		this.thisAccessedTime = thisAccessedTime;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public void setMaxInactiveInterval(int maxInactiveInterval) {
		this.maxInactiveInterval = maxInactiveInterval;
	}

	/**
	 * Read session's accessed time, creation time and maxInactiveInterval.
	 * 
	 * @param dataInputStream
	 *            input stream
	 * @throws Exception
	 *             if read operation fails
	 */
	public int readSessionTimes(DataInputStream dataInputStream) throws Exception {
		// The read order must match writeSessionTimes. It returns 8 + 8 + 8 + 4 = 28 bytes
		// consumed.
		int count = 0;
		this.lastAccessedTime = dataInputStream.readLong();
		count += Long.SIZE / Byte.SIZE;
		this.thisAccessedTime = dataInputStream.readLong();
		count += Long.SIZE / Byte.SIZE;
		this.creationTime = dataInputStream.readLong();
		count += Long.SIZE / Byte.SIZE;
		this.maxInactiveInterval = dataInputStream.readInt();
		count += Integer.SIZE / Byte.SIZE;
		
		return count;
	}

	/**
	 * Read session id.
	 * 
	 * @param dataInputStream
	 *            input stream
	 * @throws Exception
	 *             if read operation fails.
	 */
	public int readSessionId(DataInputStream dataInputStream) throws Exception {
		// Returns 4 plus the id byte count. For example, a 10-byte id gives 14. The bytes become a
		// String with the platform default charset.
		int count = 0;
		int sessionIdCount = dataInputStream.readInt();
		count += Integer.SIZE / Byte.SIZE;
		byte[] sessionIdBytes = readBytes(dataInputStream, sessionIdCount);
		initialize(new String(sessionIdBytes));
		
		count += sessionIdCount;
		return count;
	}

	/**
	 * Write session id.
	 * 
	 * @param dataOutputStream
	 *            output stream
	 * @throws Exception
	 *             if error occurs during write operation.
	 */
	public void writeSessionId(DataOutputStream dataOutputStream) throws Exception {
		// The length prefix comes first, then the id bytes, which is the order readSessionId
		// expects.
		dataOutputStream.writeInt(internalId.length());
		dataOutputStream.write(internalId.getBytes());
	}

	/**
	 * Write session's last accessed time, current accessed time, creation time
	 * and maxInactiveInterval.
	 * 
	 * @param dataOutputStream
	 *            output stream
	 * @throws Exception
	 *             if error occurs during write operation.
	 */
	public void writeSessionTimes(DataOutputStream dataOutputStream) throws Exception {
		// The field order here must stay the same as in readSessionTimes.
		dataOutputStream.writeLong(lastAccessedTime);
		dataOutputStream.writeLong(thisAccessedTime);
		dataOutputStream.writeLong(creationTime);
		dataOutputStream.writeInt(maxInactiveInterval);
	}

	/**
	 * Write session header.
	 * 
	 * @param byteArrayList
	 *            ByteArray list
	 * @throws Exception
	 *             if error occurs during serializing session.
	 */
	public int writeSessionHeader(List<ByteArray> byteArrayList) throws Exception {
		// The whole header becomes one list element. readSession(List) takes element 0 as the
		// header.
		SessionByteArrayOutputStream byteArrayOutputStream = new SessionByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		// write session id.
		writeSessionId(dataOutputStream);
		// write session times.
		writeSessionTimes(dataOutputStream);

		byteArrayList.add(new ByteArray(byteArrayOutputStream.getByteArray(), 0, byteArrayOutputStream.getCount()));
		// Header size. For example, a 10-byte id gives 4 + 10 + 28 = 42.
		return byteArrayOutputStream.getCount();
	}

	/**
	 * Appends a 4-byte count element, then each stored attribute ByteArray reference unchanged.
	 * The lock keeps the count equal to the number of elements appended. The local total does not
	 * change the serializeCount field. For example, attributes of 20 and 30 bytes return 4 + 50 =
	 * 54.
	 */
	public int writeSessionAttribute(List<ByteArray> byteArrayList) {
		int totalCount = 0;
		synchronized (attributes) {
			Collection<ByteArray> values = getAttributes().values();
			int attributeCount = 0;
			if (values != null) {
				attributeCount = values.size();
			}
			
			ByteArray sizeByteArray = new ByteArray(ByteUtil.convertToByte(attributeCount));
			byteArrayList.add(sizeByteArray);
			
			totalCount += Integer.SIZE / Byte.SIZE;

			for (ByteArray attribute : values) {
				byteArrayList.add(attribute);
				totalCount += attribute.getLength();
			}
		}

		return totalCount;
	}

	/**
	 * deserialize data from the given clustered session. If error occurs,
	 * session attributes is cleared.
	 * 
	 * @param bytesList
	 *            ByteArray list
	 * @throws Exception
	 *             if error occurs during reading session
	 */
	public void readSession(List<ByteArray> bytesList) throws Exception {
		// Consumes the caller's list: the header, the count and the attribute elements are
		// removed. On failure attributes are cleared and the exception rethrown, though header
		// fields may already be updated.
		ByteArray headerByteArray = bytesList.remove(0);
		try {			
			readSessionHeader(headerByteArray);
			readSessionAttribute(bytesList);
		} catch (Exception e) {
			attributes.clear();
			throw e;
		}
	}
	
	public int getSerializeCount() {
		return serializeCount;
	}

	/**
	 * Returns the change. For example, 96 to 150 returns 54.
	 */
	public int setSerializeCount(int newSerializeCount) {
		int diff = newSerializeCount - serializeCount;
		serializeCount = newSerializeCount;
		return diff;
	}
	
	/**
	 * Adds a signed delta and returns the new total.
	 */
	public int updateSerializeCount(int updateSerializeCount) {
		serializeCount += updateSerializeCount;
		return serializeCount;
	}

	/**
	 * deserialize the session header (session id and session times).
	 * 
	 * @param byteArray
	 *            session header bytes
	 * @throws Exception
	 *             if error occurs during reading session
	 */
	public void readSessionHeader(ByteArray byteArray) throws Exception {
		// Reads from index 0 of the backing array, so the header must start there.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray.getArray());
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		
		// read session id.
		readSessionId(dataInputStream);
		// read session times.
		readSessionTimes(dataInputStream);

		try {
			dataInputStream.close();
		} catch (IOException ie) {
			// ignore
		}
	}
	
	/**
	 * An empty list reads nothing. Otherwise the count element must be followed by at least that
	 * many elements, or remove(0) throws. Any extra elements stay in the list.
	 */
	public void readSessionAttribute(List<ByteArray> byteArrayList) throws Exception {
		if (byteArrayList.isEmpty()) {
			return;
		}
		
		ByteArray sizeByteArray = byteArrayList.remove(0);
		int attributeCount = ByteUtil.convertToInt(sizeByteArray.getArray());
		
		if (attributeCount > 0) {
			List<ByteArray> attributesArray = new ArrayList<ByteArray>();
			for (int i = 0; i < attributeCount; i++) {
				attributesArray.add(byteArrayList.remove(0));
			}
			readContents(attributesArray);
		}
	}

	public int readSession(byte[] bytes) throws Exception {
		return readSession(bytes, true);
	}
	
	/**
	 * deserialize data from the given session bytes. If error occurs,
	 * it is logged and reading stops.
	 * 
	 * @param bytes
	 *            serialized session bytes
	 * @param wholeSession
	 *            whether the bytes start with the session id and session times
	 * @throws Exception
	 *             if closing the streams fails
	 */
	public int readSession(byte[] bytes, boolean wholeSession) throws Exception { 
		// Null input changes nothing and returns 0.
		if (bytes == null)
			return 0;
		
		SessionByteArrayInputStream sbais = new SessionByteArrayInputStream(bytes, 0, bytes.length);
		DataInputStream dataInputStream = new DataInputStream(sbais);
		
		try {
			// read session id.
			if (wholeSession) {
				readSessionId(dataInputStream);
				// read session times.
				readSessionTimes(dataInputStream);
			}
			
			// When wholeSession is false the bytes start directly at the attribute count.
			int attributeCount = dataInputStream.readInt();
			
			List<ByteArray> attributesArray = new ArrayList<ByteArray>();
			for (int i = 0; i < attributeCount; i++) {
				// peek the attribute length without advancing the stream
				int pos = sbais.getPos();
				int remaining = bytes.length - pos;
				if (remaining < Integer.SIZE / Byte.SIZE) {
					throw new EOFException();
				}
				int attributeLength = NetUtil.readInt(bytes, pos);
				// The length must cover at least its own prefix and fit in the rest of the input.
				// For example, 120 with 100 bytes remaining is rejected.
				if (attributeLength < Integer.SIZE / Byte.SIZE || attributeLength > remaining) {
					throw new IOException("invalid attribute length: " + attributeLength);
				}
				byte[] attributesBytes = new byte[attributeLength];
				dataInputStream.read(attributesBytes);
				attributesArray.add(new ByteArray(attributesBytes));
			}
			readContents(attributesArray);
		} catch (Exception exception) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL)) {
				// The stack trace is logged only at FINE.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL,
							JeusMessage_Session_Distributed.AttributeReadFailed_2784, exception.toString(), exception);
				} else {
					logger.log(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL,
					JeusMessage_Session_Distributed.AttributeReadFailed_2784, exception.toString());
				}
			}
			return 0;
		} finally {
			dataInputStream.close();
			sbais.close();
		}
		
		return 0;
	}

	/**
	 * deserialize session contents.
	 * 
	 * @param attributesArray
	 *            session attribute bytes.
	 */
	private void readContents(List<ByteArray> attributesArray) throws Exception {
		// Each element holds a length prefix, then the name and removed flag read by Deserializer
		// from the position after the prefix. The full element is stored so writeSessionAttribute
		// can emit it unchanged. An exception stops the loop and goes to the caller; entries
		// applied before it remain until the caller clears them, as readSession(List) does.
		if (attributesArray == null || attributesArray.isEmpty()) {
			return;
		}
		
		try {
			int removalAttributeCount = 0;
			int addedAttributeCount = 0;
			
			synchronized (attributes) {
				for (ByteArray byteArray : attributesArray) {
	
					SessionByteArrayInputStream sbi = new SessionByteArrayInputStream(
							byteArray.getArray(), 0,byteArray.getLength());
					DataInputStream dataInputStream = new DataInputStream(sbi);
					// skip attribute length.
					dataInputStream.readInt();
	
					Deserializer deserializer = new Deserializer(sbi);
	
					// attribute name
					String attributeName = (String) deserializer
							.readObject();
	
					// attribute remove flag.
					boolean removed = deserializer.readBoolean();
					
					
					if (removed) {
						ByteArray before = attributes.remove(attributeName);
						// Removing a name that is absent gives a delta of 0.
						removalAttributeCount = before == null? 0 : before.getLength();
						addedAttributeCount = 0;
					} else {
						ByteArray before = attributes.put(attributeName, byteArray);
						removalAttributeCount = before == null? 0 : before.getLength();
						// Replacing a 20-byte entry with a 30-byte one changes the total by +10.
						addedAttributeCount = byteArray.getLength();
					}
					
					updateSerializeCount(addedAttributeCount - removalAttributeCount);
					
				}
			}
		} catch (Exception exception) {
			throw exception;
		}
	}


	/**
	 * Idle seconds are truncated. A non-positive interval never times out. For example, with an
	 * interval of 1800, an idle time of 1800.5 s gives 1800 >= 1800, so the session is invalid.
	 */
	public boolean validate() {
		if (expired) {
			return false;
		}
		int maxInactiveInterval = getMaxInactiveInterval();
		if (maxInactiveInterval > 0) {
			long intervalInSec = (System.currentTimeMillis() - getLastAccessedTime()) / 1000;
			int thisInterval = SafeCastingUtil.casting2Int(intervalInSec);
			if (thisInterval >= maxInactiveInterval) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same check as validate(), but uses the caller's interval instead of the field.
	 */
	public boolean validate(int intervalSec) {
		if (isExpired()) {
			return false;
		}
		
		if (intervalSec > 0) {
			long intervalInSec = (System.currentTimeMillis() - getLastAccessedTime()) / 1000;
			int thisInterval = SafeCastingUtil.casting2Int(intervalInSec);
			if (thisInterval >= intervalSec) {
				return false;
			}
		}
		
		return true;
	}
	
	public void initialize(String internalId) {
		this.internalId = internalId;
	}
	
	/** Initialize session with specified parameters. */
	public void initialize(long creationTime, long lastAccessedTime, long thisAccessedTime, int maxInactiveInterval) {
		this.creationTime = creationTime;
		this.lastAccessedTime = lastAccessedTime;
		this.thisAccessedTime = thisAccessedTime;
		this.maxInactiveInterval = maxInactiveInterval;
	}
	
	/**
	 * Idempotent: attributes are cleared only on the first call.
	 */
	public void destroy() {
		if (expired) {
			return;
		}
		attributes.clear();
		expired = true;
	}
	
	/**
	 * Expired or empty sessions are never passivated, and a negative passivationTo disables the
	 * check. Idle time must strictly exceed passivationTo, in the units of currentTime.
	 */
	public boolean checkPassivation(long currentTime, long passivationTo) {
		if (expired) {
			return false;
		}
		
		if (attributes.size() <= 0) {
			return false;
		}
		
		if (passivationTo >= 0) {
			long thisInterval = currentTime - getLastAccessedTime();
			if (thisInterval > passivationTo) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * This is called to write session.
	 * 
	 * @param byteArrayList
	 *            ByteArray List.
	 * @throws Exception
	 *             if error occurs during writing session
	 */
	public int writeSession(List<ByteArray> byteArrayList) throws Exception {
		int totalSerializeSize = 0;
		
		totalSerializeSize += writeSessionHeader(byteArrayList);
		totalSerializeSize += writeSessionAttribute(byteArrayList);
		
		return totalSerializeSize;
	}

	/**
	 * Mutates the given list, as readSession(List) does.
	 */
	public static MemoryReplicateSession getMemoryReplicateSession(List<ByteArray> serializedSessionList) throws Exception {
		MemoryReplicateSession session = new MemoryReplicateSession();
		session.readSession(serializedSessionList);

		return session;
	}
	
	/**
	 * Reads only the id from element 0 and leaves the list unchanged.
	 */
	public static String readUpdateSessionId(List<ByteArray> serializedSessionList) throws Exception {
		ByteArray headerByteArray = serializedSessionList.get(0);
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(headerByteArray.getArray());
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		int sessionIdCount = dataInputStream.readInt();
		byte[] sessionIdBytes = readBytes(dataInputStream, sessionIdCount);
		
		return new String(sessionIdBytes);
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length is not allocated up front.
	 * A negative length throws, a short stream gives EOFException, and 0 yields an empty array.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid length: " + length);
		}
		byte[] buffer = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
