/*
 * Response preprocessor that repairs a message where the GetTicketingDocumentRS element appears
 * after the Body element. It removes the element from its place and puts it in the Body, replacing
 * what the Body held; any other message is returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketingDocumentServicesRSPreprocessor extends TemplatePreprocessor {

    protected static final Pattern GET_TICKETING_DOCUMENT_RS_PATTERN = Pattern.compile(
            "<(?:[^:]+:)?GetTicketingDocumentRS(?:[^>]*)?>.+?</(?:[^:]+:)?GetTicketingDocumentRS>",
            Pattern.MULTILINE | Pattern.DOTALL);

    @Override
    public String response(String content, Variables variables) {
        Matcher getTicketingDocumentRSMatcher = GET_TICKETING_DOCUMENT_RS_PATTERN.matcher(content);

        if (getTicketingDocumentRSMatcher.find()) {
            Matcher bodyMatcher = REQUEST_BODY_PATTERN.matcher(content);

            if (bodyMatcher.find()) {
                if (isMalformed(getTicketingDocumentRSMatcher, bodyMatcher)) {
                    // Move the misplaced GetTicketingDocumentRS element into the body.
                    return content
                            .replace(getTicketingDocumentRSMatcher.group(0), "")
                            .replace(bodyMatcher.group(1), "\n" + getTicketingDocumentRSMatcher.group(0) + "\n");
                }
            }
        }

        return content;
    }

    // The response element is malformed when it appears after the end of the body.
    public boolean isMalformed(Matcher getTicketingDocumentRSMatcher, Matcher bodyMatcher) {
        // Example: a Body match ending at offset 120 and the element starting at 130 counts as
        // malformed.
        return bodyMatcher.end(0) < getTicketingDocumentRSMatcher.start(0);
    }
}
