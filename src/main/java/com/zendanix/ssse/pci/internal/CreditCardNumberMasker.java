/*
 * Masks card numbers of 13 to 19 digits. A digit-run scan serves as the precondition and a
 * NumberMatcherFactory with those bounds is the matcher, optionally with exclusion factories. The
 * striping transformer pairs the brand regex with a prefix transformer of count 4. The regex,
 * transformer and bounds are static, so every instance shares them.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.MatcherFactory;
import com.zendanix.ssse.pci.util.NumberMatcherFactory;
import com.zendanix.ssse.pci.util.Precondition;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;
import com.zendanix.ssse.pci.util.StripingContentTransformer;
import com.zendanix.ssse.pci.util.Transformer;

import java.util.List;
import java.util.regex.Pattern;

public class CreditCardNumberMasker extends CustomizableMasker {

    //@formatter:off
    private static final String GC_REGEX = "7[0-9]{15}";
    private static final String VI_REGEX = "4(?:[0-9]{15}|[0-9]{12})";
    private static final String VE_REGEX = "(?:417500|4917[0-9]{2}|4913[0-9]{2})[0-9]{10}";
    /**
     * Each alternative is a fixed prefix plus enough digits to make 16. For example, 222 and one
     * digit from 1 to 9 are followed by 12 more.
     */
    private static final String CA_REGEX = selection(
            "(?:51|52|53|54|55)[0-9]{14}",
            "(?:222[1-9][0-9]{12})",
            "(?:22[3-9][0-9]{13})",
            "(?:2[3-6][0-9]{14})",
            "(?:27[01][0-9]{13})",
            "(?:2720[0-9]{12})"
            );
    private static final String AX_REGEX = "(?:34|37)[0-9]{13}";
    private static final String MA_REGEX = "(?:5018|5020|5033|5038|5868|6304|6759|6761|6763)(?:[0-9]{10}|[0-9]{14}|[0-9]{12})";
    private static final String SO_REGEX = "(?:6334|6767)(?:[0-9]{15}|[0-9]{14}|[0-9]{12})";
    private static final String SW_REGEX = "(?:4903|4905|4911|4936|6333|6759)(?:[0-9]{15}|[0-9]{14}|[0-9]{12})|(?:564182|633110)(?:[0-9]{13}|[0-9]{12}|[0-9]{10})";
    private static final String TP_REGEX = "1(?:[0-9]{15}|[0-9]{14}|[0-9]{12})";
    private static final String DC_REGEX = "(?:30|36|38)(?:[0-9]{14}|[0-9]{12})";
    private static final String DS_REGEX = "6(?:011|4[4-9][0-9]|5[0-9]{2})[0-9]{12}";
    private static final String JC_REGEX = "35[0-9]{14}";
    private static final String JCB_REGEX = "(?:2131|1800|35[0-9]{3})[0-9]{11}";
    private static final String PT_REGEX = "6395090(((?:500|501|502|505)[0-9]{6})|((?:80|81|82|83)[0-9]{7}))";

    /**
     * Java tries these alternatives left to right and keeps the first one that lets the whole
     * pattern match.
     */
    private static final String[] PATTERNS = new String[] { GC_REGEX, VI_REGEX, VE_REGEX, CA_REGEX, AX_REGEX, MA_REGEX, SO_REGEX,
            SW_REGEX, TP_REGEX, DC_REGEX, DS_REGEX, JC_REGEX, JCB_REGEX, PT_REGEX};
    //@formatter:on

    private static final Pattern CREDIT_CARD_PATTERN = Pattern.compile("(?:\\D|^)(" + selection(PATTERNS) + ")(?:\\D|$)");
    /**
     * Group 1 is the number alone. The non-digit or text edge required on each side keeps a brand
     * pattern from matching inside a longer digit run.
     */
    private static final int CREDIT_CARD_NUMBER_GROUP = 1;
    protected static final int UNMASKED_CHARACTER_COUNT = 4;
    protected static final int MIN_CC_LENGTH = 13;
    protected static final int MAX_CC_LENGTH = 19;
    private static final MatcherFactory REG_EXP_MATCHER_FACTORY = new RegExpMatcherFactory(CREDIT_CARD_PATTERN, CREDIT_CARD_NUMBER_GROUP);

    /**
     * The transformer gets its own regex matcher factory, which is separate from the
     * NumberMatcherFactory passed to the superclass.
     */
    private static final Transformer STRIPING_TRANSFORMER = new StripingContentTransformer(REG_EXP_MATCHER_FACTORY, new PrefixTransformer(UNMASKED_CHARACTER_COUNT));

    public CreditCardNumberMasker() {
        super(new SimpleCreditCardNumberPrecondition(), STRIPING_TRANSFORMER, new NumberMatcherFactory(MIN_CC_LENGTH, MAX_CC_LENGTH));
    }

    /**
     * The exclusion factories go only to NumberMatcherFactory. LogMessageMasker passes its ID
     * patterns here.
     */
    public CreditCardNumberMasker(List<? extends MatcherFactory> exclusionPatterns) {
        super(new SimpleCreditCardNumberPrecondition(), STRIPING_TRANSFORMER, new NumberMatcherFactory(MIN_CC_LENGTH, MAX_CC_LENGTH, exclusionPatterns));
    }

    public static class SimpleCreditCardNumberPrecondition implements Precondition {

        @Override
        public boolean satisfied(final String content) {
            // Counts consecutive digits. When a non-digit ends a run of 13 to 19 digits, the run's
            // leading digits are checked, and the first hit returns. For example,
            // "x4111111111111111 " gives a 16-digit run and returns true.
            int i = 0;
            int length = 0;
            final int n = content.length();
            while (i < n) {
                if (Character.isDigit(content.charAt(i))) {
                    length++;
                }
                else if (length > 0) {
                    if (length >= MIN_CC_LENGTH && length <= MAX_CC_LENGTH && checkCreditCardNumber(content, i - length, length)) {
                        return true;
                    }
                    length = 0;
                }
                i++;
            }
            // A run that reaches the end of the text has no non-digit after it, so it is checked
            // here. Empty content returns false.
            return length >= MIN_CC_LENGTH && length <= MAX_CC_LENGTH && checkCreditCardNumber(content, i - length, length);
        }

        /**
         * pos is the run's first index. Reading pos + 1 stays in bounds because only runs of at
         * least 13 digits arrive here.
         */
        private boolean checkCreditCardNumber(String content, int pos, int length) {
            final char charAtPos = content.charAt(pos);
            final char charAtPosPlusOne = content.charAt(pos + 1);
            // A 13- or 15-digit run passes if it starts with 4, 1, 34 or 37.
            if (length == 13 || length == 15) { // VI_REGEX, TP_REGEX, AX_REGEX
                if (charAtPos == '4' || charAtPos == '1') {
                    return true;
                }
                if (charAtPos == '3' && (charAtPosPlusOne == '4' || charAtPosPlusOne == '7')) {
                    return true;
                }
            }
            else if (length == 14) { // DC_REGEX, MA_REGEX
                // A 14-digit run passes if it starts with 30, 36 or 38, or with any 5 or 6.
                if (charAtPos == '3' && (charAtPosPlusOne == '0' || charAtPosPlusOne == '6' || charAtPosPlusOne == '8')) {
                    return true;
                }
                if (charAtPos == '5' || charAtPos == '6') {
                    return true;
                }
            }
            else if (length == 18 || length == 19) { // SW_REGEX, SO_REGEX, MA_REGEX
                // An 18- or 19-digit run passes if it starts with 49, 5 or 6.
                if (charAtPos == '4' && charAtPosPlusOne == '9') {
                    return true;
                }
                if (charAtPos == '5' && (charAtPosPlusOne == '0' || charAtPosPlusOne == '6')) {
                    return true;
                }
                if (charAtPos == '6' && (charAtPosPlusOne == '3' || charAtPosPlusOne == '7')) {
                    return true;
                }
                if (charAtPos == '5' || charAtPos == '6') {
                    return true;
                }
            }
            else if (length == 16) { // GC_REGEX, VI_REGEX, JCB_REGEX, DS_REGEX, SW_REGEX, MA_REGEX
                // Any 16-digit run passes. A 17-digit run, and any run whose leading digits fail
                // their branch, falls through to false.
                return true;
            }
            return false;
        }
    }

    /**
     * Joins the values into a non-capturing alternation: selection("a", "b") gives (?:a|b). A call
     * with no values throws ArrayIndexOutOfBoundsException.
     */
    protected static String selection(String... values) {
        final StringBuilder builder = new StringBuilder("(?:");
        builder.append(values[0]);
        for (int i = 1; i < values.length; i++) {
            builder.append('|').append(values[i]);
        }
        builder.append(')');
        return builder.toString();
    }

}
