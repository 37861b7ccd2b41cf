package com.zendanix.dae.anonymizer.channel.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Makes the fake values that leave the proxy instead of personal data. Each value is built from a fresh PDS uid,
 * a never used string of upper-case letters, so a fake value does not repeat and de-anonymizing can find it again.
 */
public class TextAnonymizer {

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Two-digit years resolve to this year or one of the 99 before it, so a parsed date is never
     * in a future year. The base year is fixed when the class loads.
     */
    private static final DateTimeFormatter HOST_DATE_FORMATTER = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("ddMMM").appendValueReduced(ChronoField.YEAR, 2, 2, LocalDate.now().minusYears(99))
            .toFormatter(Locale.ENGLISH);
    private static final String EMAIL_DOMAIN = "@ANONYMIZED.INVALID";
    private static final String[] ALPHA2_COUNTRIES = Locale.getISOCountries();
    private static final String[] ALPHA3_COUNTRIES = Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA3).toArray(new String[0]);

    private final Supplier<String> uidSupplier;

    public TextAnonymizer(Supplier<String> uidSupplier) {
        this.uidSupplier = uidSupplier;
    }

    public String getLastNameUniqueToken() {
        // Upper-casing with Locale.ROOT gives the same letters on every default locale, which
        // nextNumber relies on.
        return uidSupplier.get().toUpperCase(Locale.ROOT);
    }

    /**
     * The text and the extra arguments of the overloads below are ignored. Every call draws a new
     * uid.
     */
    public String anonymize(String text) {
        return getLastNameUniqueToken();
    }

    public String anonymize(String text, int sequentialNumber) {
        return anonymize(text);
    }

    public String anonymize(String text, String paxId) {
        return anonymize(text);
    }

    /** Eleven digits, the length of a phone number that the response mappers (MapPhone) recognize. */
    public String anonymizePhone(String phone, String paxId) {
        // The modulo keeps at most eleven digits and the format pads with zeros, so 42 becomes
        // 00000000042.
        return String.format("%011d", nextNumber() % 100_000_000_000L);
    }

    public String anonymizeEmail(String email, int sequentialNumber) {
        return getLastNameUniqueToken() + EMAIL_DOMAIN;
    }

    /**
     * A date up to a year before the given ISO or host (ddMMMyy, as in SSR INFT) date, so the age group stays; a past
     * adult date for other input.
     * Kiosk forms send day, month and year apart, each made by its own call: fake days stay within 1..28 and
     * future dates beyond this year, so that any mix of the parts is a valid date (a future one for future dates).
     */
    public String anonymizeDate(String date, int sequentialNumber) {
        // Between 1 and 365, so a parsed date always moves back by at least one day.
        long days = 1 + nextNumber() % 365;
        for (DateTimeFormatter formatter : List.of(DATE_FORMATTER, HOST_DATE_FORMATTER)) {
            try {
                // A null date throws NullPointerException here and goes on to the fallback below.
                return LocalDate.parse(date, formatter).minusDays(days).format(DATE_FORMATTER);
            } catch (DateTimeParseException | NullPointerException e) {
                // not in this form
            }
        }
        // Twenty years back, then days times 30 more days (up to about thirty years), then the day
        // of month is set from days % 28.
        return LocalDate.now().minusYears(20).minusDays(days * 30).withDayOfMonth(1 + (int) (days % 28)).format(DATE_FORMATTER);
    }

    public String anonymizeFutureDate(String date) {
        long days = nextNumber() % 3650;
        // Example: days 30 gives a date one year and 30 days ahead, then day 3 of that month.
        return LocalDate.now().plusYears(1).plusDays(days).withDayOfMonth(1 + (int) (days % 28)).format(DATE_FORMATTER);
    }

    public String anonymizeFutureDate(int sequentialNumber) {
        return anonymizeFutureDate(null);
    }

    public String anonymizeCountry(String countryCode) {
        // A three-letter input gets an alpha-3 code. Anything else, null included, gets an alpha-2
        // code.
        String[] codes = countryCode != null && countryCode.length() == 3 ? ALPHA3_COUNTRIES : ALPHA2_COUNTRIES;
        return codes[(int) (nextNumber() % codes.length)];
    }

    public String anonymizeGender(String gender) {
        String fake = nextNumber() % 2 == 0 ? "MALE" : "FEMALE";
        // A one-letter input gets "M" or "F", so the fake keeps the length of the original form.
        return gender != null && gender.length() == 1 ? fake.substring(0, 1) : fake;
    }

    public String anonymizeGenderInfant(String gender) {
        // The input is ignored. The result is always "MI" or "FI".
        return anonymizeGender("M") + "I";
    }

    /** The uid read as a number in base 26: different uids give different numbers. */
    private long nextNumber() {
        long number = 0;
        for (char c : getLastNameUniqueToken().toCharArray()) {
            number = number * 26 + (c - 'A');
        }
        return Math.abs(number);
    }
}
