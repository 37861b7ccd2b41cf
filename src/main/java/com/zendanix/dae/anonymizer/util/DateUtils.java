/*
 * Converts dates between the database form yyyy-MM-dd and the host forms yyMMdd, ddMMMyy and
 * ddMMMyyyy, choosing the host form from the anonymized value's length of 6, 7 or 9 and leaving
 * other lengths unchanged. It also formats document date fields and resolves yearless day-month
 * strings against the injected Clock. Host output is upper-cased, and host input is parsed
 * case-insensitively with US month names.
 */
package com.zendanix.dae.anonymizer.util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DateUtils {

    public static final String YYMMDD_FORMAT = "yyMMdd";
    public static final String SHORT_HOST_DATE_FORMAT = "ddMMMyy";
    public static final String LONG_HOST_DATE_FORMAT = "ddMMMyyyy";
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd";

    public static final DateTimeFormatter DATE_FORMATTER_LONG = DateTimeFormatter.ofPattern(LONG_HOST_DATE_FORMAT).withLocale(Locale.ENGLISH);
    public static final DateTimeFormatter DATE_FORMATTER_SHORT = DateTimeFormatter.ofPattern(SHORT_HOST_DATE_FORMAT).withLocale(Locale.ENGLISH);
    /**
     * Number of days a day-month date may lie before today and still count as this year in
     * parseDDMMMToDate.
     */
    private static final int YEAR_SHIFT_PAST_DAYS = 5;

    private final Clock clock;
    private static final List<DocumentDataField> DOCUMENT_DATE_FIELDS = ImmutableList.of(
            DocumentDataField.DATE_OF_BIRTH,
            DocumentDataField.EXPIRATION_DATE
    );

    // example: 21JAN30
    public static String formatDocumentDate(DocumentDataField documentDataField, DataHolder fieldDataHolder, String anonymizedText) {
        if (DOCUMENT_DATE_FIELDS.contains(documentDataField)) {
            LocalDate date = LocalDate.parse(fieldDataHolder.getData(), TextAnonymizer.DATE_FORMATTER);
            return anonymizedText.length() == 7
                ? DATE_FORMATTER_SHORT.format(date).toUpperCase()
                : DATE_FORMATTER_LONG.format(date).toUpperCase();
        }

        return fieldDataHolder.getData();
    }

    public static String toHostDateFormat(String deanonymizedValue, String anonymizedValue) {
        // The three pattern lengths differ, so at most one branch matches; an anonymized 21JAN30
        // has length 7, turning 2030-01-21 into 21JAN30.
        if (anonymizedValue.length() == DateUtils.YYMMDD_FORMAT.length()) {
            return toHostDate(deanonymizedValue, YYMMDD_FORMAT);
        }
        if (anonymizedValue.length() == DateUtils.SHORT_HOST_DATE_FORMAT.length()) {
            return toHostDate(deanonymizedValue, SHORT_HOST_DATE_FORMAT);
        }
        if (anonymizedValue.length() == DateUtils.LONG_HOST_DATE_FORMAT.length()) {
            return toHostDate(deanonymizedValue, LONG_HOST_DATE_FORMAT);
        }
        return deanonymizedValue;
    }

    public static String toDBDateFormat(String anonymizedValue, String documentDataField) {
        String deanonymizedValue = toDBDateFormat(anonymizedValue);

        // Applies only to date of birth, the first entry of DOCUMENT_DATE_FIELDS, matched by its
        // getValue string, and only in the two-digit-year form.
        if (anonymizedValue.length() == DateUtils.SHORT_HOST_DATE_FORMAT.length()
            && DOCUMENT_DATE_FIELDS.get(0).getValue().equals(documentDataField)) {
            LocalDate deanonymizedDate = LocalDate.parse(deanonymizedValue);
            // A yy year resolves into 2000-2099, so a birth year after the current one moves back
            // a century: 05MAR30 parses to 2030-03-05 and, while that year is ahead, becomes
            // 1930-03-05.
            return LocalDate.now().getYear() - deanonymizedDate.getYear() < 0
                ? deanonymizedDate.minusYears(100).toString()
                : deanonymizedValue;
        }

        return deanonymizedValue;
    }

    public static String toDBDateFormat(String anonymizedValue) {
        // Six-character yyMMdd values, like any length other than 7 or 9, come back unchanged.
        if (anonymizedValue.length() == DateUtils.SHORT_HOST_DATE_FORMAT.length()) {
            return toDBDate(anonymizedValue, SHORT_HOST_DATE_FORMAT);
        }
        if (anonymizedValue.length() == DateUtils.LONG_HOST_DATE_FORMAT.length()) {
            return toDBDate(anonymizedValue, LONG_HOST_DATE_FORMAT);
        }
        return anonymizedValue;
    }

    public static String toHostDate(String value, String format) {
        return LocalDate.parse(value, DateTimeFormatter.ofPattern(DB_DATE_FORMAT))
            .format(DateTimeFormatter.ofPattern(format, Locale.US))
            .toUpperCase();
    }

    private static String toDBDate(String value, String format) {
        // Case-insensitive parsing lets upper-case months such as OCT match the US month names,
        // which the pattern would otherwise require in mixed case.
        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ofPattern(format))
            .toFormatter(Locale.US);

        return LocalDate.parse(value, dateTimeFormatter)
            .format(DateTimeFormatter.ofPattern(DB_DATE_FORMAT))
            .toUpperCase();
    }

    // example 26OCT
    public LocalDate parseDDMMMToDate(String date) {

        // Null, empty, or anything other than two digits followed by three word characters yields
        // today from the clock.
        if (Strings.isNullOrEmpty(date) || !date.matches("\\d{2}\\w{3}")) {
            return LocalDate.now(clock);
        }

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ofPattern(LONG_HOST_DATE_FORMAT))
                .toFormatter(Locale.US);

        LocalDate currentLocalDate = LocalDate.now(clock);
        int year = currentLocalDate.getYear();
        // Appending the current year turns 26OCT into 26OCT followed by the four-digit year, which
        // ddMMMyyyy can parse.
        LocalDate dateWithCurrentYear = LocalDate.parse(date + year, dateTimeFormatter);

        int currentDayOfYear = currentLocalDate.getDayOfYear();
        int dayOfYearOfProvidedDate = dateWithCurrentYear.getDayOfYear();

        // Dates up to five days back, or later this year, keep the current year; older ones get
        // the next year. On day 300, day 296 stays and day 290 moves on a year.
        return (currentDayOfYear - dayOfYearOfProvidedDate) <= YEAR_SHIFT_PAST_DAYS
                ? dateWithCurrentYear
                : dateWithCurrentYear.plusYears(1);
    }

    public static LocalDate parseDateByPatternOrGetCurrent(String date, String format) {

        if (Strings.isNullOrEmpty(date) || Strings.isNullOrEmpty(format)) {
            // Falls back to the system clock, not the injected one.
            return LocalDate.now();
        }

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ofPattern(format))
                .toFormatter(Locale.US);

        return LocalDate.parse(date, dateTimeFormatter);
    }
}
