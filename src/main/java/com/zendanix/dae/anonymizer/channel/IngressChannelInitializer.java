/*
 * Builds the handler pipeline for each accepted ingress socket channel: logging, HTTP request
 * decoding, HTTP response encoding, response compression, idle detection and finally routing. Each
 * handler is fetched from the bean factory every time a channel is initialised.
 */
package com.zendanix.dae.anonymizer.channel;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class IngressChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final BeanFactory beanFactory;

    public IngressChannelInitializer(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        // Order matters. Inbound data passes the decoder before it reaches RoutingChannelHandler.
        // Outbound writes run from tail to head, so responses are compressed before they are
        // encoded. IdleStateHandler sits ahead of the router so its idle events reach it.
        ch.pipeline()
                .addLast(
                        beanFactory.getBean(LoggingHandler.class),
                        beanFactory.getBean(HttpRequestDecoder.class),
                        beanFactory.getBean(HttpResponseEncoder.class),
                        beanFactory.getBean(HttpContentCompressor.class),
                        beanFactory.getBean(IdleStateHandler.class),
                        beanFactory.getBean(RoutingChannelHandler.class)
                );
    }

}
