/*
 * Tests the UATP voucher maskers: the number masker on a hyphen-grouped AccountNbr attribute, and
 * the PIN masker on a six-character PIN attribute. Each leaves text it does not match as the same
 * instance.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UatpMaskersTest {

    private static final Masker VOUCHER_NUMBER = new UATPVoucherNumberMasker();
    private static final Masker VOUCHER_PIN = new UATPVoucherPinCodeMasker();

    @Test
    void voucherNumberMaskerKeepsLastFourCharacters() {
        // ABCD-1234-EFGH has 14 characters, hyphens included, so it becomes 10 asterisks followed
        // by EFGH.
        assertThat(VOUCHER_NUMBER.mask("<Voucher AccountNbr=\"ABCD-1234-EFGH\"/>"))
                .isEqualTo("<Voucher AccountNbr=\"**********EFGH\"/>");
    }

    /**
     * The same characters without hyphens, or outside an AccountNbr attribute, are not masked.
     */
    @ParameterizedTest
    @ValueSource(strings = {"AccountNbr=\"ABCD1234EFGH\"", "voucher ABCD-1234-EFGH"})
    void voucherNumberMaskerLeavesOtherTextAlone(String input) {
        assertThat(VOUCHER_NUMBER.mask(input)).isSameAs(input);
    }

    @Test
    void voucherPinMaskerMasksSixCharacters() {
        assertThat(VOUCHER_PIN.mask("<Voucher PIN=\"A1B2C3\"/>")).isEqualTo("<Voucher PIN=\"******\"/>");
    }

    /**
     * Lower-case letters in the value, or a PIN written without the attribute form, are not
     * masked.
     */
    @ParameterizedTest
    @ValueSource(strings = {"PIN=\"a1b2c3\"", "PIN A1B2C3"})
    void voucherPinMaskerLeavesOtherTextAlone(String input) {
        assertThat(VOUCHER_PIN.mask(input)).isSameAs(input);
    }
}
