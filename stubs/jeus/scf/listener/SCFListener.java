package jeus.scf.listener;

/**
 * Stands in for the host server's common supertype of the listeners a membership group accepts.
 */
public interface SCFListener {
}
