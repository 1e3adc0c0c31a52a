package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's message registry. A catalog class registers its entries with
 * init: every non-final public static int field NAME gets a process-unique id (from one counter
 * starting at 1) together with its sibling constant NAME_MSG (a MessageFormat pattern) and the
 * catalog's moduleName. The NAME_LEVEL constants are not registered: loggers are always given the
 * level by their callers.
 */
public final class ErrorMsgManager {
    private static final Map<Integer, Entry> entries = new ConcurrentHashMap<Integer, Entry>();
    private static int nextId = 1;

    private ErrorMsgManager() {
    }

    /**
     * One registered message.
     */
    private static final class Entry {
        final String moduleName;
        final String name;
        final String pattern;

        Entry(String moduleName, String name, String pattern) {
            this.moduleName = moduleName;
            this.name = name;
            this.pattern = pattern;
        }
    }

    /**
     * Allocates an id for every non-final public static int field of the catalog, writes it into
     * the field and registers the field's pattern under it.
     */
    public static synchronized void init(Class<?> catalog) {
        String moduleName = (String) readStatic(catalog, "moduleName");
        if (moduleName == null) {
            moduleName = catalog.getSimpleName();
        }
        for (Field field : catalog.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() != int.class || !Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)
                    || Modifier.isFinal(modifiers)) {
                continue;
            }
            String name = field.getName();
            Object pattern = readStatic(catalog, name + "_MSG");
            int id = nextId++;
            // A single quote starts a quoted section in MessageFormat; doubling it keeps it literal.
            String escaped = pattern instanceof String ? ((String) pattern).replace("'", "''") : name;
            entries.put(id, new Entry(moduleName, name, escaped));
            try {
                field.setInt(null, id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot set message id " + catalog.getName() + "." + name, e);
            }
        }
    }

    private static Object readStatic(Class<?> catalog, String name) {
        try {
            Field field = catalog.getDeclaredField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                return null;
            }
            return field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static String getLocalizedString(int id) {
        return getLocalizedString(id, (Object[]) null);
    }

    public static String getLocalizedString(int id, Object arg) {
        return getLocalizedString(id, new Object[] { arg });
    }

    /**
     * Formats the registered pattern with the arguments. Never throws: an unknown id or a failing
     * format yields the id or the raw pattern followed by the arguments.
     */
    public static String getLocalizedString(int id, Object[] args) {
        Entry entry = entries.get(id);
        String pattern = entry == null ? "[msg " + id + "]" : entry.pattern;
        if (entry != null) {
            try {
                return MessageFormat.format(pattern, args);
            } catch (RuntimeException e) {
                // fall through to the raw pattern
            }
        }
        if (args == null) {
            return pattern;
        }
        try {
            return pattern + " " + Arrays.toString(args);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    /**
     * A tag naming the message in log lines, moduleName and field name, e.g.
     * "D_SESSION-SessionManagerProperty_1001"; "msg-" and the id for an unknown id.
     */
    public static String getTag(int id) {
        Entry entry = entries.get(id);
        return entry == null ? "msg-" + id : entry.moduleName + "-" + entry.name;
    }
}
