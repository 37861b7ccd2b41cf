/*
 * Swaps the name and date-of-birth parts of an infant SSR text, "last/first/dob" or
 * "last/first/dob/OS", between real and anonymized values. The infant is found from the last-name
 * part. For a request, the real last name is matched and anonymized values are written; otherwise
 * the anonymized name is matched and real values are written. Texts with another part count, or
 * with no matching passenger, are returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.Arrays;
import java.util.Optional;

public class InfantSsrMapper {

    private final boolean isRequest;

    public InfantSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    String mapInfant(String value, PnrData pnrData) {
        String[] parts = value.split("/");
        if (parts.length != 4 && parts.length != 3) return value;
        return getInfantPaxId(pnrData, parts).map(infantPaxId -> {
            String lastPart = "";
            // With a trailing "OS", parts 0 to 2 are the last name, first name and date, and "OS"
            // stays, as in "DOE/ANN/05JAN20/OS".
            if (parts.length == 4 && parts[parts.length - 1].equals("OS")) {
                parts[parts.length - 4] = getValue(pnrData, infantPaxId, "lastName");
                parts[parts.length - 3] = getValue(pnrData, infantPaxId, "firstName");
                parts[parts.length - 2] = mapDateOfBirth(parts[parts.length - 2], getValue(pnrData, infantPaxId, "documentDateOfBirth"));
                return String.join("/", Arrays.asList(parts));
            }

            // Without "OS", the last three parts are mapped, so a four-part text keeps its first
            // part, as in "X/DOE/ANN/05JAN20".
            parts[parts.length - 3] = getValue(pnrData, infantPaxId, "lastName");
            parts[parts.length - 2] = getValue(pnrData, infantPaxId, "firstName");
            lastPart = mapDateOfBirth(parts[parts.length - 1], getValue(pnrData, infantPaxId, "documentDateOfBirth"));
            parts[parts.length - 1] = PassportDataMapper.preservePostfix(parts[parts.length - 1], lastPart, true);
            return String.join("/", Arrays.asList(parts));
        }).orElse(value);
    }

    private String getValue(PnrData pnrData, String infantPaxId, String key) {
        return isRequest ?
                pnrData.getAnonymizedValueByPaxId(infantPaxId, key) :
                pnrData.getValueByPaxId(infantPaxId, key);
    }

    private Optional<String> getInfantPaxId(PnrData pnrData, String[] parts) {
        int index = 0;
        if (parts.length == 4 && parts[parts.length - 1].equals("OS")) {
            index = parts.length - 4;
        } else {
            index = parts.length - 3;
        }
        return Optional.ofNullable(isRequest ?
                pnrData.getPaxIdByValue(parts[index], "lastName") :
                pnrData.getPaxIdByAnonymizedValue(parts[index], "lastName"));
    }

    private String mapDateOfBirth(String value, String dob) {
        // When no date of birth is stored, the date part is left as it is.
        if (dob == null) return value;
        String[] parts = value.split("\\s+");

        // A date followed by one more token, such as "05JAN20 X", has only the date replaced.
        // Three or more tokens leave the value unchanged.
        if (parts.length == 2) {
            parts[0] = MapAction.applyDateFormatting(dob, "ddMMMyy");
            return String.join(" ", Arrays.asList(parts));
        } else if (parts.length == 1) {
            return MapAction.applyDateFormatting(dob, "ddMMMyy");
        }

        return value;
    }
}
