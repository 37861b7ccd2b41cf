/*
 * Forwards a request upstream unchanged, part by part, and serves as the fallback for every
 * request no other strategy claims. process only queues steps: the header part queues target
 * resolution and then opening the remote channel. Each body part queues forwarding, preceded in
 * pass-through mode by aggregation. The steps share one ProcessingContext through the
 * SharedContextReference, so later steps rely on what earlier ones stored, such as the target
 * address and the remote channel future.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.RoutingFutureListener;
import com.zendanix.dae.anonymizer.channel.strategy.routing.TargetAddress;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component("StreamingRequestStrategy")
public class StreamingRequestStrategy extends AbstractRequestStrategy {

    protected StreamingRequestStrategy(AnonymizerProxyConfig anonymizerProxyConfig, BeanFactory beanFactory, ChannelHelper channelHelper,
                                       ProcessingStrategyHelper processingStrategyHelper, ProxyTargetResolver proxyTargetResolver) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
    }

    @Override
    public boolean isApplicable(String url, HttpHeaders headers) {
        return true;
    }

    @Override
    public void process(Object request, Queue<Consumer<SharedContextReference>> executionQueue) {

        if (isHeaderPart(request)) {
            // Resolution must be queued first, because openRemoteChannel throws a
            // NullPointerException naming the request URI when no target address is stored.
            scheduleExecution(request, this::resolveTargetAddress, executionQueue);
            scheduleExecution(request, this::openRemoteChannel, executionQueue);

        } else if (isContentPart(request) || isLastPart(request)) {
            // In pass-through mode the body parts are also collected, so the complete payload can
            // be logged when the last part arrives.
            if (anonymizerProxyConfig.isPassThrough()) {
                scheduleExecution(request, this::aggregateMessageAndMaybeRead, executionQueue);
            }

            scheduleExecution(request, this::forwardBody, executionQueue);

        } else {
            throw new IllegalArgumentException("Unexpected message type " + request.getClass().getCanonicalName());
        }
    }

    private void openRemoteChannel(Object request, SharedContextReference sharedContext) {

        ProcessingContext pctx = sharedContext.get();
        if (anonymizerProxyConfig.isPassThrough()) {
            log.info("|chid:{}|rid:{}|message: HttpHeader {}",
                    pctx.getChannelUuid(), pctx.getRequestId(), pctx.getRequestHeaders());
        }

        TargetAddress proxyAddress = pctx.getTargetAddress();
        Objects.requireNonNull(proxyAddress, "Proxy host and port were calculated null for rq: " + pctx.getRequestUri());

        ChannelFuture remoteChannelFuture = processingStrategyHelper.initializeRemoteChannelStream(sharedContext, request, RoutingFutureListener.class);
        // The future is stored in a rebuilt context so that later body steps can stream to the
        // channel it opens.
        sharedContext.set(sharedContext.get().toBuilder().remoteChannelFuture(remoteChannelFuture).build());
    }

    private void forwardBody(Object request, SharedContextReference sharedContext) {

        ProcessingContext pctx = sharedContext.get();
        // In pass-through mode each earlier part was retained once extra, so the aggregator still
        // holds it after forwarding released it; releasing it here drops it to zero. A part
        // starting at 1 goes to 2 on retain, 1 after forwarding and 0 here. The current part is
        // skipped because forwarding it below releases it.
        if (anonymizerProxyConfig.isPassThrough() && isLastPart(request)) {
            String content = sharedContext.get().getRequestAggregator().getCompleteContent();
            log.info("|chid:{}|rid:{}|message: Complete payload {}", pctx.getChannelUuid(), pctx.getRequestId(), content);
            // the parts before were retained below to be read here; forwarding has released them once
            sharedContext.get().getRequestAggregator().getMessages().stream()
                    .filter(part -> part != request).forEach(ReferenceCountUtil::release);
        } else if (anonymizerProxyConfig.isPassThrough()) {
            ((HttpContent) request).retain();
        }

        Channel remoteChannel = sharedContext.get().getRemoteChannel();
        Objects.requireNonNull(remoteChannel, "Remote channel is null, previous processing failed!");

        processingStrategyHelper.streamToOpenedRemoteChannel(sharedContext, request, RoutingFutureListener.class);
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
