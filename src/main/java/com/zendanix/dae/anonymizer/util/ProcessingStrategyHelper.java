/*
 * Opens outbound connections from the proxy to the target host held in the shared
 * ProcessingContext, and queues outgoing request messages on them. Two public methods start a new
 * connection through the context's bootstrap, set up an HTTP client pipeline (with TLS when the
 * target asks for HTTPS), and attach listeners to the connect future. The third reuses the connect
 * future already stored in the context. Each listener is created from the bean factory with the
 * message it must send, so sending waits until the connect attempt completes.
 */
package com.zendanix.dae.anonymizer.util;

import com.zendanix.dae.anonymizer.channel.ProxyResponseChannelHandler;
import com.zendanix.dae.anonymizer.channel.strategy.BodyAggregator;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.ResponseStrategyProvider;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ProcessingStrategyHelper {

    /**
     * Used to create pipeline handlers and future listeners on each call, passing constructor
     * arguments by type lookup.
     */
    private final BeanFactory beanFactory;
    private final ChannelHelper channelHelper;
    private final LogService logService;
    private final Metrics metrics;
    private final AnonymizerProxyConfig anonymizerProxyConfig;
    private final ResponseStrategyProvider responseStrategyProvider;


    /**
     * Opens a fresh connection and registers one listener per aggregated message part; the
     * returned connect future lets the caller keep a handle on the new remote channel.
     */
    public ChannelFuture sendAggregatedRequest(SharedContextReference sharedContext,
                                               Class<? extends ChannelFutureListener> channelFutureListenerClass) {
        ProcessingContext pctx = sharedContext.get();
        log.debug("|chid:{}|rid:{}|message:Processing aggregated request to host {} and port {}"
                , pctx.getChannelUuid(), pctx.getRequestId(), pctx.getTargetAddress().getHost(), pctx.getTargetAddress().getPort());
        // Listeners are attached after connect() is started; a Netty future still notifies
        // listeners added after it has completed, so no completion is missed.
        ChannelFuture channelFuture = connectToDestinationServer(sharedContext);

        forwardAggregatedRequest(sharedContext, pctx.getRequestAggregator(), channelFutureListenerClass, channelFuture);
        return channelFuture;
    }

    /**
     * Opens the connection for a streamed exchange and queues only the given first message.
     */
    public ChannelFuture initializeRemoteChannelStream(SharedContextReference sharedContext, Object request,
                                                       Class<? extends ChannelFutureListener> channelFutureListenerClass) {
        ChannelFuture channelFuture = connectToDestinationServer(sharedContext);

        ProcessingContext pctx = sharedContext.get();
        log.debug("|chid:{}|rid:{}|message:Processing streamed requests to host {} and port {}"
                , pctx.getChannelUuid(), pctx.getRequestId(), pctx.getTargetAddress().getHost(), pctx.getTargetAddress().getPort());

        forwardRequest(sharedContext, request, channelFutureListenerClass, channelFuture);
        return channelFuture;
    }

    /**
     * Requires the context to already hold a remote channel future, typically the one returned by
     * initializeRemoteChannelStream; no new connection is made here.
     */
    public void streamToOpenedRemoteChannel(SharedContextReference sharedContext, Object request,
                                            Class<? extends ChannelFutureListener> channelFutureListenerClass) {

        ProcessingContext pctx = sharedContext.get();
        log.debug("|chid:{}|rid:{}|message:Processing requests to host {} and port {}"
                , pctx.getChannelUuid(), pctx.getRequestId(), pctx.getTargetAddress().getHost(), pctx.getTargetAddress().getPort());

        forwardRequest(sharedContext, request, channelFutureListenerClass, pctx.getRemoteChannelFuture());
    }

    /**
     * SslContextBuilder.build() declares SSLException; SneakyThrows rethrows it without a checked
     * signature.
     */
    @SneakyThrows
    private ChannelFuture connectToDestinationServer(SharedContextReference sharedContext) {
        ProcessingContext processingContext = sharedContext.get();
        // connect() is asynchronous, but the channel object exists at once, so its pipeline can be
        // built before the connection completes.
        ChannelFuture remoteChannelFuture = processingContext.getBootstrap().connect(processingContext.getTargetAddress().getHost(),
                processingContext.getTargetAddress().getPort());
        Channel remoteChannel = remoteChannelFuture.channel();
        String strategyName = processingContext.getRequestStrategyName();
        metrics.forward(remoteChannel, strategyName);
        // Attempts are counted immediately per strategy; failures are counted only once the
        // connect future reports them.
        remoteChannelFuture.addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                metrics.forwardError(strategyName);
            }
        });

        // The SslHandler is added before the HTTP codecs, so it sits nearest the socket and
        // encrypts their output; a new SslContext is built for every connection.
        if (processingContext.getTargetAddress().isUseHttps()) {

            SslContext sslContext = SslContextBuilder.forClient()
                    .build();

            SSLEngine sslEngine = sslContext.newEngine(remoteChannel.alloc(), processingContext.getTargetAddress().getHost(),
                    processingContext.getTargetAddress().getPort());

            // Passing false for startTls makes the handshake start as soon as the channel becomes
            // active.
            SslHandler sslHandler = new SslHandler(sslEngine, false);
            remoteChannel.pipeline().addLast(sslHandler);
        }

        // Outbound requests pass through the encoder; inbound bytes are decoded, decompressed,
        // then handed to ProxyResponseChannelHandler, which shares the same context reference.
        remoteChannel.pipeline().addLast(
                beanFactory.getBean(HttpRequestEncoder.class),
                beanFactory.getBean(HttpResponseDecoder.class),
                beanFactory.getBean(HttpContentDecompressor.class),
                beanFactory.getBean(ProxyResponseChannelHandler.class,
                        sharedContext, responseStrategyProvider, channelHelper, logService, metrics, anonymizerProxyConfig)
        );

        return remoteChannelFuture;
    }

    /**
     * The listener runs when the connect attempt finishes, whether it succeeded or failed, and
     * receives the remote channel and the message.
     */
    private void forwardRequest(SharedContextReference sharedContext, Object request,
                                Class<? extends ChannelFutureListener> channelFutureListenerClass, ChannelFuture channelFuture) {
        channelFuture.addListener(
                beanFactory.getBean(channelFutureListenerClass,
                        sharedContext, channelFuture.channel(), request, channelHelper, logService)
        );
    }

    /**
     * Netty notifies listeners in the order they were added, so parts are handled in aggregator
     * order; an empty aggregator registers no listener and sends nothing.
     */
    private void forwardAggregatedRequest(SharedContextReference sharedContext, BodyAggregator aggregator,
                                          Class<? extends ChannelFutureListener> channelFutureListenerClass, ChannelFuture channelFuture) {
        aggregator.getMessages().forEach(part -> channelFuture.addListener(
                beanFactory.getBean(channelFutureListenerClass,
                        sharedContext, channelFuture.channel(), part, channelHelper, logService)
        ));
    }

}
