/*
 * Replaces the passenger name in a TE ticketing line with the real name stored under "name" for
 * the passenger id held in Variables, and leaves the rest of the line as it is.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map passenger name in TKT - ticket info section
 */
class MapTicketingInfo implements Action {

    private static final Pattern pattern = Pattern.compile(
        "^TE [0-9]+ ([A-Z]{3,5}/[A-Z]) [A-Z0-9]+ [0-9]+/[0-9]{1,2}[A-Z]{3}.*?$"); //pattern for ticketing info

    MapTicketingInfo(String... args) {
        // nothing to do here
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {

        Matcher matcher = pattern.matcher(value.strip());
        // Group 1 is the name token: three to five letters, a slash and one letter, such as
        // "ABCD/E".
        if (matcher.matches() && matcher.groupCount() == 1) {
            Optional<PnrData> optionalPnrData = variables.getPnr();

            if (optionalPnrData.isPresent()) {
                Optional<String> optionalPaxId = variables.getPaxId();
                if (optionalPaxId.isPresent()) {

                    String adjustedValue = optionalPnrData.get().getValueByPaxId(optionalPaxId.get(),
                        "name");
                    if (adjustedValue != null) {
                        int offset = value.length() - value.stripLeading().length(); // the matcher ran on the stripped value
                        return new StringBuilder(value)
                            .replace(offset + matcher.start(1), offset + matcher.end(1), adjustedValue)
                            .toString();
                    }
                }
            }
        }

        // Reached when the line does not match, when PNR data or the passenger id is absent, or
        // when no name is stored.
        return value;

    }
}
