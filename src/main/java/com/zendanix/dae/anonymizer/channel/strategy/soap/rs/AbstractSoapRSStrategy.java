/*
 * Base for SOAP response strategies that work on the fully aggregated response body.
 * processContent reads the complete content, logs it before and after, and hands the real work to
 * doProcessContent, which subclasses implement against the response aggregator in the shared
 * context. Subclasses also get helpers that fetch personal data by identifier and read the
 * "locator" context attribute. The fetched data is transliterated when the request carried a
 * Transliterate header.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rs;

import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;
import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.handler.codec.http.HttpHeaders;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;

@Slf4j
public abstract class AbstractSoapRSStrategy extends AbstractAggregatingResponseStrategy {

    protected final PersonalDataRetriever2 dataRetrieverService;

    private final PersonalDataTransliterator personalDataTransliterator;

    /**
     * A separate named logger lets full message bodies be turned on at debug level apart from the
     * class logger.
     */
    private static final Logger CONTENT_LOGGER = LoggerFactory.getLogger("anonymizer.response.content");

    public AbstractSoapRSStrategy(Metrics metrics, BeanFactory beanFactory,
                                  PersonalDataRetriever2 dataRetrieverService, PersonalDataTransliterator personalDataTransliterator) {
        super(metrics, beanFactory);
        this.dataRetrieverService = dataRetrieverService;
        this.personalDataTransliterator = personalDataTransliterator;
    }

    /**
     * The guard skips string concatenation and body formatting entirely unless debug is enabled
     * for the content logger.
     */
    protected void logContent(SharedContextReference ctx, String message, String content) {
        if (CONTENT_LOGGER.isDebugEnabled()) {
            CONTENT_LOGGER.debug(message + "\n" + content);
            CONTENT_LOGGER.debug("|chid:{}|rid:{}|content: {}\n{}", ctx.get().getChannelUuid(), ctx.get().getRequestId(), message, content);
        }
    }

    /**
     * Looks up the stored data and passes it through the transliterator with the flag from
     * shouldTransliterate; the flag reflects only whether the header exists, not its value.
     */
    protected PnrPersonalDataNew getPersonalData(String dataIdentifier, SharedContextReference contextReference) {
        PnrPersonalDataNew pnrPersonalData = dataRetrieverService.getData(dataIdentifier);
        return personalDataTransliterator.transliterateForPnr(pnrPersonalData, shouldTransliterate(contextReference));
    }

    protected PnrPersonalDataNew getPnrPersonalData(String dataIdentifier, SharedContextReference contextReference) {
        PnrPersonalDataNew pnrPersonalData = dataRetrieverService.getData(dataIdentifier);
        return personalDataTransliterator.transliterateForPnr(pnrPersonalData, shouldTransliterate(contextReference));
    }

    protected String getLocator(SharedContextReference sharedContextReference) {
        return (String) sharedContextReference.get().getAttribute("locator");
    }

    private boolean shouldTransliterate(SharedContextReference contextReference) {
        HttpHeaders headers = contextReference.get().getRequestHeaders();
        // A request without any headers counts as no transliteration.
        return headers != null && headers.contains("Transliterate");
    }

    protected abstract void preProcess(String content, SharedContextReference contextReference);

    protected boolean shouldPassthrough(SharedContextReference contextReference) {
        return false;
    }

    @Override
    public void processContent(Object ignored, SharedContextReference sharedContextReference) {
        String responseContent = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        String rsType = getRSSuffixedServiceType(sharedContextReference);
        logContent(sharedContextReference, rsType + " (original)", responseContent);
        log.info("|chid:{}|rid:{}|message: Response processing started for type: {}", sharedContextReference.get().getChannelUuid(),
                sharedContextReference.get().getRequestId(), getRSSuffixedServiceType(sharedContextReference));
        doProcessContent(sharedContextReference);
        log.info("|chid:{}|rid:{}|message: Response processing started for type: {}", sharedContextReference.get().getChannelUuid(),
                sharedContextReference.get().getRequestId(), getRSSuffixedServiceType(sharedContextReference));
        // Read again after doProcessContent because subclasses may replace the aggregator's
        // content.
        String processedContent = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        logContent(sharedContextReference, rsType + " (processed)", processedContent);
    }

    /**
     * Derives the response type name by replacing the last character of requestType with "S", e.g.
     * "OTA_AirBookRQ" becomes "OTA_AirBookRS". The attribute must be a non-empty string: an empty
     * value makes substring throw, and a missing one causes a NullPointerException.
     */
    private String getRSSuffixedServiceType(SharedContextReference sharedContextReference) {
        String serviceName = getRequestType(sharedContextReference);
        return serviceName.substring(0, serviceName.length() - 1) + "S";
    }

    private String getRequestType(SharedContextReference sharedContextReference) {
        return (String) sharedContextReference.get().getAttribute("requestType");
    }

    protected abstract void doProcessContent(SharedContextReference sharedContextReference);
}
