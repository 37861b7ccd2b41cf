/*
 * Sends requests whose path starts with "/internal/test" through the aggregating pipeline, but
 * only when the test endpoint is enabled in config. The header part queues three steps in order:
 * pick a response strategy from the RESPONSE-CLASS header, aggregate, then resolve the target
 * address. Content parts are only aggregated. The last part is aggregated and then the aggregated
 * body is forwarded. The chosen response strategy is stored by replacing the shared context with a
 * rebuilt copy, so steps queued later see it.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;

import java.util.Queue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TestRequestStrategy extends AbstractAggregatingRequestStrategy {

    public TestRequestStrategy(final AnonymizerProxyConfig anonymizerProxyConfig, final BeanFactory beanFactory, final ChannelHelper channelHelper, final ProcessingStrategyHelper processingStrategyHelper, final ProxyTargetResolver proxyTargetResolver) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
    }

    @Override
    public void process(final Object request, final Queue<Consumer<SharedContextReference>> executionQueue) {
        if (isHeaderPart(request)) {
            scheduleExecution(request, this::setResponseStrategy, executionQueue);
            scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
            scheduleExecution(request, this::resolveTargetAddress, executionQueue);
        } else if (isContentPart(request)) {
            scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
        } else if (isLastPart(request)) {
            scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
            scheduleExecution(request, this::forwardAggregatedBody, executionQueue);
        } else {
            // Any object that is neither a header, content nor last part is rejected here rather
            // than silently dropped.
            throw new IllegalArgumentException("Unexpected message type " + request.getClass().getCanonicalName());
        }
    }

    /**
     * A missing header leaves the context unchanged. An unknown class name surfaces as a
     * RuntimeException wrapping ClassNotFoundException. A class that does not implement
     * ResponseStrategy raises IllegalArgumentException, which is what makes the unchecked cast
     * below hold.
     */
    private  void setResponseStrategy(final Object request, final SharedContextReference sharedContext) {
        final DefaultHttpRequest headerPart = (DefaultHttpRequest) request;
        final String responseClassName = headerPart.headers().get("RESPONSE-CLASS");
        if (responseClassName == null) {
            return;
        }
        try {
            final Class<?> aClass = Class.forName(responseClassName);
            if (!ResponseStrategy.class.isAssignableFrom(aClass)) {
                throw new IllegalArgumentException("Class " + aClass.getSimpleName() + " does not implement ResponseClass");
            }
            sharedContext.set(sharedContext
                    .get()
                    .toBuilder()
                    .responseStrategyClass((Class<? extends ResponseStrategy>) aClass)
                    .build());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public boolean isApplicable(final String url, final HttpHeaders headers) {
        // Both conditions must hold, so "/internal/test/x" is rejected while enableTestEndpoint is
        // false.
        return anonymizerProxyConfig.isEnableTestEndpoint() && url.startsWith("/internal/test");
    }
}
