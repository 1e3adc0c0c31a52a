/*
 * Holds the local server name and session manager name read from the distributed session manager
 * config, and the constructor throws IllegalArgumentException when either one is null. Identity
 * rests only on the server name: hashCode, toString and equals all use it. Two addresses with the
 * same server name but different manager names therefore count as equal.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import java.io.Serializable;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.util.ErrorMsgManager;

public class SCAddress implements Serializable {
    private String serverName;
    private String smName;

    public SCAddress(DistributedSessionManagerConfig distManagerConfig) {
        serverName = distManagerConfig.getServerName();
        if (serverName == null)
            throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.LocalIdInvalidByNodeName_3981));
        smName = distManagerConfig.getSessionManagerName();
        if (smName == null)
            throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.LocalIdInvalidBySessionManagerName_3982));
    }

    public String getServerName() {
        return serverName;
    }

    public String getSmName() {
        return smName;
    }

    public int hashCode() {
        return serverName.hashCode();
    }

    public String toString() {
        return serverName;
    }

    public boolean equals(Object obj) {
        // Equality needs both objects to be SCAddress instances and then compares their toString
        // values, which are the server names.
        if (obj instanceof SCAddress && (this == obj || this.toString().equals(obj.toString())))
            return true;
        return false;
    }
}
