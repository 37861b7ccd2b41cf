package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.regex.Pattern;

/**
 * Masks additional credit card security codes of three or more digits that appear after a digit followed by an
 * asterisk or asterisk-capital-C combination. Fast pre-check is relaxed - just check for a digit, an asterisk, an
 * optional capital C and three consecutive digits after it.
 */
public class AdditionalSecurityCodeMasker extends CustomizableMasker {

    private static final Pattern SECURITY_CODE_PATTERN = Pattern.compile("(?:[0-9]\\*C?)([0-9]{3,})");

    public AdditionalSecurityCodeMasker() {
        super(null,
              new PrefixTransformer(0),
              new RegExpMatcherFactory(SECURITY_CODE_PATTERN, 1));
    }

    @Override
    public boolean appliesTo(String content) {
        // Null content never applies.
        return content != null && this.matches(content);
    }

    /**
     * Scans by hand instead of running the regex: finds each '*' that follows a digit, steps over
     * one optional 'C', then needs three digits. It may accept a little more than the pattern,
     * never less.
     */
    private boolean matches(String content) {
        int idx = 0;
        final int length = content.length();
        while (idx < length) {
            idx = content.indexOf('*', idx);
            if (idx < 0) {
                // no more
                return false;
            }
            if (idx == 0 || !Character.isDigit(content.charAt(idx - 1))) {
                idx++;
                continue;
            }

            // After this step idx points at the 'C', so the digit checks below start just past it.
            if (idx < length - 1 && content.charAt(idx + 1) == 'C') {
                idx++;
            }

            // Keeps idx + 3 in range; for "1*123" (length 5, idx 1), 1 < 2 holds and the digits at
            // 2 to 4 are read.
            if (idx < length - 3 && Character.isDigit(content.charAt(idx + 1)) //
                    && Character.isDigit(content.charAt(idx + 2)) //
                    && Character.isDigit(content.charAt(idx + 3))) {
                // matched
                return true;
            }
            idx++;
        }
        return false;
    }
}
