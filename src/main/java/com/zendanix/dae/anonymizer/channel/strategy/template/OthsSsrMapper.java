/*
 * Maps the residence text that follows "SU RESIDENCE" in OTHS SSR lines. On requests that carry
 * the SSR, the residence is anonymized and stored as a new ssrothssuresidence entry for the
 * passenger in Variables, and the PnrData in Variables is rebuilt. On responses, and on requests
 * without the SSR, the anonymized residence is mapped back. Text that does not match the pattern
 * is returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OthsSsrMapper {

    /**
     * Because the leading .* is greedy, group 1 runs up to and including the last "SU RESIDENCE"
     * and one whitespace; group 2 is the rest.
     */
    private static final Pattern PATTERN =
            Pattern.compile("(^.*SU\\s+RESIDENCE\\s)(.*)$");

    private final boolean isRequest;

    public OthsSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    public String map(
            String value, PnrData pnrData, boolean hasOTHSSSR, SharedContextReference scr, Variables variables) {
        // The matcher runs on the stripped value, so rebuilt results drop any whitespace around
        // the input.
        Matcher matcher = PATTERN.matcher(value.strip());
        if (isRequest && hasOTHSSSR) {
            return matcher.matches()
                    ? getAnonymizedReplacementValue(value, pnrData, matcher, scr, variables)
                    : value;
        } else {
            return matcher.matches() ? getDeanonymizedReplacementValue(pnrData, matcher) : value;
        }
    }

    private String getAnonymizedReplacementValue(
            String value,
            PnrData pnrData,
            Matcher matcher,
            SharedContextReference scr,
            Variables variables) {

        PnrPersonalDataNew pnrPersonalData = pnrData.getOriginalPnrPersonalData();

        // Returns the value unchanged when Variables has no paxId or no anonymized entry exists
        // for that passenger; the first entry found supplies the segment and passenger.
        return variables
                .getPaxId()
                .map(
                        paxId ->
                                pnrPersonalData.getAnonymizedData().stream()
                                        .filter(ad -> ad.getPassengerNameNumber().equals(paxId))
                                        .findFirst()
                                        .map(
                                                ad -> {
                                                    int sequentialNumber = pnrData.getNextAvailableSsrSequentialNumber();
                                                    AnonymizedData ssrAd =
                                                            addOthsSsrToPaxIdData(scr, matcher.group(2), ad, sequentialNumber);
                                                    pnrPersonalData.getAnonymizedData().add(ssrAd);
                                                    // Rebuilding PnrData after the add makes the new
                                                    // entry visible to lookups through Variables.
                                                    refreshPnrDataInVariables(variables, pnrPersonalData);

                                                    return String.format("%s%s", matcher.group(1), ssrAd.getDataAnonymized());
                                                })
                                        .orElse(value))
                .orElse(value);
    }

    private AnonymizedData addOthsSsrToPaxIdData(
            SharedContextReference scr, String textItem, AnonymizedData ad, int sequentialNumber) {
        TextAnonymizer anonymizer = scr.get().getTextAnonymizer();
        String anonymizedValue = anonymizer.anonymize(textItem);

        return AnonymizedData.builder()
                .segmentIdentifier(ad.getSegmentIdentifier())
                .passengerNameNumber(ad.getPassengerNameNumber())
                .ownerPassengerNameNumber(null)
                .sequentialNumber(sequentialNumber)
                .fieldName("ssrothssuresidence")
                .data(textItem)
                .dataAnonymized(anonymizedValue)
                .build();
    }

    private void refreshPnrDataInVariables(Variables variables, PnrPersonalDataNew pnrPersonalData) {
        PnrData newPnrData = new PnrData(pnrPersonalData);
        variables.putPnrData(pnrPersonalData.getPnr(), newPnrData);
    }

    private String getDeanonymizedReplacementValue(PnrData pnrData, Matcher matcher) {
        // An NN1 action code marks the full form: residence, then action code, separated by a
        // space. Otherwise the residence may carry a dash suffix.
        if (matcher.group(2).contains("NN1")) {
            return deanonymizeForFullText(pnrData, matcher);
        } else {
            return deanonymizeForFreeText(pnrData, matcher);
        }
    }

    private String deanonymizeForFreeText(PnrData pnrData, Matcher matcher) {
        String[] numberAndPaxID = matcher.group(2).split("-");
        numberAndPaxID[0] =
                checkForNull(
                        pnrData.findValueByAnonymizedValue(numberAndPaxID[0], "ssrothssuresidence"),
                        numberAndPaxID[0]);

        // Example: "XYZ-1.1" splits into two parts and comes back as the real value followed by
        // "-1.1"; parts after the second are dropped.
        if (numberAndPaxID.length == 1) {
            return String.format("%s%s", matcher.group(1), numberAndPaxID[0]);
        }
        return String.format("%s%s-%s", matcher.group(1), numberAndPaxID[0], numberAndPaxID[1]);
    }

    private String deanonymizeForFullText(PnrData pnrData, Matcher matcher) {
        // Needs at least two words: the first is mapped, the second kept and any later words
        // dropped. Example: "XYZ NN1" becomes the real value followed by " NN1".
        String[] residenceAndActionCode = matcher.group(2).split(" ");

        return String.format(
                "%s%s %s",
                matcher.group(1),
                checkForNull(
                        pnrData.findValueByAnonymizedValue(residenceAndActionCode[0], "ssrothssuresidence"),
                        residenceAndActionCode[0]),
                residenceAndActionCode[1]);
    }

    private String checkForNull(String data, String defaultData) {
        // Keeps the anonymized text when no mapping is found.
        return data != null ? data : defaultData;
    }
}
