/*
 * Maps names of the form LAST/F from anonymized to real values. The anonymized last name before
 * the slash is looked up to find a passenger id, and the real last name and first-name initial for
 * that id are rebuilt in the same form.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NameCustomMapper implements CustomMapper {

    /**
     * Group 1 is the upper-case last name before the slash; the part after the slash must also be
     * upper-case letters.
     */
    public static final Pattern PATTERN = Pattern.compile("^([A-Z]+)/[A-Z]+$");

    @Override
    public String find(PnrData pnrData, String value) {
        Matcher matcher = PATTERN.matcher(value.strip());
        if (matcher.matches()) {
            String paxId = pnrData.getPaxIdByAnonymizedValue(matcher.group(1), "lastName");
            if (paxId != null) {
                String lastName = pnrData.getValueByPaxId(paxId, "lastName");
                String firstName = pnrData.getValueByPaxId(paxId, "firstName");
                // Example: "ABCD/E" looks up "ABCD"; with stored last name ROSS and first name
                // ALEX the result is "ROSS/A".
                return format(lastName, firstName);
            }
        }
        return value;
    }

    @Override
    public String get(PnrData pnrData, String paxId) {
        String lastName = pnrData.getValueByPaxId(paxId, "lastName");
        String firstName = pnrData.getValueByPaxId(paxId, "firstName");
        return format(lastName, firstName);
    }

    @Override
    public Optional<String> getValueForFindingPaxId(String value) {
        Matcher matcher = PATTERN.matcher(value.strip());
        return matcher.matches() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    public String format(String lastName, String firstName) {
        // Only the first letter of the first name is kept, so firstName must be non-empty.
        return String.format("%s/%s", lastName, firstName.substring(0, 1));
    }

    /**
     * @return key to get specific value for finding paxId based on an anonymized value. This key will identify this
     *         value in a map of additional data passed to a method pnrData.getPaxIdByAnonymizedValue(value, key)
     */
    @Override
    public String getKeyForFindingPaxId() {
        return "lastName";
    }
}
