/*
 * Puts the passenger's real first name back into an endorsement line of the form P<name>
 * <word>/<word>, using the PNR and pax id held in Variables; any other line, or a missing PNR, pax
 * id or first name, is returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EndorsementsMapper implements Action {

    private static final int CUT_LENGTH = 6;
    private static final Pattern pattern = Pattern.compile("^P(?<name>\\w{1,6}) \\w+/\\w+$");

    EndorsementsMapper(String... args) {}

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        Matcher matcher = pattern.matcher(value.strip());
        if (matcher.matches()) {
            return variables.getPnr().map(pnrData -> variables.getPaxId()
                    .map(paxId -> mapFirstName(pnrData, paxId, value, matcher.group("name")))
                    .orElse(value)
            ).orElse(value);
        } else {
            return value;
        }
    }

    public String mapFirstName(PnrData pnrData, String paxId, String value, String anonymizedValue) {
        String firstName = pnrData.getValueByPaxId(paxId, "firstname");
        if (Objects.nonNull(firstName)) {
            // The trimmed real name is cut to six characters, the same limit as the pattern's name
            // group, e.g. "ABCDEFGH" becomes "ABCDEF"; every occurrence of the captured name in
            // the unstripped value is replaced.
            firstName = firstName.trim().length() >= CUT_LENGTH ? firstName.trim().substring(0, CUT_LENGTH) : firstName.trim();
            return value.replace(anonymizedValue, firstName);
        }
        return value;
    }
}
