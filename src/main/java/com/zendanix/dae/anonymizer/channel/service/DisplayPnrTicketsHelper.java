/*
 * Replaces truncated anonymized passenger names on ticket lines with real ones. For each indented
 * line after the header, every ticket entry is found and the passenger data is looked up by ticket
 * number. A "LASTN/F" string is built from the first five letters of the last name and the first
 * letter of the first name, and it replaces the anonymized pair in the line. A per-section cache
 * keyed by the anonymized pair lets entries whose ticket number has no data reuse a name resolved
 * earlier in the same section.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.google.common.collect.Maps;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.FIRSTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField.LASTNAME;
import static java.lang.String.format;

@Component
@AllArgsConstructor
public class DisplayPnrTicketsHelper {

    /**
     * These widths appear both in TICKET_PATTERN and in the substrings taken from real names, so
     * the replacement has the same shape as the matched pair.
     */
    static final int TICKET_LASTNAME_LENGTH = 5;
    static final int TICKET_FIRSTNAME_LENGTH = 1;
    public static final String TICKET_NUMBER = "ticketNumber";

    /**
     * For " 1.TK 555 QWXYZ/K AB 1200/12ABC", the ticket number is "555", the lastname is "QWXYZ"
     * (one to five word characters) and the firstname is "K" (exactly one).
     */
    public static final Pattern TICKET_PATTERN = Pattern.compile(format(
            "(?!\\*VOID\\*)?\\s+\\d+\\.T[EK]\\s(?<%s>[\\d]+)\\s(?<%s>\\w{1,%d})/(?<%s>\\w{%d})\\s\\w+\\s\\d{4}/\\d{2}\\w{3}",
            TICKET_NUMBER,
            LASTNAME.getValue(), TICKET_LASTNAME_LENGTH,
            FIRSTNAME.getValue(), TICKET_FIRSTNAME_LENGTH));

    private final PassengerDataRetriever dataRetriever;

    /**
     * Copies the header line, rewrites each following line that starts with a space, and returns
     * the index of the first line not consumed.
     */
    public int deanonymizeTicketNames(ProcessingContext context, int lineIndex) {
        Map<String, String> anonimizationCache = Maps.newLinkedHashMap(); // names already resolved for earlier tickets, by anonymized token

        context.appendLine(context.getLine(lineIndex++));
        String line = context.getLine(lineIndex);
        // When the index runs past the end, line keeps its last value, so the bounds check stops
        // the loop.
        while (line.startsWith(" ") && !context.isIndexOutOfBound(lineIndex)) {
            Matcher matcher = TICKET_PATTERN.matcher(line);
            // The matcher keeps scanning the original line text, while line collects the
            // replacements made for each entry found.
            while (matcher.find()) {
                String ticketNumber = matcher.group(TICKET_NUMBER);
                String anonymizedNames = String.join("/",
                        matcher.group(LASTNAME.getValue()),
                        matcher.group(FIRSTNAME.getValue())
                );
                Optional<List<GeneralPersonalData>> generalPersonalData = dataRetriever.filterPassengerDataByTicketNumber(context.getData(), ticketNumber);
                if (generalPersonalData.isPresent()) {
                    Optional<String> deanonymizedNames = deanonymizeTicketName(generalPersonalData.get());
                    if (deanonymizedNames.isPresent()) {
                        // String.replace changes every occurrence of the anonymized pair on the
                        // line, not only the one just matched.
                        line = line.replace(anonymizedNames, deanonymizedNames.get());
                        anonimizationCache.put(anonymizedNames, deanonymizedNames.get());
                    }
                } else if (anonimizationCache.containsKey(anonymizedNames)){
                    line = line.replace(anonymizedNames, anonimizationCache.get(anonymizedNames));
                }
            }
            context.appendLine(line);
            line = context.isIndexOutOfBound(++lineIndex) ? line : context.getLine(lineIndex);
        }
        return lineIndex;
    }

    /**
     * StringUtils.substring clamps at the string's end, so "SMITHSON" and "JOHN" give "SMITH/J"
     * and "LI" gives "LI/J". The result is empty unless both name holders have data.
     */
    private Optional<String> deanonymizeTicketName(List<GeneralPersonalData> personalData) {
        DataHolder lastNameHolder = dataRetriever.getFieldDataHolder(personalData, LASTNAME);
        DataHolder firstNameHolder = dataRetriever.getFieldDataHolder(personalData, FIRSTNAME);

        Optional<String> deanonymizedNames = Optional.empty();
        if (lastNameHolder.isNotEmpty() && firstNameHolder.isNotEmpty()) {
            String deanonymizedLastName = StringUtils.substring(lastNameHolder.getData(), 0, TICKET_LASTNAME_LENGTH);
            String deanonymizedFirstName = StringUtils.substring(firstNameHolder.getData(), 0, TICKET_FIRSTNAME_LENGTH);
            deanonymizedNames = Optional.of(StringUtils.join(deanonymizedLastName, "/", deanonymizedFirstName));
        }
        return deanonymizedNames;
    }
}
