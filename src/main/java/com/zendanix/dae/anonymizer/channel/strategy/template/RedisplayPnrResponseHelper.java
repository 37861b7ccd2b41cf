/*
 * Extracts numbered remarks from a redisplayed PNR response into a map from remark number to
 * remark text. It scans the lines for one that is exactly the remarks header, then reads the
 * indented lines after it one by one. Each remark start is joined with its continuation lines
 * through LinesUtils, and the joined text is split into number and body.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrResponseProcessingHelper;
import com.zendanix.dae.anonymizer.channel.service.ProcessingContext;
import com.zendanix.dae.anonymizer.util.LinesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RedisplayPnrResponseHelper {
    private static final String REMARKS_HEADER = "REMARKS";
    /**
     * A remark starts with whitespace, digits and a dot, such as " 12.".
     */
    private static final Pattern REMARK_PREFIX_PATTERN = Pattern.compile("\\s+\\d+\\.");
    /**
     * Group 1 is the number, and an optional one- or two-letter code with a dash is dropped, so
     * "3.RM-TEXT" gives "3" and "TEXT" and "4.TEXT" gives "4" and "TEXT".
     */
    private static final Pattern REMARK_PATTERN = Pattern.compile("(\\d+)\\.(?:[A-Z]{1,2}-)?(.*)$");
    private static final Pattern UNSUPPORTED_RESPONSE_PATTERN = Pattern.compile("(‡UTL PNR‡)|(NO DATA)|(SIGN IN [A-Z])");

    public Map<String, String> getRemarksFromPnrResponse(String pnrResponse) {
        // Empty input, or a response that matches the unsupported pattern, yields an empty map.
        if (StringUtils.isEmpty(pnrResponse) || UNSUPPORTED_RESPONSE_PATTERN.matcher(pnrResponse.trim()).find()) {
            return new HashMap<>();
        }

        final String[] pnrLines = pnrResponse.split("\\r?\\n");
        ProcessingContext context = ProcessingContext.of(DisplayPnrResponseProcessingHelper.MAX_LINE_LENGTH, null, pnrLines);
        return getRemarks(pnrLines, context);
    }

    private Map<String, String> getRemarks(String[] pnrLines, ProcessingContext context) {
        for (int i = 0; i < pnrLines.length; i++) {
            // Only the first header line counts, and it must match exactly with no surrounding
            // spaces; without such a line the result is empty.
            if (pnrLines[i].equals(REMARKS_HEADER)) {
                i++;
                return processRemarks(context, i);
            }
        }
        return new HashMap<>();
    }

    private Map<String, String> processRemarks(ProcessingContext context, int index) {
        Map<String, String> pnrRemarks = new HashMap<>();
        // The remarks section ends at the first line that does not begin with a space, or at the
        // end of the input.
        while(!context.isIndexOutOfBound(index) && context.getLine(index).startsWith(" ")) {
            String currentLine = context.getLine(index);
            Matcher matcher = REMARK_PREFIX_PATTERN.matcher(currentLine);
            if (matcher.find()) {
                populateProcessedRemarkIntoRemarksMap(context, index, pnrRemarks, currentLine);
            }
            index++;
        }
        return pnrRemarks;
    }

    private void populateProcessedRemarkIntoRemarksMap(ProcessingContext context, int index, Map<String, String> pnrRemarks, String currentLine) {
        String indent = LinesUtils.buildIndentForMultiLine();
        List<String> remarkLines = Lists.newArrayList(currentLine);
        LinesUtils.collectLinesWithSameIndent(remarkLines, context, indent, index);
        String remark = LinesUtils.trimAndJoin(remarkLines);
        Matcher matcher = REMARK_PATTERN.matcher(remark);
        if (matcher.find()) {
            // A later remark with the same number replaces the earlier one.
            pnrRemarks.put(matcher.group(1), matcher.group(2));
        }
    }
}
