/*
 * Recognizes GTR commands and, in their responses, replaces each row's fixed-width anonymized last
 * and first names with the real names of the passenger found by anonymized last name in the PNR
 * held in Variables. Rows are handled in turn on the text left by earlier replacements, and
 * without a PNR the response is unchanged. Real names are fitted to the column widths so the row
 * layout is kept.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GtrMapper {

    private static final Pattern REQUEST_COMMAND_PATTERN = Pattern.compile("^GTR\\d{1,3}¤\\d{1,4}/([A-Z-0-9]{5})?[A-Z]{6}$");
    /**
     * Per line: two leading whitespace characters, a 1-3 digit number, a 10-character last name
     * and a 5-character first name, each followed by one captured whitespace delimiter that the
     * replacement overwrites.
     */
    private static final Pattern
            RESPONSE_PATTERN = Pattern.compile("(?m)^\\s{2}\\d{1,3}\\s+(?<lastname>[A-Z0-9]{10})(?<lastnamedelimiter>\\s)(?<firstname>[A-Z0-9]{5})(?<firstnamedelimiter>\\s)\\s+\\w\\s+\\w{3}\\s+.*$");
    private static final String FIRSTNAMEDELIMITER = "firstnamedelimiter";
    private static final String LASTNAMEDELIMITER = "lastnamedelimiter";
    private static final int LASTNAME_MAX_LENGTH = 10;
    private static final int FIRSTNAME_MAX_LENGTH = 5;

    boolean isApplicable(String command) {
        return REQUEST_COMMAND_PATTERN.matcher(command).matches();
    }

    Optional<String> deanonymizeResponse(String value, Variables variables) {
        final Matcher matcher = RESPONSE_PATTERN.matcher(value);
        Optional<String> result = Optional.of(value);
        // The matcher scans the original text while replacements accumulate in result, so earlier
        // replacements do not shift later matches.
        while (matcher.find()) {
            final String current = result.get();
            result = variables.getPnr().map(pnrData -> getReplacedValue(current, matcher, pnrData)).orElse(result);
        }
        return result;
    }

    private Optional<String> getReplacedValue(String value, Matcher matcher, PnrData pnrData) {
        final String anonymizedLastName = matcher.group(PersonDataField.LASTNAME.getValue());
        final String anonymizedFirstName = matcher.group(PersonDataField.FIRSTNAME.getValue());
        final String paxId = pnrData.getPaxIdByAnonymizedValue(anonymizedLastName, "lastname");
        return replaceValue(value, matcher, pnrData, anonymizedLastName, anonymizedFirstName, paxId);
    }

    private Optional<String> replaceValue(String value, Matcher matcher, PnrData pnrData, String anonymizedLastName, String anonymizedFirstName, String paxId) {
        if (paxId != null) {
            final String lastName = pnrData.getValueByPaxId(paxId, "lastname");
            final String firstName = pnrData.getValueByPaxId(paxId, "firstname");
            if (lastName != null && firstName != null) {
                // Each name is replaced with its delimiter, at every occurrence, by the padded
                // real name plus a marker of the same total width.
                return Optional.of(value.replace(anonymizedFirstName + matcher.group(FIRSTNAMEDELIMITER), truncateAndRightPadWithCross(firstName, FIRSTNAME_MAX_LENGTH))
                        .replace(anonymizedLastName + matcher.group(LASTNAMEDELIMITER), truncateAndRightPadWithCross(lastName, LASTNAME_MAX_LENGTH)));
            }
        }
        return Optional.of(value);
    }

    protected String truncateAndRightPadWithCross(String value, int maxLength) {
        final String truncateAndRightPad = StringUtils.rightPad(StringUtils.truncate(value, maxLength), maxLength);
        // The marker is a space when the name fits and ‡ when it was cut, e.g. width 5 turns "ABC"
        // into "ABC" plus three spaces and "ABCDEFG" into "ABCDE‡".
        final String sign = value.length() <= maxLength ? " " : "‡";
        return truncateAndRightPad + sign;
    }
}
