/*
 * Collects the header and body chunks of one HTTP message in arrival order so a strategy can read
 * or replace the whole body before it is sent on. getCompleteContent joins every content chunk
 * into one UTF-8 string, and replaceContent swaps all chunks for a header, one new chunk and an
 * empty last chunk. It releases the old chunks and adjusts Content-Length when that header is set.
 * Prototype scope gives each getBean call its own instance, so contexts do not share message
 * lists.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCounted;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
public class BodyAggregator {

    /**
     * assertMaxSize runs before the add, so up to 100 messages fit: adding at sizes 0 to 99
     * succeeds, and the add at size 100 throws.
     */
    private static final int MAX_MESSAGES_COUNT = 99;

    private final List<Object> messages;

    public BodyAggregator() {
        this.messages = new LinkedList<>();
    }

    boolean aggregationStarted() {
        return !messages.isEmpty();
    }

    public void addMessage(Object msg) {
        assertMaxSize();
        messages.add(msg);
    }

    /**
     * Returns the live list, so callers see and cause later changes.
     */
    public List<Object> getMessages() {
        return messages;
    }

    public void clear() {
        this.messages.clear();
    }

    /**
     * Requires at least one message, with the header first; on an empty list messages.get(0)
     * throws before anything changes. The kept header is not released, since only HttpContent
     * parts are.
     */
    public void replaceContent(byte[] newContent) {
        // 1) Make new messages list
        List<Object> newMessages = new ArrayList<>();
        newMessages.add(messages.get(0));
        newMessages.add(new DefaultHttpContent(Unpooled.wrappedBuffer(newContent)));
        // A shared constant end marker, so the rebuilt message is a header, a single body chunk
        // and an empty last chunk.
        newMessages.add(LastHttpContent.EMPTY_LAST_CONTENT);

        // Update header
        maybeUpdateContentLength(messages.get(0), newContent.length);

        // 2) Release old messages
        messages.stream()
                .filter(HttpContent.class::isInstance)
                .map(HttpContent.class::cast)
                .forEach(ReferenceCounted::release);
        messages.clear();

        // 3) Add new messages
        messages.addAll(newMessages);
    }

    /**
     * Content-Length is only updated if already present, so chunked messages without it keep their
     * framing headers as they were.
     */
    private void maybeUpdateContentLength(Object message, int length) {
        HttpHeaders headers = null;
        if (message instanceof DefaultHttpRequest) {
            headers = ((DefaultHttpRequest) message).headers();
        } else if (message instanceof DefaultHttpResponse) {
            headers = ((DefaultHttpResponse) message).headers();
        }
        if (headers != null && headers.contains(HttpHeaderNames.CONTENT_LENGTH)) {
            headers.set(HttpHeaderNames.CONTENT_LENGTH, length);
        }
    }

    /**
     * Encodes as UTF-8, matching the charset getCompleteContent decodes with.
     */
    public void replaceContent(String newContent) {
        replaceContent(newContent.getBytes(CharsetUtil.UTF_8));
    }

    /**
     * copiedBuffer copies the readable bytes of every content chunk in order into a new buffer.
     * The chunks' own reader indexes and reference counts stay as they were. For chunks ab and cd
     * the result is abcd.
     */
    public String getCompleteContent() {
        return contentToString(Unpooled.copiedBuffer(messages.stream()
                .filter(HttpContent.class::isInstance)
                .map(HttpContent.class::cast)
                .map(HttpContent::content)
                .toArray(ByteBuf[]::new)));
    }

    /**
     * Adds one reference to every content chunk so each can outlive a release made elsewhere while
     * the aggregator still holds it.
     */
    void retainComplementaryMessages() {
        this.messages.stream()
                .filter(HttpContent.class::isInstance)
                .map(HttpContent.class::cast)
                .forEach(HttpContent::retain);
    }

    private void assertMaxSize() {
        if (messages.size() > MAX_MESSAGES_COUNT) {
            throw new IllegalStateException(
                    "Aggregator misused! It should be used to aggregate only first couple of messages in the worst case!");
        }
    }

    private String contentToString(ByteBuf content) {
        return content.toString(CharsetUtil.UTF_8);
    }

}
