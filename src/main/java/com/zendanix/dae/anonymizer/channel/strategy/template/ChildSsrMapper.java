/*
 * Replaces the date of birth at the end of a child SSR text with the passenger's stored document
 * date of birth, formatted as ddMMMyy. Requests take the anonymized date, other calls the original
 * one.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.Arrays;
import java.util.Optional;

public class ChildSsrMapper {
    private final boolean isRequest;

    public ChildSsrMapper(boolean isRequest) {
        this.isRequest = isRequest;
    }

    /**
     * Only texts with one or two slash-separated parts change, e.g. in "X/01JAN20" the last part
     * is replaced and "X" kept; when no date is stored, the existing part is passed through
     * preservePostfix instead.
     */
    String map(String value, PnrData pnrData, String paxId) {
        if (paxId != null) {
            String[] parts = value.split("/");
            if (isCompatibleWithChildSsrFormat(parts)) {
                String newValue = getReplacementValue(pnrData, paxId).map(s -> MapAction.applyDateFormatting(s, "ddMMMyy")).orElse(parts[dateIndex(parts)]);
                parts[dateIndex(parts)] = PassportDataMapper.preservePostfix(parts[dateIndex(parts)], newValue, true);
                return String.join("/", Arrays.asList(parts));
            }
        }

        return value;
    }

    private int dateIndex(String[] parts) {
        return parts.length - 1;
    }

    private boolean isCompatibleWithChildSsrFormat(String[] parts) {
        return (parts.length == 2) || (parts.length == 1);
    }

    private Optional<String> getReplacementValue(PnrData pnrData, String paxId) {
        return Optional.ofNullable(isRequest ?
                pnrData.getAnonymizedValueByPaxId(paxId, "documentDateOfBirth") :
                pnrData.getValueByPaxId(paxId, "documentDateOfBirth"));
    }
}
