/*
 * Immutable event carrying the shared processing context and the throwable a queued step raised.
 */
package com.zendanix.dae.anonymizer.channel.events;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import lombok.Value;

@Value
public class ExecutionError {
    SharedContextReference processingContext;
    Throwable cause;
}
