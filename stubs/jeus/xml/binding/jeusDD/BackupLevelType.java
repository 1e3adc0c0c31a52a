package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's backup-level descriptor values: which session accesses trigger a
 * backup.
 */
public enum BackupLevelType {
    SET("set"),
    GET("get"),
    ALL("all"),
    ACCESS("access");

    private final String value;

    BackupLevelType(String value) {
        this.value = value;
    }

    /**
     * The value as written in the descriptor.
     */
    public String value() {
        return value;
    }
}
