/*
 * Restores original passenger values in the aggregated kiosk response body and then folds pending
 * passenger details from the session into the PNR personal data record. The record is looked up
 * from the content and handed to the element deanonymizer, which rewrites the body. When a token
 * can be detected in the processing context, frequent flier and document values stored under that
 * token in the session state repository are added to the record. Each update is persisted through
 * the personal data retriever, and the session keys it used are then deleted.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk;

import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.KioskElementDeanonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup.PnrPersonalDataFinder;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.utils.TokenUtils;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.DataField;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;
import com.zendanix.dae.anonymizer.model.Gender;
import com.zendanix.dae.anonymizer.pds.SessionStateRepository;
import com.zendanix.dae.anonymizer.util.Metrics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class KioskResponseStrategy extends AbstractAggregatingResponseStrategy {

    /**
     * The eight fields that must all be present in the session before any document data is
     * written; each field's getValue() serves both as the session key and as the stored field
     * name.
     */
    private static final List<DocumentDataField> DOCUMENT_FIELDS = Arrays.asList(
        DocumentDataField.LASTNAME,
        DocumentDataField.FIRSTNAME,
        DocumentDataField.NATIONALITY,
        DocumentDataField.NUMBER,
        DocumentDataField.COUNTRY_OF_ISSUE,
        DocumentDataField.DATE_OF_BIRTH,
        DocumentDataField.GENDER,
        DocumentDataField.EXPIRATION_DATE
    );
    /**
     * Splits a stored session value into its plain part (index 0) and its anonymized part (index
     * 1).
     */
    private static final Pattern SPLIT_BY_SEPARATOR = Pattern.compile(";");

    private final PnrPersonalDataFinder pnrPersonalDataFinder;
    private final KioskElementDeanonymizer elementDeanonymizer;
    private final PersonalDataRetriever2 personalDataRetriever;
    private final SessionStateRepository sessionStateRepository;

    public KioskResponseStrategy(final Metrics metrics,
                                 final BeanFactory beanFactory,
                                 final PnrPersonalDataFinder pnrPersonalDataFinder,
                                 final KioskElementDeanonymizer elementDeanonymizer,
                                 final PersonalDataRetriever2 personalDataRetriever,
                                 final SessionStateRepository sessionStateRepository) {
        super(metrics, beanFactory);
        this.pnrPersonalDataFinder = pnrPersonalDataFinder;
        this.elementDeanonymizer = elementDeanonymizer;
        this.personalDataRetriever = personalDataRetriever;
        this.sessionStateRepository = sessionStateRepository;
    }

    @Override
    protected void processContent(final Object ignored, final SharedContextReference sharedContextReference) {
        String content = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        Optional<String> deanonymizedContent = processContent(content, sharedContextReference.get());
        deanonymizedContent.ifPresent(newContent -> sharedContextReference.get().getResponseAggregator().replaceContent(newContent));
    }

    private Optional<String> processContent(final String content, final ProcessingContext pctx) {
        // The record is found once, so the deanonymizer and the later updates share the same
        // instance; updates made after map() change the record but not the content that was
        // already rewritten.
        PnrPersonalDataNew pnrPersonalData = pnrPersonalDataFinder.find(content, pctx);
        String deanonymizedContent = elementDeanonymizer.map(content, pnrPersonalData, pctx);

        // Session-driven updates run only when a token is found; frequent flier data is applied
        // first, then document data, and each is persisted on its own.
        TokenUtils.detectToken(pctx).ifPresent(token -> {
            addFrequentFlyer(token, pnrPersonalData);
            updateDocumentData(token, pnrPersonalData);
        });
        return Optional.of(deanonymizedContent);
    }

    /**
     * Needs both "ffPassengerId" and "loyaltyNumber"; if either is missing nothing changes and
     * neither key is deleted, so a value stored earlier stays in the session.
     */
    private void addFrequentFlyer(final String token, final PnrPersonalDataNew pnrPersonalData) {
        Optional<String> passengerId = sessionStateRepository.get(token, "ffPassengerId");
        Optional<String> ffNumber = sessionStateRepository.get(token, "loyaltyNumber");
        if (passengerId.isPresent() && ffNumber.isPresent()) {
            // Only the first entry whose passenger name number equals the session value receives
            // the number.
            Optional<PassengerAdditional> passengerAdditional =
                pnrPersonalData.getPassengersAdditional().stream()
                    .filter(pa -> pa.getPassengerNameNumber().equals(passengerId.get()))
                    .findFirst();
            if (passengerAdditional.isPresent()) {
                passengerAdditional.get().setFrequentFlierNumber(ffNumber.get());
            } else {
                // With no matching entry, a new one is appended for segment "ALL";
                // getPassengersAdditional() must therefore return a mutable list.
                pnrPersonalData.getPassengersAdditional().add(
                    PassengerAdditional.builder()
                        .segmentIdentifier("ALL")
                        .passengerNameNumber(passengerId.get())
                        .frequentFlierNumber(ffNumber.get())
                        .build());
            }
            // The record is persisted before the keys are deleted, so if putData throws, the
            // session values remain.
            personalDataRetriever.putData(pnrPersonalData);
            sessionStateRepository.delete(token, "ffPassengerId");
            sessionStateRepository.delete(token, "loyaltyNumber");
        }
    }

    /**
     * All or nothing: data is written only if all eight fields are in the session and the
     * anonymized part of the last name matches an entry already in the record; otherwise the
     * record is left untouched and the session keys are kept.
     */
    private void updateDocumentData(final String token, final PnrPersonalDataNew pnrPersonalData) {
        Map<DataField, Optional<String>> dataMap = prepareDataMap(token);
        if (isAllDocumentData(dataMap)) {
            dataMap.get(DocumentDataField.LASTNAME)
                .flatMap(lastname -> getPassengerNameNumber(pnrPersonalData, lastname))
                .ifPresent(passengerNameNumber -> {
                    addDocumentDataToPnr(pnrPersonalData, dataMap, passengerNameNumber);
                    personalDataRetriever.putData(pnrPersonalData);
                    // The map always holds one key per field, so this deletes all eight session
                    // keys, including any that are not used.
                    dataMap.keySet().stream()
                        .map(DataField::getValue)
                        .forEach(key -> sessionStateRepository.delete(token, key));
                });
        }
    }

    /**
     * Every new entry takes the same number from getNextSequentialOther(), so the eight fields
     * written here share one sequential number.
     */
    private void addDocumentDataToPnr(PnrPersonalDataNew pnrPersonalData, Map<DataField, Optional<String>> dataMap, String passengerNameNumber) {
        int sequenceNumber = pnrPersonalData.getNextSequentialOther();
        dataMap.entrySet().forEach(entry -> entry.getValue().ifPresent(e -> {
            // Stored value is "<data>;<anonymized data>"; gender values are converted to their abbreviation
            String[] data = SPLIT_BY_SEPARATOR.splitAsStream(e)
                .map(d -> Gender.detect(d).map(Gender::getAbbreviation).orElse(d))
                .toArray(String[]::new);
            // Both split parts go through Gender.detect, so either part that is recognized as a
            // gender is stored as its abbreviation. Other parts keep their text. Each stored value
            // must contain ';' because data[1] is read, and a value without it throws
            // ArrayIndexOutOfBoundsException.
            AnonymizedData ad = AnonymizedData.builder()
                .segmentIdentifier("ALL")
                .passengerNameNumber(passengerNameNumber)
                .sequentialNumber(sequenceNumber)
                .fieldName(entry.getKey().getValue())
                .data(data[0]).dataAnonymized(data[1])
                .build();
            pnrPersonalData.getAnonymizedData().add(ad);
        }));
    }

    /**
     * A field with no session value maps to an empty Optional; Collectors.toMap throws on null
     * values, so sessionStateRepository.get must never return null.
     */
    private Map<DataField, Optional<String>> prepareDataMap(final String token) {
        return DOCUMENT_FIELDS.stream()
            .collect(Collectors.toMap(
                field -> field,
                field -> sessionStateRepository.get(token, field.getValue())
            ));
    }

    /**
     * The map always has eight entries, so this is true only when each of the eight values is
     * present.
     */
    private boolean isAllDocumentData(final Map<DataField, Optional<String>> map) {
        return map.entrySet().stream()
            .allMatch(data -> data.getValue().isPresent());
    }

    /**
     * From a stored value such as "SMITH;XKQZ", this takes "XKQZ" and returns the passenger of the
     * first anonymized entry, in any field, whose anonymized value equals it exactly; the
     * comparison is case-sensitive.
     */
    private Optional<String> getPassengerNameNumber(final PnrPersonalDataNew pnrPersonalData, final String lastNameData) {
        String lastNameToken = SPLIT_BY_SEPARATOR.split(lastNameData)[1];
        return pnrPersonalData.getAnonymizedData().stream()
            .filter(ad -> ad.getDataAnonymized().equals(lastNameToken))
            .map(AnonymizedData::getPassengerNameNumber)
            .findFirst();
    }
}
