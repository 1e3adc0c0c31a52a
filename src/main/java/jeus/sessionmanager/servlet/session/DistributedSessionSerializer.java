package jeus.sessionmanager.servlet.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.servlet.impl.distributed.session.SessionAttributeWrapper;
import jeus.sessionmanager.servlet.util.exception.SerializationException;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.Deserializer;
import jeus.util.stream.DebuggingObjectOutputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * Reads and writes session attribute records in the form MemoryReplicateSession keeps: a 4-byte
 * record length that counts itself, then an object stream holding the name, the removed flag and,
 * unless removed, the value. The attribute maps hold SessionAttributeWrapper values.
 */
public class DistributedSessionSerializer {

    /**
     * Reads one record and applies it to the map: a removal removes the name, anything else puts
     * a wrapper of the value.
     */
    public void deserialize(DataInputStream in, Map<String, Object> attributes) throws Exception {
        int recordLength = in.readInt();
        Deserializer deserializer = new Deserializer(in);
        String name = (String) deserializer.readObject();
        boolean removed = deserializer.readBoolean();
        if (removed) {
            attributes.remove(name);
        } else {
            attributes.put(name, new SessionAttributeWrapper(name, deserializer.readObject(), recordLength));
        }
    }

    /**
     * Writes every attribute: first a count element, then one record per attribute.
     *
     * @return the bytes written, count element included
     */
    public int serializeAttributeWrapperMap(List<ByteArray> bytesList, Map<String, Object> attributes) throws Exception {
        synchronized (attributes) {
            bytesList.add(new ByteArray(ByteUtil.convertToByte(attributes.size())));
            int total = 4;
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                SessionAttributeWrapper wrapper = (SessionAttributeWrapper) entry.getValue();
                Object value = wrapper.getValue();
                if (!(value instanceof Serializable)) {
                    throw new SerializationException("The value of attribute " + entry.getKey() + " is not serializable: " + value);
                }
                SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeInt(0);
                DebuggingObjectOutputStream oos = new DebuggingObjectOutputStream(dataOutputStream);
                oos.writeObject(entry.getKey());
                oos.writeBoolean(false);
                oos.writeObject(value);
                oos.flush();
                int recordLength = out.getCount();
                out.writeInt(0, recordLength);
                bytesList.add(new ByteArray(out.getByteArray(), 0, recordLength));
                wrapper.setAttributeSize(recordLength);
                total += recordLength;
            }
            return total;
        }
    }
}
