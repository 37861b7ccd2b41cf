/*
 * Tests AfopDirectDebitMasker on account numbers written as key=value, as quoted attributes and as
 * JSON. Every character except the last four becomes an asterisk, and text the masker does not
 * match comes back as the same instance.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class AfopDirectDebitMaskerTest {

    private static final Masker DIRECT_DEBIT = new AfopDirectDebitMasker();

    /**
     * accountNumber DE89370400440532013000 has 22 characters, so it becomes 18 asterisks followed
     * by 3000. An unquoted value is masked only when a comma follows it.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = "->", quoteCharacter = '`', value = {
            "accountNumber=DE89370400440532013000, x -> accountNumber=******************3000, x",
            "ibanNumber='GB82WEST12345698765432' -> ibanNumber='******************5432'",
            "AccountNbr=\"12345678\" -> AccountNbr=\"****5678\"",
            "{\"accountNbr\":\"987654321\"} -> {\"accountNbr\":\"*****4321\"}",
            "{\"accountNumber\":\"DE89370400440532013000\"} -> {\"accountNumber\":\"******************3000\"}"})
    void masksEachForm(String input, String expected) {
        assertThat(DIRECT_DEBIT.mask(input)).isEqualTo(expected);
    }

    /**
     * The second input is the same unquoted account with no comma after it, and the masker leaves
     * it untouched.
     */
    @ParameterizedTest
    @ValueSource(strings = {"no account here", "accountNumber=DE89370400440532013000"})
    void leavesOtherTextAlone(String input) {
        assertThat(DIRECT_DEBIT.mask(input)).isSameAs(input);
    }
}
