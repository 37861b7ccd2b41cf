package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map phone number
 */
class MapPhone implements MapLaterCompatible {

    private static final Pattern pattern1 = Pattern.compile(
        "^([0-9]+)(-[AHBCMF]$|-HTL$)|([0-9]{8,11}+)"); //pattern for phone number
    private static final Pattern pattern2 = Pattern.compile(
        "^([A-Z0-9]{3})-([A-Z0-9]{3})-([A-Z0-9]{4,5})(-H-1.1)$"); // pattern for OSI phone field

    private static final Pattern pattern3 =
        Pattern.compile("^([A-Z0-9]{3})-([A-Z0-9]{3})-([A-Z0-9]{3,5})\\s(.*)$"); // pattern for OSI free text field

    private static final String PHONE_NUMBER = "phonenumber";

    MapPhone(String... args) {
        // nothing to do here
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        Matcher matcher1 = pattern1.matcher(value.strip());
        Matcher matcher2 = pattern2.matcher(value.strip());
        Matcher matcher3 = pattern3.matcher(value.strip());

        Optional<PnrData> optionalPnrData = variables.getPnr();

        if (matcher1.matches()) {
            if (optionalPnrData.isPresent()) {

                int index = matcher1.group(1) != null ? 1 : 0;
                int offset = value.length() - value.stripLeading().length(); // the matchers ran on the stripped value
                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(matcher1.group(index), PHONE_NUMBER);

                String adjustedValue = optionalPnrData.get().getValueByPaxId(paxId, PHONE_NUMBER);
                if (adjustedValue != null) {
                    return new StringBuilder(value)
                        .replace(offset + matcher1.start(index), offset + matcher1.end(index), adjustedValue)
                        .toString();
                }
            }
        } else if (matcher2.matches()) {
            if (optionalPnrData.isPresent()) {
                String[] text = value.strip().split("-");
                String anonymizedValue = text[0] + text[1] + text[2];

                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(anonymizedValue, "osismsinfo");
                String adjustedValue = optionalPnrData.get().getValueByPaxId(paxId, "osismsinfo");
                if (adjustedValue != null) {
                    return adjustedValue.substring(0, 3) + "-" + adjustedValue.substring(3, 6) + "-"
                        + adjustedValue.substring(6) + matcher2.group(4);
                }
            }


        } else if (matcher3.matches()) {

            if (optionalPnrData.isPresent() && matcher3.group(4).contains(" ")) {
                String anonymizedLastName = matcher3.group(4).split(" ")[1].split("-")[0];

                String paxId = optionalPnrData.get().getPaxIdByAnonymizedValue(anonymizedLastName, "lastName");
                String phoneNumber = optionalPnrData.get().getValueByPaxId(paxId, "osismsinfo");
                if (phoneNumber == null) {
                    return value;
                }

                String adjustedPhoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-"
                    + phoneNumber.substring(6);

                String firstName = optionalPnrData.get().getValueByPaxId(paxId, "firstName");
                String lastName = optionalPnrData.get().getValueByPaxId(paxId, "lastName");

                String finalValue = adjustedPhoneNumber + " " + firstName + " " + lastName
                    + matcher3.group(4).substring(matcher3.group(4).length() - 2);
                return finalValue;
            }
        }
        return value;
    }
}
