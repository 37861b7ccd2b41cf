package com.zendanix.dae.anonymizer.channel.strategy;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The same instance of {@link SharedContextReference} is used across request processors, response processors and
 * anonymizers(s) working on a single channel (virtual connection). Only single thread is updating the instance at a time.
 */
@SuppressWarnings("squid:S110")
public class SharedContextReference extends AtomicReference<ProcessingContext> {

    /**
     * One instance is shared by all processors of a channel.
     */
    public SharedContextReference(ProcessingContext initialValue) {
        super(initialValue);
    }

    /**
     * Leaves the value null, so get() returns null until a context is set.
     */
    public SharedContextReference() {
    }
}
