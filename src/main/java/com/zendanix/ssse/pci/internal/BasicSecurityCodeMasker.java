/*
 * Masks the digit run that follows any of a set of security-code labels, using a prefix
 * transformer with count 0. A list of label fragments serves as the precondition. Group 2 of the
 * pattern is the part handed to the matcher factory.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BasicSecurityCodeMasker extends CustomizableMasker {

    /**
     * Group 1 is the label alternation and group 2 the digits. The lazy \s*? still widens until
     * digits follow, so securityCode = 456 yields 456.
     */
    private static final Pattern SECURITY_CODE_PATTERN = Pattern.compile( //
            "((?:[cC]ardSecurityCode\\=\\\"?)" // CardSecurityCode=" or cardSecurityCode="
                    + "|(?:[cC]ardSecurityCode\":\")" // cardSecurityCode":" or CardSecurityCode":"
                    + "|(?:[cC]ardHolderSecurityCode=)" // CardHolderSecurityCode= or cardHolderSecurityCode=
                    + "|(?:AuthorizationCode\\=\\\")" // AuthorizationCode="
                    + "|(?:SeriesCode\\=\\\")" // SeriesCode="
                    + "|(?:HOLDERSECURITYCODE\\>)" // HOLDERSECURITYCODE>
                    + "|(?:SecurityCode\\>)" // SecurityCode>
                    + "|(?:[sS]ecurityCode\\s*?=\\s*?)" // SecurityCode= or securityCode=
                    + "|(?:[sS]ecurityCode\"\\s*?:\\s*?\")" // SecurityCode": " or securityCode": "
                    + "|(?:(?:cvv|CVV)\":\\s*\")" // cvv": " or CVV": "
                    + "|(?:TBM\\*[A-Z0-9]+\\u0087[0-9][0-9]/[0-9][0-9]\\u0087)" //
                    // TBM*, an alphanumeric code, then a two-digit/two-digit date enclosed in 0x87 characters
                    + ")([0-9]+)");
    private static final int SECURITY_CODE_GROUP = 2;
    /**
     * Each entry is a fragment of at least one label. ardSecurityCode and ecurityCode leave out
     * the first letter so that one entry covers both its upper and lower case forms.
     * HOLDERSECURITYCODE> needs its own entry because it is all capitals.
     */
    private static final List<String> SECURITY_CODE_FAST_CHECK = Arrays.asList("ardSecurityCode", "ardHolderSecurityCode=", "AuthorizationCode=\"",
            "SeriesCode=\"", "HOLDERSECURITYCODE>", "ecurityCode", "TBM*", "cvv", "CVV");

    public BasicSecurityCodeMasker() {
        super(new ContainsAnyOfPrecondition(SECURITY_CODE_FAST_CHECK),
              new PrefixTransformer(0),
              new RegExpMatcherFactory(SECURITY_CODE_PATTERN, SECURITY_CODE_GROUP));
    }

}
