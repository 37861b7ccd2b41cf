/*
 * Replaces passenger last names in a passenger-data request with their anonymized forms.
 * RequestPreprocessor first stores the PNR locator found in the request as the "locator"
 * attribute. That locator then selects the personal data, and RequestPdMapper rewrites the
 * aggregator content. Without a locator the request is logged and passed through unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PdsMapping;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
@Slf4j
public class GetPassengerDataRQProcessor extends AbstractRequestProcessor {

    private final PersonalDataRetriever2 dataRetrieverService;

    private final RequestPdMapper pdMapper;
    private final RequestPreprocessor requestPreprocessor;

    public GetPassengerDataRQProcessor(
            PersonalDataRetriever2 dataRetrieverService,
            RequestPreprocessor requestPreprocessor) {
        this.requestPreprocessor = requestPreprocessor;
        // The mapper is built from the static mapping, which is already initialized when the
        // constructor runs.
        this.pdMapper = new RequestPdMapper(PDS_MAPPING);
        this.dataRetrieverService = dataRetrieverService;
    }

    @Override
    public void doProcessContent(SharedContextReference sharedContextReference, String content) {

        // Both paths are checked on every field. If the request holds several locators, each match
        // overwrites the attribute, so the last one in document order is used.
        requestPreprocessor.preprocessIdentifier(sharedContextReference, content, "locator",
                List.of("GetPassengerDataRQ.ItineraryAndPassengerInfo.PassengerList.Passenger.PNRLocator",
                        "GetPassengerDataRQ.PNRLocator"));

        var locator = getLocator(sharedContextReference);
        if (null == locator) {
            var errorMessage =
                    "|chid:{}|rid:{}|message: Cannot find PNR locator in GetPassengerDataRQ. Passing through.";
            log.warn(errorMessage, sharedContextReference.get().getChannelUuid(),
                    sharedContextReference.get().getRequestId());
        }
        else {
            var data = dataRetrieverService.getData(locator);
            pdMapper.anonymize(sharedContextReference, content, data);
        }
    }

    private static final PdsMapping PDS_MAPPING = PdsMapping.builder()
            .of("GetPassengerDataRQ.ItineraryAndPassengerInfo.PassengerList.Passenger.LastName", "LastName")
            .keyAsBody().create();
}
