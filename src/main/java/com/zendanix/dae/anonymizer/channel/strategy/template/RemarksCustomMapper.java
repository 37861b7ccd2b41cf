/*
 * Anonymizes historical remarks in outgoing requests and restores them in responses. It keeps
 * pairs of original text and token in the PNR's anonymized-data list under field name remark5h. In
 * request mode a qualifying remark is replaced by a token from the shared TextAnonymizer. With
 * update=true the record that already holds the token for the same remark line is rewritten;
 * otherwise a new record is appended. In response mode tokens are looked up in that list and the
 * original text is put back, either for one remark or for every H- entry of a §-separated remark
 * block; without a PNR in the variables, values pass through unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class RemarksCustomMapper implements Action {

    private final boolean isRequest;

    /**
     * Matches one historical entry such as 512¤H-TOKEN: group 1 is the kept prefix 512¤H-, group 2
     * the text to restore; at least one digit must follow the 5.
     */
    private static final Pattern HISTORICAL_REMARK_PATTERN = Pattern.compile("(^5\\d+¤H-)(.*)$");
    /**
     * A line starting with 5, at least one more digit and ¤; it only tells a remark block apart
     * from a bare remark value.
     */
    private static final Pattern REMARK_PREFIX = Pattern.compile("(^5\\d+¤)(.*)$");

    private final boolean isUpdate;

    /**
     * Flags are read from exact argument strings, so type=Request or update=TRUE leave them false.
     */
    RemarksCustomMapper(String... args) {
        this.isRequest = Arrays.asList(args).contains("type=request");
        this.isUpdate = Arrays.asList(args).contains("update=true");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        return isRequest ? processRemarks(value, variables,scr) : mapExistingRemarks(value, variables);
    }

    private Object processRemarks(String value, Variables variables, SharedContextReference scr) {
        if (requiresProcessing(value, variables)) {
            // With no PNR in the variables the remark is returned as it came.
            return variables.getPnr().map((PnrData pnrData) -> {
                if (isUpdate) {
                    return addOrUpdateAnonymizedRemarksData(value, variables, scr, pnrData);
                } else {
                    return addAnonymizedRemarksData(value, variables, scr, pnrData);
                }
            }).orElse(value);
        } else {
            return value;
        }
    }

    private String addAnonymizedRemarksData(String value, Variables variables, SharedContextReference scr, PnrData pnrData) {
        PnrPersonalDataNew data = pnrData.getOriginalPnrPersonalData();
        List<AnonymizedData> ads = data.getAnonymizedData();
        // The sequential number both seeds the token and is stored on the record, which is how the
        // update path later regenerates a token under the same number.
        int sequentialNumber = pnrData.getNextAvailableRemarkSequentialNumber();
        String uniqueToken = generateUniqueTokenForRemark(value, scr, sequentialNumber);
        // The record is appended to the list from the original personal data, and a rebuilt
        // PnrData is stored under the PNR key so later reads of the variables see it.
        ads.add(buildRemarkData(value, sequentialNumber, uniqueToken));
        variables.putPnrData(data.getPnr(), new PnrData(data.toBuilder().anonymizedData(ads).build()));
        return uniqueToken;
    }

    private boolean requiresProcessing(String value, Variables variables) {
        // A missing remarkType becomes an empty string, which never equals HISTORICAL, so such
        // values are left alone.
        String remarkType = variables.get("remarkType", String.class).orElse("").toUpperCase();
        // Both sides are upper-cased, so remarkType historical with value 'pu 1200' qualifies;
        // 'CHG 1200' does not, because the third prefix is the whole 'CHG DATE'.
        return Objects.equals(remarkType, "HISTORICAL") && Objects.nonNull(value)
            && (value.toUpperCase().startsWith("DO")
            || value.toUpperCase().startsWith("PU")
            || value.toUpperCase().startsWith("CHG DATE"));
    }

    private AnonymizedData buildRemarkData(String value, int sequentialNumber, String uniqueToken) {
        // Remark records use segment ALL and are told apart from other anonymized fields only by
        // the field name remark5h.
        return AnonymizedData.builder()
            .segmentIdentifier("ALL")
            .sequentialNumber(sequentialNumber)
            .fieldName("remark5h")
            .data(value)
            .dataAnonymized(uniqueToken)
            .build();
    }

    public Object mapExistingRemarks(String value, Variables variables) {
        return variables.getPnr()
            .map(pnrData -> {
                List<AnonymizedData> data = pnrData.getOriginalPnrPersonalData().getAnonymizedData();
                Matcher matcher = REMARK_PREFIX.matcher(value);
                if (matcher.find()) {
                    return getReplacedValuesForAllHistoricalRemarks(value, data);
                } else {
                    return getReplacedValueForSingleRemark(value, data);
                }
            })
            .orElse(value);
    }

    /**
     * Finds a remark record by its token; this is the direction used both to restore responses and
     * to find the record to update.
     */
    public boolean matchRemark5h(String value, AnonymizedData ad) {
        return Objects.equals(ad.getFieldName(), "remark5h") && Objects.equals(ad.getDataAnonymized(), value);
    }

    private String generateUniqueTokenForRemark(String value, SharedContextReference scr, int sequentialNumber) {
        TextAnonymizer textAnonymizer = scr.get().getTextAnonymizer();
        return textAnonymizer.anonymize(value, sequentialNumber);
    }

    private String addOrUpdateAnonymizedRemarksData(String value, Variables variables, SharedContextReference scr, PnrData pnrData) {
        // The remark currently on the line named by remarkNumber is taken from pnrRemarks; if it
        // is a token already on record, that record is rewritten, otherwise a new one is added.
        // Example: remarkNumber 3, pnrRemarks {3=TOK} and a record whose token is TOK leads to
        // updating that record.
        String remark = getRemarkFromPnrMappedToTheRemarkLineNumber(variables);
        AnonymizedData existingRemarkData = getDataForRemarkFromPDSIfExists(pnrData, remark);
        if (existingRemarkData == null) {
            return addAnonymizedRemarksData(value, variables, scr, pnrData);
        }
        return updateAnonymizedDataForRemark(value, scr, existingRemarkData);
    }

    public boolean matchRemark5hByDataValue(String value, AnonymizedData ad) {
        return Objects.equals(ad.getFieldName(), "remark5h") && Objects.equals(ad.getData(), value);
    }

    private AnonymizedData getDataForRemarkFromPDSIfExists(PnrData pnrData, String remark) {
        if (remark != null) {
            List<AnonymizedData> data = pnrData.getOriginalPnrPersonalData().getAnonymizedData();
            return data.stream()
                .filter(ad -> matchRemark5h(remark, ad))
                .findFirst().orElse(null);
        }
        return null;
    }

    private String getRemarkFromPnrMappedToTheRemarkLineNumber(Variables variables) {
        String remarkNumber = variables.get("remarkNumber", String.class).orElse("");
        Map remarks = variables.get("pnrRemarks", Map.class).orElse(new HashMap());
        // A missing remarkNumber, a missing or empty map, or an unknown key all give null, which
        // makes the caller add a new record.
        return !remarks.isEmpty() && remarks.containsKey(remarkNumber) ? (String) remarks.get(remarkNumber) : null;
    }

    private String updateAnonymizedDataForRemark(String value, SharedContextReference scr, AnonymizedData existingRemarkData) {
        String uniqueToken = generateUniqueTokenForRemark(value, scr, existingRemarkData.getSequentialNumber());
        // The record found in the PNR's list is changed in place; unlike the add path, no new
        // PnrData is stored here.
        existingRemarkData.setData(value);
        existingRemarkData.setDataAnonymized(uniqueToken);
        return uniqueToken;
    }

    private String getReplacedValuesForAllHistoricalRemarks(String value, List<AnonymizedData> data) {
        // split drops trailing empty entries and strip removes outer blanks, so the joined result
        // can be shorter than the input. Example: '51¤H-TOK§52¤ABC' restores TOK in the first
        // entry and leaves the second, which lacks H-, as it is.
        String[] parts = value.strip().split("§");
        List<String> entries = Arrays.stream(parts).map(entry -> getMappedRemark(data, entry)).collect(Collectors.toList());
        return String.join("§", entries);
    }

    private String getReplacedValueForSingleRemark(String value, List<AnonymizedData> data) {
        // Returns the original text of the first record whose token equals the value; an unknown
        // token is returned as given.
        return data.stream().filter(ad -> matchRemark5h(value, ad)).findFirst().map(AnonymizedData::getData).orElse(value);
    }

    private String getMappedRemark(List<AnonymizedData> data, String entry) {
        Matcher matcher = HISTORICAL_REMARK_PATTERN.matcher(entry);
        if (matcher.find()) {
            String deAnonymizedRemark = getReplacedValueForSingleRemark(matcher.group(2), data);
            return String.format("%s%s", matcher.group(1), deAnonymizedRemark);
        } else {
            return entry;
        }
    }
}
