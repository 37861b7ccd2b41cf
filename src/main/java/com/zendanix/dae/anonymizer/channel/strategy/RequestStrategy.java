package com.zendanix.dae.anonymizer.channel.strategy;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Queue;
import java.util.function.Consumer;

import org.springframework.lang.Nullable;

/**
 * Implementations are asked in a fixed order, and the first that returns true handles the request.
 */
public interface RequestStrategy {

    /**
     * Defaults to the implementing class's simple name.
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    /**
     * @param url     the current URL
     * @param headers current headers
     * @return true if implementation supports the given request, else false tells anonymizer to move on to the next strategy
     */
    boolean isApplicable(String url, @Nullable HttpHeaders headers);

    /**
     * @param request - might be instance of FullHttpRequest, HttpRequest or HttpContent
     * @param executionQueue - a queue where a strategy is supposed to add (but not execute) a function that will be executed
     */
    void process(Object request, Queue<Consumer<SharedContextReference>> executionQueue);
}
