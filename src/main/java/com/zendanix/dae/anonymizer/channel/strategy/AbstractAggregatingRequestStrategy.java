/*
 * Splits an incoming request into queued steps that collect the whole request before it is sent
 * on. A header or middle chunk resolves the target address and is added to the request aggregator.
 * The last chunk is added too, then the processRequest hook runs, and then forwardBody sends the
 * collected messages and stores the remote ChannelFuture in the shared context. Steps run in queue
 * order, so the address set from the header exists before forwardBody checks it.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.RoutingFutureListener;
import com.zendanix.dae.anonymizer.channel.strategy.routing.TargetAddress;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.channel.ChannelFuture;

import java.util.Queue;
import java.util.function.Consumer;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.BeanFactory;

public abstract class AbstractAggregatingRequestStrategy extends AbstractRequestStrategy {

    protected AbstractAggregatingRequestStrategy(AnonymizerProxyConfig anonymizerProxyConfig, BeanFactory beanFactory, ChannelHelper channelHelper, ProcessingStrategyHelper processingStrategyHelper, ProxyTargetResolver proxyTargetResolver) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
    }

    /**
     * A request made of a header, one chunk and a last chunk queues seven steps: two, two, then
     * three. resolveTargetAddress does nothing for the chunk. Any other message type throws before
     * anything is queued for it.
     */
    @Override
    public void process(Object request, Queue<Consumer<SharedContextReference>> executionQueue) {
        if (isHeaderPart(request) || isContentPart(request)) {
            scheduleExecution(request, this::resolveTargetAddress, executionQueue);
            scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
            return;
        }

        if (isLastPart(request)) {
            scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
            scheduleExecution(request, this::processRequest, executionQueue);
            scheduleExecution(request, this::forwardAggregatedBody, executionQueue);

            return;
        }

        throw new IllegalArgumentException("Unexpected message type " + request.getClass().getCanonicalName());
    }

    /**
     * Runs after the last chunk is collected and before forwarding; this default leaves the
     * aggregated request unchanged.
     */
    protected void processRequest(Object request, SharedContextReference sharedContextReference) {
        // do nothing
    }

    protected void forwardAggregatedBody(Object lastContent, SharedContextReference sharedContext) {
        this.forwardBody(sharedContext, this.processingStrategyHelper);
    }

    /**
     * Validate.notNull throws before anything is sent if no target address was resolved. The
     * aggregator is emptied only after sendAggregatedRequest returns. The context is rebuilt, so
     * later steps see the new future through the same reference.
     */
    public static void forwardBody(SharedContextReference sharedContext, ProcessingStrategyHelper helper) {
        ProcessingContext pctx = sharedContext.get();
        TargetAddress proxyAddress = pctx.getTargetAddress();
        Validate.notNull(proxyAddress, "Proxy host and port were calculated null for rq: " + pctx.getRequestUri());

        final ChannelFuture remoteChannelFuture = helper.sendAggregatedRequest(
                sharedContext,
                RoutingFutureListener.class);

        sharedContext
                .get()
                .getRequestAggregator()
                .clear();
        sharedContext.set(sharedContext
                .get()
                .toBuilder()
                .remoteChannelFuture(remoteChannelFuture)
                .build()
        );

    }
}
