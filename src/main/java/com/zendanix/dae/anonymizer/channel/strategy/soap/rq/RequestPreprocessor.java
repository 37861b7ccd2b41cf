/*
 * Finds identifier values in a request and stores them as shared context attributes without
 * altering the request. The XML is parsed from UTF-8 bytes and written to a null stream, and every
 * value is returned unchanged. For each field whose path matches any given path, the trimmed value
 * is saved under identifierName. preprocessIdentifier keeps a single string, so the last match
 * wins, while preprocessIdentifiers collects every match in a list.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RequestPreprocessor {

    public void preprocessIdentifier(SharedContextReference sharedContextReference, String content,
            String identifierName, List<String> identifierPaths) {
        new XmlMessageProcessor().process(
            new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), OutputStream.nullOutputStream(),
                (fp, value) -> {
                    // A field that matches two of the listed paths is handled once per path.
                    identifierPaths.forEach(path -> {
                        if (fp.matchesBody(path)) {
                            // Surrounding whitespace is dropped, so a body of "  AB12  " is stored
                            // as "AB12".
                            var locator = value.trim();
                            log.info("|chid:{}|rid:{}|message: Found {}: {} on path: {}",
                                sharedContextReference.get().getChannelUuid(),
                                sharedContextReference.get().getRequestId(), identifierName, locator, fp.toString());
                            sharedContextReference.get().setAttribute(identifierName, locator);
                        }
                    });
                    return value;
                });
    }

    public void preprocessIdentifiers(SharedContextReference sharedContextReference, String content,
                                     String identifierName, List<String> identifierPaths) {
        new XmlMessageProcessor().process(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), OutputStream.nullOutputStream(),
                (fp, value) -> {
                    identifierPaths.forEach(path -> {
                        if (fp.matchesBody(path)) {
                            var identifierValue = value.trim();
                            log.info("|chid:{}|rid:{}|message: Found {}: {} on path: {}",
                                    sharedContextReference.get().getChannelUuid(),
                                    sharedContextReference.get().getRequestId(), identifierName, identifierValue, fp.toString());
                            // The first match creates the list, and later matches append to it,
                            // including matches from an earlier call with the same name, so
                            // duplicates are kept. An attribute already stored as a plain string
                            // by preprocessIdentifier makes the list cast fail.
                            var attribute = sharedContextReference.get().getAttribute(identifierName);
                            if (attribute == null) {
                                List<String> identifiers = new ArrayList<>();
                                identifiers.add(identifierValue);
                                sharedContextReference.get().setAttribute(identifierName, identifiers);
                            } else {
                                ((List<String>) attribute).add(identifierValue);
                            }
                        }
                    });
                    return value;
                });
    }

}
