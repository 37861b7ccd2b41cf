package com.zendanix.ssse.pci.util;

import java.util.regex.Pattern;

/**
 * Finds the matches of a pattern and reports the given group of each. Matches in which that group does not take
 * part are passed over.
 */
public class RegExpMatcher implements Matcher {

    private final java.util.regex.Matcher matcher;
    private final int group;

    public RegExpMatcher(Pattern pattern, int group, String content) {
        this.matcher = pattern.matcher(content);
        this.group = group;
    }

    @Override
    public boolean find() {
        while (matcher.find()) {
            // start is -1 when the group took no part, for example in an alternative that does not
            // contain it.
            if (matcher.start(group) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String group() {
        return matcher.group(group);
    }

    @Override
    public int start() {
        // Bounds and text are those of the group, so characters matched around it stay out of the
        // piece.
        return matcher.start(group);
    }

    @Override
    public int end() {
        return matcher.end(group);
    }
}
