/*
 * Tests PinCodeMasker on a PIN attribute, a JSON pin key and a pin query parameter. Each digit
 * becomes one asterisk, giving four or five here.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class PinCodeMaskerTest {

    private static final Masker PIN = new PinCodeMasker();

    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "<Card PIN=\"1234\"/> -> <Card PIN=\"****\"/>",
            "{\"pin\": \"98765\"} -> {\"pin\": \"*****\"}",
            "pin=5555&x=1 -> pin=****&x=1"})
    void masksEachForm(String input, String expected) {
        assertThat(PIN.mask(input)).isEqualTo(expected);
    }

    /**
     * No separator after PIN, a longer name that ends in pin, or letters in the value each prevent
     * masking.
     */
    @ParameterizedTest
    @ValueSource(strings = {"PIN code 1234", "spinner=\"1234\"", "PIN=\"A1B2C3\""})
    void leavesOtherTextAlone(String input) {
        assertThat(PIN.mask(input)).isSameAs(input);
    }
}
