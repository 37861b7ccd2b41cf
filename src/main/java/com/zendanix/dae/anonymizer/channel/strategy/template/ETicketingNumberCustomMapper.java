package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ETicketingNumberCustomMapper implements Action {

    // optional "TE <digits> " prefix, last name prefix (3-5 letters), '/', first letter of the first name,
    // optionally followed by the rest of the ticketing line
    private static final Pattern pattern = Pattern.compile("^(?:TE [0-9]+ )?([A-Z]{3,5})/([A-Z])(?: [A-Z0-9]+ [0-9]+/[0-9]{1,2}[A-Z]{3}.*?)?$");

    /**
     * Arguments are accepted but not used.
     */
    ETicketingNumberCustomMapper(String... args) {}

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // Matching runs on the stripped value, but the replacement is applied to the original
        // value so surrounding whitespace is kept.
        Matcher matcher = pattern.matcher(value.strip());
        if (matcher.matches()) {
            return variables.getPnr().map(pnrData -> {
                String paxId = pnrData.getPaxIdByAnonymizedFirstAndLastNamePrefix(matcher.group(1), "lastname", matcher.group(2), "firstname");
                if (paxId != null) {
                    String lastName = pnrData.getValueByPaxId(paxId, "lastname");
                    String firstName = pnrData.getValueByPaxId(paxId, "firstname");
                    if (lastName != null && firstName != null) {
                        // For example, the matched "ABCDE/F" is replaced by up to five letters of
                        // the real last name, a slash and the first name's initial. String.replace
                        // changes every occurrence in the value.
                        String oldValue = String.format("%s/%s", matcher.group(1), matcher.group(2));
                        // the last name is cut to at most five characters, the first name to its first character
                        String lastNamePrefix = lastName.substring(0, Integer.min(5, lastName.length()));
                        // Requires a non-empty first name; an empty one throws
                        // StringIndexOutOfBoundsException.
                        String firstNamePrefix = firstName.substring(0, 1);
                        String newValue = String.format("%s/%s", lastNamePrefix, firstNamePrefix);
                        return value.replace(oldValue, newValue);
                    }
                }
                // paxId does not exist or missing values - return the default value
                return value;
        }).orElse(value);
        }
        return value; // the value does not match
    }
}
