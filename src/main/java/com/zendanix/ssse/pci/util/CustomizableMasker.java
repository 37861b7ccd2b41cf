package com.zendanix.ssse.pci.util;

import com.zendanix.ssse.pci.api.Masker;

import java.util.Objects;

/**
 * Masks content the precondition lets through (no precondition lets all through): every piece found by a matcher
 * of the factory is replaced by what the transformer makes of it. Returns the very same instance when nothing
 * changed, so that callers can tell with {@code !=}.
 */
public class CustomizableMasker implements Masker {

    private final Precondition precondition;
    private final Transformer transformer;
    private final MatcherFactory matcherFactory;

    public CustomizableMasker(Precondition precondition, Transformer transformer, MatcherFactory matcherFactory) {
        this.precondition = precondition;
        // The precondition may be null, meaning all content applies. The transformer must never
        // return null, since its result is compared with equals.
        this.transformer = Objects.requireNonNull(transformer, "transformer must not be null");
        this.matcherFactory = Objects.requireNonNull(matcherFactory, "matcherFactory must not be null");
    }

    public boolean appliesTo(String content) {
        return content != null && (precondition == null || precondition.satisfied(content));
    }

    @Override
    public String mask(String input) {
        // Null and empty input come back as given.
        if (input == null || input.isEmpty() || !appliesTo(input)) {
            return input;
        }
        final Matcher matcher = matcherFactory.createMatcher(input);
        StringBuilder result = null;
        int copied = 0;
        while (matcher.find()) {
            final int start = matcher.start();
            // Skipping a match that starts before the end of the last replacement keeps input from
            // being copied twice.
            if (start < copied) {
                // overlaps a piece already replaced
                continue;
            }
            final String piece = matcher.group();
            final String replacement = transformer.transform(piece);
            // An unchanged piece leaves copied where it was and creates no builder, so input with
            // no change is returned as the same instance.
            if (replacement.equals(piece)) {
                continue;
            }
            if (result == null) {
                result = new StringBuilder(input.length());
            }
            result.append(input, copied, start).append(replacement);
            copied = matcher.end();
        }
        if (result == null) {
            return input;
        }
        // Copies the rest of the input after the last replaced piece.
        return result.append(input, copied, input.length()).toString();
    }
}
