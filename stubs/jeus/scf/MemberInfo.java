package jeus.scf;

import jeus.net.SocketID;

/**
 * Stands in for the host server's description of one group member: its name, the address its
 * session transport listens on, and its location (the machine label used to spread backups).
 */
public class MemberInfo {
    private final String name;
    private final SocketID address;
    private final String location;

    public MemberInfo(String name, SocketID address, String location) {
        this.name = name;
        this.address = address;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public SocketID getAddress() {
        return address;
    }

    public String getPhysicalInformation() {
        return location;
    }
}
