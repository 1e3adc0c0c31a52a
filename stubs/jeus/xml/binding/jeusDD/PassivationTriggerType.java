/*
 * Plain holder of three trigger values, each starting at -1, with unchecked setters.
 */
package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's passivation-trigger descriptor element. Every trigger defaults
 * to -1, meaning off.
 */
public class PassivationTriggerType {
    private long timeout = -1;
    private int countThreshold = -1;
    private int memoryThreshold = -1;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getCountThreshold() {
        return countThreshold;
    }

    public void setCountThreshold(int countThreshold) {
        this.countThreshold = countThreshold;
    }

    public int getMemoryThreshold() {
        return memoryThreshold;
    }

    public void setMemoryThreshold(int memoryThreshold) {
        this.memoryThreshold = memoryThreshold;
    }
}
