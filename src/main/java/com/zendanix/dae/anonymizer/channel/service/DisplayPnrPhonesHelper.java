/*
 * Rewrites the phone section of a displayed PNR, putting real phone numbers back in place of
 * anonymized ones. deanonymizePhone copies the section header and then walks the indented lines
 * after it. Each numbered phone entry is gathered together with its continuation lines and passed
 * to prepareDeanonymizedPhoneLines. That method looks up the number through PassengerDataRetriever
 * and re-splits the result under the original entry prefix. The returned index tells the caller
 * where to resume.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;
import com.zendanix.dae.anonymizer.util.LinesUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
@AllArgsConstructor
public class DisplayPnrPhonesHelper {

    /**
     * Captures leading whitespace, the entry number, the dot and an optional three-character code
     * of capitals or spaces. The matched text is reused verbatim as the prefix when the entry is
     * rebuilt.
     */
    static final Pattern PHONE_PREFIX_PATTERN = Pattern.compile("\\s+\\d+\\.([A-Z ]{3})?");
    static final String PHONE_SUFFIX = "phonesuffix";
    /**
     * Runs on the joined entry text. For "1.ABC5551234-M", the number group captures only the
     * digits "5551234", and the suffix group captures the rest, "-M", which is re-attached
     * unchanged.
     */
    static final Pattern PHONE_PATTERN = Pattern.compile(format("(\\d+\\.)([A-Z ]{3})?(?<%s>\\d+)(?<%s>.*)$", PersonDataField.PHONE_NUMBER.getValue(), PHONE_SUFFIX));

    private final PassengerDataRetriever dataRetriever;

    /**
     * Copies the header line at lineIndex unchanged, then handles each following line that starts
     * with a space. Returns the index of the first line it did not consume.
     */
    public int deanonymizePhone(ProcessingContext context, int lineIndex) {
        context.appendLine(context.getLine(lineIndex++));
        String line = context.getLine(lineIndex);
        // When the index runs past the end, line keeps its last value (see below), so the bounds
        // check ends the loop instead of the space test.
        while (line.startsWith(" ") && !context.isIndexOutOfBound(lineIndex)) {
            Matcher prefixMatcher = PHONE_PREFIX_PATTERN.matcher(line);
            if (prefixMatcher.find()) {
                String indent = LinesUtils.buildIndentForMultiLine();
                var phoneLines = Lists.newArrayList(line);
                // lineIndex takes the index returned for the collected continuation lines before
                // the shared increment below, so those lines are not appended again on their own.
                lineIndex = LinesUtils.collectLinesWithSameIndent(phoneLines, context, indent, lineIndex);
                line = prepareDeanonymizedPhoneLines(phoneLines, prefixMatcher.group(), context, indent);
            }
            // Lines without a numbered phone prefix are copied as they are.
            context.appendLine(line);
            line = context.isIndexOutOfBound(++lineIndex) ? line : context.getLine(lineIndex);
        }
        return lineIndex;
    }

    /**
     * When no stored number matches, the anonymized number is re-emitted under the same prefix.
     * When the joined text does not fit PHONE_PATTERN, the original lines are returned joined by
     * newlines.
     */
    private String prepareDeanonymizedPhoneLines(List<String> phoneLines, String phonePrefix,
                                                 ProcessingContext context, String indent) {
        StringBuilder lineBuilder = new StringBuilder();
        String phonePart = LinesUtils.trimAndJoin(phoneLines);
        Matcher phoneMatcher = PHONE_PATTERN.matcher(phonePart);
        if (phoneMatcher.find()) {
            String anonymizedPhone = phoneMatcher.group(PersonDataField.PHONE_NUMBER.getValue());
            String phoneSuffix = phoneMatcher.group(PHONE_SUFFIX);
            DataHolder phoneNumberDh = dataRetriever.findPhoneByAnonymizedNumber(context.getData(), anonymizedPhone);
            if (DataHolder.areNotEmpty(phoneNumberDh)) {
                String deanonymizedPhone = phoneNumberDh.getData();
                // The suffix is appended after the restored number, so "5551234-M" becomes the
                // real number followed by "-M".
                LinesUtils.splitToMultipleLines(phonePrefix, indent, lineBuilder, StringUtils.join(deanonymizedPhone, phoneSuffix));
            } else {
                LinesUtils.splitToMultipleLines(phonePrefix, indent, lineBuilder, StringUtils.join(anonymizedPhone, phoneSuffix));
            }
        } else {
            lineBuilder.append(String.join("\n", phoneLines));
        }
        return lineBuilder.toString();
    }
}
