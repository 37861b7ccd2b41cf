/*
 * Builds updated passenger additional data for a PNR without modifying the existing data. A new
 * PnrPersonalDataNew is made with a replaced list and stored in Variables as fresh PnrData.
 * Entries are keyed by passenger name number and segment identifier.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.ArrayList;
import java.util.List;

/**
 * Passenger Additional Information helper. Helps to build Passenger Additional Information object.
 */
public class PaiHelper {
    public static PnrPersonalDataNew getUpdatedData(
            PnrPersonalDataNew data, List<PassengerAdditional> pais) {
        return new PnrPersonalDataNew(
                data.getPnr(),
                data.getSegments(),
                data.getPassengers(),
                pais,
                data.getAnonymizedData());
    }

    public static PassengerAdditional getPaiToUpdate(
            List<PassengerAdditional> pais, String nameNumber, Segment segment) {
        // Returns the first entry for the passenger and segment, or a new entry holding only those
        // two keys.
        return pais.stream()
                .filter(pai -> pai.getPassengerNameNumber().equals(nameNumber))
                .filter(pai -> pai.getSegmentIdentifier().equals(segment.getSegmentIdentifier()))
                .findFirst()
                .orElse(
                        PassengerAdditional.builder()
                                .passengerNameNumber(nameNumber)
                                .segmentIdentifier(segment.getSegmentIdentifier())
                                .build());
    }

    public static boolean isAllSegment(Segment s) {
        // True only for a segment whose identifier is exactly ALL.
        return s.getSegmentIdentifier().equals("ALL");
    }

    public static void addOrUpdateFrequentFlyerNumber(
            Variables variables,
            String frequentFlyerNumber,
            String nameNumber,
            PnrPersonalDataNew data,
            Segment segment) {
        // Copies the list so that the data's own list stays unchanged. Removing the matched entry
        // before adding the rebuilt one keeps a single entry per passenger and segment, now placed
        // at the end of the list.
        List<PassengerAdditional> pais = new ArrayList<>(data.getPassengersAdditional());

        PassengerAdditional paiToUpdate = getPaiToUpdate(pais, nameNumber, segment);
        pais.remove(paiToUpdate);
        pais.add(paiToUpdate.toBuilder().frequentFlierNumber(frequentFlyerNumber).build());
        variables.putPnrData(
                data.getPnr(),
                new PnrData(PaiHelper.getUpdatedData(data, pais)));
    }
}
