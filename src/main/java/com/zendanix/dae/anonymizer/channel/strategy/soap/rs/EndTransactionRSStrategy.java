/*
 * Handles the response that ends a booking transaction by relinking data stored under the session
 * to the newly issued PNR locator. The body is parsed once with a value extractor that reads the
 * BinarySecurityToken from the SOAP header and the ID attribute of EndTransactionRS.ItineraryRef;
 * the response itself is not modified. When both values are found, the retriever replaces the
 * session locator with the PNR locator, and a warning is logged if no stored record matched.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rs;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlFieldPath;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;
import com.zendanix.dae.anonymizer.util.Metrics;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.Attributes;

@Component
@Slf4j
public class EndTransactionRSStrategy extends AbstractSoapRSStrategy {

    public EndTransactionRSStrategy(Metrics metrics,
                                    BeanFactory beanFactory,
                                    PersonalDataRetriever2 dataRetrieverService, PersonalDataTransliterator personalDataTransliterator) {
        super(metrics, beanFactory, dataRetrieverService, personalDataTransliterator);
    }

    @Override
    protected void doProcessContent(SharedContextReference sharedContextReference) {
        String content = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        // The processor needs an output target, but rewritten output is not wanted here, so it is
        // discarded.
        OutputStream ignore = OutputStream.nullOutputStream();
        XmlMessageProcessor messageProcessor = new XmlMessageProcessor();
        // These holders let the static extractor hand values back to this method after parsing.
        AtomicReference<String> sessionLocator = new AtomicReference<>();
        AtomicReference<String> pnrLocator = new AtomicReference<>();
        messageProcessor.process(new ByteArrayInputStream(content.getBytes()), ignore, new ValueExtractor(sessionLocator, pnrLocator));
        // Both values are required; a response without a security token or without an ItineraryRef
        // ID skips the replacement.
        if (sessionLocator.get() == null || pnrLocator.get() == null) {
            String warnMessage = "|chid:{}|rid:{}|message: No locator found in EndTransaction content.";
            log.warn(warnMessage, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(), pnrLocator);
            return;
        }

        String message = "|chid:{}|rid:{}|message: Replacing session locator with pnr:{}";
        log.info(message, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(), pnrLocator);
        // A result below 1 means no stored data matched the session locator.
        int result = dataRetrieverService.replaceLocator(sessionLocator.get(), pnrLocator.get());
        if (result < 1) {
            String errorMessage = "|chid:{}|rid:{}|message: No data found for session locator and pnr locator {}";
            log.warn(errorMessage, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(), pnrLocator);
        }
    }

    @Override
    protected void preProcess(String content, SharedContextReference contextReference) {
    }

    // Extracts the session token and the PNR locator from the response
    private static class ValueExtractor implements AnonymizingFunctions {

        private final AtomicReference<String> sessionLocator;
        private final AtomicReference<String> pnrLocator;

        private ValueExtractor(AtomicReference<String> sessionLocator, AtomicReference<String> pnrLocator) {
            this.sessionLocator = sessionLocator;
            this.pnrLocator = pnrLocator;
        }

        @Override
        public Object replace(XmlFieldPath fp, String value) {
            if (fp.matchesPath("Envelope.Header.Security.BinarySecurityToken")) {
               // Trimmed so that whitespace around the token text does not end up in the locator.
               sessionLocator.set(value.trim());
            }
            return value;
        }

        public Attributes replaceAttributes(XmlFieldPath fp, Attributes attr) {
            if (fp.matchesBody("EndTransactionRS.ItineraryRef")) {
                // A missing ID attribute yields null from getValue, which the caller treats as not
                // found; if several ItineraryRef elements appear, the last one wins.
                pnrLocator.set(attr.getValue("ID"));
            }
            return attr;
        }
    }
}
