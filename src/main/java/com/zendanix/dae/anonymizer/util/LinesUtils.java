/*
 * Formats and reads fixed-width text. The join helpers trim lines and concatenate them. The split
 * helpers append data after a prefix and wrap the rest onto indented continuation lines at 63
 * characters, or at column 34 when a name chunk must follow the data. collectLinesWithSameIndent
 * gathers the following context lines that share an indent. Output goes only into the caller's
 * StringBuilder.
 */
package com.zendanix.dae.anonymizer.util;

import static java.util.stream.Collectors.joining;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.google.common.base.Splitter;
import com.zendanix.dae.anonymizer.channel.service.ProcessingContext;

import java.util.List;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class for lines processing i.e.:
 * - splitting line in lines
 * - trim lines
 * - join lines
 * - combine lines with the same indent
 */
@NoArgsConstructor(access = PRIVATE)
public final class LinesUtils {

    private static final int MAX_LINE_LENGTH = 63;
    private static final int MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION = 34;
    private static final int INDENT_SIZE_FOR_MULTI_LINES = 4;

    public static String trimAndJoin(List<String> lines) {
        return lines.stream().map(String::trim).collect(joining());
    }

    /**
     * Text past columnLength is dropped before trimming; shorter lines are taken whole.
     */
    public static String trimAndJoin(List<String> lines, int columnLength) {
        return lines.stream()
            .map(s -> StringUtils.substring(s, 0, columnLength))
            .map(String::trim)
            .collect(joining());
    }

    public static String trimAndJoinExceptFirstLine(List<String> ssrLines) {
        return ssrLines.stream().skip(1).map(String::trim).collect(joining());
    }

    public static String buildIndentForMultiLine() {
        return " ".repeat(INDENT_SIZE_FOR_MULTI_LINES);
    }

    public static void splitToMultipleLines(String linePrefix, String indent, StringBuilder lineBuilder, String dataToSplit) {
        // The first line carries 63 minus the prefix length of data: a 13-character prefix leaves
        // 50.
        String head = StringUtils.substring(dataToSplit, 0, MAX_LINE_LENGTH - linePrefix.length());
        String tail = StringUtils.substring(dataToSplit, MAX_LINE_LENGTH - linePrefix.length(), dataToSplit.length());

        lineBuilder.append(linePrefix).append(head);

        // Each continuation line holds 63 minus the indent length, 59 with the four-space indent.
        breakMultiline(MAX_LINE_LENGTH, indent, lineBuilder, tail);
    }

    public static void trimToMaxLineLength(String linePrefix, StringBuilder lineBuilder, String dataToSplit) {
        String head = StringUtils.substring(dataToSplit, 0, MAX_LINE_LENGTH - linePrefix.length());
        lineBuilder.append(linePrefix).append(head);
    }

    public static void splitToMultipleLinesWithNameAssociation(String linePrefix, String indent,
                                                           StringBuilder lineBuilder, String dataToSplit, String nameAndSurnameChunk) {
        // A prefix longer than 34 cannot sit before the name column, so it is split across two
        // lines.
        if (linePrefix.length() > MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION) {
            buildMultilineWithLongPrefix(linePrefix, indent, lineBuilder, dataToSplit, nameAndSurnameChunk);
        } else {
            buildMultilineWithShortPrefix(linePrefix, indent, lineBuilder, dataToSplit, nameAndSurnameChunk);
        }
    }

    private static void buildMultilineWithLongPrefix(String linePrefix, String indent,
                                                            StringBuilder lineBuilder, String dataToSplit, String nameAndSurnameChunk) {
        String linePrefixHead = StringUtils.substring(linePrefix, 0, MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION);
        String linePrefixTail = StringUtils.substring(linePrefix, MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION);

        // Second-line data fills the 34 columns left after indent and prefix overflow: a
        // 40-character prefix with a four-space indent gives 34 - 6 - 4 = 24.
        int end = MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION - linePrefixTail.length() - indent.length();
        String head = StringUtils.substring(dataToSplit, 0, end);
        String tail = StringUtils.substring(dataToSplit, end, dataToSplit.length());

        // The name chunk follows the first 34 prefix characters; the next line holds the indent,
        // the rest of the prefix and the data head.
        lineBuilder.append(linePrefixHead)
            .append(nameAndSurnameChunk)
            .append("\n").append(indent)
            .append(linePrefixTail)
            .append(head);

        breakMultiline(MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION, indent, lineBuilder, tail);
    }

    private static void buildMultilineWithShortPrefix(String linePrefix, String indent,
                                                             StringBuilder lineBuilder, String dataToSplit, String nameAndSurnameChunk) {
        int end = MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION - linePrefix.length();
        String head = StringUtils.substring(dataToSplit, 0, end);
        String tail = StringUtils.substring(dataToSplit, end, dataToSplit.length());

        // When all data fits, padding to end keeps the name chunk starting right after the 34th
        // character.
        head = isEmpty(tail) ? StringUtils.rightPad(head, end) : head;

        lineBuilder.append(linePrefix).append(head).append(nameAndSurnameChunk);

        breakMultiline(MAX_COLUMN_LENGTH_WITH_NAME_ASSOCIATION, indent, lineBuilder, tail);
    }

    private static void breakMultiline(int length, String indent, StringBuilder lineBuilder, String tail) {
        if (isNotEmpty(tail)) {
            // Splitter.fixedLength needs a positive size, so the indent must be shorter than
            // length; the final chunk may be shorter.
            Splitter.fixedLength(length - indent.length())
                .split(tail)
                .forEach(chunk -> lineBuilder.append("\n")
                    .append(indent)
                    .append(chunk));
        }
    }

    public static int collectLinesWithSameIndent(List<String> lines, ProcessingContext context, String indent, int lineIndex) {
        lineIndex++;
        String line = context.isIndexOutOfBound(lineIndex) ? "" : context.getLine(lineIndex);
        while (line.startsWith(indent) && !context.isIndexOutOfBound(lineIndex)) {
            lines.add(line);
            lineIndex++;
            // Past the end the previous line is kept, and the bound check in the loop condition
            // then ends the loop.
            line = context.isIndexOutOfBound(lineIndex) ? line : context.getLine(lineIndex);
        }
        lineIndex--;
        return lineIndex;
    }
}
