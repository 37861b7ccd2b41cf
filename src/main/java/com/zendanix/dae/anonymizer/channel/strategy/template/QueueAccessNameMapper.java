/*
 * Turns an anonymized "LASTNAME/FIRSTNAME" text back into the passenger's original names, using
 * the PNR held in the template variables.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueueAccessNameMapper implements MapLaterCompatible {
    /**
     * Requires upper-case letters on both sides of a single slash; group 1 is the last name, and
     * the first-name part is not used for the lookup.
     */
    public static final Pattern PATTERN = Pattern.compile("^([A-Z]+)/[A-Z]+$"); // LASTNAME/FIRSTNAME

    QueueAccessNameMapper(String... ignored) {
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        @SuppressWarnings("java:S1854") PnrData pnrData = variables.getPnr().orElse(null);
        Matcher matcher = PATTERN.matcher(value.strip());
        // Input without a PNR, not in this form, or with an unknown anonymized last name is
        // returned unchanged.
        if (pnrData != null && matcher.matches()) {
            // The anonymized last name selects the passenger, and both original names are then
            // read from that passenger's records, so "QXZV/ABC" becomes "DOE/JANE" if those are
            // the stored values.
            String paxId = pnrData.getPaxIdByAnonymizedValue(matcher.group(1), "lastName");
            if (paxId != null) {
                String lastName = pnrData.getValueByPaxId(paxId, "lastName");
                String firstName = pnrData.getValueByPaxId(paxId, "firstName");
                return format(lastName, firstName);
            }
        }
        return value;
    }

    public String format(String lastName, String firstName) {
        return String.format("%s/%s", lastName, firstName);
    }
}
