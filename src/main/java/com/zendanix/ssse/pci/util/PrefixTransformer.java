package com.zendanix.ssse.pci.util;

/**
 * Masks all but the last {@code keep} characters with {@code '*'}: with keep 4, {@code 4111111111111111} becomes
 * {@code ************1111}. A content not longer than {@code keep} is returned as it is.
 */
public class PrefixTransformer implements Transformer {

    private static final char MASK_CHARACTER = '*';

    private final int keep;

    public PrefixTransformer(int keep) {
        // A keep of 0 masks every character.
        if (keep < 0) {
            throw new IllegalArgumentException("keep must be >= 0");
        }
        this.keep = keep;
    }

    @Override
    public String transform(String content) {
        final int masked = content.length() - keep;
        // Also covers empty content. Length counts UTF-16 chars, so a surrogate pair counts as
        // two.
        if (masked <= 0) {
            return content;
        }
        return String.valueOf(MASK_CHARACTER).repeat(masked) + content.substring(masked);
    }
}
