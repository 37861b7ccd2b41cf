/*
 * Masks account and IBAN-style values that follow AFOP field labels. The nested precondition runs
 * cheap substring tests before the full regex. The constructor passes that precondition, a prefix
 * transformer with count 4 and a matcher factory on group 1 to CustomizableMasker.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.MatcherFactory;
import com.zendanix.ssse.pci.util.Precondition;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.regex.Pattern;

public class AfopDirectDebitMasker extends CustomizableMasker {

    private static final int UNMASKED_CHARACTER_COUNT = 4;
    // AccountNumber or AccountNbr or accountNbr = bank account in AFOP structure
    // IbanNumber= = iban number
    private static final String AFOP_DD_PATTERN_TEXT = "(?:accountNumber=|ibanNumber=|[Aa]ccountNbr=|accountNbr\":|accountNumber\":)[\"']?((?:[a-zA-Z]{2}[a-zA-Z0-9]{3,32}|[0-9]+))[\"',]";
    /**
     * Group 1 is either two letters followed by 3 to 32 letters or digits, or digits only. A quote
     * or comma must follow, so accountNumber=12345678, yields 12345678, but a value that ends the
     * text is not matched.
     */
    private static final Pattern AFOP_DD_PATTERN = Pattern.compile(AFOP_DD_PATTERN_TEXT);
    private static final int AFOP_DIRECT_DEBIT_GROUP = 1;
    private static final MatcherFactory REG_EXP_MATCHER_FACTORY = new RegExpMatcherFactory(AFOP_DD_PATTERN, AFOP_DIRECT_DEBIT_GROUP);

    public AfopDirectDebitMasker() {
        super(new AfopDirectDebitPrecondition(), new PrefixTransformer(UNMASKED_CHARACTER_COUNT), REG_EXP_MATCHER_FACTORY);
    }

    public static class AfopDirectDebitPrecondition implements Precondition {

        @Override
        public boolean satisfied(final String content) {

            // One substring can cover two labels: accountNbr covers both accountNbr= and
            // accountNbr":. Null content throws NullPointerException here.
            if (!(content.contains("accountNumber") || content.contains("ibanNumber=") || content.contains("AccountNbr=") || content.contains("accountNbr"))) {
                return false;
            }
            return AFOP_DD_PATTERN.matcher(content).find();
        }
    }
}
