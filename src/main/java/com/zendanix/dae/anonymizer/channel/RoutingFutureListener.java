/*
 * Forwards one HTTP object to the remote channel once a remote-channel future completes, built per
 * object with a snapshot of the shared context. On success it writes and flushes the object, then
 * reads the next ingress message unless this was the last content, so ingress reads follow
 * successful forwards. On failure it sends a 503 to the client and closes the ingress channel.
 */
package com.zendanix.dae.anonymizer.channel;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.LogService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
public class RoutingFutureListener implements ChannelFutureListener {

    private final Channel ingressChannel;
    private final Channel remoteChannel;
    private final Object request;
    private final ChannelHelper channelHelper;
    private final ProcessingContext processingContext;
    private final LogService logService;

    public RoutingFutureListener(SharedContextReference sharedContextReference,
                                 Channel remoteChannel,
                                 Object request,
                                 ChannelHelper channelHelper,
                                 LogService logService) {
        // Reads the context once, so later replacements through the shared reference are not seen
        // by this listener.
        this.processingContext = sharedContextReference.get();
        this.ingressChannel = processingContext.getIngressChannel();
        this.remoteChannel = remoteChannel;
        this.request = request;
        this.channelHelper = channelHelper;
        this.logService = logService;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        if (future.isSuccess()) {
            logService.logSwitchProxyOut(request, processingContext);
            remoteChannel.writeAndFlush(request);
            // After LastHttpContent no read is requested, so the next request is not read from
            // here.
            if (!(request instanceof LastHttpContent)) {
                ingressChannel.read();
            }
        } else {
            String errorMessage = "Opening remote channel failed! Unable to write to remote channel with remote address " + remoteChannel.remoteAddress();
            // The error response is sent before the ingress channel is closed.
            channelHelper.respondWithServiceUnavailable(ingressChannel, errorMessage, HttpResponseStatus.SERVICE_UNAVAILABLE);
            log.error(errorMessage);
            ingressChannel.close();
        }
    }
}
