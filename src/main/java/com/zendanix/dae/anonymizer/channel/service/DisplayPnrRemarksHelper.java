/*
 * Restores history remarks in the remarks section of a displayed PNR. The section walk mirrors the
 * phone helper: each "N.H-" entry is joined with its continuation lines and its text after "H-" is
 * inspected. Remarks of the form "SPLIT ... TOKEN" have only their trailing name token replaced
 * with a last/first name pair resolved from passenger data. Every other remark is replaced as a
 * whole through a token lookup.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;
import com.zendanix.dae.anonymizer.util.LinesUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import static com.zendanix.dae.anonymizer.mapper.DataHolder.areNotEmpty;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.FIRSTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.LASTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.REMARK_SPLIT_FIRSTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.REMARK_SPLIT_LASTNAME;
import static java.lang.String.format;

@Component
@AllArgsConstructor
public class DisplayPnrRemarksHelper {

    /**
     * Marks the start of a history remark, such as "  3.H-", and the matched text becomes the
     * prefix for rebuilt lines.
     */
    static final Pattern REMARK_PREFIX_PATTERN = Pattern.compile("\\s+\\d+\\.H-");

    /**
     * DOTALL lets the remark group run to the end even if the joined text spans line breaks. For
     * "3.H-SPLIT PTY AB12/C", the remark group is "SPLIT PTY AB12/C".
     */
    static final Pattern HISTORY_REMARK_PATTERN = Pattern.compile(
            format("(\\d+\\.)H-(?<%s>.*)$", PersonDataField.REMARK_HISTORY.getValue()), Pattern.DOTALL);

    /**
     * Matches only whole remarks that start with "SPLIT " and end with a space and a word token
     * with an optional "/..." part. For "SPLIT PTY AB12/C", group 1 is "AB12/C" and the lastname
     * group is "AB12".
     */
    static final Pattern SPLIT_REMARK_PATTERN = Pattern.compile(
            format("^SPLIT .* ((?<%s>\\w+)(\\/\\w*)?)$", PersonDataField.LASTNAME.getValue()), Pattern.DOTALL);

    private final PassengerDataRetriever dataRetriever;

    /**
     * Same walk as the phone section: the header is copied, indented lines are handled, and the
     * index of the first unconsumed line is returned.
     */
    public int deanonymizeRemark(ProcessingContext context, int lineIndex) {
        context.appendLine(context.getLine(lineIndex++));
        String line = context.getLine(lineIndex);
        while (line.startsWith(" ") && !context.isIndexOutOfBound(lineIndex)) {
            Matcher matcher = REMARK_PREFIX_PATTERN.matcher(line);
            if (matcher.find()) {
                String indent = LinesUtils.buildIndentForMultiLine();
                List<String> remarkLines = Lists.newArrayList(line);
                // lineIndex moves to the index returned for the collected continuation lines, so
                // the increment below skips past them.
                lineIndex = LinesUtils.collectLinesWithSameIndent(remarkLines, context, indent, lineIndex);
                line = prepareDeanonymizedRemarkLines(remarkLines, matcher.group(), context, indent);
            }
            context.appendLine(line);
            line = context.isIndexOutOfBound(++lineIndex) ? line : context.getLine(lineIndex);
        }
        return lineIndex;
    }

    private String prepareDeanonymizedRemarkLines(List<String> remarkLines, String remarkPrefix,
                                                  ProcessingContext context, String indent) {
        StringBuilder lineBuilder = new StringBuilder();
        String remark = LinesUtils.trimAndJoin(remarkLines);
        Matcher remarkMatcher = HISTORY_REMARK_PATTERN.matcher(remark);
        if (remarkMatcher.find()) {
            String anonymizedRemark = remarkMatcher.group(PersonDataField.REMARK_HISTORY.getValue());

            Matcher splitMatcher = SPLIT_REMARK_PATTERN.matcher(anonymizedRemark);
            // matches() rather than find() is used, so a remark counts as a split remark only if
            // the whole text has the SPLIT shape.
            if (splitMatcher.matches()) {
                deanonymizeSplitRemark(remarkPrefix, context, lineBuilder, anonymizedRemark, splitMatcher);
            } else {
                deanonymizeHistoryRemark(remarkPrefix, context, indent, lineBuilder, anonymizedRemark);
            }
        }
        return lineBuilder.toString();
    }

    /**
     * Looks up the entire remark text as one anonymized token. If nothing is stored for it, the
     * anonymized text is written back unchanged under the prefix.
     */
    private void deanonymizeHistoryRemark(String remarkPrefix, ProcessingContext context, String indent, StringBuilder lineBuilder,
                                          String anonymizedRemark) {
        DataHolder remarkDh = dataRetriever.findRemarkByAnonymizedToken(context.getData(), anonymizedRemark);
        if (areNotEmpty(remarkDh)) {
            String deanonymizedRemark = remarkDh.getData();
            LinesUtils.splitToMultipleLines(remarkPrefix, indent, lineBuilder, deanonymizedRemark);
        } else {
            LinesUtils.splitToMultipleLines(remarkPrefix, indent, lineBuilder, anonymizedRemark);
        }
    }

    /**
     * The passenger is resolved from the lastname part of the token. Regular passenger data is
     * tried first, then split-remark fields. The whole token, including any "/..." part, is
     * replaced with "LAST/FIRST" only when both names are found. The result is trimmed to the line
     * limit rather than split into several lines.
     */
    private void deanonymizeSplitRemark(String remarkPrefix, ProcessingContext context, StringBuilder lineBuilder,
                                        String anonymizedRemark, Matcher splitMatcher) {
        String anonymizedPersonalData = splitMatcher.group(1); // whole anonymized name token, lastname with optional "/..." part

        String lastNameToken = splitMatcher.group(PersonDataField.LASTNAME.getValue());
        // The split-remark lookup runs only when the lastname lookup yields an empty Optional. If
        // both fail, an empty list is used, which leaves the remark unchanged.
        List<GeneralPersonalData> personalData = retrieveDataByLastname(context.getData(), lastNameToken)
                .or(() -> retrieveDataBySplitLastname(context.getData(), lastNameToken))
                .orElse(Collections.emptyList());

        String deanonymizedRemark = anonymizedRemark;
        // Regular LASTNAME and FIRSTNAME fields take precedence over the split-remark fields when
        // a list holds both kinds.
        Optional<GeneralPersonalData> lastNameData = dataRetriever.findByType(personalData, LASTNAME)
                .or(() -> dataRetriever.findByType(personalData, REMARK_SPLIT_LASTNAME));

        Optional<GeneralPersonalData> firstNameData = dataRetriever.findByType(personalData, FIRSTNAME)
                .or(() -> dataRetriever.findByType(personalData, REMARK_SPLIT_FIRSTNAME));

        if (lastNameData.isPresent() && firstNameData.isPresent()) {
            // For "SPLIT PTY AB12/C" with stored names SMITH and JOHN, the result is "SPLIT PTY
            // SMITH/JOHN". String.replace changes every occurrence of the token in the remark.
            deanonymizedRemark = anonymizedRemark.replace(anonymizedPersonalData,
                    String.format("%s/%s", lastNameData.get().getDataHolder().getData(),
                            firstNameData.get().getDataHolder().getData()));
        }
        LinesUtils.trimToMaxLineLength(remarkPrefix, lineBuilder, deanonymizedRemark);
    }

    /**
     * Maps the token to the passenger name number of the LASTNAME entry whose anonymized value
     * equals it, then fetches that passenger's data. An empty string is passed on when no entry
     * matches.
     */
    private Optional<List<GeneralPersonalData>> retrieveDataByLastname(PnrPersonalDataNew data, String lastNameToken) {
        String passengerPaxNumber = dataRetriever.findByTypeAndAnonymizedValue(data, LASTNAME, lastNameToken)
                .map(AnonymizedData::getPassengerNameNumber)
                .orElse("");
        return dataRetriever.filterPassengerDataPassengerByNameNumber(data, passengerPaxNumber);
    }

    /**
     * Takes the first REMARK_SPLIT_LASTNAME entry whose anonymized value equals the token and
     * pairs it with the REMARK_SPLIT_FIRSTNAME entry that has the same sequential number. A result
     * is present only when both exist, and it then holds exactly those two entries.
     */
    private Optional<List<GeneralPersonalData>> retrieveDataBySplitLastname(PnrPersonalDataNew data, String lastNameToken) {
        Optional<GeneralPersonalData> splitLastnameData = data.getPersonalData().stream()
                .filter(ad -> REMARK_SPLIT_LASTNAME.getValue().equals(ad.getFieldName()))
                .filter(ad -> lastNameToken.equals(ad.getDataHolder().getDataAnonymized()))
                .findFirst();

        if (splitLastnameData.isEmpty()) {
            return Optional.empty();
        }

        return data.getPersonalData().stream()
                .filter(ad -> REMARK_SPLIT_FIRSTNAME.getValue().equals(ad.getFieldName()))
                .filter(ad -> ad.getSequentialNumber().equals(splitLastnameData.get().getSequentialNumber()))
                .findFirst()
                .map(firstname -> List.of(splitLastnameData.get(), firstname));
    }
}
