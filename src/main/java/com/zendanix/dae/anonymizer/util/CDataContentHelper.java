/*
 * Splits text at newlines and breaks any line longer than a maximum (64 by default) into several
 * lines. The break is a newline plus four spaces of indent, and the resulting lines are returned.
 */
package com.zendanix.dae.anonymizer.util;

import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CDataContentHelper {

    public static final int CONTENT_MAX_LENGTH = 64;
    private static final int NEW_LINE_INDENT = 5;
    /**
     * The lookahead keeps each "\n" at the start of the following piece, so "a\nb" splits into "a"
     * and "\nb", and joining with "" restores the text exactly.
     */
    private static final String NEW_LINE_PATTERN = "(?=\n)";
    private static final String NEW_LINE = "\n";
    /**
     * Left-justified to width 5, this is "\n" followed by four spaces.
     */
    private static final String MAX_LENGTH_SEPARATOR = String.format("%-" + NEW_LINE_INDENT + "s", NEW_LINE);

    public String[] wrapOverflowLines(String content) {
        return wrapOverflowLines(content, CONTENT_MAX_LENGTH);
    }

    public String[] wrapOverflowLines(String content, int maximumContentLength) {
        // Every piece after the first starts with its "\n", which counts toward the length limit.
        String[] contentArray = content.split(NEW_LINE_PATTERN);

        IntStream.range(0, contentArray.length)
                .filter(i -> contentArray[i].length() > maximumContentLength)
                .forEach(i -> contentArray[i] = insertString(contentArray[i], maximumContentLength));

        // Rejoining and splitting again turns the inserted separators into separate array entries.
        return String
                .join("", contentArray)
                .split(NEW_LINE_PATTERN);
    }

    private String insertString(String contentLine, int maximumContentLength) {
        StringBuilder newString = new StringBuilder(contentLine);

        // Each insertion shifts the text by five characters, so every wrapped line after the first
        // holds its newline, four spaces and 59 original characters: 64 in total. For example, a
        // 128-character line becomes 64, 59 and 5 characters. Stopping before the end avoids a
        // trailing separator.
        for (int at = maximumContentLength; at < newString.length(); at += maximumContentLength) {
            newString.insert(at, MAX_LENGTH_SEPARATOR);
        }
        return newString.toString();
    }
}
