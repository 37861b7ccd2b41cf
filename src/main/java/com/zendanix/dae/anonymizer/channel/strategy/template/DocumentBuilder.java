/*
 * Builds AnonymizedData records for a passenger's travel-document fields and keeps the PNR's
 * anonymized data list and the PnrData cached in Variables in step. build collects everything into
 * one map keyed by lower-case field name. buildDocument anonymizes the document fields through
 * TextAnonymizer. buildNameMappings reuses the surname and forename values already anonymized in
 * PnrData. addDocument and updateDocument change the original personal data's list and then call
 * refreshPnrDataInVariables, so the PnrData held in Variables is rebuilt from the changed data.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class DocumentBuilder {

    /**
     * Maps the lower-case field names written into AnonymizedData to the camelCase keys under
     * which the holders maps store values; getValue falls back to the type itself when it is not
     * listed.
     */
    static final Map<String, String> KEYS = Map.of(
            "documentnumber", "documentNumber",
            "documentexpirationdate", "documentExpirationDate",
            "documentcountryofissue", "documentCountryOfIssue",
            "documentnationalitycountry", "documentNationalityCountry",
            "documentdateofbirth", "documentDateOfBirth",
            "documentgender", "documentGender",
            "lastname", "lastName",
            "firstname", "firstName",
            "documentforename", "documentForename",
            "documentsurname", "documentSurname"
    );

    /**
     * The owner name number decides whose values are anonymized and which stored names are reused,
     * while nameNumber is only copied into the records. Missing holders still produce an entry
     * from DataHolder.EMPTY. Because the map is a HashMap, the list order is not fixed, and the
     * Optional is never empty.
     */
    public Optional<List<AnonymizedData>> build(PnrData pnrData, Map<String, DataHolder> holders, TextAnonymizer anonymizer, String segmentId, String nameNumber, String ownerNameNumber, int sequentialNumber) {
        Map<String, DataHolder> mappings = new HashMap<>();
        buildDocument(holders, anonymizer, ownerNameNumber, mappings);
        buildNameMappings(holders, pnrData, ownerNameNumber, mappings);
        List<AnonymizedData> result = mappings.entrySet().stream().map(
                e -> ad(segmentId, nameNumber, ownerNameNumber, sequentialNumber, e.getKey(), e.getValue().getData(), e.getValue().getDataAnonymized())).collect(Collectors.toList());
        return Optional.of(result);
    }

    /**
     * The cached PnrData is rebuilt after the records are appended, so lookups through Variables
     * use a PnrData built from the changed list.
     */
    public void addDocument(PnrData data, List<AnonymizedData> documentData, Variables variables) {
        PnrPersonalDataNew originalData = data.getOriginalPnrPersonalData();
        originalData.getAnonymizedData().addAll(documentData);
        refreshPnrDataInVariables(variables, originalData);
    }

    public void refreshPnrDataInVariables(Variables variables, PnrPersonalDataNew originalData) {
        variables.putPnrData(originalData.getPnr(), new PnrData(originalData));
    }

    public void buildDocument(Map<String, DataHolder> holders, TextAnonymizer anonymizer, String nameNumber, Map<String, DataHolder> mappings) {
        // The pax id is the number before the first dot, e.g. "2.1" gives 2; a name number not
        // starting with digits throws NumberFormatException.
        int paxId = Integer.parseInt(nameNumber.split("\\.")[0]);
        mappings.put("documentnumber", getValue("documentnumber", holders, s -> anonymizer.anonymize(s, paxId)));
        mappings.put("documentexpirationdate", getValue("documentexpirationdate", holders, anonymizer::anonymizeFutureDate));
        mappings.put("documentcountryofissue", getValue("documentcountryofissue", holders, anonymizer::anonymizeCountry));
        mappings.put("documentnationalitycountry", getValue("documentnationalitycountry", holders, anonymizer::anonymizeCountry));
        mappings.put("documentdateofbirth", getValue("documentdateofbirth", holders, s -> anonymizer.anonymizeDate(s, paxId)));
        mappings.put("documentgender", getValue("documentgender", holders, s -> getGenderValue(anonymizer, s)));
    }

    public void buildNameMappings(Map<String, DataHolder> holders, PnrData pnrData, String paxId, Map<String, DataHolder> mappings) {
        // Both functions ignore their input and return the anonymized lastname or firstname
        // PnrData already holds for this pax id, so document names get the same anonymized values.
        Function<String, String> lastNameAnonymizer = s -> pnrData.getAnonymizedValueByPaxId(paxId, "lastname");
        Function<String, String> firstNameAnonymizer = s -> pnrData.getAnonymizedValueByPaxId(paxId, "firstname");
        mappings.put("documentsurname", getLastNameValue(holders, lastNameAnonymizer));
        mappings.put("documentforename", getFirstNameValue(holders, firstNameAnonymizer));
    }

    public DataHolder getFirstNameValue(Map<String, DataHolder> holders, Function<String, String> firstNameAnonymizer) {
        DataHolder firstNameValue = getValue("documentforename", holders, firstNameAnonymizer);
        // The document-specific forename wins; only when it is empty is the generic firstname
        // holder read, but the result is still stored under documentforename.
        return firstNameValue.isEmpty() ? getValue("firstname", holders, firstNameAnonymizer) : firstNameValue;
    }

    public DataHolder getLastNameValue(Map<String, DataHolder> holders, Function<String, String> lastNameAnonymizer) {
        DataHolder lastNameValue = getValue("documentsurname", holders, lastNameAnonymizer);
        return lastNameValue.isEmpty() ? getValue("lastname", holders, lastNameAnonymizer) : lastNameValue;
    }

    public String getGenderValue(TextAnonymizer anonymizer, String value) {
        return value.contains("I") ? anonymizer.anonymizeGenderInfant(value) : anonymizer.anonymizeGender(value);
    }

    public DataHolder getValue(String type, Map<String, DataHolder> holders, Function<String, String> anonymizer) {
        // For example, "documentnumber" reads holders["documentNumber"]. A missing holder returns
        // DataHolder.EMPTY without calling the anonymizer; otherwise the original data is paired
        // with its anonymized form.
        DataHolder dataHolder = holders.get(KEYS.getOrDefault(type, type));
        if (dataHolder == null) return DataHolder.EMPTY;
        String value = dataHolder.getData();
        return new GenericDataHolder(value, anonymizer.apply(value));
    }

    private AnonymizedData ad(String segmentId, String nameNumber, String ownerNameNumber, int sequentialNumber, String fieldName, String data, String dataAnonymized) {
        return AnonymizedData.builder().segmentIdentifier(segmentId).passengerNameNumber(nameNumber)
                .ownerPassengerNameNumber(ownerNameNumber).sequentialNumber(sequentialNumber)
                .fieldName(fieldName).data(data).dataAnonymized(dataAnonymized).build();
    }

    public void updateDocument(PnrData pnrData, Map<String, DataHolder> holdersByKey, String ownerNameNumber, Variables variables) {
        // The list is changed in place, and only the original data of a record is replaced;
        // dataAnonymized is kept. A record of ownerNameNumber whose field name maps through KEYS
        // to a key in holdersByKey is updated, e.g. documentnumber takes
        // holdersByKey["documentNumber"]'s data.
        pnrData.getOriginalPnrPersonalData().getAnonymizedData().replaceAll(ad -> {
            String key = KEYS.getOrDefault(ad.getFieldName(), "");
            if (holdersByKey.containsKey(key) && Objects.equals(ad.getOwnerPassengerNameNumber(), ownerNameNumber)) {
                return ad.toBuilder().data(holdersByKey.get(key).getData()).build();
            }
            return ad;
        });
        refreshPnrDataInVariables(variables, pnrData.getOriginalPnrPersonalData());
    }
}
