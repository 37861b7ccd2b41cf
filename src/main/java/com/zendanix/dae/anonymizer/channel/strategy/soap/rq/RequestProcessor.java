/*
 * Contract for handlers that process raw request content against the shared per-request context.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

public interface RequestProcessor {
    void processContent(SharedContextReference sharedContextReference,
                        String content);
}
