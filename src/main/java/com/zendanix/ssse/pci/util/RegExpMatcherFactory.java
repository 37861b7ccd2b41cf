/*
 * Creates RegExpMatchers that report one chosen group of each match; group 0, the default, is the
 * whole match.
 */
package com.zendanix.ssse.pci.util;

import java.util.regex.Pattern;

public class RegExpMatcherFactory implements MatcherFactory {

    private final Pattern pattern;
    private final int group;

    public RegExpMatcherFactory(Pattern pattern) {
        this(pattern, 0);
    }

    public RegExpMatcherFactory(Pattern pattern, int group) {
        // A matcher on the empty string gives the group count, so a bad group number fails here
        // rather than on every find.
        if (group < 0 || group > pattern.matcher("").groupCount()) {
            throw new IllegalArgumentException("no group " + group + " in " + pattern);
        }
        this.pattern = pattern;
        this.group = group;
    }

    @Override
    public Matcher createMatcher(String content) {
        return new RegExpMatcher(pattern, group, content);
    }
}
