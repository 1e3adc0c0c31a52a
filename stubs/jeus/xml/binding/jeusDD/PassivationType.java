package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's passivation descriptor element (file passivation of sessions),
 * with its schema defaults.
 */
public class PassivationType {
    private String filePath;
    private int singleFolderFileLimit = 1000;
    private PassivationTriggerType trigger;
    private float ratio = 0.7f;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getSingleFolderFileLimit() {
        return singleFolderFileLimit;
    }

    public PassivationTriggerType getTrigger() {
        return trigger;
    }

    public void setTrigger(PassivationTriggerType trigger) {
        this.trigger = trigger;
    }

    public float getRatio() {
        return ratio;
    }
}
