/*
 * Maps the ssrumnr field in both directions. Requests get the anonymized value stored for the
 * passenger. Responses have their token replaced by the plain value found in the PNR.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmnrSsrMapper {
    private final boolean isRequest;

    public UmnrSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    String map(String plainData, String paxId, PnrData pnr) {
        if (isRequest) {
            return pnr.getAnonymizedValueByPaxId(paxId, "ssrumnr");
        }

        return deanonymizeValue(plainData, pnr);
    }

    private String deanonymizeValue(String plainData, PnrData pnr) {
        // Group 1 is an optional prefix up to and including the first slash. For example, X/TOK-2
        // splits into X/ and TOK-2, while TOK-2 leaves group 1 null.
        Pattern pattern = Pattern.compile("^([^/]*?/)?(.+)$");
        Matcher matcher = pattern.matcher(plainData);

        if (matcher.matches()) {
            if (matcher.group(1) != null) {
                return String.format("%s%s", matcher.group(1), retrieveDataWhileAvoidingPaxId(pnr, matcher.group(2).split("-")));
            }
            return retrieveDataWhileAvoidingPaxId(pnr, matcher.group(2).split("-"));
        }

        return plainData;
    }

    private String retrieveDataWhileAvoidingPaxId(PnrData pnr, String[] dataAndPaxID) {
        // Only the part before the first hyphen is looked up. The remaining parts are rejoined as
        // they are, and an unknown token is kept.
        dataAndPaxID[0] = checkForNull(pnr.findValueByAnonymizedValue(dataAndPaxID[0], "ssrumnr"), dataAndPaxID[0]);
        return String.join("-", dataAndPaxID);
    }

    private String checkForNull(String data, String defaultData) {
        return data != null ? data : defaultData;
    }
}
