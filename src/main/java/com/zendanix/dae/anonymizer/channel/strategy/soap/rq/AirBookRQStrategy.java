/*
 * Collects the flight segments of a booking request without changing its text. Personal data
 * fetched with the security token seeds a SegmentHandler, and the XML is streamed through it into
 * a discarded buffer. The segments it gathers are stored in the shared context as the
 * "PnrPersonalData" attribute. The context is then rebuilt with AirBookRSStrategy as its response
 * strategy class.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rs.AirBookRSStrategy;
import com.zendanix.dae.anonymizer.mapper.pds.PdsMapping;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Scope("prototype")
@Component
public class AirBookRQStrategy extends AbstractRequestProcessor {

    private static final PdsMapping PDS_MAPPING = PdsMapping.builder()
            .of(
                    "UpdateReservationRQ.ReservationUpdateList.ReservationUpdateItem.AncillaryServicesUpdate.NameAssociationList.NameAssociationTag.LastName",
                    "LastName",
                    "UpdateReservationRQ.ReservationUpdateList.ReservationUpdateItem.AncillaryServicesUpdate.NameAssociationList.NameAssociationTag.FirstName",
                    "FirstName"
            ).keyAsBody().create();

    private static final String LOCATOR_PATH = "UpdateReservationRQ.ReservationUpdateList.Locator";

    private final PersonalDataRetriever2 dataRetrieverService;


    public AirBookRQStrategy(PersonalDataRetriever2 dataRetrieverService) {
        this.dataRetrieverService = dataRetrieverService;
    }

    @Override
    public void doProcessContent(SharedContextReference sharedContextReference,
                               String content) {
        // The token is read straight from the attribute map and is the only key used for the data
        // lookup.
        var securityToken = (String) sharedContextReference.get().getAttributes().get("securityToken");

        var segmentProcessor = new XmlMessageProcessor();
        var segmentHandler = new SegmentHandler(dataRetrieverService.getData(securityToken));
        // The output stream is thrown away, so the request aggregator keeps the original content
        // and this pass runs only for the handler's side effects.
        segmentProcessor.process(new ByteArrayInputStream(content.getBytes()), new ByteArrayOutputStream(),
                segmentHandler);

        // The token is also passed as the locator argument of the new personal-data record.
        sharedContextReference.get().setAttribute("PnrPersonalData", segmentHandler.getData(securityToken));
        sharedContextReference.set(sharedContextReference.get()
                .toBuilder()
                .responseStrategyClass(AirBookRSStrategy.class)
                .build());
    }

}
