/*
 * Walks the lines of a DISPLAY_PNR response held in a ProcessingContext, starting from a given
 * index, and appends each line to the context output. Along the way it replaces anonymized
 * LASTNAME/FIRSTNAME pairs with real names looked up by last name through PassengerDataRetriever.
 * The three public entry points share one loop and differ only in the regex that finds names:
 * passenger lines, frequent-flyer lines and seat lines. Each returns the index where it stopped so
 * the caller can continue from there. Restored names are truncated or wrapped to fit line width
 * limits.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.FIRSTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.LASTNAME;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.StringUtils.substring;

/**
 * It deanonymizes all NM lines information in the {@code DISPLAY_PNR} response message
 */
@Component
@AllArgsConstructor
public class DisplayPnrNamesHelper {

    /**
     * 23 chars max for the whole frequent flyer name,
     * 17 chars max used by lastName
     */
    private static final int MAX_FF_NAME_LENGTH = 23;
    private static final int MAX_FF_LAST_NAME_LENGTH = 17;
    private static final int MAX_LINE_LENGTH = 63;

    /**
     * Matches a space and one digit or two digits, then a dot, an optional "I", an optional "/"
     * and digits, e.g. " 1.1" or "12.I/1".
     */
    private static final Pattern PASSENGER_NUMBER_PREFIX = Pattern.compile("(( \\d)|(\\d{2}))\\.I?/?\\d+");

    /**
     * The optional group skips a space, digits, space, word and non-word token before the name
     * pair. A trailing "*" plus three word characters is matched but kept out of both name groups.
     */
    static final Pattern PASSENGER_NAME_PATTERN = Pattern.compile(
            format("%s([\\s][\\d]+[\\s][\\w]+[\\W])?(?<%s>[\\w]+)/(?<%s>[\\w]+)(\\*\\w{3})?",
                    PASSENGER_NUMBER_PREFIX, LASTNAME.getValue(), FIRSTNAME.getValue()));

    /**
     * The greedy ".+" backtracks to the last passenger-number prefix on the line, and the final
     * ".*" consumes the rest, so this pattern yields at most one match per line.
     */
    static final Pattern FREQUENT_FLYER_PATTERN = Pattern.compile(
            format("\\s+\\d+\\..+%s\\s(?<%s>\\w+)/(?<%s>\\w+).*",
                    PASSENGER_NUMBER_PREFIX, LASTNAME.getValue(), FIRSTNAME.getValue()));

    /**
     * Same shape as the frequent-flyer pattern, but the passenger number must come directly after
     * a "P".
     */
    static final Pattern PASSENGER_NAME_FOR_SEAT_PATTERN = Pattern.compile(
            format("\\s?\\d+.+P%s\\s(?<%s>\\w+)/(?<%s>\\w+).*",
                    PASSENGER_NUMBER_PREFIX, LASTNAME.getValue(), FIRSTNAME.getValue()));

    private static final String PASSENGER_NUMBER = "passengernumber";
    private static final Pattern END_LINE_PATTERN = Pattern.compile("\\r?\\n");
    /**
     * The named group captures the passenger number with its optional leading space;
     * breakMultiplePassengerLine uses its length.
     */
    private static final Pattern NAMES_PATTERN = Pattern.compile(format("(?<%s>\\s?\\d+)\\.I?\\/?\\d+[\\w\\/\\.\\*\\-]+", PASSENGER_NUMBER));
    /**
     * Alternating name items with line breaks lets the formatter see both in order and track where
     * each physical line starts.
     */
    private static final Pattern ITEM_PATTERN = Pattern.compile(format("%s|%s", NAMES_PATTERN, END_LINE_PATTERN));

    private final PassengerDataRetriever dataRetriever;

    public int deanonymizePassengerNames(ProcessingContext context, int lineIndex) {
        return deanonymizeNames(context, lineIndex, PASSENGER_NAME_PATTERN);
    }

    public int deanonymizeFrequentFlyerNames(ProcessingContext context, int lineIndex) {
        return deanonymizeNames(context, lineIndex, FREQUENT_FLYER_PATTERN);
    }

    public int deanonymizePassengerNamesForSeats(ProcessingContext context, int lineIndex) {
        return deanonymizeNames(context, lineIndex, PASSENGER_NAME_FOR_SEAT_PATTERN);
    }

    /**
     * A starting line without a passenger number is copied through as a header, as is a following
     * "PNR MODIFIED - CHECK NAME" line. Each consecutive line that contains a passenger number is
     * then rewritten and appended, until a line without one is reached.
     */
    int deanonymizeNames(ProcessingContext context, int lineIndex, Pattern pattern) {
        if (!PASSENGER_NUMBER_PREFIX.matcher(context.getLine(lineIndex)).find()) {
            context.appendLine(context.getLine(lineIndex++));
        }

        // Past the end an empty string stands in, so the loop below does not run.
        String line = context.isIndexOutOfBound(lineIndex) ? "" : context.getLine(lineIndex);

        if (line.equals("PNR MODIFIED - CHECK NAME")) {
            context.appendLine(context.getLine(lineIndex++));
            line = context.isIndexOutOfBound(lineIndex) ? "" : context.getLine(lineIndex);
        }

        while (PASSENGER_NUMBER_PREFIX.matcher(line).find() && !context.isIndexOutOfBound(lineIndex)) {
            Matcher matcher = pattern.matcher(line);
            while (matcher.find()) {
                final String anonymizedNames = String
                        .join("/", matcher.group(LASTNAME.getValue()), matcher.group(FIRSTNAME.getValue()));
                final String anonymizedLastName = matcher.group(LASTNAME.getValue());

                // The lookup uses the anonymized last name only; when nothing is found, the pair
                // is left as it is.
                final Optional<List<GeneralPersonalData>> passengerOptional = dataRetriever.filterGeneralPassengerDataByLastName(context.getData(), anonymizedLastName);

                if (passengerOptional.isPresent()) {
                    // Only the passenger-name pattern restores full names. The frequent-flyer and
                    // seat patterns both go through the truncating frequent-flyer path.
                    final Optional<String> deanonymizedNames = pattern == PASSENGER_NAME_PATTERN ?
                            deanonymizePassengerName(passengerOptional.get())
                            : deanonymizeFrequentFlyerName(passengerOptional.get());

                    if (deanonymizedNames.isPresent()) {
                        // replace swaps every occurrence of the pair in the line. The matcher
                        // still scans the original string, so later matches are not shifted.
                        line = line.replace(anonymizedNames, deanonymizedNames.get());
                    }
                }
            }

            // Passenger lines are re-wrapped by formatDeanonymizedPassengerNameLine; other lines
            // are cut to 63 characters.
            line = pattern == PASSENGER_NAME_PATTERN ? this.formatDeanonymizedPassengerNameLine(line) : StringUtils.substring(line, 0, MAX_LINE_LENGTH);
            context.appendLine(line);

            // At the end of input the line keeps its old value and the bound check stops the loop,
            // leaving lineIndex one past the last line.
            line = context.isIndexOutOfBound(++lineIndex) ? line : context.getLine(lineIndex);
        }

        return lineIndex;
    }

    private Optional<String> deanonymizePassengerName(List<GeneralPersonalData> personalData) {
        final DataHolder lastNameHolder = dataRetriever.getFieldDataHolder(personalData, LASTNAME);
        final DataHolder firstNameHolder = dataRetriever.getFieldDataHolder(personalData, FIRSTNAME);
        if (DataHolder.areNotEmpty(lastNameHolder, firstNameHolder)) {
            return Optional.of(StringUtils.join(lastNameHolder.getData(), "/", firstNameHolder.getData()));
        }
        return Optional.empty();
    }

    /**
     * The last name is cut to 17 characters, then the joined result to 23. For example, a
     * 20-character last name and an 8-character first name give 17 + 1 + 8 = 26 characters, which
     * is cut to 23.
     */
    Optional<String> deanonymizeFrequentFlyerName(List<GeneralPersonalData> generalPersonalData) {
        final DataHolder lastNameHolder = dataRetriever.getFieldDataHolder(generalPersonalData, LASTNAME);
        final DataHolder firstNameHolder = dataRetriever.getFieldDataHolder(generalPersonalData, FIRSTNAME);
        if (DataHolder.areNotEmpty(lastNameHolder, firstNameHolder)) {
            String truncatedLastName = StringUtils.substring(lastNameHolder.getData(), 0, MAX_FF_LAST_NAME_LENGTH);
            String deanonymizedNames = StringUtils.join(truncatedLastName, "/", firstNameHolder.getData());
            if (deanonymizedNames.length() > MAX_FF_NAME_LENGTH) {
                deanonymizedNames = StringUtils.substring(deanonymizedNames, 0, MAX_FF_NAME_LENGTH);
            }
            return Optional.of(deanonymizedNames);
        }
        return Optional.empty();
    }

    /**
     * Offsets are measured in the input string. Any name item after the first that would end more
     * than 63 characters past the current line start is moved onto a new line, which then starts
     * at that item. Otherwise an item is only cut to 63 characters.
     */
    private String formatDeanonymizedPassengerNameLine(String passengerNameLine) {
        Matcher matcher = ITEM_PATTERN.matcher(passengerNameLine);
        StringBuilder formattedResponse = new StringBuilder(passengerNameLine.length());
        int currentLineStartIndex = 0;
        int matchedItemIndex = 1;

        while (matcher.find()) {
            String item = matcher.group();
            if (END_LINE_PATTERN.matcher(item).matches()) {
                currentLineStartIndex = matcher.end();
            } else if (matchedItemIndex > 1 && matcher.end() - currentLineStartIndex > MAX_LINE_LENGTH) {
                item = breakMultiplePassengerLine(matcher, item);
                currentLineStartIndex = matcher.start();
            } else {
                item = StringUtils.substring(item, 0, MAX_LINE_LENGTH);
            }

            matcher.appendReplacement(formattedResponse, Matcher.quoteReplacement(item));
            matchedItemIndex++;
        }
        matcher.appendTail(formattedResponse);
        return formattedResponse.toString();
    }

    private String breakMultiplePassengerLine(Matcher matcher, String item) {
        // A three-character number capture (a space plus two digits) loses its leading space,
        // while shorter captures keep it. In both cases a line break is prepended, so " 12.1A/B"
        // becomes "\n12.1A/B".
        item = matcher.group(PASSENGER_NUMBER).length() == 3 ? join("\n", substring(item, 1)) : join("\n", item);
        // The 64-character cap covers the added line break plus 63 characters of text.
        item = substring(item, 0, 64);
        return item;
    }
}
