/*
 * Relays an upstream response to the client as it arrives, one part at a time, without changing
 * the body. The header part queues header preparation and a send, and content parts queue a send.
 * The last part queues a final write that closes the remote channel once the write completes.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.ResponseFutureListener;
import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class StreamingResponseStrategy extends AbstractResponseStrategy {

    private final BeanFactory beanFactory;

    public StreamingResponseStrategy(BeanFactory beanFactory, Metrics metrics) {
        super(metrics, beanFactory);
        this.beanFactory = beanFactory;
    }

    @Override
    public void process(Object response, Queue<Consumer<SharedContextReference>> executionQueue) {

        if (isHeaderPart(response)) {
            scheduleExecution(response, this::prepareHeaders, executionQueue);
            scheduleExecution(response, this::sendChunk, executionQueue);

        } else if (isContentPart(response)) {
            scheduleExecution(response, this::sendChunk, executionQueue);

        } else if (isLastPart(response)) {
            scheduleExecution(response, this::finishTransfer, executionQueue);

        } else {
            throw new IllegalArgumentException("Unexpected message type " + response.getClass().getCanonicalName());
        }
    }


    private void sendChunk(Object responseChunk, SharedContextReference sharedContextReference) {

        ProcessingContext pctx = sharedContextReference.get();
        Channel ingressChannel = pctx.getIngressChannel();
        Channel remoteChannel = pctx.getRemoteChannel();

        ChannelFuture channelFuture = ingressChannel.writeAndFlush(responseChunk);
        channelFuture
                .addListener(beanFactory.getBean(ResponseFutureListener.class, sharedContextReference, ingressChannel, remoteChannel))
                .addListener(metricListener());
    }

    private void finishTransfer(Object responseChunk, SharedContextReference sharedContextReference) {

        ProcessingContext pctx = sharedContextReference.get();
        Channel ingressChannel = pctx.getIngressChannel();
        Channel remoteChannel = pctx.getRemoteChannel();
        // The last part needs a remote channel to close; a null one throws before anything is
        // written.
        Objects.requireNonNull(remoteChannel);

        ChannelFuture channelFuture = ingressChannel.writeAndFlush(responseChunk);
        // This runs whether the write succeeded or failed, so the remote channel is closed either
        // way. The last part gets neither the ResponseFutureListener nor the metrics listener.
        channelFuture.addListener(future -> {
            log.debug("|chid:{}|rid:{}|message:Everything read - closing remote channel",
                    pctx.getChannelUuid(), pctx.getRequestId());
            remoteChannel.close();
        });
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
