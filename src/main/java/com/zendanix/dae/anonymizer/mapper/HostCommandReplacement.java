/*
 * Records text edits as start and end offsets into a regex-matched input plus replacement text,
 * then applies a list of them to that input in one pass. The date helpers turn yyyy-MM-dd strings
 * into upper-case day-month-year forms for the rewritten text.
 */
package com.zendanix.dae.anonymizer.mapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import lombok.Value;

@Value
public class HostCommandReplacement {

    int start;
    int end;
    String replacement;

    /**
     * A null replacement copies the group's current text, making the edit a no-op that still takes
     * part in sorting.
     */
    public static HostCommandReplacement create(Matcher matcher, String group, String replacement) {
        return new HostCommandReplacement(
                matcher.start(group),
                matcher.end(group),
                replacement == null ? matcher.group(group) : replacement
        );
    }


    /**
     * All offsets must refer to the unmodified input, and ranges are expected not to overlap.
     */
    public static String applyReplacements(String input, List<HostCommandReplacement> replacements) {
        StringBuilder result = new StringBuilder(input);

        // Replace from the end of the input so earlier offsets stay valid
        replacements.stream()
                .sorted((r1, r2) -> Integer.compare(r2.start, r1.start))
                .forEach(replacement ->
                        result.replace(replacement.start, replacement.end, replacement.replacement)
                );

        return result.toString();
    }

    public static String formatToHostDate(String date) {
        if (date == null) {
            return null;
        }
        // Gives two-digit day, upper-cased English three-letter month and four-digit year with no
        // separators; input not in yyyy-MM-dd makes parse throw DateTimeParseException.
        return LocalDate
                .parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .format(DateTimeFormatter.ofPattern("ddMMMyyyy", Locale.ENGLISH))
                .toUpperCase();
    }

    public static String formatToHostDateShort(String date) {
        if (date == null) {
            return null;
        }
        // Same conversion, but with a two-digit year.
        return LocalDate
                .parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .format(DateTimeFormatter.ofPattern("ddMMMyy", Locale.ENGLISH))
                .toUpperCase();
    }

}
