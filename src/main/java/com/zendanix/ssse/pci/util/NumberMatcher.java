/*
 * Scans the content once from left to right, consuming each whole run of digits and keeping a
 * position so that the next find resumes right after the last run examined. The start and end
 * fields hold the latest match and drop to -1 once find fails, after which group throws.
 */
package com.zendanix.ssse.pci.util;

/**
 * Finds the runs of digits (0-9) not preceded nor followed by another digit whose length lies between
 * {@code min} and {@code max}, both included. Content before {@code offset} is not looked at.
 */
public class NumberMatcher implements Matcher {

    private final int min;
    private final int max;
    private final String content;
    private int position;
    private int start = -1;
    private int end = -1;

    public NumberMatcher(int min, int max, String content) {
        this(min, max, content, 0);
    }

    public NumberMatcher(int min, int max, String content, int offset) {
        if (min < 1 || max < min) {
            throw new IllegalArgumentException("expected 1 <= min <= max, got " + min + ".." + max);
        }
        this.min = min;
        this.max = max;
        this.content = content;
        // A negative offset is clamped to 0; an offset at or past the end makes the first find
        // return false.
        this.position = Math.max(0, offset);
    }

    @Override
    public boolean find() {
        final int length = content.length();
        int idx = position;
        while (idx < length) {
            if (!isDigit(content.charAt(idx))) {
                idx++;
                continue;
            }
            final int runStart = idx;
            // The run is consumed whole before its length is tested: with max 16, a 19-digit run
            // is skipped entirely and never cut down to 16.
            while (idx < length && isDigit(content.charAt(idx))) {
                idx++;
            }
            final int runLength = idx - runStart;
            if (runLength >= min && runLength <= max) {
                position = idx;
                start = runStart;
                end = idx;
                return true;
            }
        }
        // Parking at the end makes every later call return false without rescanning.
        position = length;
        start = -1;
        end = -1;
        return false;
    }

    @Override
    public String group() {
        if (start < 0) {
            throw new IllegalStateException("no match");
        }
        return content.substring(start, end);
    }

    @Override
    public int start() {
        return start;
    }

    @Override
    public int end() {
        return end;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
