/*
 * Accumulates totals over mask calls: summed time, calls, calls that changed the text, and calls
 * that threw. Each counter is atomic alone, but update and reset touch them one at a time, so a
 * concurrent reader may see a mix of old and new counter values.
 */
package com.zendanix.ssse.pci.internal;

import java.util.concurrent.atomic.AtomicLong;

public class LogMessageMaskerStatistics {

    private final AtomicLong totalTime = new AtomicLong();
    private final AtomicLong totalProcessed = new AtomicLong();
    private final AtomicLong totalMasked = new AtomicLong();
    private final AtomicLong totalFailed = new AtomicLong();

    protected void update(final long time, final boolean failed, final boolean masked) {
        // time is added as given; LogMessageMasker passes milliseconds.
        this.totalTime.addAndGet(time);
        this.totalProcessed.incrementAndGet();

        // Every call increments totalProcessed. A true flag adds 1 to its counter and a false one
        // adds 0.
        this.totalFailed.addAndGet(failed ? 1l : 0l);
        this.totalMasked.addAndGet(masked ? 1l : 0l);
    }

    public void reset() {
        this.totalTime.set(0l);
        this.totalProcessed.set(0l);
        this.totalMasked.set(0l);
        this.totalFailed.set(0l);
    }

    public long getTotalTime() {
        return this.totalTime.get();
    }

    public long getTotalProcessed() {
        return this.totalProcessed.get();
    }

    public long getTotalMasked() {
        return this.totalMasked.get();
    }

    public long getTotalFailed() {
        return this.totalFailed.get();
    }

    @Override
    public String toString() {
        return "{totalTime=" + this.totalTime.get() + ", totalProcessed=" + this.totalProcessed.get() + ", totalMasked=" + this.totalMasked.get() + ", totalFailed="
                + this.totalFailed.get() + '}';
    }

}
