/*
 * Copies an XML document from the input stream to the output stream by making a dom4j XMLWriter
 * the SAX content handler, so each parse event is written as it arrives. The writer tracks the
 * open element path and buffers text instead of writing it. When an element ends, the buffered
 * text goes to the callback, and the callback's result is written in place of that text. Text that
 * comes before a child element is written unchanged when the child starts, so only text after the
 * last child reaches the callback. At each element start, the attributes also pass through the
 * callback.
 */
package com.zendanix.dae.anonymizer.mapper.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.dom4j.io.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Slf4j
public class XmlMessageProcessor {
    /**
     * Copies the XML message from is to os, replacing element values and attributes
     * with values provided by anonymizingFunctions
     */
    @SneakyThrows
    public void process(InputStream is, OutputStream os, AnonymizingFunctions anonymizingFunctions) {
        InputSource inputSource = new InputSource(is);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // With namespace awareness on, localName is filled in, and the field path is built from
        // it.
        spf.setNamespaceAware(true);
        // External entities and the external DTD are not loaded, so nothing referenced outside the
        // input stream is read during parsing.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser spx = spf.newSAXParser();
        XMLReader xmlReader = spx.getXMLReader();
        XMLWriter xw = new XMLWriter(os) {
            private final XmlFieldPath fieldPath = new XmlFieldPath();
            private StringBuilder characterAggregator = new StringBuilder();
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // The path is extended first so the attribute callback sees this element's own
                // path.
                fieldPath.add(localName);
                // Parent text still in the buffer must be written before the child's start tag to
                // keep document order.
                maybeFlushCharacterAggregator();
                Attributes replacement = anonymizingFunctions.replaceAttributes(fieldPath, atts);
                super.startElement(uri, localName, qName, replacement);
            }

            // Text collected before a nested element is written out unchanged
            @SneakyThrows
            private void maybeFlushCharacterAggregator() {
                if (characterAggregator.length() > 0) {
                    char[] charArray = new char[characterAggregator.length()];
                    characterAggregator.getChars(0, charArray.length, charArray ,0);
                    // Calls super.characters because the overridden characters method only
                    // buffers.
                    super.characters(charArray, 0, charArray.length);
                    characterAggregator = new StringBuilder();
                }
            }

            @SneakyThrows
            @Override
            public void endElement(String uri, String localName, String qName) {
                // This holds only the text since the last child start or end, because both of
                // those reset the buffer.
                String value = characterAggregator.toString();
                Object replacement = anonymizingFunctions.replace(fieldPath, value);
                applyReplacement(replacement);
                // The buffer is reset and the path popped before the end tag, so the following
                // sibling or parent text starts fresh.
                characterAggregator = new StringBuilder();
                fieldPath.remove();
                super.endElement(uri, localName, qName);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // A single text node can arrive in several chunks, so the chunks are accumulated
                // here and written at the next element boundary.
                characterAggregator.append(ch, start, length);
            }

            private void applyReplacement(Object replacement) throws SAXException, IOException {
                // The callback must return a String or a CDataContent, and any other type throws.
                if (replacement instanceof String) {
                    applyStringContent((String) replacement);
                } else if (replacement instanceof CDataContent) {
                    applyCdataContent((CDataContent) replacement);
                } else {
                    throw new IllegalArgumentException(
                            "Cannot use " + replacement.getClass().getCanonicalName() + " for replacement"
                    );
                }
            }

            private void applyStringContent(String replacement) throws SAXException {
                super.characters(replacement.toCharArray(), 0, replacement.length());
            }

            private void applyCdataContent(CDataContent cDataContent) throws IOException {
                for (String cdata: cDataContent) {
                    writeCDATA(cdata);
                }
            }
        };


        xmlReader.setContentHandler(xw);
        xmlReader.parse(inputSource);
    }
}
