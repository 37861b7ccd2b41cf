/*
 * Watches a write to the ingress channel. When the write succeeds, it asks the remote channel for
 * its next read, so the remote side is read only as fast as the client accepts data. When the
 * write fails, it logs the request ids and closes the ingress channel.
 */
package com.zendanix.dae.anonymizer.channel;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class ResponseFutureListener implements ChannelFutureListener {


    private final ProcessingContext processingContext;
    private final Channel ingressChannel;
    private final Channel remoteChannel;


    public ResponseFutureListener(SharedContextReference sharedContextReference, Channel ingressChannel, Channel remoteChannel) {
        // Takes a snapshot of the context at construction, so later updates to the shared
        // reference do not change the ids that get logged.
        this.processingContext = sharedContextReference.get();
        this.ingressChannel = ingressChannel;
        this.remoteChannel = remoteChannel;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        if (future.isSuccess()) {
            remoteChannel.read();
        } else {
            String errorMessage = "|chid:{}|rid:{}|message:Writing response to ingress channel failed! Request cancelled?";
            log.warn(errorMessage, processingContext.getChannelUuid(), processingContext.getRequestId());
            ingressChannel.close();
        }
    }
}
