/*
 * Rewrites a slash-separated passport document string, replacing its eight fields (country of
 * issue through forename) with values stored for one passenger in the current PNR data. It uses
 * anonymized values when built with "type=request" and original values otherwise. execute first
 * resolves the PNR and passenger id. For a DOCS create or update it stores the parsed document
 * fields before mapping and then re-reads the PNR; for a DOCS delete it removes the documents
 * after mapping. Without a PNR, a paxId or a passport shape, the input comes back unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class PassportDataMapper implements MapLaterCompatible {
    private final boolean useFirstWordOfFirstName;
    private final boolean isRequest;
    private final boolean trustPaxId;
    private final boolean getPaxIdFromValue;
    private final boolean preservePostfix;
    private final String dateFormat;

    /**
     * Order matters: KEYS[i - 2] names slash part i, so parts 2..9 map to these eight keys in
     * turn, and the last key (forename) always belongs to part 9.
     */
    public static final String[] KEYS = new String[] {
        "documentCountryOfIssue",
        "documentNumber",
        "documentNationalityCountry",
        "documentDateOfBirth",
        "documentGender",
        "documentExpirationDate",
        "documentSurname",
        "documentForename"
    };

    /**
     * A flag is on only when exactly that string is present, so "trustPaxId=TRUE" leaves it false.
     * dateFormat takes the text after the first '=' of the first "dateFormat=" argument and
     * defaults to ddMMMyyyy.
     */
    PassportDataMapper(String... args) {
        this.useFirstWordOfFirstName = Arrays.asList(args).contains("useFirstWordOfFirstName=true");
        this.isRequest = Arrays.asList(args).contains("type=request");
        this.trustPaxId = Arrays.asList(args).contains("trustPaxId=true");
        this.getPaxIdFromValue = Arrays.asList(args).contains("getPaxIdFromValue=true");
        this.preservePostfix = Arrays.asList(args).contains("preservePostfix=true");
        this.dateFormat = Arrays.stream(args)
                                .filter(s -> s.startsWith("dateFormat="))
                                .findFirst()
                                .map(s -> s.split("=")[1])
                                .orElse("ddMMMyyyy");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // The nested Optionals return the untouched value when either the PNR or the paxId cannot
        // be found.
        return variables.getPnr()
                        .map(pd -> getPaxId(value, variables)
                            .map(paxId -> {
                                PnrData effectivePnrData = pd;
                                if (shouldProcessCreateOrUpdate(variables)) {
                                    // This instance is used only for addOrUpdateDocument, which
                                    // receives the document fields parsed by prepareHolders and
                                    // keyed by KEYS.
                                    PaxIdSourceWithLookupAndUpdateDocument lookupAndUpdate = new PaxIdSourceWithLookupAndUpdateDocument("", null);
                                    lookupAndUpdate.addOrUpdateDocument(pd, variables, prepareHolders(value), paxId, scr);
                                    variables.put("completionStatus", "Complete");
                                    // Re-reads the PNR so mapping sees whatever the update stored
                                    // in variables, keeping pd if none is present.
                                    effectivePnrData = variables.getPnr().orElse(pd);
                                }
                                String mappedValue = map(value, paxId, effectivePnrData, useFirstWordOfFirstName, preservePostfix, trustPaxId);
                                // Deletion runs after map, so the returned value is still built
                                // from data that contains the documents.
                                if (shouldProcessDelete(variables)) {
                                    PaxIdSourceWithLookupAndUpdateDocument.deleteDocuments(variables, effectivePnrData, paxId);
                                    variables.put("action", "DELETE");
                                    variables.put("completionStatus", "Complete");
                                }
                                return mappedValue;
                            })
                            .orElse(value))
                        .orElse(value);
    }

    /**
     * Field names arrive lower-cased from prepareHolders. Only birth and expiry dates are
     * converted from the configured dateFormat to yyyy-MM-dd; other fields pass through unchanged.
     */
    private String adjustFormat(String fieldName, String value) {
        if (Objects.equals("documentdateofbirth", fieldName) || Objects.equals("documentexpirationdate", fieldName)) {
            return MapAction.dateFormat(dateFormat).apply(value, "yyyy-MM-dd");
        }
        return value;
    }

    private Map<String, DataHolder> prepareHolders(String value) {
        HashMap<String, DataHolder> result = new HashMap<>();
        String[] parts = getParts(value);
        // Input that is not passport-shaped yields an empty map.
        if (isPassportData(parts)) {
            for (int i = 2; i < parts.length - 1; ++i) {
                String adjustedValue = adjustFormat(KEYS[i - 2].toLowerCase(), parts[i]);
                result.put(KEYS[i - 2], new GenericDataHolder(adjustedValue, adjustedValue));
            }
            // The forename may carry a "-paxId" tail, which is cut off here: "JOHN-1.1" becomes
            // "JOHN". It is not date-adjusted.
            String lastPart = parts[9].split("-")[0].strip();
            result.put(KEYS[KEYS.length - 1], new GenericDataHolder(lastPart, lastPart));
        }
        return result;
    }

    public boolean shouldProcessDelete(Variables variables) {
        // Both variables are compared case-insensitively; a missing variable counts as empty and
        // never matches.
        String code = variables.get("code", String.class).orElse("").toUpperCase();
        String operation = variables.get("operation", String.class).orElse("").toUpperCase();
        return Objects.equals(operation, "D") && Objects.equals(code, "DOCS");
    }

    public boolean shouldProcessCreateOrUpdate(Variables variables) {
        String code = variables.get("code", String.class).orElse("").toUpperCase();
        String operation = variables.get("operation", String.class).orElse("").toUpperCase();
        return (Objects.equals(operation, "C") || Objects.equals(operation, "U")) && Objects.equals(code, "DOCS");
    }

    /**
     * With getPaxIdFromValue, the text after the last '-' is the paxId, e.g. ".../JOHN-1.1" gives
     * "1.1". A value without '-' falls back to the paxId in variables.
     */
    public Optional<String> getPaxId(String value, Variables variables) {
        if (getPaxIdFromValue) {
            String[] parts = value.split("-");
            if (parts.length > 1) {
                return Optional.of(parts[parts.length - 1]);
            }
        }
        return variables.getPaxId();
    }

    String map(String value, String paxId, PnrData pnrData, boolean useFirstWordOfFirstName, boolean preservePostfix, boolean trustPaxId) {
        String[] parts = getParts(value);
        if (isPassportData(parts)) {
            // Part 8 holds the surname, which identifies the passenger when the paxId is not
            // trusted.
            String effectivePaxId = getEffectivePaxId(parts[parts.length - 2], paxId, pnrData, trustPaxId);
            for (int i = 2; i < parts.length - 1; i++) {
                parts[i] = getValueByPaxId(pnrData, effectivePaxId, KEYS[i - 2]);
                // Indices 5 and 7 are documentDateOfBirth and documentExpirationDate, which are
                // reformatted back into dateFormat.
                if (i == 5 || i == 7)
                    parts[i] = MapAction.applyDateFormatting(parts[i], dateFormat);
            }
            parts[9] = processLastPart(pnrData, effectivePaxId, parts[9], useFirstWordOfFirstName, preservePostfix);
            final String result = String.join("/", Arrays.asList(parts)).strip();
            // getParts prefixed "/" to input starting with "P/", so the join starts with "/".
            // Dropping it restores the input shape: "P/GB/..." gives ["", "P", "GB", ...], which
            // joins to "/P/GB/..." and is returned as "P/GB/...".
            return value.startsWith("P/") ? result.substring(1) : result;
        }
        return value;
    }

    private String getValueByPaxId(PnrData data, String paxId, String key) {
        return isRequest ? data.getAnonymizedValueByPaxId(paxId, key) : data.getValueByPaxId(paxId, key);
    }

    private boolean isPassportData(final String[] parts) {
        // A passport has exactly ten slash parts with "P" as part 1.
        return parts.length == 10 && parts[1].equals("P");
    }

    private String[] getParts(String value) {
        // String.split drops trailing empty strings, so a value ending in "/" has fewer parts and
        // is not treated as a passport.
        final String adjustedValue = value.startsWith("P/") ? "/" + value : value;
        return adjustedValue.split("/");
    }

    private String getEffectivePaxId(String value, String paxId, PnrData pnrData, boolean trustPaxId) {
        if (trustPaxId) {
            return paxId;
        }
        // Finds the passenger whose anonymized lastName equals the surname text, falling back to
        // the given paxId when none matches.
        final String effectivePaxId = pnrData.getPaxIdByAnonymizedValue(value, "lastName");
        return effectivePaxId == null ? paxId : effectivePaxId;
    }

    /**
     * Keeps the original part when no forename is stored. With useFirstWordOfFirstName, "ANNA
     * MARIE" becomes "ANNA".
     */
    private String processLastPart(PnrData pnrData, String paxId, String originalValue, boolean useFirstWordOfFirstName, boolean preservePostfix) {
        final String firstNameValue = getValueByPaxId(pnrData, paxId, KEYS[KEYS.length - 1]);
        if (firstNameValue == null) return originalValue;
        final String value = useFirstWordOfFirstName ? firstNameValue.split("\\s+")[0] : firstNameValue;
        return preservePostfix(originalValue, value, preservePostfix);
    }

    /**
     * A shorter replacement keeps the original's tail beyond its length: original "JOHN-1.1" (8)
     * with value "ANNA" (4) gives "ANNA-1.1". A value of equal or greater length, such as
     * "ANNABELLA", is returned as-is and the tail is lost.
     */
    static String preservePostfix(String originalValue, String value, boolean preservePostfix) {
        if (value != null && preservePostfix) {
            return (value.length() < originalValue.length()) ? value + originalValue.substring(value.length()) : value;
        }
        return value;
    }

}
