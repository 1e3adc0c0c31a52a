package jeus.util.logging;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;
import jeus.util.server.JeusEnvironment;

/**
 * Stand-in for the host server's logger: a wrapper around a java.util.logging.Logger that logs
 * registered catalog messages by id. Each line starts with the current server name in brackets and
 * the message's module and name, then the catalog pattern formatted with the arguments; it is
 * logged at the level the caller passes, with any Throwable attached to the record. Handlers and
 * levels are those of the underlying loggers (configure the parent logger "jeus").
 */
public class JeusLogger {
    private static final StackWalker stackWalker = StackWalker.getInstance();

    private final Logger logger;

    private JeusLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * A logger over java.util.logging.Logger.getLogger(name); use names below "jeus", e.g.
     * "jeus.sessionmanager".
     */
    public static JeusLogger getLogger(String name) {
        return new JeusLogger(Logger.getLogger(name));
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void log(Level level, int id) {
        logMessage(level, id, null, null);
    }

    public void log(Level level, int id, Object arg) {
        logMessage(level, id, new Object[] { arg }, null);
    }

    public void log(Level level, int id, Object[] args) {
        logMessage(level, id, args, null);
    }

    public void log(Level level, int id, Throwable thrown) {
        logMessage(level, id, null, thrown);
    }

    public void log(Level level, int id, Object arg0, Object arg1) {
        logMessage(level, id, new Object[] { arg0, arg1 }, null);
    }

    public void log(Level level, int id, Object arg, Throwable thrown) {
        logMessage(level, id, new Object[] { arg }, thrown);
    }

    public void log(Level level, int id, Object[] args, Throwable thrown) {
        logMessage(level, id, args, thrown);
    }

    /**
     * Logs a plain text line at INFO.
     */
    public void log(String message) {
        logText(Level.INFO, message);
    }

    public void info(String message) {
        logText(Level.INFO, message);
    }

    private void logMessage(Level level, int id, Object[] args, Throwable thrown) {
        if (!logger.isLoggable(level)) {
            return;
        }
        String message = prefix() + "[" + ErrorMsgManager.getTag(id) + "] "
                + ErrorMsgManager.getLocalizedString(id, args);
        write(level, message, thrown);
    }

    private void logText(Level level, String message) {
        if (!logger.isLoggable(level)) {
            return;
        }
        write(level, prefix() + message, null);
    }

    private static String prefix() {
        return "[" + JeusEnvironment.getCurrentServerName() + "] ";
    }

    /**
     * Logs with the source class and method of the code that called this logger, not of this
     * wrapper.
     */
    private void write(Level level, String message, Throwable thrown) {
        Optional<StackWalker.StackFrame> caller = stackWalker.walk(frames -> frames
                .filter(frame -> !frame.getClassName().equals(JeusLogger.class.getName())).findFirst());
        String sourceClass = caller.map(StackWalker.StackFrame::getClassName).orElse(null);
        String sourceMethod = caller.map(StackWalker.StackFrame::getMethodName).orElse(null);
        logger.logp(level, sourceClass, sourceMethod, message, thrown);
    }
}
