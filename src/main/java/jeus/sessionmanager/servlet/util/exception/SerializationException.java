package jeus.sessionmanager.servlet.util.exception;

/**
 * A session attribute could not be serialized.
 */
public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }
}
