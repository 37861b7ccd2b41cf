/*
 * Holds the input lines, line limit and passenger record for one pass and accumulates the
 * rewritten message. Lombok makes the fields final and generates of(maxLineLength, data,
 * messageLines); the builder is initialized here, so it is left out of that factory.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.stream.IntStream;

import lombok.Value;

@Value(staticConstructor="of")
public class ProcessingContext {
    private static final String NEW_LINE = "\n";

    int maxLineLength;
    PnrPersonalDataNew data;
    String[] messageLines;
    StringBuilder deanonymizedMessageBuilder = new StringBuilder();

    public void appendLine(String line) {
        // The separator goes only between lines, so the first line gets no leading newline.
        if (deanonymizedMessageBuilder.length() != 0) {
            deanonymizedMessageBuilder.append(NEW_LINE);
        }

        deanonymizedMessageBuilder.append(line);
    }

    /**
     * Always starts a new line, writes up to maxLineLength characters, then splits the rest into
     * chunks of maxLineLength minus indentSize, which must be positive, each on its own line after
     * indentSize spaces. With limit 10, indent 2 and 25 characters: 10 on the first line, then the
     * remaining 15 as 8 and 7.
     */
    public void breakAndAppendLine(String line, int indentSize) {
        deanonymizedMessageBuilder.append(NEW_LINE).append(line.substring(0, Math.min(maxLineLength, line.length())));

        if (line.length() > maxLineLength) {
            String textToBreak = line.substring(maxLineLength);
            int chunkSize = maxLineLength - indentSize;

            IntStream.range(0, (textToBreak.length() + chunkSize - 1) / chunkSize).boxed()
                    .forEach(i -> deanonymizedMessageBuilder.append(NEW_LINE)
                            .append(" ".repeat(indentSize))
                            .append(textToBreak, chunkSize * (i), Math.min(chunkSize * (i + 1), textToBreak.length()))
                    );
        }
    }

    public String getLine(int index) {
        return messageLines[index];
    }

    public boolean isIndexOutOfBound(int index) {
        return index >= messageLines.length;
    }

    public String getDeanonymizedMessage() {
        return deanonymizedMessageBuilder.toString();
    }
}
