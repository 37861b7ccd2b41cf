/*
 * Masks 12- to 17-digit numbers after an ACTUAL-CC-NBR/ or number": label. It uses a prefix
 * transformer with count 4 and the matcher on group 2.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class GiftCardNumberMasker extends CustomizableMasker {

    private static final int UNMASKED_CHARACTER_COUNT = 4;
    /**
     * The number": label allows exactly one whitespace character before the quote. No boundary
     * follows the digits, so a 20-digit run still matches its first 17 digits.
     */
    private static final Pattern GIFTCARD_NUMBER_PATTERN = Pattern.compile("((?:ACTUAL-CC-NBR/|number\":\\s\"))([0-9]{12,17})");
    private static final int GIFTCARD_NUMBER_GROUP = 2;
    /**
     * Neither precondition string is the number": label itself.
     */
    private static final List<String> GIFTCARD_NUMBER_FAST_CHECK = Arrays.asList("ACTUAL-CC-NBR", "cardDetails");

    public GiftCardNumberMasker() {
        super(new ContainsAnyOfPrecondition(GIFTCARD_NUMBER_FAST_CHECK),
              new PrefixTransformer(UNMASKED_CHARACTER_COUNT),
              new RegExpMatcherFactory(GIFTCARD_NUMBER_PATTERN, GIFTCARD_NUMBER_GROUP));
    }

}
