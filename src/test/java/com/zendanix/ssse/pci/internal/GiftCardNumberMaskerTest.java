/*
 * Tests GiftCardNumberMasker on a number after the ACTUAL-CC-NBR/ prefix and on a number nested
 * under cardDetails in JSON; each keeps its last four digits.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class GiftCardNumberMaskerTest {

    private static final Masker GIFT_CARD = new GiftCardNumberMasker();

    /**
     * The 13 digits become 9 asterisks and 0123; the 15 digits become 11 asterisks and 2345.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "ACTUAL-CC-NBR/1234567890123 x -> ACTUAL-CC-NBR/*********0123 x",
            "{\"cardDetails\": {\"number\": \"123456789012345\"}} -> {\"cardDetails\": {\"number\": \"***********2345\"}}"})
    void masksEachForm(String input, String expected) {
        assertThat(GIFT_CARD.mask(input)).isEqualTo(expected);
    }

    /**
     * A number key outside cardDetails, or only 11 digits after the prefix, is left alone.
     */
    @ParameterizedTest
    @ValueSource(strings = {"{\"number\": \"123456789012345\"}", "ACTUAL-CC-NBR/12345678901"})
    void leavesOtherTextAlone(String input) {
        assertThat(GIFT_CARD.mask(input)).isSameAs(input);
    }
}
