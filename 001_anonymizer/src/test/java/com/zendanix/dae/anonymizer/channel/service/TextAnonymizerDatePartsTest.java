package com.zendanix.dae.anonymizer.channel.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;

class TextAnonymizerDatePartsTest {

    private final TextAnonymizer anonymizer = new TextAnonymizer(() -> RandomStringUtils.randomAlphabetic(10).toUpperCase());

    /** Kiosk forms send day, month and year apart, each anonymized by its own call: any mix of the parts is a valid date. */
    @Test
    void partsOfSeparatelyMadeDatesComposeValidDates() {
        for (int i = 0; i < 500; i++) {
            LocalDate birth = LocalDate.of(fakeBirthDate("1980").getYear(), fakeBirthDate("02").getMonthValue(), fakeBirthDate("17").getDayOfMonth());
            LocalDate expiration = LocalDate.of(fakeFutureDate().getYear(), fakeFutureDate().getMonthValue(), fakeFutureDate().getDayOfMonth());

            assertThat(birth).isBefore(LocalDate.now().minusYears(18));
            assertThat(expiration).isAfter(LocalDate.now());
        }
    }

    private LocalDate fakeBirthDate(String part) {
        return LocalDate.parse(anonymizer.anonymizeDate(part, 2));
    }

    private LocalDate fakeFutureDate() {
        return LocalDate.parse(anonymizer.anonymizeFutureDate(2));
    }
}
