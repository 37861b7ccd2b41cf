/*
 * Handles the remote side of a proxied request. Each message read from the remote channel goes to
 * a response strategy, picked by the strategy class in the shared context, which puts units of
 * work into a bounded queue. The units run one at a time, each triggered by an ExecuteNext user
 * event fired through the remote pipeline. Failures come back as ExecutionError events that close
 * the channels or answer the ingress side with an XML error. Reads from the remote channel are
 * requested explicitly: one when the channel becomes usable, and later ones by code outside this
 * handler.
 */
package com.zendanix.dae.anonymizer.channel;

import com.zendanix.dae.anonymizer.channel.events.ExecuteNext;
import com.zendanix.dae.anonymizer.channel.events.ExecutionError;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.ResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.ResponseStrategyProvider;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.exceptions.XmlResponseException;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.LogService;
import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class ProxyResponseChannelHandler extends ChannelInboundHandlerAdapter {


    /**
     * Assigned in handlerAdded or channelActive. handleError and exceptionCaught close it, so they
     * depend on one of those having run first.
     */
    private Channel remoteChannel;
    private final SharedContextReference sharedContext;
    private final ResponseStrategy responseProcessingStrategy;
    private final ChannelHelper channelHelper;
    private final LogService logService;
    private final Channel ingressChannel;
    private final Metrics metrics;
    /**
     * Its capacity comes from configuration. It holds work units waiting for an ExecuteNext event.
     */
    private final Queue<Consumer<SharedContextReference>> executionQueue;

    public ProxyResponseChannelHandler(SharedContextReference sharedContext,
                                       ResponseStrategyProvider responseStrategyProvider,
                                       ChannelHelper channelHelper,
                                       LogService logService,
                                       Metrics metrics,
                                       AnonymizerProxyConfig anonymizerProxyConfig) {
        this.sharedContext = sharedContext;
        this.channelHelper = channelHelper;
        this.logService = logService;
        this.metrics = metrics;
        // The ingress channel and the strategy are captured once, here. Later updates to the
        // shared context do not change them for this handler.
        this.ingressChannel = sharedContext.get().getIngressChannel();
        this.responseProcessingStrategy = responseStrategyProvider.getResponseStrategy(sharedContext.get().getResponseStrategyClass());
        executionQueue = new LinkedBlockingQueue<>(anonymizerProxyConfig.getProcessingQueueSize());
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        if (msg instanceof FullHttpResponse) {
            // This handler expects HTTP messages in pieces, not an aggregated response. An
            // exception thrown here goes to exceptionCaught.
            throw new RuntimeException("Processing of FullHttpResponse is not allowed, please remove HttpObjectAggregator from the pipeline!");
        }

        logService.logSwitchProxyIn(msg, sharedContext.get());
        logService.logSwitchOut(msg, sharedContext.get(), false);
        // Stores a copy of the context that carries this handler's context, so work units can
        // reach the remote pipeline.
        sharedContext.set(sharedContext.get().toBuilder().responseHandlerContext(ctx).build());
        // Checked before processing. Only a read that finds the queue empty starts the chain of
        // work units. If units are still pending, a chain is already running. Example: the queue
        // is empty and the strategy adds two units; one ExecuteNext fires and runs the first unit,
        // and the second waits for a later ExecuteNext.
        boolean shouldFireEvent = executionQueue.isEmpty();
        try {
            responseProcessingStrategy.process(msg, executionQueue);
            if (shouldFireEvent) {
                // Fired from the head of the pipeline, so the event passes through the remote
                // pipeline to userEventTriggered in this handler.
                ctx.pipeline().fireUserEventTriggered(new ExecuteNext(sharedContext));
            }
        } catch (Exception e) {
            // An exception from the strategy is not thrown further; it becomes an error event that
            // handleError processes.
            ctx.pipeline().fireUserEventTriggered(new ExecutionError(sharedContext, e));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ExecuteNext) {
            // Runs at most one unit for each event. If the queue is empty, the event does nothing.
            Consumer<SharedContextReference> execUnit = executionQueue.poll();
            if (execUnit != null)
                execUnit.accept(((ExecuteNext) evt).getProcessingContext());
        } else if (evt instanceof ExecutionError) {
            handleError(((ExecutionError) evt).getCause());
        } else if (evt instanceof IdleStateEvent) {
            ProcessingContext pctx = sharedContext.get();
            log.warn("|chid:{}|rid:{}|message:Closing channel due to inactivity", pctx.getChannelUuid(), pctx.getRequestId());
            // On an idle event, only the remote channel is closed here.
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    private void handleError(Throwable errorCause) {
        metrics.ingressError();
        metrics.requestError();
        ProcessingContext pctx = sharedContext.get();
        log.error("|chid:{}|rid:{}|message:Error executing routine", pctx.getChannelUuid(), pctx.getRequestId(), errorCause);
        // An XmlResponseException sends an XML error response, built from its path, to the ingress
        // client. Any other error simply closes the ingress channel. The remote channel is closed
        // in both cases.
        if (errorCause instanceof XmlResponseException) {
            channelHelper.respondWithXmlError(ingressChannel, ((XmlResponseException) errorCause).getResponsePath());
        } else {
            ingressChannel.close();
        }
        remoteChannel.close();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) {
        ProcessingContext pctx = sharedContext.get();
        log.debug("|chid:{}|rqid:{}|message:Remote channel inactive", pctx.getChannelUuid(), pctx.getRequestId());
        // When the remote side goes away, the ingress channel is handed to closeOnFlush.
        channelHelper.closeOnFlush(ingressChannel);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable e) {
        ProcessingContext pctx = sharedContext.get();
        // IOExceptions are logged by their message only; all other exceptions are logged with
        // their stack trace.
        if (e instanceof IOException) {
            log.warn("|chid:{}|rid:{}|message:Exception on remote channel {}", pctx.getChannelUuid(), pctx.getRequestId(), e.getMessage());
        } else {
            log.warn("|chid:{}|rid:{}|message:Exception on remote channel", pctx.getChannelUuid(), pctx.getRequestId(), e);
        }
        addMetricError();
        channelHelper.closeOnFlush(remoteChannel);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        remoteChannel = ctx.channel();
        // The handler can be added to a channel that is already active, and then channelActive
        // does not fire. Requesting the first read here covers that case.
        if (remoteChannel.isActive()) remoteChannel.read();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ProcessingContext pctx = sharedContext.get();
        log.debug("|chid:{}|rid:{}|message:Remote channel active", pctx.getChannelUuid(), pctx.getRequestId());
        remoteChannel = ctx.channel();
        remoteChannel.read();
    }

    private void addMetricError() {
        metrics.forwardError(sharedContext.get().getRequestStrategyName());
    }
}
