/*
 * Tests five card-number maskers. CreditCardNumberMasker is checked once per card scheme, then
 * again with the exclusion patterns that keep message identifiers readable. The other three
 * maskers each handle one narrow layout. A masked number keeps its last four digits behind one
 * asterisk per hidden character, and input with nothing to mask must come back as the same
 * instance.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class CreditCardMaskersTest {

    private static final Masker CREDIT_CARD = new CreditCardNumberMasker();
    /**
     * The exclusion list is a static field of LogMessageMasker, so these cases check the same
     * patterns that the chained log masker uses.
     */
    private static final Masker CREDIT_CARD_WITH_EXCLUSIONS =
            new CreditCardNumberMasker(LogMessageMasker.creditCardNumberMaskerExclusionPatterns);
    private static final Masker SIMPLE = new SimpleCreditCardNumberMasker();
    private static final Masker SPECIAL_CASE = new SpecialCaseCreditCardNumberMasker();
    private static final Masker REMARK_SPECIAL_CASE = new RemarkSpecialCaseCreditCardNumberMasker();

    // one number per scheme the masker reaches; VE is always taken by VI, JCB by TP/JC or stopped by the precondition
    @ParameterizedTest
    @CsvSource(delimiterString = "->", value = {
            "GC 7000000000001234 end -> GC ************1234 end",
            "VI 4111111111111111 end -> VI ************1111 end",
            "VI 4222222222222 end -> VI *********2222 end",
            "CA 5500000000000004 end -> CA ************0004 end",
            "CA 2221000000000009 end -> CA ************0009 end",
            "CA 2230000000000008 end -> CA ************0008 end",
            "CA 2300000000000003 end -> CA ************0003 end",
            "CA 2710000000000007 end -> CA ************0007 end",
            "CA 2720990000000006 end -> CA ************0006 end",
            "AX 378282246310005 end -> AX ***********0005 end",
            "MA 50180000000001 end -> MA **********0001 end",
            "SO 6334000000000000005 end -> SO ***************0005 end",
            "SW 4903000000000000002 end -> SW ***************0002 end",
            "TP 122000000000003 end -> TP ***********0003 end",
            "DC 30569309025904 end -> DC **********5904 end",
            "DS 6011000000000004 end -> DS ************0004 end",
            "DS 6440000000000002 end -> DS ************0002 end",
            "JC 3530111333300000 end -> JC ************0000 end",
            "PT 6395090500123456 end -> PT ************3456 end"})
    void creditCardNumberMaskerMasksEachScheme(String input, String expected) {
        // A 16-digit VI number becomes 12 asterisks and 1111, and a 13-digit one becomes 9
        // asterisks and 2222, so the width of the mask follows the length of the number.
        assertThat(CREDIT_CARD.mask(input)).isEqualTo(expected);
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "order 123456789012 of 2024-01-01", // precondition: no 13..19 digit run
            "ref 9999999999999999", // precondition passes, no scheme
            "ref 41111111111111112222"}) // 20 digits
    void creditCardNumberMaskerLeavesOtherNumbersAlone(String input) {
        // isSameAs requires the untouched string itself, not an equal copy.
        assertThat(CREDIT_CARD.mask(input)).isSameAs(input);
    }

    /**
     * Identifier values stay in clear whether they appear as an element, as an attribute with a
     * space in its name, as a reference element or on a labelled line.
     */
    @ParameterizedTest
    @ValueSource(strings = {
            "<ns:ConversationID>4111111111111111</ns:ConversationID>",
            "Conversation ID=\"4111111111111111\"",
            "<RefToMessageID>4111111111111111</RefToMessageID>",
            "Message ID: 4111111111111111"})
    void exclusionsKeepIdentifiers(String input) {
        assertThat(CREDIT_CARD_WITH_EXCLUSIONS.mask(input)).isSameAs(input);
    }

    @Test
    void exclusionsStillMaskCardsOutsideIdentifiers() {
        // The exclusion covers only the identifier's own value; the same number placed right after
        // the element is still masked.
        assertThat(CREDIT_CARD_WITH_EXCLUSIONS.mask("<MessageID>4111111111111111</MessageID> 4111111111111111"))
                .isEqualTo("<MessageID>4111111111111111</MessageID> ************1111");
    }

    @Test
    void simpleMaskerMasksNumberAfterTwoUpperCaseLetters() {
        // The twelve digits after XX become eight asterisks and 0000.
        assertThat(SIMPLE.mask("FOP XX550000000000 END")).isEqualTo("FOP XX********0000 END");
    }

    /**
     * A lower-case prefix, or eleven digits instead of twelve, is not masked.
     */
    @ParameterizedTest
    @ValueSource(strings = {"FOP xx550000000000 END", "FOP XX55000000000 END"})
    void simpleMaskerNeedsUpperCasePrefixAndTwelveDigits(String input) {
        assertThat(SIMPLE.mask(input)).isSameAs(input);
    }

    @Test
    void specialCaseMaskerMasksCdataNumberBeforeExpiry() {
        // The 12-digit number in the CDATA section becomes 8 asterisks and 1111 only because EXP
        // follows it; without that marker the input is returned as it is.
        assertThat(SPECIAL_CASE.mask("CCVI123]]><![CDATA[411111111111EXP1225 ok"))
                .isEqualTo("CCVI123]]><![CDATA[********1111EXP1225 ok");
        final String noExpiry = "CCVI123]]><![CDATA[411111111111]]>";
        assertThat(SPECIAL_CASE.mask(noExpiry)).isSameAs(noExpiry);
    }

    /**
     * The masked span is 4 digits, 12 characters of CDATA markup and 12 digits, 28 characters in
     * all. It is replaced by 24 asterisks and 1111, so the markup disappears from the output.
     */
    @Test
    void remarkSpecialCaseMaskerMasksSplitNumberBeforeExpiry() {
        // the masked group spans the CDATA markup between the two parts of the number
        assertThat(REMARK_SPECIAL_CASE.mask("5.-CC*VI4111]]><![CDATA[111111111111 12/25 ok"))
                .isEqualTo("5.-CC*VI************************1111 12/25 ok");
        // Without the expiry after the number, nothing is masked.
        final String noExpiry = "5.-CC*VI4111]]><![CDATA[111111111111]]>";
        assertThat(REMARK_SPECIAL_CASE.mask(noExpiry)).isSameAs(noExpiry);
    }
}
