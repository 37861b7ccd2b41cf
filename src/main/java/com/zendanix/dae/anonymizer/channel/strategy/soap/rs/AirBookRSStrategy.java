/*
 * Inspects an air booking response, without changing it, to learn whether the booking succeeded
 * and whether its flight segments are domestic. XmlMessageProcessor walks the body and reports
 * element values and attributes to the inner handler. The handler records a success flag and the
 * set of segment airports, and the domestic check is left to the resolver. On success, the
 * personal data kept in the context is stored and the traffic type is recorded against the
 * request's security token.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rs;

import com.zendanix.dae.anonymizer.channel.service.RuDomesticTrafficResolver;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlFieldPath;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;
import com.zendanix.dae.anonymizer.util.Metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.xml.sax.Attributes;

@Scope("prototype")
@Component
@Slf4j
public class AirBookRSStrategy extends AbstractSoapRSStrategy {

    private final RuDomesticTrafficResolver ruDomesticTrafficResolver;

    public AirBookRSStrategy(Metrics metrics, BeanFactory beanFactory, PersonalDataRetriever2 dataRetrieverService,
                             PersonalDataTransliterator personalDataTransliterator, RuDomesticTrafficResolver ruDomesticTrafficResolver) {
        super(metrics, beanFactory, dataRetrieverService, personalDataTransliterator);
        this.ruDomesticTrafficResolver = ruDomesticTrafficResolver;
    }

    @Override
    protected void preProcess(String content, SharedContextReference contextReference) {
    }

    @Override
    protected void doProcessContent(SharedContextReference sharedContextReference) {
        String content = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        String securityToken = (String) sharedContextReference.get().getAttributes().get("securityToken");
        XmlMessageProcessor trafficTypeProcessor = new XmlMessageProcessor();
        ResponseHandler handler = new ResponseHandler();
        // Output goes to a throwaway stream; this pass exists only to feed the handler.
        trafficTypeProcessor.process(new ByteArrayInputStream(content.getBytes()), new ByteArrayOutputStream(), handler);
        String message = "|chid:{}|rid:{}|message: Determined traffic type: {}";
        log.info(message, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(),  "DOMESTIC: " + handler.isDomestic() );
        // Nothing is stored when no Success element was seen, so failed bookings leave both the
        // data and the traffic type untouched.
        if (handler.success) {
            dataRetrieverService.putData((PnrPersonalDataNew) (sharedContextReference.get().getAttribute("PnrPersonalData")));
            dataRetrieverService.updateTrafficType(securityToken, handler.isDomestic());
        }
    }

    // Collects the success flag and the segment airports from the response
    private final class ResponseHandler implements AnonymizingFunctions {

        final static String SUCCESS_PATH = "Envelope.Body.OTA_AirBookRS.ApplicationResults.Success";

        final Set<String> airports = new HashSet<>();

        boolean success = false;

        @Override
        public Object replace(XmlFieldPath fp, String value) {
            // Any value at the Success path sets the flag, whatever that value is.
            if (fp.getPath().equalsIgnoreCase(SUCCESS_PATH)) {
                success = true;
            }
            return value;
        }

        public Attributes replaceAttributes(XmlFieldPath fp, Attributes attr) {
            String path = fp.toString().toLowerCase();
            // Takes the value of the first attribute as the airport code; repeats across segments
            // collapse in the set, e.g. segments MOW-LED and LED-MOW yield {MOW, LED}.
            if (isSegmentAirport(path) && attr.getLength() > 0) {
                airports.add(attr.getValue(0));
            }
            return attr;
        }

        public boolean isDomestic() {
            return ruDomesticTrafficResolver.isDomesticFlight(airports);
        }

        private boolean isSegmentAirport(String path) {
            return "Envelope.Body.OTA_AirBookRS.OriginDestinationOption.FlightSegment.OriginLocation".equalsIgnoreCase(path) ||
                    "Envelope.Body.OTA_AirBookRS.OriginDestinationOption.FlightSegment.DestinationLocation".equalsIgnoreCase(path);
        }
    }
}
