package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * This template extract paxId with lookup and then adds, updates or deletes the documents of that
 * passenger.
 * @see PaxIdSourceWithUpdate
 */
@EqualsAndHashCode(callSuper = false)
@SuppressWarnings("java:S2160") //SonarLint ignore "Subclasses should not add fields to classes overriding 'equals' unless check for exact class is performed"
public class PaxIdSourceWithLookupAndUpdateDocument extends PaxIdSourceWithUpdate {
    /**
     * Variables key under which the removed documents are published for later steps.
     */
    static final String DATA_FOR_DELETION = "dataForDeletion";

    @EqualsAndHashCode.Exclude
    private final PaxIdSourceWithLookup paxIdSourceWithLookup;
    private final String hint;

    public PaxIdSourceWithLookupAndUpdateDocument(String hint, PaxIdSourceWithLookup paxIdSourceWithLookup) {
        super(hint);
        this.hint = hint;
        this.paxIdSourceWithLookup = paxIdSourceWithLookup;
    }

    /**
     * Get paxId from the lookup result, and then update documents.
     * Lookup result might be paxId itself or PNR. In case PNR is returned
     * by lookup action then passenger will be selected based on hint.
     * @param variables - shared variables
     * @param holders - current data holders
     * @param scr - Shared context reference
     * @return the paxId that should be in record
     */
    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        // Result discarded; the call only fills variables with the PNR and paxId used below.
        paxIdSourceWithLookup.get(variables, holders, scr);
        // retrieve the indicator from variables to see if action is to delete or add
        if (isToDelete(variables)) {
            return updateDocumentsToBeDeleted(variables);
        }
        return updateDocumentsToBeAdded(variables, holders, scr);
    }

    public String updateDocumentsToBeAdded(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        // Without both a PNR and a paxId nothing is updated and the hint is returned.
        return variables.getPnr()          // has the PNR
                .map(pnrData -> variables.getPaxId()    // has the paxId
                        .map(paxId -> addOrUpdateDocument(pnrData, variables, holders, paxId, scr))
                        .orElse(hint)
                )
                .orElse(hint);
    }

    public String addOrUpdateDocument(PnrData pnrData, Variables variables, Map<String, DataHolder> holders, String paxId, SharedContextReference scr) {
        return pnrData.getNameNumber(paxId)   // find name number
                .map(nameNumber -> {
                    // The caller's holders map is changed in place, and the replaced entries
                    // remain after return.
                    holders.put("paxId", new GenericDataHolder(nameNumber, nameNumber));  // force the right passenger name number
                    holders.put("segmentId", new GenericDataHolder("", ""));   // this needs to be the same to match the flight segmentIdentifier (value = '')
                    return super.get(variables, holders, scr);
                })
                .orElse(hint);
    }

    public String updateDocumentsToBeDeleted(Variables variables) {
        return variables.getPnr()
                .map(pnrData -> updateDocumentsToBeDeleted(variables, pnrData))
                .orElse(hint);
    }

    public String updateDocumentsToBeDeleted(Variables variables, PnrData pnrData) {
        // On the delete path the owner name number is returned, not the paxId. The hint is
        // returned if either is missing.
        return variables.getPaxId().map(paxId -> pnrData.getNameNumber(paxId).map(ownerNameNumber -> {
            deleteDocuments(variables, pnrData, ownerNameNumber);
            return ownerNameNumber;
        }).orElse(hint)).orElse(hint);
    }

    /**
     * Removes the documents type/number for the given pax id and set them in the variables for further process
     *
     * @param variables           - shared variables
     * @param pnrData             - pnr record data
     * @param ownerNameNumber - pnr record paxId
     */
    public static void deleteDocuments(Variables variables, PnrData pnrData, String ownerNameNumber) {
        PnrPersonalDataNew data = pnrData.getOriginalPnrPersonalData();
        // Only entries whose segment identifier is exactly "ALL" are deleted.
        String sid = "ALL";
        List<AnonymizedData> dataToDelete = collectDataForDeletion(sid, ownerNameNumber, data, isInfant(variables));
        // Removes the entries from the original personal data list in place, so that list must be
        // mutable.
        data.getAnonymizedData().removeAll(dataToDelete);
        // The published record carries only the PNR and the removed entries.
        variables.put(DATA_FOR_DELETION, new PnrPersonalDataNew(data.getPnr(), null, null, null, dataToDelete));
    }

    /**
     * Collects all types/numbers for delete
     *
     * @param sid              - record segment identifier
     * @param ownerNameNumber  - record pax id
     * @param data             - pnr data
     * @param isInfant         - indicate to delete data belonging to infant
     * @return collected types/numbers
     */
    public static List<AnonymizedData> collectDataForDeletion(String sid, String ownerNameNumber, PnrPersonalDataNew data, boolean isInfant) {
        return data.getAnonymizedData().stream()
                // same sid as indicated
                .filter(d -> isDocumentData(sid, ownerNameNumber, d, isInfant))
                .collect(Collectors.toList());
    }


    // check whether the document type/number belong to the pax
    public static boolean isDocumentData(String sid, String ownerNameNumber, AnonymizedData data, boolean isInfant) {
        // The null check on the owner must come before verifyPassengerOwnerNameNumber, which calls
        // equals on that owner.
        return data.getSegmentIdentifier().equals(sid)
                && data.getOwnerPassengerNameNumber() != null
                && verifyPassengerOwnerNameNumber(ownerNameNumber, data, isInfant)
                // TODO: check for parent and infant name number?
                && data.getFieldName().startsWith("document");
    }

    /**
     * Verify
     * a) the given passenger is not an infant and owner passenger name number is matched pax id
     * OR
     * b) given passenger is infant and owner passenger name number is not matched with pax id
     */
    private static boolean verifyPassengerOwnerNameNumber(String ownerNameNumber, AnonymizedData data, boolean isInfant) {
        // Exclusive-or: for a non-infant, owner "2" matches only data owned by "2". For an infant,
        // owner "2" matches data owned by any other number, such as "3".
        return (isInfant != data.getOwnerPassengerNameNumber().equals(ownerNameNumber));
    }

    private boolean isToDelete(Variables variables) {
        // The mere presence of "isDeleteDoc" selects deletion, whatever its value. "action" must
        // be exactly "DELETE".
        return variables.containsKey("isDeleteDoc") ||
                variables.get("action", String.class)
                         .map(v -> "DELETE".equals(v))
                         .orElse(false);
    }
    private static boolean isInfant(Variables variables) {
        // Only the exact string "true" marks an infant.
        return variables.get("infant", String.class)
                .map(v -> "true".equals(v))
                .orElse(false);
    }
}
