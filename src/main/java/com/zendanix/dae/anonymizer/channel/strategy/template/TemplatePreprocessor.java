/*
 * Base class for pluggable rewriters of raw message text, created by class name through a
 * no-argument constructor. The default request hook returns content unchanged, while response must
 * be supplied by each subclass. buildRedisplayRequest replaces the contents of the XML Body
 * element with a fixed command request and records the original message and text;
 * getRedisplayPnrResponse pulls the text of one response element out of an XML message.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

public abstract class TemplatePreprocessor {
    public static final String VARIABLE_NAME = "preprocessor";

    /**
     * Group 1 captures the inner text of the first Body element with any namespace prefix, matched
     * non-greedily across lines.
     */
    protected static final Pattern REQUEST_BODY_PATTERN = Pattern.compile(
            "<(?:[^:]+:)?Body(?:[^>]*)?>(.+?)</(?:[^:>]+:)?Body>",
            Pattern.MULTILINE | Pattern.DOTALL);

    // Unqualified class names are resolved in this package.
    public static TemplatePreprocessor create(String className) {
        try {
            String defaultPackage = "com.zendanix.dae.anonymizer.channel.strategy.template";
            // Example: "Foo" resolves to
            // com.zendanix.dae.anonymizer.channel.strategy.template.Foo; any name containing a dot
            // is used as given.
            String adjustedClassName = className.contains(".") ? className : String.format("%s.%s", defaultPackage, className);

            // Any failure to find, construct or cast the class is rethrown unchecked.
            Constructor<?> constructor = Class.forName(adjustedClassName).getDeclaredConstructor();
            return ((TemplatePreprocessor) constructor.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Getter
    protected Object originalHttpRequestMessage;

    @Getter
    protected String originalRequest;

    public String request(String content, SharedContextReference scr) {
        return content;
    }

    protected String buildRedisplayRequest(String content, Pattern requestTypePattern, SharedContextReference scr) {
        // Stored before matching, so the originals are recorded even when null is returned.
        originalHttpRequestMessage = scr.get().getRequestAggregator().getMessages().get(0);
        originalRequest = content;

        String redisplayPNRRequestBody = "\n"
                + "        <SabreCommandLLSRQ ReturnHostCommand=\"true\" xmlns=\"http://webservices.zendanix.com/sabreXML/2003/07\" Version=\"1.8.1\">\n"
                + "            <Request CDATA=\"true\" Output=\"SCREEN\">\n"
                + "                <HostCommand>*A</HostCommand>\n"
                + "            </Request>\n"
                + "        </SabreCommandLLSRQ>\n"
                + "    ";

        Matcher bodyMatcher = REQUEST_BODY_PATTERN.matcher(content);
        Matcher requestMatcher = requestTypePattern.matcher(content);

        // The caller's pattern must capture the request type name in group 1. String.replace swaps
        // every occurrence of each matched text, not only the matched position.
        if (requestMatcher.find() && bodyMatcher.find()) {
            return content
                    .replace(bodyMatcher.group(1), redisplayPNRRequestBody)
                    .replace(requestMatcher.group(1), "SabreCommandLLSRQ");
        }

        // Null when either the request type or the Body element is not found.
        return null;
    }

    public abstract String response(String content, Variables variables);

    protected String getRedisplayPnrResponse(String content) {
        XmlMessageProcessor messageProcessor = new XmlMessageProcessor();

        AtomicReference<String> contentBody = new AtomicReference<>();
        // The message is only read: output is discarded and the callback returns each value
        // unchanged.
        messageProcessor.process(new ByteArrayInputStream(content.getBytes()), OutputStream.nullOutputStream(), (fp, value) -> {
            if (fp.matchesBody("SabreCommandLLSRS.Response")) {
                // If several values match, the last one wins; the result is null when none match.
                contentBody.set(value.trim());
            }

            return value;
        });

        return contentBody.get();
    }
}
