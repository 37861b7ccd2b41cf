/*
 * Checks the format of each fake that TextAnonymizer makes and that it stays usable. Tokens and
 * phone numbers must match their patterns, dates must stay in their ranges, countries must stay
 * ISO codes and genders must keep their spelling. Each anonymizer gets its uid supplier from a
 * fixed list, a constant uid or random letters, so the checks run with known and with random uids.
 */
package com.zendanix.dae.anonymizer.channel.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class TextAnonymizerTest {

    /**
     * Four ten-letter uids. A supplier built on their iterator throws NoSuchElementException once
     * all four are drawn.
     */
    private static final List<String> UIDS = List.of("QWERTYUIOP", "ASDFGHJKLZ", "ZXCVBNMQWE", "POIUYTREWQ");

    /** Each value is made from a fresh uid, so the values that one anonymizer gives never repeat. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("fakes")
    void makesEachFakeFromAFreshUidInItsFormat(String kind, Function<TextAnonymizer, String> fake, String format) {
        Iterator<String> uids = UIDS.iterator();
        // The four calls below can draw at most four uids in all before next() throws
        // NoSuchElementException.
        TextAnonymizer anonymizer = new TextAnonymizer(uids::next);
        Set<String> values = new HashSet<>();
        for (int i = 0; i < UIDS.size(); i++) {
            String value = fake.apply(anonymizer);
            assertThat(value).matches(format);
            values.add(value);
        }
        // Four distinct values from four calls means no call repeated an earlier fake.
        assertThat(values).hasSize(UIDS.size());
    }

    static Stream<Arguments> fakes() {
        // Each argument set holds a name, the call that makes one fake, and the regex the whole
        // value must match.
        return Stream.of(
                Arguments.of("last name token", (Function<TextAnonymizer, String>) TextAnonymizer::getLastNameUniqueToken, "[A-Z]{10}"),
                Arguments.of("text", (Function<TextAnonymizer, String>) a -> a.anonymize("IVAN", "01"), "[A-Z]{10}"),
                Arguments.of("phone", (Function<TextAnonymizer, String>) a -> a.anonymizePhone("+7 916 555-01-01", "01"), "\\d{11}"),
                Arguments.of("e-mail", (Function<TextAnonymizer, String>) a -> a.anonymizeEmail("ivan@mail.ru", 1),
                        "[A-Z]{10}@[A-Z]+\\.[A-Z]+"));
    }

    @ParameterizedTest
    @MethodSource("uids")
    void keepsDatesCountriesAndGendersUsable(String uid) {
        // A constant uid means every call sees the same one, and the checks must hold for each of
        // the four.
        TextAnonymizer anonymizer = new TextAnonymizer(() -> uid);

        // An ISO input comes back in TextAnonymizer.DATE_FORMATTER. The fake lies in the year
        // before the real date: on or after 1979-05-17 and before 1980-05-17.
        LocalDate birth = LocalDate.parse(anonymizer.anonymizeDate("1980-05-17", 1), TextAnonymizer.DATE_FORMATTER);
        assertThat(birth).isBefore(LocalDate.of(1980, 5, 17)).isAfterOrEqualTo(LocalDate.of(1979, 5, 17));
        // A ddMMMyy input comes back as an ISO date, read by LocalDate.parse's default format,
        // within the same one-year range.
        assertThat(LocalDate.parse(anonymizer.anonymizeDate("17MAY80", 1))).isBefore(LocalDate.of(1980, 5, 17))
                .isAfterOrEqualTo(LocalDate.of(1979, 5, 17));
        // Input that is no date still gives an ISO date, more than 18 years back.
        assertThat(LocalDate.parse(anonymizer.anonymizeDate("born", 1))).isBefore(LocalDate.now().minusYears(18));
        // A future date can be made from a date string or from only a sequential number.
        assertThat(LocalDate.parse(anonymizer.anonymizeFutureDate("2031-01-01"))).isAfter(LocalDate.now());
        assertThat(LocalDate.parse(anonymizer.anonymizeFutureDate(1))).isAfter(LocalDate.now());
        // Two-letter codes map to ISO alpha-2 codes and three-letter codes to alpha-3 codes.
        assertThat(Locale.getISOCountries()).contains(anonymizer.anonymizeCountry("RU"));
        assertThat(Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA3)).contains(anonymizer.anonymizeCountry("RUS"));
        // Gender fakes keep the input's form: one letter, whole word, or letter plus I.
        assertThat(anonymizer.anonymizeGender("M")).isIn("M", "F");
        assertThat(anonymizer.anonymizeGender("MALE")).isIn("MALE", "FEMALE");
        assertThat(anonymizer.anonymizeGenderInfant("FI")).isIn("MI", "FI");
    }

    static Stream<String> uids() {
        return UIDS.stream();
    }

    /** Kiosk forms send day, month and year apart, each anonymized by its own call: any mix of the parts is a valid date. */
    @Test
    void partsOfSeparatelyMadeDatesComposeValidDates() {
        // Random upper-case uids, so each of the 500 rounds draws new values.
        TextAnonymizer anonymizer = new TextAnonymizer(() -> RandomStringUtils.randomAlphabetic(10).toUpperCase());
        Function<String, LocalDate> birthDate = part -> LocalDate.parse(anonymizer.anonymizeDate(part, 2));
        Function<Integer, LocalDate> futureDate = sequentialNumber -> LocalDate.parse(anonymizer.anonymizeFutureDate(sequentialNumber));
        for (int i = 0; i < 500; i++) {
            // Year, month and day come from three separate calls. LocalDate.of throws
            // DateTimeException for a mix such as day 30 with month 02, so any such mix fails the
            // round.
            LocalDate birth = LocalDate.of(birthDate.apply("1980").getYear(), birthDate.apply("02").getMonthValue(), birthDate.apply("17").getDayOfMonth());
            // The expiration parts likewise come from three calls with the same sequential number.
            LocalDate expiration = LocalDate.of(futureDate.apply(2).getYear(), futureDate.apply(2).getMonthValue(), futureDate.apply(2).getDayOfMonth());

            // The mixed birth date must still be an adult's and the mixed expiration must still be
            // in the future.
            assertThat(birth).isBefore(LocalDate.now().minusYears(18));
            assertThat(expiration).isAfter(LocalDate.now());
        }
    }
}
