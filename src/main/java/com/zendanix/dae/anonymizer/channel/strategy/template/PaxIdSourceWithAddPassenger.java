/*
 * Passenger-id source that makes sure the paxId from variables is a passenger of the current PNR.
 * If the paxId is absent, it builds a copy of the original personal data with the new passenger,
 * the passenger's contact and name entries, and a default segment if needed. The copy is stored as
 * new PnrData under the same locator in variables. The paxId is returned whenever both PNR and
 * paxId exist, otherwise the hint.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
public class PaxIdSourceWithAddPassenger implements MapLaterAction.PaxIdSource {
    private final String hint;

    /**
     * @param hint value returned when no PNR or paxId is available
     */
    public PaxIdSourceWithAddPassenger(String hint) {
        this.hint = hint;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        // The anonymizer is fetched before the PNR check, so scr must supply a context even when
        // the hint is returned.
        TextAnonymizer anonymizer = scr.get().getTextAnonymizer();
        return variables.getPnr().map(pnr -> variables.getPaxId().map(paxId -> {
            if (!pnr.containsPaxId(paxId)) {
                addPassenger(pnr, paxId, variables, holders, anonymizer);
            }
            return paxId;
        }).orElse(hint)).orElse(hint);
    }

    public void addPassenger(PnrData pnr, String paxId, Variables variables, Map<String, DataHolder> holders, TextAnonymizer anonymizer) {
        final PnrPersonalDataNew original = pnr.getOriginalPnrPersonalData();
        // The lists are copied into new ArrayLists before adding, so the lists held by original
        // are not extended here.
        List<Passenger> passengers = new ArrayList<>(original.getPassengers());
        passengers.add(Passenger.builder()
                .passengerNameNumber(paxId)
                .build());
        List<AnonymizedData> anonymizedData = new ArrayList<>(original.getAnonymizedData());
        anonymizedData.addAll(buildPaxDetails(variables, holders, anonymizer, paxId, pnr));
        List<Segment> segments = new ArrayList<>(original.getSegments());
        // A PNR without segments gets one "ALL" segment, matching the segment identifier that ad
        // writes into every new entry.
        if (segments.isEmpty()) {
            segments.add(Segment.builder().segmentIdentifier("ALL").build());
        }

        final PnrPersonalDataNew modified = original.toBuilder()
                .passengers(passengers)
                .anonymizedData(anonymizedData)
                .segments(segments)
                .build();

        // The change becomes visible only through variables; the pnr passed in is not changed.
        variables.putPnrData(pnr.getPnrLocator(), new PnrData(modified));
    }

    public List<AnonymizedData> buildPaxDetails(Variables variables, Map<String, DataHolder> holders, TextAnonymizer anonymizer, String paxId, PnrData pnr) {
        List<AnonymizedData> result = new ArrayList<>();
        // pid is the first two characters of paxId, e.g. "01.1" gives "01"; a shorter paxId is
        // used whole. It is also handed to the anonymizer as context.
        String pid = StringUtils.left(paxId, 2);
        String paxType = variables.getOrDefault("paxType", "");
        // Phone and email entries are added only when pid is "01", each numbered with the next
        // sequential number from the original data.
        if ("01".equals(pid)) {
            variables.get("phonenumber", DataHolder.class).ifPresent(h -> {
                result.add(ad(paxId, "phonenumber", h.getData(), h.getDataAnonymized(), pnr.getOriginalPnrPersonalData().getNextPhoneSequentialNumber()));
            });
            variables.get("email", DataHolder.class).ifPresent(h -> {
                result.add(ad(paxId, "email", h.getData(), h.getDataAnonymized(), pnr.getOriginalPnrPersonalData().getNextEmailSequentialNumber()));
            });
        }
        // For ADT or CHD passengers the email is also stored as ssrctce, so a "01" adult gets both
        // an email and an ssrctce entry.
        if ("ADT".equalsIgnoreCase(paxType) || "CHD".equalsIgnoreCase(paxType)) {
            variables.get("email", DataHolder.class)
                    .ifPresent(h -> {
                        DataHolder dh = getSSRCTCEValue(h);
                        result.add(ad(paxId, "ssrctce", dh.getData(), dh.getDataAnonymized(), pnr.getOriginalPnrPersonalData().getNextSequentialOther()));
                    });
        }
        // First and last name entries are always added, without a sequential number, and take
        // empty values when no holder exists.
        DataHolder firstNameDh = getValue("firstname", holders, anonymizer, pid);
        result.add(ad(paxId, "firstname", firstNameDh.getData(), firstNameDh.getDataAnonymized(), null));
        DataHolder lastNameDh = getValue("lastname", holders, anonymizer, pid);
        result.add(ad(paxId, "lastname", lastNameDh.getData(), lastNameDh.getDataAnonymized(), null));

        return result;
    }

    private AnonymizedData ad(String nameNumber, String fieldName, String data, String dataAnonymized, Integer sequentialNumber) {
        return AnonymizedData.builder()
                .segmentIdentifier("ALL")
                .passengerNameNumber(nameNumber)
                .ownerPassengerNameNumber(null)
                .sequentialNumber(sequentialNumber)
                .fieldName(fieldName)
                .data(data)
                .dataAnonymized(dataAnonymized)
                .build();
    }

    public DataHolder getValue(String type, Map<String, DataHolder> holders, TextAnonymizer anonymizer, String pid) {
        // The map lookup is case-sensitive, so holders must use the lower-case keys "firstname"
        // and "lastname".
        DataHolder dataHolder = holders.get(type);
        if (dataHolder == null) {
            return DataHolder.EMPTY;
        }
        String value = dataHolder.getData();
        String anonymizedValue;
        // Last names get a fresh unique token instead of an anonymization of the text; other types
        // are anonymized with pid.
        if (type.equalsIgnoreCase("lastname")) {
            anonymizedValue = anonymizer.getLastNameUniqueToken();
        } else {
            anonymizedValue = anonymizer.anonymize(value, pid);
        }
        return new GenericDataHolder(value, anonymizedValue);
    }


    public DataHolder getSSRCTCEValue(DataHolder holder) {
        return new GenericDataHolder(
                holder.getData().replaceAll("@", "//"),
                holder.getDataAnonymized().replaceAll("@", "//")
        );

    }
}
