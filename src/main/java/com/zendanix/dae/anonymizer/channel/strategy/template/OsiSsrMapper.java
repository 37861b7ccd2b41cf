/*
 * Maps OSI and SSR free text between real and anonymized forms, with isRequest choosing the
 * direction. Responses of one or two words are looked up directly, SMS info text goes through
 * getSmsInfo, and all other text is treated as CTCE or CTCM contact text whose last word holds the
 * value. On a request with SMS info, the number is anonymized and added as a new entry to the PNR
 * personal data. The rebuilt PnrData is then put back into Variables so that later lookups see the
 * entry.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

public class OsiSsrMapper {
    private final boolean isRequest;

    public OsiSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    String map(
            String value,
            Object ssrType,
            PnrData pnrData,
            boolean hasSmsInfo,
            SharedContextReference scr,
            Variables variables) {

        if (value == null) {
            return value;
        }

        String[] textItems = value.split(" ");

        // A single-word response is the value itself; its key comes from ssrType rather than from
        // the text.
        if (textItems.length == 1 && !isRequest) {
            return checkForNull(
                    pnrData.findValueByAnonymizedValue(textItems[0], getKey(ssrType.toString())), textItems[0]);
        }

        // With two words, only the second is mapped, using a key derived from the whole text.
        if (textItems.length == 2 && !isRequest) {
            return textItems[0]
                    + " "
                    + checkForNull(
                    pnrData.findValueByAnonymizedValue(textItems[1], getKey(value)), textItems[1]);
        }

        if (value.contains("SU SMSINFO")) {
            return getSmsInfo(value, pnrData, hasSmsInfo, scr, variables);
        }

        return getCtceOrCtcm(value, pnrData);
    }

    private String getCtceOrCtcm(String value, PnrData pnrData) {
        String[] args = value.split(" ");
        if (isRequest) {
            // Requests anonymize the last word. Responses split it on "-" and map only the part
            // before the first dash; for example, "X-1.1" keeps "-1.1" after the mapped value.
            args[args.length - 1] =
                    pnrData.findAnonymizedValueByValue(args[args.length - 1], getKey(value));
            return String.join(" ", args);
        }
        return deanonymizingDataWhileAvoidingPaxId(
                pnrData, args, args[args.length - 1].split("-"), getKey(value));
    }

    private String getSmsInfo(
            String value,
            PnrData pnrData,
            boolean hasSmsInfo,
            SharedContextReference scr,
            Variables variables) {

        String[] textItems = value.split(" ");

        if (isRequest && hasSmsInfo) {
            return storeAndAnonymizeSmsInfoFromTheRequest(value, pnrData, scr, variables, textItems);
        } else {
            // Four words means the last word carries a dash suffix; otherwise the third word is
            // the value itself.
            if (textItems.length == 4) {
                return deanonymizingDataWhileAvoidingPaxId(
                        pnrData, textItems, textItems[3].split("-"), "osismsinfo");
            }
            textItems[2] =
                    checkForNull(
                            pnrData.findValueByAnonymizedValue(textItems[2], "osismsinfo"), textItems[2]);
            return String.join(" ", textItems);
        }
    }

    private String storeAndAnonymizeSmsInfoFromTheRequest(
            String value,
            PnrData pnrData,
            SharedContextReference scr,
            Variables variables,
            String[] textItems) {
        PnrPersonalDataNew pnrPersonalData = pnrData.getOriginalPnrPersonalData();

        // Returns the value unchanged when Variables has no paxId or the personal data has no
        // entry for that passenger.
        return variables
                .getPaxId()
                .map(
                        paxId ->
                                pnrPersonalData.getAnonymizedData().stream()
                                        .filter(ad -> ad.getPassengerNameNumber().equals(paxId))
                                        .findFirst()
                                        .map(
                                                ad -> {
                                                    // The sequence number is taken from the current
                                                    // pnrData before the list grows and PnrData is
                                                    // rebuilt.
                                                    int sequentialNumber = pnrData.getNextAvailableSsrSequentialNumber();
                                                    AnonymizedData smsAd =
                                                            createAnonymizedDataForTheSms(scr, textItems[2], ad, sequentialNumber);
                                                    // Adds to the list returned by the original personal
                                                    // data, then rebuilds PnrData from it so that
                                                    // Variables holds the new entry.
                                                    pnrPersonalData.getAnonymizedData().add(smsAd);
                                                    refreshPnrDataInVariables(variables, pnrPersonalData);

                                                    // Returns only the first two words and the
                                                    // anonymized value; any later words are dropped.
                                                    return formatSmsInfo(textItems, smsAd.getDataAnonymized());
                                                })
                                        .orElse(value))
                .orElse(value);
    }

    private String deanonymizingDataWhileAvoidingPaxId(
            PnrData pnrData, String[] textItems, String[] dataAndPaxID, String key) {
        dataAndPaxID[0] =
                checkForNull(pnrData.findValueByAnonymizedValue(dataAndPaxID[0], key), dataAndPaxID[0]);
        textItems[textItems.length - 1] = String.join("-", dataAndPaxID);

        return String.join(" ", textItems);
    }

    private void refreshPnrDataInVariables(
            Variables variables, PnrPersonalDataNew pnrPersonalData) {
        PnrData newPnrData = new PnrData(pnrPersonalData);
        variables.putPnrData(pnrPersonalData.getPnr(), newPnrData);
    }

    private AnonymizedData createAnonymizedDataForTheSms(
            SharedContextReference scr, String textItem, AnonymizedData ad, int sequentialNumber) {
        TextAnonymizer anonymizer = scr.get().getTextAnonymizer();
        String anonymizedValue = anonymizer.anonymize(textItem);

        // Segment and passenger come from the passenger's first entry; the field name osismsinfo
        // matches the key used for lookups on the response path.
        return AnonymizedData.builder()
                .segmentIdentifier(ad.getSegmentIdentifier())
                .passengerNameNumber(ad.getPassengerNameNumber())
                .ownerPassengerNameNumber(null)
                .sequentialNumber(sequentialNumber)
                .fieldName("osismsinfo")
                .data(textItem)
                .dataAnonymized(anonymizedValue)
                .build();
    }

    private String formatSmsInfo(String[] textItems, String anonymizedValue) {
        return String.format("%s %s %s", textItems[0], textItems[1], anonymizedValue);
    }

    private String getKey(String value) {
        // CTCM is checked before CTCE; text with neither falls back to osismsinfo.
        if (value.contains("CTCM")) {
            return "osictcm";
        }
        if (value.contains("CTCE")) {
            return "osictce";
        }
        return "osismsinfo";
    }

    private String checkForNull(String data, String defaultData) {
        // Falls back to the input word when no mapping exists, so unknown values pass through.
        return data != null ? data : defaultData;
    }
}
