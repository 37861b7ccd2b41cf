/*
 * Wraps each request handler in a fixed sequence: log the original content, log the start, run the
 * subclass hook doProcessContent, log the finish, then read back the aggregator's complete content
 * and log it as processed. A subclass's result shows up in the processed log only if it is written
 * to the request aggregator, because that is where the final step reads. The helpers read
 * per-request values from shared context attributes, where steps such as RequestPreprocessor store
 * them.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public abstract class AbstractRequestProcessor implements RequestProcessor {

    /**
     * A separate named logger, so full message dumps can be switched on at debug level without
     * changing this class's own logger.
     */
    private static final Logger CONTENT_LOGGER = LoggerFactory.getLogger("anonymizer.request.content");

    public static final String REQUEST_PROCESSING_FINISHED_SUCCESSFULLY_WITH_DATA_REPLACEMENT
            = "Request processing finished successfully with data replacement";

    public static final String REQUEST_PROCESSING_FINISHED_WITHOUT_DATA_REPLACEMENT
            = "Request processing finished without data replacement";

    public static final String REQUEST_PROCESSING_FINISHED_PREMATURELY_AS_PNR_LOCATOR_WAS_NOT_FOUND_IN_REQUEST_CONTENT
            = "Request processing finished prematurely as pnr locator was not found in request content";

    @Override
    public void processContent(SharedContextReference sharedContextReference,
                                  String content) {
        logContent(sharedContextReference, getRequestType(sharedContextReference) + " (original)", content);

        log.info("|chid:{}|rid:{}|message: Request processing started for type: {}",
                sharedContextReference.get().getChannelUuid(),
                sharedContextReference.get().getRequestId(),
                getRequestType(sharedContextReference));
        doProcessContent(sharedContextReference, content);
        log.info("|chid:{}|rid:{}|message: Request processing finished for type: {}",
                sharedContextReference.get().getChannelUuid(),
                sharedContextReference.get().getRequestId(),
                getRequestType(sharedContextReference));

        // Read after the hook, so it reflects any replaceContent call the subclass made. A
        // subclass that passes the request through leaves whatever the aggregator already held.
        var processedContent =
                sharedContextReference.get().getRequestAggregator().getCompleteContent();
        logContent(sharedContextReference, getRequestType(sharedContextReference) + " (processed)", processedContent);
    }

    protected void logContent(SharedContextReference sharedContextReference, String message, String content) {
        // The guard skips the context lookups and content formatting when debug output is off.
        if (CONTENT_LOGGER.isDebugEnabled()) {
            CONTENT_LOGGER.debug("|chid:{}|rid:{}|content: {}\n{}",
                    sharedContextReference.get().getChannelUuid(),
                    sharedContextReference.get().getRequestId(),
                    message,
                    content);
        }
    }

    private String getRequestType(SharedContextReference sharedContextReference) {
        return (String) sharedContextReference.get().getAttribute("requestType");
    }

    protected String getLocator(SharedContextReference sharedContextReference) {
        return (String) sharedContextReference.get().getAttribute("locator");
    }

    protected String getPassengerId(SharedContextReference sharedContextReference) {
        return (String) sharedContextReference.get().getAttribute("passengerID");
    }

    /**
     * Uses the same attribute key as getPassengerId but reads it as a list. Use this one when
     * preprocessIdentifiers stored the value and getPassengerId when preprocessIdentifier did,
     * otherwise the cast fails.
     */
    protected List<String> getPassengerIds(SharedContextReference sharedContextReference) {
        return (List<String>) sharedContextReference.get().getAttribute("passengerID");
    }

    public abstract void doProcessContent(SharedContextReference sharedContextReference,
                                                    String content);
}
