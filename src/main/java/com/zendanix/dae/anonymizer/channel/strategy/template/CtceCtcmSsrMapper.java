/*
 * Converts the contact part of CTCE or CTCM SSR text between anonymized and original forms with
 * PnrData lookups under the key ssrctce or ssrctcm. Three layouts are tried in order: a 4CTCE1//
 * or 4CTCM1// prefix, then a slash-separated head and tail, then space-separated text. Only the
 * slash layout anonymizes, and only when isRequest is set. The other paths always look up original
 * values and keep the input text when no match is found.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CtceCtcmSsrMapper {

    private final boolean isRequest;

    public CtceCtcmSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    String map(String value, PnrData pnrData, Object ssrType) {
        // Any type other than CTCE, CTCM included, uses key ssrctcm; a null ssrType throws.
        String key = ssrType.toString().equals("CTCE") ? "ssrctce" : "ssrctcm";
        Pattern pattern = Pattern.compile("(4CTC[EM]1//)(.+)$");
        Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {
            return deanonymizeInformationStartingWith4CTCEor4CTCM(pnrData, key, matcher);
        } else {
            // Splits at the first slash: for "A/B/C" group 1 is "A" and group 2 is "B/C".
            pattern = Pattern.compile("^([^\\/]*?)/(.+)$");
            matcher = pattern.matcher(value);
            if (matcher.matches()) {
                return anonymizeOrDeanonymizeInformationSeperatedByForwardSlash(pnrData, key, matcher);
            } else {
                return deanonymizeInformationSeperatedBySpace(value, pnrData, key);
            }
        }
    }

    /**
     * Only the text before the first hyphen is looked up, so "4CTCE1//ANON-1" becomes
     * "4CTCE1//REAL-1" and the hyphenated suffix is kept.
     */
    private String deanonymizeInformationStartingWith4CTCEor4CTCM(
            PnrData pnrData, String key, Matcher matcher) {
        String deanonymizedValue =
                retrieveDataWhileAvoidingPaxId(pnrData, matcher.group(2).split("-"), key);
        return String.format("%s%s", matcher.group(1), deanonymizedValue);
    }

    /**
     * The last word is always looked up, but texts with more than two words are returned
     * unchanged.
     */
    private String deanonymizeInformationSeperatedBySpace(
            String value, PnrData pnrData, String key) {
        String[] textItems = value.split(" ");
        String mapValue = checkForNull(pnrData.findValueByAnonymizedValue((textItems[textItems.length - 1]), key),
                        textItems[textItems.length - 1]);
        if (textItems.length == 2) {
            return String.format("%s %s", textItems[0], mapValue);
        } else if (textItems.length == 1) {
            return mapValue;
        }
        return value;
    }

    private String anonymizeOrDeanonymizeInformationSeperatedByForwardSlash(
            PnrData pnrData, String key, Matcher matcher) {
        // The request path uses the lookup result directly, with no fallback to the input text.
        if (isRequest) {
            return String.format(
                    "%s/%s", matcher.group(1), pnrData.findAnonymizedValueByValue(matcher.group(2), key));
        }
        return String.format(
                "%s/%s",
                matcher.group(1),
                checkForNull(pnrData.findValueByAnonymizedValue(matcher.group(2), key),
                        matcher.group(2)));
    }

    private String retrieveDataWhileAvoidingPaxId(PnrData pnrData, String[] dataAndPaxID, String key) {
        String deanonymizedValue = checkForNull(pnrData.findValueByAnonymizedValue(dataAndPaxID[0], key),
                dataAndPaxID[0]);
        dataAndPaxID[0] = deanonymizedValue;
        return String.join("-", dataAndPaxID);
    }

    private String checkForNull (String data, String defaultData) {
        return data != null? data : defaultData;
    }
}
