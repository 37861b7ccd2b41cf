/*
 * Splits an upstream response into queued steps that collect it whole before writing it back to
 * the client. A header first has its headers prepared, then it is aggregated; a middle chunk is
 * only aggregated. The last chunk is aggregated, then subclasses rewrite the content in
 * processContent, and forwardResponse writes every collected message to the ingress channel. After
 * the final write completes, the remote channel is closed. The response aggregator is created
 * lazily in the shared context on the first part.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;

@Slf4j
public abstract class AbstractAggregatingResponseStrategy extends AbstractResponseStrategy {

    public AbstractAggregatingResponseStrategy(final Metrics metrics, final BeanFactory beanFactory) {
        super(metrics, beanFactory);
    }

    @Override
    public void process(Object response, Queue<Consumer<SharedContextReference>> executionQueue) {
        // Header and middle parts also request the next read from the upstream side, while the
        // last part triggers processing and forwarding; other types throw without queueing
        // anything.
        if (isHeaderPart(response)) {
            scheduleExecution(response, this::prepareHeaders, executionQueue);
            scheduleExecution(response, this::aggregateMessageAndMaybeRead, executionQueue);
        } else if (isContentPart(response)) {
            scheduleExecution(response, this::aggregateMessageAndMaybeRead, executionQueue);
        } else if (isLastPart(response)) {
            scheduleExecution(response, this::aggregateMessageAndMaybeRead, executionQueue);
            scheduleExecution(response, this::processContent, executionQueue);
            scheduleExecution(response, this::forwardResponse, executionQueue);
        } else {
            throw new IllegalArgumentException("Unexpected message type " + response.getClass().getCanonicalName());
        }
    }

    protected abstract void processContent(Object response, SharedContextReference sharedContextReference);

    /**
     * requireNonNull fails before any write if no remote channel is set. Each message is flushed
     * at once, in aggregation order. Only the last write gets a listener, which closes the remote
     * channel when that write finishes, whether or not it succeeded. With an empty list nothing is
     * written and the remote channel stays open.
     */
    protected void forwardResponse(Object lastContent, SharedContextReference sharedContextReference) {
        final ProcessingContext processingContext = sharedContextReference.get();
        final Channel ingressChannel = processingContext.getIngressChannel();
        Channel remoteChannel = processingContext.getRemoteChannel();
        Objects.requireNonNull(remoteChannel);

        final List<Object> messages = processingContext.getResponseAggregator().getMessages();
        for (int i = 0; i < messages.size(); i++) {
            Object message = messages.get(i);
            ChannelFuture channelFuture = ingressChannel.writeAndFlush(message);
            if (i == messages.size() - 1) {
                channelFuture.addListener(future -> {
                    log.debug("|chid:{}|rid:{}|message:Everything written - closing remote channel",
                            processingContext.getChannelUuid(),
                            processingContext.getRequestId());
                    remoteChannel.close();
                });
            }
        }
    }

    /**
     * Reading is requested on the response handler context only for header and middle parts, so
     * nothing more is pulled after the last chunk. The aggregator must exist before addMessage,
     * hence the ensure call first.
     */
    protected void aggregateMessageAndMaybeRead(Object response, SharedContextReference sharedContextReference) {
        if (isContentPart(response) || isHeaderPart(response)) {
            sharedContextReference.get().getResponseHandlerContext().read();
        }

        ensureResponseAggregator(sharedContextReference);
        sharedContextReference.get().getResponseAggregator().addMessage(response);
    }

    /**
     * The aggregator comes from the bean factory and is stored by rebuilding the context, so the
     * reference now points at a new context object.
     */
    protected void ensureResponseAggregator(SharedContextReference sharedContextReference) {
        if (sharedContextReference.get().getResponseAggregator() == null) {
            sharedContextReference.set(sharedContextReference.get().toBuilder().responseAggregator(beanFactory.getBean(BodyAggregator.class)).build());
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
