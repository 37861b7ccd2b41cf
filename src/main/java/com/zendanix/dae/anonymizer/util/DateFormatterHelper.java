/*
 * Reformats document dates for output. For date of birth and expiration date it parses the stored
 * value with TextAnonymizer's formatter and renders it as upper-case English day, month and year.
 * Any other field returns its stored value unchanged.
 */
package com.zendanix.dae.anonymizer.util;

import static lombok.AccessLevel.PRIVATE;

import com.google.common.collect.ImmutableList;
import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor(access = PRIVATE)
@Slf4j
public final class DateFormatterHelper {

    public static final DateTimeFormatter DATE_FORMATTER_LONG = DateTimeFormatter.ofPattern("ddMMMyyyy").withLocale(Locale.ENGLISH);
    public static final DateTimeFormatter DATE_FORMATTER_SHORT = DateTimeFormatter.ofPattern("ddMMMyy").withLocale(Locale.ENGLISH);

    private static final List<DocumentDataField> DATE_FIELDS = ImmutableList.of(
            DocumentDataField.DATE_OF_BIRTH,
            DocumentDataField.EXPIRATION_DATE
    );


    // example: 21JAN30
    public static String formatDocumentDates(DocumentDataField documentDataField, DataHolder fieldDataHolder, String anonymizedText) {
        if (DATE_FIELDS.contains(documentDataField)) {
            // The stored value must match TextAnonymizer.DATE_FORMATTER, or parsing throws
            // DateTimeParseException.
            LocalDate date = LocalDate.parse(fieldDataHolder.getData(), TextAnonymizer.DATE_FORMATTER);
            // The anonymized text's length picks the form: seven characters, as in 21JAN30,
            // selects ddMMMyy with a two-digit year; any other length gives ddMMMyyyy, e.g.
            // 21JAN2030.
            return anonymizedText.length() == 7 ? DATE_FORMATTER_SHORT.format(date).toUpperCase()
                    : DATE_FORMATTER_LONG.format(date).toUpperCase();
        } else {
            return fieldDataHolder.getData();
        }
    }

}
