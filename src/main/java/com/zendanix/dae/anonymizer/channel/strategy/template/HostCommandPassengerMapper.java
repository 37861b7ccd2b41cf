/*
 * Restores real passenger data in a host command using the PNR held in Variables; without a PNR
 * the value is returned unchanged. Each -<name>/ or -I/<name>/ occurrence gives an anonymized last
 * name that identifies the passenger. That passenger's last name, first name, phone number and
 * email are then put back.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostCommandPassengerMapper implements MapLaterCompatible {

    private static final Pattern PATTERN = Pattern.compile("-(?:I/)?([A-Z]+)/");

    public HostCommandPassengerMapper(String... args) {}

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        return variables.getPnr().map(
                pnrData -> {
                    Matcher matcher = PATTERN.matcher(value);
                    String result = value;
                    // The matcher runs over the original value, so replacements in result do not
                    // change which names are found; a name with no matching passenger is left as
                    // it is.
                    while (matcher.find()) {
                        String anonymizedLastName = matcher.group(1);
                        String paxId = pnrData.getPaxIdByAnonymizedValue(anonymizedLastName, "lastname");
                        if (Objects.nonNull(paxId)) {
                            // The last name is replaced at every occurrence, the other fields only
                            // at their first.
                            result = result.replace(anonymizedLastName, pnrData.getValueByPaxId(paxId, "lastname"));
                            result = replace(result, paxId, pnrData, "firstname");
                            result = replace(result, paxId, pnrData, "phonenumber");
                            result = replace(result, paxId, pnrData, "email");
                        }
                    }
                    return result;
                }
        ).orElse(value);
    }

    public String replace(String result, String paxId, PnrData pnrData, String key) {
        String anonymizedValue = pnrData.getAnonymizedValueByPaxId(paxId, key);
        String value = pnrData.getValueByPaxId(paxId, key);
        // values are replaced literally, not as regular expressions
        return Objects.nonNull(anonymizedValue) && Objects.nonNull(value)
                ? result.replaceFirst(Pattern.quote(anonymizedValue), Matcher.quoteReplacement(value)) : result;
    }
}
