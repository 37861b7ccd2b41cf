/*
 * Restores real phone data in a text value from the PNR data in Variables. It tries three formats
 * in turn: a plain phone number, an OSI phone field, and OSI free text with a passenger name. Each
 * branch finds a passenger id from the anonymized part with getPaxIdByAnonymizedValue, then reads
 * the real value for that id with getValueByPaxId. The value comes back unchanged when PNR data is
 * absent, no format matches or nothing is stored.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map phone number
 */
class MapPhone implements MapLaterCompatible {

    /**
     * Either digits followed by a one-letter or HTL suffix, with group 1 holding the digits, or,
     * as the second alternative, 8 to 11 digits with group 1 left null.
     */
    private static final Pattern phonePattern = Pattern.compile(
        "^([0-9]+)(-[AHBCMF]$|-HTL$)|([0-9]{8,11}+)"); //pattern for phone number
    private static final Pattern osiPhonePattern = Pattern.compile(
        "^([A-Z0-9]{3})-([A-Z0-9]{3})-([A-Z0-9]{4,5})(-H-1.1)$"); // pattern for OSI phone field

    private static final Pattern osiFreeTextPattern =
        Pattern.compile("^([A-Z0-9]{3})-([A-Z0-9]{3})-([A-Z0-9]{3,5})\\s(.*)$"); // pattern for OSI free text field

    private static final String PHONE_NUMBER = "phonenumber";

    MapPhone(String... args) {
        // nothing to do here
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        Matcher phoneMatcher = phonePattern.matcher(value.strip());
        Matcher osiPhoneMatcher = osiPhonePattern.matcher(value.strip());
        Matcher osiFreeTextMatcher = osiFreeTextPattern.matcher(value.strip());

        Optional<PnrData> optionalPnrData = variables.getPnr();

        if (phoneMatcher.matches()) {
            if (optionalPnrData.isPresent()) {

                // Only the suffixed form sets group 1; for the bare-digit form, index 0 selects
                // the whole match. Example: "  12345-H" strips to "12345-H", group 1 spans 0..5,
                // and with offset 2 the characters 2..7 of the original are replaced.
                int index = phoneMatcher.group(1) != null ? 1 : 0;
                int offset = value.length() - value.stripLeading().length(); // the matchers ran on the stripped value
                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(phoneMatcher.group(index), PHONE_NUMBER);

                String adjustedValue = optionalPnrData.get().getValueByPaxId(paxId, PHONE_NUMBER);
                if (adjustedValue != null) {
                    return new StringBuilder(value)
                        .replace(offset + phoneMatcher.start(index), offset + phoneMatcher.end(index), adjustedValue)
                        .toString();
                }
            }
        } else if (osiPhoneMatcher.matches()) {
            if (optionalPnrData.isPresent()) {
                // Splitting on "-" puts the three code parts first, so joining items 0..2 rebuilds
                // the anonymized value without dashes; the "-H-1.1" tail is added back from group
                // 4.
                String[] text = value.strip().split("-");
                String anonymizedValue = text[0] + text[1] + text[2];

                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(anonymizedValue, "osismsinfo");
                String adjustedValue = optionalPnrData.get().getValueByPaxId(paxId, "osismsinfo");
                if (adjustedValue != null) {
                    // The stored value must have at least six characters; it is dashed again as
                    // 3-3-rest.
                    return adjustedValue.substring(0, 3) + "-" + adjustedValue.substring(3, 6) + "-"
                        + adjustedValue.substring(6) + osiPhoneMatcher.group(4);
                }
            }


        } else if (osiFreeTextMatcher.matches()) {

            if (optionalPnrData.isPresent() && osiFreeTextMatcher.group(4).contains(" ")) {
                // The second space-separated word of group 4, cut at its first dash, is taken as
                // the anonymized last name.
                String anonymizedLastName = osiFreeTextMatcher.group(4).split(" ")[1].split("-")[0];

                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(anonymizedLastName, "lastName");
                String phoneNumber = optionalPnrData.get().getValueByPaxId(paxId, "osismsinfo");
                if (phoneNumber == null) {
                    return value;
                }

                String adjustedPhoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-"
                    + phoneNumber.substring(6);

                String firstName = optionalPnrData.get().getValueByPaxId(paxId, "firstName");
                String lastName = optionalPnrData.get().getValueByPaxId(paxId, "lastName");

                // The last two characters of group 4 are kept as the tail after the real name.
                return adjustedPhoneNumber + " " + firstName + " " + lastName
                    + osiFreeTextMatcher.group(4).substring(osiFreeTextMatcher.group(4).length() - 2);
            }
        }
        return value;
    }
}
