/*
 * Records whether the action value is "DELETE" or "EDIT" under INFANT_ACTION_KEY in the shared
 * Variables. For a delete, it also removes the infant's SSR and name records from the original PNR
 * personal data. The removed records are gathered into a map keyed by PNR under
 * INFT_SSR_DATA_FOR_DELETION, so later steps of the same run can see what was deleted. The value
 * itself is returned unchanged on every path.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class InfantActionMapper implements Action {
    static final String INFT_SSR_DATA_FOR_DELETION = "inftSsrDataForDeletion";
    static final String INFANT_ACTION_KEY = "INFANT_ACTION";

    public InfantActionMapper(String... args) {
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        if (isDeleteAction(value)) {
            // Deletion runs before the marker is stored. It is skipped quietly when the PNR, the
            // pax id or its name number is missing, but DELETE is still recorded.
            deleteInfantSsrData(value, variables);
            variables.put(INFANT_ACTION_KEY, "DELETE");
        }

        if (isEditAction(value)) {
            variables.put(INFANT_ACTION_KEY, "EDIT");
        }

        return value;
    }

    private void deleteInfantSsrData(String value, Variables variables) {
        // The map/orElse chain is run only for its side effect, and the strings it produces are
        // thrown away.
        variables.getPnr().ifPresent(pnrData -> variables.getPaxId().map(paxId -> pnrData.getNameNumber(paxId).map(paxNameNumber -> {
            deleteSsrInft(variables, pnrData, paxNameNumber);
            return value;

        }).orElse(value)).orElse(value));

    }

    private boolean isDeleteAction(String value) {
        return "DELETE".equals(value);
    }

    private boolean isEditAction(String value) {
        return "EDIT".equals(value);
    }
    private static void deleteSsrInft( Variables variables, PnrData pnrData, String ownerNameNumber) {
        PnrPersonalDataNew data = pnrData.getOriginalPnrPersonalData();
        // The infant id is null when the adult has no linked record, and then nothing is removed.
        String infantPaxId = getInfantPaxId(data.getAnonymizedData(), ownerNameNumber);
        collectSsrInftDataForDeletionAndStoreItInVariables(variables, ownerNameNumber, data, infantPaxId);
    }

    private static void collectSsrInftDataForDeletionAndStoreItInVariables(Variables variables, String ownerNameNumber, PnrPersonalDataNew data, String infantPaxId) {
        if (!StringUtils.isEmpty(infantPaxId)) {
            List<AnonymizedData> dataToDelete = collectDataForSSRInft(data, infantPaxId, ownerNameNumber);
            // Removing from the list held by the original personal data means later reads of that
            // PNR no longer see these records.
            data.getAnonymizedData().removeAll(dataToDelete);
            addInfantDataToBeDeletedInVariables(INFT_SSR_DATA_FOR_DELETION, variables, data, dataToDelete);
        }
    }

    private static void addInfantDataToBeDeletedInVariables(String key, Variables variables, PnrPersonalDataNew data, List<AnonymizedData> dataList) {
        // One map per Variables gathers the results of every delete. A second delete on the same
        // PNR extends the stored list instead of replacing it, and the stored value is cast back
        // to a List.
        variables.get(key, Map.class).ifPresentOrElse(existingMap -> {
            if (existingMap.containsKey(data.getPnr())) {
                List<AnonymizedData> existingdataToDelete = (List<AnonymizedData>) existingMap.get(data.getPnr());
                existingdataToDelete.addAll(dataList);
            } else {
                existingMap.put(data.getPnr(), Lists.newArrayList(dataList));
            }
        }, () -> {
            Map<String, List<AnonymizedData>> inftDataForDeletionByPnr = new HashMap();
            inftDataForDeletionByPnr.put(data.getPnr(), Lists.newArrayList(dataList));
            variables.put(key, inftDataForDeletionByPnr);
        });
    }

    private static List<AnonymizedData> collectDataForSSRInft(PnrPersonalDataNew data, String infantPaxId, String ownerNameNumber) {
        return data.getAnonymizedData().stream().filter(d -> isSsrInft(d, infantPaxId, ownerNameNumber)).collect(Collectors.toList());
    }

    private static boolean isSsrInft(AnonymizedData data, String inftPaxId, String ownerNameNumber) {
        // Two kinds of record match: any field starting with "ssrInft" on the adult, and the
        // infant's own lastname, firstname or name. With adult "1.1" and infant "2.1", ssrInft on
        // 1.1 and lastname on 2.1 match, but lastname on 1.1 does not.
        return (data.getFieldName().startsWith("ssrInft") && Objects.equals(data.getPassengerNameNumber(), ownerNameNumber))
                || (Objects.equals(data.getPassengerNameNumber(), inftPaxId)
                && (data.getFieldName().equals("lastname") || data.getFieldName().equals("firstname") || data.getFieldName().equals("name")));
    }

    public static String getInfantPaxId(List<AnonymizedData> data, String ownerNameNumber) {
        return data.stream().filter(d -> isInfant(ownerNameNumber, d)).findFirst().map(AnonymizedData::getOwnerPassengerNameNumber).orElse(null);
    }

    private static boolean isInfant(String ownerNameNumber, AnonymizedData d) {
        // A record links to an infant when it belongs to the adult but names a different owner.
        // Passenger "1.1" with owner "2.1" gives infant "2.1", and the first such record wins.
        return (d.getOwnerPassengerNameNumber() != null && Objects.equals(d.getPassengerNameNumber(), ownerNameNumber) && !Objects.equals(d.getOwnerPassengerNameNumber(), d.getPassengerNameNumber()));
    }
}
