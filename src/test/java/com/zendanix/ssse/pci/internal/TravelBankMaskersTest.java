/*
 * Tests two travel-bank maskers. TravelBankNumberMasker works on 16-digit numbers after TB, and
 * TravelBankPasswordMasker on password values in attribute, JSON, key=value and element form.
 * Masked values keep their length, and the number keeps its last four digits.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class TravelBankMaskersTest {

    private static final Masker NUMBER = new TravelBankNumberMasker();
    private static final Masker PASSWORD = new TravelBankPasswordMasker();

    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "TB 8123456123456789 x -> TB ************6789 x",
            "TB 8000000200000001 x -> TB ************0001 x"})
    void numberMaskerMasksSixteenDigitsStartingWithEight(String input, String expected) {
        assertThat(NUMBER.mask(input)).isEqualTo(expected);
    }

    /**
     * The first value differs from a masked one only in its eighth digit, 3 instead of 1, so the
     * masker checks more than the leading 8. The other values start with 7, or have 15 or 17
     * digits.
     */
    @ParameterizedTest
    @ValueSource(strings = {"TB 8123456323456789", "TB 7123456123456789", "TB 812345612345678", "TB 81234561234567890"})
    void numberMaskerLeavesOtherNumbersAlone(String input) {
        assertThat(NUMBER.mask(input)).isSameAs(input);
    }

    /**
     * A key=value password ends at the comma: in password=secret,x=1 the six letters are masked
     * and ,x=1 is kept.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "<User PasswordHash=\"a1b2\"/> -> <User PasswordHash=\"****\"/>",
            "{\"password\" : \"secret\"} -> {\"password\" : \"******\"}",
            "password=secret,x=1 -> password=******,x=1",
            "<Password>s3cr3t</Password> -> <Password>******</Password>"})
    void passwordMaskerMasksEachForm(String input, String expected) {
        assertThat(PASSWORD.mask(input)).isEqualTo(expected);
    }

    /**
     * The word password without a separator and a value is not masked.
     */
    @ParameterizedTest
    @ValueSource(strings = {"no secret here", "password expired for user"})
    void passwordMaskerLeavesOtherTextAlone(String input) {
        assertThat(PASSWORD.mask(input)).isSameAs(input);
    }
}
