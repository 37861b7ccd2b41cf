/*
 * Proxies one client connection as a Netty inbound handler; the prototype scope and per-instance
 * queue and context mean each connection gets its own instance. On activation it points the shared
 * Bootstrap at the ingress event loop and channel class, turns auto-read off for the connections
 * it will open, and reads one message. Each streamed HTTP object is recorded in the shared context
 * and passed, with the execution queue, to a strategy chosen from the current URI and headers. An
 * ExecuteNext event is fired only when the queue was empty beforehand, and each such event polls
 * one unit. Failures become ExecutionError events that send an error response to the client.
 */
package com.zendanix.dae.anonymizer.channel;

import com.zendanix.dae.anonymizer.channel.events.ExecuteNext;
import com.zendanix.dae.anonymizer.channel.events.ExecutionError;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.RequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.RequestStrategyProvider;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.exceptions.DecodingException;
import com.zendanix.dae.anonymizer.exceptions.QueueOverflowException;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.LogService;
import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Scope("prototype")
@Slf4j
public class RoutingChannelHandler extends ChannelInboundHandlerAdapter {

    private final Bootstrap bootstrap;
    private final LoggingHandler loggingHandler;
    private final ChannelHelper channelHelper;
    private final RequestStrategyProvider processingStrategyProvider;
    /**
     * Bounded by the configured processing queue size; holds the units that run one per
     * ExecuteNext event.
     */
    private final Queue<Consumer<SharedContextReference>> executionQueue;
    private final Metrics metrics;

    private Channel ingressChannel;
    /**
     * Holds an immutable ProcessingContext that is replaced as a whole through toBuilder on every
     * update, so anything holding this reference sees the latest context.
     */
    private final SharedContextReference currentContext;
    private final LogService logService;
    private final AnonymizerProxyConfig anonymizerProxyConfig;

    public RoutingChannelHandler(Bootstrap bootstrap,
                                 LoggingHandler loggingHandler,
                                 ChannelHelper channelHelper,
                                 RequestStrategyProvider processingStrategyProvider,
                                 LogService logService,
                                 AnonymizerProxyConfig anonymizerProxyConfig,
                                 Metrics metrics) {
        this.bootstrap = bootstrap;
        this.loggingHandler = loggingHandler;
        this.channelHelper = channelHelper;
        this.processingStrategyProvider = processingStrategyProvider;
        this.logService = logService;
        this.metrics = metrics;
        this.anonymizerProxyConfig = anonymizerProxyConfig;
        // LinkedBlockingQueue rejects a capacity below one, so a zero or negative configured size
        // fails construction.
        this.executionQueue = new LinkedBlockingQueue<>(anonymizerProxyConfig.getProcessingQueueSize());
        this.currentContext = new SharedContextReference();
        // Starts with only a fresh channel UUID and a concurrent attributes map; request fields
        // stay unset until the first request headers arrive.
        this.currentContext.set(ProcessingContext.builder()
                .attributes(new ConcurrentHashMap<>())
                .channelUuid(UUID.randomUUID())
                .build());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ProcessingContext pctx = currentContext.get();
        log.debug("|chid:{}|rid:{}|message:Ingress channel active", pctx.getChannelUuid(), pctx.getRequestId());
        ingressChannel = ctx.channel();
        metrics.ingressOpen(ingressChannel);
        // remote connections share the ingress event loop and channel type
        bootstrap.group(ingressChannel.eventLoop())
                .channel(ingressChannel.getClass())
                .handler(loggingHandler)
                .option(ChannelOption.AUTO_READ, false);
        // Asks for the first inbound message explicitly; RoutingFutureListener asks for each later
        // one after a forward succeeds.
        ingressChannel.read();
    }

    /**
     * Expects streamed HTTP objects; an aggregated FullHttpRequest is thrown out before the try
     * block, so it reaches exceptionCaught and not the ExecutionError path.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // aggregated requests are rejected; the handler works on streamed HTTP objects
        if (msg instanceof FullHttpRequest) {
            final FullHttpRequest fhr = (FullHttpRequest) msg;
            if (fhr.decoderResult().isFailure()) {
                throw new DecodingException("Invalid HTTP request", fhr.decoderResult().cause());
            } else {
                throw new RuntimeException("Processing of FullHttpRequest is not allowed, please remove" +
                        " HttpObjectAggregator from the pipeline!");
            }
        }
        // Sampled before the strategy runs: if units were already queued, this message adds no
        // ExecuteNext event, so at most one event is raised for an empty queue.
        boolean shouldFireEvent = executionQueue.isEmpty();
        try {

            if (isRequestStart(msg)) {
                DefaultHttpRequest httpRequest = (DefaultHttpRequest) msg;
                HttpHeaders headers = httpRequest.headers();
                processLoggingHeaders(httpRequest, ctx.channel().remoteAddress());
                // Each request start rebuilds from the current context, so the channel UUID and
                // the request id just set by processLoggingHeaders carry over.
                currentContext.set(
                        currentContext.get().toBuilder()
                                .bootstrap(bootstrap)
                                .ingressChannel(ingressChannel)
                                .requestUri(httpRequest.uri())
                                .requestMethod(httpRequest.method())
                                .requestHeaders(httpRequest.headers())
                                .ingressHandlerContext(ctx)
                                .build());
                // The context holds this same headers object, so removing these hop-specific
                // headers also removes them from the stored request headers.
                headers.remove("Connection");
                headers.remove("Expect");
            }
            logService.logSwitchIn(msg, currentContext.get());

            // Content chunks carry no URI, so the strategy for them is chosen from the URI and
            // headers of the last request start.
            RequestStrategy strategy = processingStrategyProvider.getRequestStrategy(currentContext.get().getRequestUri(),
                    currentContext.get().getRequestHeaders());
            currentContext.set(
                    currentContext.get()
                            .toBuilder()
                            .requestStrategyName(strategy.getName())
                            .build());
            strategy.process(msg, executionQueue);

            //only for headers
            if (isRequestStart(msg)) {
                logStrategyInfo();
                metrics.requestIn(currentContext.get().getRequestStrategyName());
            }

            // The event starts at the pipeline head and reaches userEventTriggered here, which
            // runs one queued unit.
            if (shouldFireEvent) {
                ctx.pipeline().fireUserEventTriggered(new ExecuteNext(currentContext));
            }
        } catch (Exception e) {
            // Converts any failure in routing or strategy processing into an error response
            // through handleError.
            ctx.pipeline().fireUserEventTriggered(new ExecutionError(currentContext, e));
        }
    }

    private void logStrategyInfo() {
        ProcessingContext pctx = currentContext.get();
        log.info("|chid:{}|rid:{}|message: Using strategy {}",
                pctx.getChannelUuid(),
                pctx.getRequestId(),
                pctx.getRequestStrategyName());
    }

    private boolean isRequestStart(Object msg) {
        return msg instanceof DefaultHttpRequest;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ExecuteNext) {
            // Takes at most one unit per event; an empty queue makes the event a no-op.
            Consumer<SharedContextReference> execUnit = executionQueue.poll();
            if (execUnit != null) {
                execUnit.accept(((ExecuteNext) evt).getProcessingContext());
            }
        } else if (evt instanceof ExecutionError) {
            handleError(((ExecutionError) evt).getCause());
        } else if (evt instanceof IdleStateEvent) {
            ProcessingContext pctx = currentContext.get();
            log.warn("|chid:{}|rid:{}|message:Closing channel due to inactivity",
                    pctx.getChannelUuid(),
                    pctx.getRequestId());
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ProcessingContext pctx = currentContext.get();
        log.debug("|chid:{}|rid:{}|message:Ingress channel inactive", pctx.getChannelUuid(), pctx.getRequestId());
        // Closes the outbound connection recorded in the context once pending writes are flushed.
        channelHelper.closeOnFlush(pctx.getRemoteChannel());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ProcessingContext pctx = currentContext.get();
        String requestId = pctx.getRequestId();
        String channelUuid = pctx.getChannelUuid();
        // DecodingException logs only its underlying cause and IOException only its message; other
        // errors log the full stack trace.
        if (cause instanceof DecodingException) {
            log.warn("|chid:{}|rid:{}|message:Invalid HTTP request. Closing channel", channelUuid, requestId, cause.getCause());
        } else if (cause instanceof IOException) {
            log.warn("|chid:{}|rid:{}|message:Exception on ingress channel - {}. Closing channel", channelUuid, requestId, cause.getMessage());
        } else {
            log.warn("|chid:{}|rid:{}|message:Exception on ingress channel. Closing channel", channelUuid, requestId, cause);
        }
        metrics.ingressError();
        channelHelper.closeOnFlush(ctx.channel());
    }

    private void handleError(Throwable errorCause) {
        ProcessingContext pctx = currentContext.get();
        metrics.ingressError();
        metrics.requestError();
        log.error("|chid:{}|rid:{}|message:Error executing routine", pctx.getChannelUuid(), pctx.getRequestId(), errorCause);

        // Defaults to 503; a QueueOverflowException gives 500 with its own message appended.
        String errorMessage = "Switch Error!";
        HttpResponseStatus responseStatus = HttpResponseStatus.SERVICE_UNAVAILABLE;

        if (errorCause instanceof QueueOverflowException) {
            responseStatus = HttpResponseStatus.INTERNAL_SERVER_ERROR;
            errorMessage = "Processing queue overflow: " + errorCause.getMessage();
        }

        // Sends the chosen status on the ingress channel, whichever status was picked.
        channelHelper.respondWithServiceUnavailable(ingressChannel, errorMessage, responseStatus);
    }

    private void processLoggingHeaders(DefaultHttpRequest httpRequest, SocketAddress remoteAddr) {
        final HttpHeaders headers = httpRequest.headers();
        // Reuses a non-empty X-Request-ID or generates one and writes it back, so the forwarded
        // request and the logs share the id.
        String requestId = headers.get("X-Request-ID");
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            headers.set("X-Request-ID", requestId);
        }

        if (anonymizerProxyConfig.isCustomXForwardedForHeader()) {
            String forwardedFor = headers.get("X-Forwarded-For");

            if (remoteAddr instanceof InetSocketAddress) {
                final String remoteIp = ((InetSocketAddress) remoteAddr).getAddress().getHostAddress();

                if (StringUtils.isEmpty(forwardedFor)) {
                    forwardedFor = remoteIp;
                } else {
                    forwardedFor += ", " + remoteIp;
                }

                headers.set("X-Forwarded-For", forwardedFor);
            }
        }

        currentContext.set(currentContext.get().toBuilder().requestId(requestId).build());
    }
}
