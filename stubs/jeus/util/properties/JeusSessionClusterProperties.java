package jeus.util.properties;

import java.util.Hashtable;
import java.util.List;

import jeus.xml.binding.jeusDD.PropertyType;

/**
 * Stand-in for the host server's session-cluster property settings: the typed defaults of the
 * session-cluster keys and the conversion of descriptor property entries (strings) into the Java
 * types those keys are read with.
 */
public final class JeusSessionClusterProperties {
    private JeusSessionClusterProperties() {
    }

    /**
     * A fresh table with the default value of every session-cluster key.
     */
    public static Hashtable<String, Object> getDefaultProperties() {
        Hashtable<String, Object> defaults = new Hashtable<String, Object>();
        defaults.put("jeus.sessionmanager.cluster.failover.strategy", "none");
        defaults.put("jeus.sessionmanager.cluster.stable.waiting.sec", Integer.valueOf(0));
        defaults.put("jeus.sessionmanager.backup.redundancy", Integer.valueOf(1));
        defaults.put("jeus.sessionmanager.dumpbackup.max", Integer.valueOf(100));
        defaults.put("jeus.sessionmanager.ignore.previous.backup.list", Boolean.FALSE);
        defaults.put("jeus.sessionmanager.prevent.backup", Boolean.FALSE);
        return defaults;
    }

    /**
     * Converts each property's value to its type and puts it into target under its key; entries
     * without a key or value are skipped.
     */
    public static void applyClusterPropertySettings(Hashtable<String, Object> target, List<PropertyType> properties) {
        if (properties == null) {
            return;
        }
        for (PropertyType property : properties) {
            if (property.getKey() == null || property.getValue() == null) {
                continue;
            }
            target.put(property.getKey(), convert(property.getType(), property.getValue().trim()));
        }
    }

    /**
     * Converts value to the named type (java.lang.Integer, Long, Boolean or String, with or
     * without the package). Without a type, a whole number becomes an Integer (a Long when it
     * does not fit), true or false a Boolean, anything else stays a String.
     */
    private static Object convert(String type, String value) {
        if (type == null) {
            if (value.matches("-?\\d+")) {
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    return Long.valueOf(value);
                }
            }
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                return Boolean.valueOf(value);
            }
            return value;
        }
        String simpleName = type.trim();
        if (simpleName.startsWith("java.lang.")) {
            simpleName = simpleName.substring("java.lang.".length());
        }
        switch (simpleName) {
            case "Integer":
            case "int":
                return Integer.valueOf(value);
            case "Long":
            case "long":
                return Long.valueOf(value);
            case "Boolean":
            case "boolean":
                return Boolean.valueOf(value);
            case "String":
                return value;
            default:
                throw new IllegalArgumentException("unsupported property type " + type + " for value " + value);
        }
    }
}
