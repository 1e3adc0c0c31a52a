package jeus.util.message;

/**
 * Stand-in for the host server's base class of message catalogs; catalogs only extend it.
 */
public abstract class JeusMessage {
    protected JeusMessage() {
    }
}
