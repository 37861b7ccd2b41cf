package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;

@EqualsAndHashCode
public class NameNumberFinder {

    static final String PAX_ID = "paxId";
  
    public Optional<String> findNameNumber(PnrData pnrData, String sid, Map<String, DataHolder> holders) {
        // The paxId holder is read under its literal key, not through DocumentBuilder.KEYS.
        if (holders.containsKey(PAX_ID)) {
            String paxId = holders.get(PAX_ID).getData();
            return pnrData.containsNameNumber(paxId, sid) ? Optional.of(paxId) : Optional.empty();
        }
        return Optional.empty();
    }

    public Optional<String> findOwnerNameNumber(PnrData pnrData, String sid, Map<String, DataHolder> holders) {
        String ownerNameNumber = findNameNumber(pnrData, sid, holders)
                .map(
                        nameNumber -> {
                            if (valueIsPresent(holders, "documentgender")
                                    && holders
                                    .get(DocumentBuilder.KEYS.get("documentgender"))
                                    .getData()
                                    .endsWith("I")) {

                                if (valueIsPresent(holders, "firstname") && valueIsPresent(holders, "lastname")) {

                                    String paxId = pnrData.getPaxIdByCriteria(buildPaxIdSearchCriteria(holders));

                                    if (paxId != null) {
                                        return pnrData.containsNameNumber(paxId, sid) ? paxId : null;
                                    }
                                } else if (valueIsPresent(holders, "documentforename")
                                        && valueIsPresent(holders, "documentsurname")) {

                                    String paxId =
                                            pnrData.getPaxIdByCriteria(buildPaxIdSearchCriteriaWithDocument(holders));

                                    if (paxId != null) {
                                        return pnrData.containsNameNumber(paxId, sid) ? paxId : null;
                                    }
                                }
                                // The result is empty when neither name pair is present or when
                                // the lookup finds no passenger in this segment.
                                return null;
                            }
                            return nameNumber;
                        })
                .orElse(null);
        return Optional.ofNullable(ownerNameNumber);
    }

    private boolean valueIsPresent(Map<String, DataHolder> holders, String key) {
        // Checks both the map key and non-null data, so the builders below can call getData
        // without a missing holder.
        return holders.containsKey(DocumentBuilder.KEYS.get(key))
                && holders.get(DocumentBuilder.KEYS.get(key)).getData() != null;
    }

    public List<Pair<String, String>> buildPaxIdSearchCriteria(Map<String, DataHolder> holders) {

        // Criteria pairs go last name first, then first name, under the lookup's lowercase names;
        // the document variant maps surname and forename onto those same names.
        return List.of(
                Pair.of("lastname", holders.get(DocumentBuilder.KEYS.get("lastname")).getData()),
                Pair.of("firstname", holders.get(DocumentBuilder.KEYS.get("firstname")).getData()));
    }

    public List<Pair<String, String>> buildPaxIdSearchCriteriaWithDocument(Map<String, DataHolder> holders) {

        return List.of(
                Pair.of(
                        "lastname",
                        holders.get(DocumentBuilder.KEYS.get("documentsurname")).getData()),
                Pair.of(
                        "firstname",
                        holders.get(DocumentBuilder.KEYS.get("documentforename")).getData()));
    }
}
