/*
 * Producers block in push while 1000 records wait, until the consumer's getWork takes the whole
 * batch at once and wakes them. Every method is synchronized on the queue object, so size checks,
 * the list swap and the waits share one monitor.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The bounded queue between whatever receives records and the writer's run loop, shared by their
 * threads.
 */
public class DataRecordQueue {

    /**
     * Waits while the queue already holds maxQueueSize records.
     */
    public synchronized void push(DataRecord dr) throws InterruptedException {
        // A while, not an if: notifyAll wakes every waiting pusher, and each must check again,
        // since others may have refilled the new list first.
        while(queue.size() >= maxQueueSize) {
            wait();
        }
        queue.add(dr);
    }

    public synchronized int getSize() {
        return queue.size();
    }

    /**
     * Takes out all the records queued so far, in arrival order.
     */
    public synchronized List<DataRecord> getWork() {
        // Swapping in a fresh list hands out the old one without copying, so later pushes never
        // touch what the caller got; an empty queue gives an empty list, never null.
        List<DataRecord> out = queue;
        queue = new ArrayList<DataRecord>();
        notifyAll();
        return out;
    }

    public final int maxQueueSize = 1000;

    private List<DataRecord> queue = new ArrayList<DataRecord>();
}
