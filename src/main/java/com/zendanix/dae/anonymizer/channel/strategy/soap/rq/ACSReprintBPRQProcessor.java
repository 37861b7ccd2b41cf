/*
 * Anonymizes one passenger field of a reprint request. The request text is streamed through
 * XmlMessageProcessor, and the inner Anonymizer callback sees each field path and value. Values at
 * the single mapped path are replaced with the output of TextAnonymizer, and all other values pass
 * through as they are. The rewritten bytes then replace the content held by the request
 * aggregator.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PdsMapping;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlFieldPath;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
@Slf4j
public class ACSReprintBPRQProcessor extends AbstractRequestProcessor {

    private final TextAnonymizer textAnonymizer;

    public ACSReprintBPRQProcessor(TextAnonymizer textAnonymizer) {
        this.textAnonymizer = textAnonymizer;
    }

    @Override
    public void doProcessContent(SharedContextReference sharedContextReference, String content) {
        var result = new ByteArrayOutputStream();
        var messageProcessor = new XmlMessageProcessor();

        // The content is turned into bytes with the platform default charset. The callback is a
        // new inner instance, so it reads this bean's mapping and anonymizer.
        messageProcessor.process(new ByteArrayInputStream(content.getBytes()), result, new Anonymizer());
        sharedContextReference.get().getRequestAggregator().replaceContent(result.toByteArray());
    }

    private class Anonymizer implements AnonymizingFunctions {

        @Override
        public Object replace(XmlFieldPath fp, String value) {
            // The mapping lookup is always made with the lowercased path.
            var path = fp.toString().toLowerCase();
            if (PDS_MAPPING.isMappingPresent(path)) {
                return textAnonymizer.anonymize(value);
            }
            else {
                return value;
            }
        }
    }

    private final PdsMapping PDS_MAPPING = PdsMapping.builder()
        .of("ACS_ReprintBPRQ.PassengerInfo.LastName", "LastName")
        .keyAsBody()
        .create();
}
