package com.zendanix.dae.anonymizer.channel.strategy;

import java.util.Queue;
import java.util.function.Consumer;

/**
 * Unlike requests, there is no applicability check. The caller picks the strategy by class through
 * ResponseStrategyProvider.
 */
public interface ResponseStrategy {

    default String getName() {
        return getClass().getSimpleName();
    }

    /**
     * @param response either an instance of FullHttpResponse, cast and process or,
     *                 a sequence of instances of HttpResponse, HttpContent and LastHttpContent
     * @param executionQueue a queue where a strategy is supposed to add (but not execute) a function that will be executed
     */
    void process(Object response, Queue<Consumer<SharedContextReference>> executionQueue);
}
