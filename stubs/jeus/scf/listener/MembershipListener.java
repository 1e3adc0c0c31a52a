package jeus.scf.listener;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;

/**
 * Stands in for the host server's listener of membership changes in one group. The methods are
 * called on the group dispatcher thread, in order.
 */
public interface MembershipListener extends SCFListener {
    void memberJoined(Join event);

    void memberLeft(Leave event);

    void memberFailed(Fail event);
}
