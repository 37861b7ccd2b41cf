/*
 * Tests two maskers. BasicSecurityCodeMasker must find security codes in attributes, JSON keys,
 * XML elements, key=value text and a line split by U+0087 separators. AdditionalSecurityCodeMasker
 * masks a code written after a digit and an asterisk. Each digit becomes one asterisk, and
 * unmatched text comes back as the same instance.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SecurityCodeMaskersTest {

    private static final Masker BASIC = new BasicSecurityCodeMasker();
    private static final Masker ADDITIONAL = new AdditionalSecurityCodeMasker();

    // one case per alternative of the pattern, in its order
    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "<Card CardSecurityCode=\"123\" Exp=\"1225\"/> -> <Card CardSecurityCode=\"***\" Exp=\"1225\"/>",
            "{\"cardSecurityCode\":\"4567\",\"n\":1} -> {\"cardSecurityCode\":\"****\",\"n\":1}",
            "CardHolderSecurityCode=789 x -> CardHolderSecurityCode=*** x",
            "AuthorizationCode=\"123456\" x -> AuthorizationCode=\"******\" x",
            "SeriesCode=\"321\" x -> SeriesCode=\"***\" x",
            "<HOLDERSECURITYCODE>999</HOLDERSECURITYCODE> -> <HOLDERSECURITYCODE>***</HOLDERSECURITYCODE>",
            "<SecurityCode>123</SecurityCode> -> <SecurityCode>***</SecurityCode>",
            "securityCode = 123; x -> securityCode = ***; x",
            "{\"SecurityCode\" : \"123\"} -> {\"SecurityCode\" : \"***\"}",
            "{\"cvv\": \"321\"} -> {\"cvv\": \"***\"}",
            "TBM*VI4111\u008712/25\u0087123 x -> TBM*VI4111\u008712/25\u0087*** x"})
    void basicMaskerMasksEachForm(String input, String expected) {
        // In the last row, only the digits after the second U+0087 separator are masked; the card
        // digits and expiry before it stay.
        assertThat(BASIC.mask(input)).isEqualTo(expected);
    }

    /**
     * A code made of letters is not masked, so the pattern needs digits.
     */
    @ParameterizedTest
    @ValueSource(strings = {"no code here 123", "CardSecurityCode=\"abc\""})
    void basicMaskerLeavesOtherTextAlone(String input) {
        assertThat(BASIC.mask(input)).isSameAs(input);
    }

    /**
     * The asterisk and an optional C stay, and the three or four digits after them become
     * asterisks, so VI4111*123 turns into VI4111****.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {"VI4111*123 x -> VI4111**** x", "VI4111*C1234 x -> VI4111*C**** x"})
    void additionalMaskerMasksCodeAfterDigitAndAsterisk(String input, String expected) {
        assertThat(ADDITIONAL.mask(input)).isEqualTo(expected);
    }

    /**
     * A letter before the asterisk, only two digits, or a C with no digits after it each leave the
     * text unchanged.
     */
    @ParameterizedTest
    @ValueSource(strings = {"A*123 x", "1*12 x", "1*C x"})
    void additionalMaskerLeavesOtherTextAlone(String input) {
        assertThat(ADDITIONAL.mask(input)).isSameAs(input);
    }
}
