/*
 * Binds one Netty server per distinct ingress port found in the configured routes, right after the
 * bean is constructed. For each port it fetches a bootstrap, an acceptor group and a worker group
 * from the bean factory, and every accepted connection gets an IngressChannelInitializer with
 * automatic reading turned off. The group pairs of every port that finished binding are kept in a
 * list. Before the bean is destroyed, shutdown walks that list and stops each pair gracefully,
 * waiting a bounded time for each group.
 */
package com.zendanix.dae.anonymizer;

import com.zendanix.dae.anonymizer.channel.IngressChannelInitializer;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AnonymizerProxy {

    /**
     * Bean names used to look up the two EventLoopGroup beans for each port.
     */
    private static final String ACCEPTOR_GROUP_QUALIFIER = "acceptorGroup";
    private static final String WORKER_GROUP_QUALIFIER = "workerGroup";

    private final AnonymizerProxyConfig proxyConfig;
    private final BeanFactory beanFactory;

    /**
     * Filled only after a port's bind has completed, so shutdown never touches groups of a bind
     * that was interrupted.
     */
    private final List<Pair<EventLoopGroup, EventLoopGroup>> acceptorWorkerPairs = new ArrayList<>();

    public AnonymizerProxy(AnonymizerProxyConfig proxyConfig, BeanFactory beanFactory) {
        this.proxyConfig = proxyConfig;
        this.beanFactory = beanFactory;
    }

    @PostConstruct
    public void initialize() {
        bootstrap();
    }

    private void bootstrap() {
        // A LinkedHashMap keeps the ports in the order they first appear in the routes, so servers
        // bind in that order.
        Map<Integer, String> allEndpointsGroupedByPort = groupByPort(proxyConfig.getRoutes());
        allEndpointsGroupedByPort.forEach((endpointPort, endpointName) -> {
            try {
                log.info("Proxy server initialization started for {} endpoints on port: {}", endpointName, endpointPort);
                ServerBootstrap serverBootstrap = beanFactory.getBean(ServerBootstrap.class);
                EventLoopGroup acceptorGroup = beanFactory.getBean(ACCEPTOR_GROUP_QUALIFIER, EventLoopGroup.class);
                EventLoopGroup workerGroup = beanFactory.getBean(WORKER_GROUP_QUALIFIER, EventLoopGroup.class);
                LoggingHandler loggingHandler = beanFactory.getBean(LoggingHandler.class);
                IngressChannelInitializer ingressChannelInitializer = beanFactory.getBean(IngressChannelInitializer.class);
                serverBootstrap
                    .group(acceptorGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(loggingHandler)
                    .childHandler(ingressChannelInitializer)
                    .childOption(ChannelOption.AUTO_READ, false)
                    .bind(endpointPort)
                    .sync();
                acceptorWorkerPairs.add(Pair.of(acceptorGroup, workerGroup));
                log.info("Proxy server initialization for {} endpoints finished on port: {}", endpointName, endpointPort);
            } catch (InterruptedException e) {
                log.error("Proxy server initialization for {} endpoints interrupted on port: {}", endpointName, endpointPort);
            }
        });
    }

    @PreDestroy
    public void shutdown() {
        // Pairs are stopped one after another, in the order their ports were bound.
        acceptorWorkerPairs.forEach(acceptorWorkerPair -> shutdownInstance(acceptorWorkerPair.getLeft(), acceptorWorkerPair.getRight()));
    }

    private void shutdownInstance(EventLoopGroup acceptorGroup, EventLoopGroup workerGroup) {
        log.info("Proxy server shutdown started...");
        // Both groups begin shutting down before either is awaited, so they wind down at the same
        // time. Each await is bounded separately, so one pair can take up to twice the configured
        // timeout.
        Future<?> bossShutdown = acceptorGroup.shutdownGracefully();
        Future<?> workerShutdown = workerGroup.shutdownGracefully();
        try {
            bossShutdown.await(proxyConfig.getServerShutdownTimeout().toMillis());
        } catch (InterruptedException ignored) {
        }
        try {
            workerShutdown.await(proxyConfig.getServerShutdownTimeout().toMillis());
        } catch (InterruptedException ignored) {
        }
        // isSuccess() is also false when the future has not finished within the timeout, and in
        // that case cause() is null and the error is logged without a cause.
        if (!bossShutdown.isSuccess()) {
            log.error("Proxy server acceptor group shutdown failed!", bossShutdown.cause());
        }
        if (!workerShutdown.isSuccess()) {
            log.error("Proxy server worker group shutdown failed!", workerShutdown.cause());
        }
        log.info("Proxy server shutdown finished.");
    }

    /**
     * Joins route names that share an ingress port, separated by commas. For example, routes
     * a:8080, b:8081, c:8080 give {8080="a,c", 8081="b"}. Repeated names are not removed.
     */
    private Map<Integer, String> groupByPort(List<RoutingConfiguration> routes) {
        Map<Integer, String> grouped = new LinkedHashMap<>();
        for (RoutingConfiguration route : routes) {
            int ingressPort = route.getIngressPort();
            String endpointName = route.getName();
            if (grouped.containsKey(ingressPort)) {
                grouped.put(ingressPort, grouped.get(ingressPort) + "," + endpointName);
            } else {
                grouped.put(ingressPort, endpointName);
            }
        }
        return grouped;
    }

}
