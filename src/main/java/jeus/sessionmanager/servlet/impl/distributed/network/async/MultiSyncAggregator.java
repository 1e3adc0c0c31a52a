/*
 * Gathers replies from a fixed number of requests into a caller-supplied collection; each add
 * counts the latch down, so callers wait with a timeout, then check replyMissed.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.async;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MultiSyncAggregator<T> {

    private Collection<T> aggregated;
    private CountDownLatch latch;

    public MultiSyncAggregator(int totalRequest, Collection<T> aggregated) {

        this.aggregated = aggregated;
        this.latch = new CountDownLatch(totalRequest);
    }

    public Collection<T> getAggregated() {

        return aggregated;
    }

    public boolean replyMissed() {

        return latch.getCount() > 0;
    }

    public void add(T t) {

        // A null reply still counts down but adds nothing.
        if (t != null) {
            aggregated.add(t);
        }

        latch.countDown();
    }

    public void waitReply(long waitTime) {

        try {
            // Returns on timeout or interruption alike.
            latch.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // do not care
        }
    }
}
