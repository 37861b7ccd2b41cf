/*
 * Builds one matcher per content in two stages: each exclusion factory is run to its end first and
 * its match spans are stored, then a FilteringMatcher pulls digit runs from a NumberMatcher and
 * drops those covered by a span. With a prefix, an accepted run is widened backwards, so start and
 * group include the prefix characters while end stays the end of the run.
 */
package com.zendanix.ssse.pci.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creates {@link NumberMatcher}s for runs of {@code min} to {@code max} digits. A run lying wholly inside a match
 * of one of the exclusions is skipped. With a prefix, a run counts only when the {@code prefixLength} characters
 * just before it match the prefix pattern, and the piece found starts with them.
 */
public class NumberMatcherFactory implements MatcherFactory {

    private final int min;
    private final int max;
    private final List<? extends MatcherFactory> exclusions;
    private final int prefixLength;
    private final Pattern prefix;

    public NumberMatcherFactory(int min, int max) {
        this(min, max, List.of(), 0, null);
    }

    public NumberMatcherFactory(int min, int max, List<? extends MatcherFactory> exclusions) {
        this(min, max, exclusions, 0, null);
    }

    public NumberMatcherFactory(int min, int max, int prefixLength, Pattern prefix) {
        this(min, max, List.of(), prefixLength, prefix);
        // The check can only follow the delegating constructor call, so the fields are already set
        // when it throws; the object is then discarded.
        if (prefixLength < 1 || prefix == null) {
            throw new IllegalArgumentException("a prefix needs a pattern and a length >= 1");
        }
    }

    private NumberMatcherFactory(int min, int max, List<? extends MatcherFactory> exclusions, int prefixLength,
                                 Pattern prefix) {
        this.min = min;
        this.max = max;
        // copyOf takes a snapshot and rejects a null list or a null element.
        this.exclusions = List.copyOf(exclusions);
        this.prefixLength = prefixLength;
        this.prefix = prefix;
    }

    @Override
    public Matcher createMatcher(String content) {
        final List<int[]> excluded = new ArrayList<>();
        for (MatcherFactory exclusion : exclusions) {
            final Matcher matcher = exclusion.createMatcher(content);
            while (matcher.find()) {
                excluded.add(new int[] { matcher.start(), matcher.end() });
            }
        }
        return new FilteringMatcher(content, excluded);
    }

    private class FilteringMatcher implements Matcher {

        private final String content;
        private final List<int[]> excluded;
        private final NumberMatcher numbers;
        private int start = -1;

        FilteringMatcher(String content, List<int[]> excluded) {
            this.content = content;
            this.excluded = excluded;
            // min and max come from the enclosing factory, and NumberMatcher checks them here, so
            // bad bounds fail at createMatcher rather than when the factory is built.
            this.numbers = new NumberMatcher(min, max, content);
        }

        @Override
        public boolean find() {
            while (numbers.find()) {
                final int runStart = numbers.start();
                // Only full containment excludes a run: with a span 3..10, a run 5..9 is skipped
                // but a run 8..12 is kept.
                if (isExcluded(runStart, numbers.end())) {
                    continue;
                }
                if (prefix == null) {
                    start = runStart;
                    return true;
                }
                // Example: content CARD 4111, prefixLength 5 and a pattern of CARD followed by a
                // space; the run 5..9 gives prefixStart 0 and the piece CARD 4111. A run that
                // starts fewer than prefixLength characters into the content is rejected.
                final int prefixStart = runStart - prefixLength;
                if (prefixStart >= 0 && prefix.matcher(content.substring(prefixStart, runStart)).matches()) {
                    start = prefixStart;
                    return true;
                }
            }
            start = -1;
            return false;
        }

        private boolean isExcluded(int runStart, int runEnd) {
            for (int[] scope : excluded) {
                if (scope[0] <= runStart && runEnd <= scope[1]) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String group() {
            if (start < 0) {
                throw new IllegalStateException("no match");
            }
            // The piece spans the prefix and the digits, so a PrefixTransformer keeping 4 turns
            // CARD 4111 into *****4111.
            return content.substring(start, numbers.end());
        }

        @Override
        public int start() {
            return start;
        }

        @Override
        public int end() {
            return start < 0 ? -1 : numbers.end();
        }
    }
}
