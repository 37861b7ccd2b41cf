/*
 * Rewrites a request by swapping known personal values for anonymized ones taken from retrieved
 * personal data. Each field at a mapped path is looked up by its field name and original value,
 * and the matching entry's anonymized value is written instead. The result replaces the aggregator
 * content. With no personal data nothing is rewritten and the aggregator keeps what it held.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.soap.ReplacementLogger;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PdsMapping;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RequestPdMapper {

    private final PdsMapping pdsMapping;

    public RequestPdMapper(PdsMapping pdsMapping) {
        this.pdsMapping = pdsMapping;
    }

    public void anonymize(SharedContextReference sharedContextReference, String content, PnrPersonalDataNew data) {
        List<GeneralPersonalData> personalData = data.getPersonalData();
        if (personalData.isEmpty()) {
            var errorMessage = "|chid:{}|rid:{}|message: Request not eligible for processing. Passing through.";
            log.info(errorMessage, sharedContextReference.get().getChannelUuid(),
                    sharedContextReference.get().getRequestId());
        }
        else {
            ReplacementLogger.logPersonalData(sharedContextReference, personalData);

            var result = new ByteArrayOutputStream();
            new XmlMessageProcessor().process(new ByteArrayInputStream(content.getBytes()), result,
                    (fp, value) -> {
                        // Lowercased before the lookup, as in the other processors.
                        var path = fp.toString().toLowerCase();
                        if (pdsMapping.isMappingPresent(path)) {
                            String fieldName = pdsMapping.getMapping(path);
                            // Example: a value "Smith" at a mapped path with field name "LastName"
                            // selects the first entry whose field name is "LastName" and whose
                            // data is "Smith", and that entry's anonymized data is returned. When
                            // no entry matches both, get() throws NoSuchElementException out of
                            // the callback.
                            var valueForFieldName =
                                    personalData.stream().filter(
                                            pd -> pd.getFieldName().equals(fieldName)
                                                    && value.equals(pd.getDataHolder().getData())).findFirst().get();
                            var dataHolder = valueForFieldName.getDataHolder();
                            var anonymized = dataHolder.getDataAnonymized();
                            ReplacementLogger.logReplacement(sharedContextReference, path,
                                    fieldName, value, anonymized);
                            return anonymized;
                        }
                        else {
                            return value;
                        }
                    });
            sharedContextReference.get().getRequestAggregator().replaceContent(result.toByteArray());
        }
    }
}
