/*
 * Picks the upstream address for an incoming HTTP request from the configured routes. At
 * construction each route becomes an AddressResolver bean, looked up by name and configured with
 * the route's name, ingress port and services, and the list keeps route order. For each request
 * the resolvers are tried in that order, and the first address produced wins; when none is
 * produced a RoutingException is thrown.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.strategy.routing.AddressResolver;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingException;
import com.zendanix.dae.anonymizer.channel.strategy.routing.TargetAddress;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;

import io.netty.handler.codec.http.HttpRequest;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProxyTargetResolver {

    /**
     * Filled once in the constructor with one entry per configured route, in configuration order.
     */
    private final List<AddressResolver> resolvers;

    public ProxyTargetResolver(AnonymizerProxyConfig anonymizerProxyConfig, BeanFactory beanFactory) {

        resolvers = buildResolvers(anonymizerProxyConfig.getRoutes(), beanFactory);
    }

    private List<AddressResolver> buildResolvers(List<RoutingConfiguration> routings, BeanFactory beanFactory) {

        return routings.stream()
                .map(rt -> configureResolver(rt, beanFactory))
                .collect(Collectors.toList());

    }

    private AddressResolver configureResolver(RoutingConfiguration routingConfiguration, BeanFactory beanFactory) {

        // The bean name is the route's resolver value with "Resolver" appended, so a route whose
        // resolver is "x" uses bean "xResolver"; a missing bean fails the lookup and so fails
        // construction.
        AddressResolver addressResolver = beanFactory.getBean(routingConfiguration.getResolver() + "Resolver", AddressResolver.class);
        addressResolver.configure(routingConfiguration.getName(), routingConfiguration.getIngressPort(), routingConfiguration.getServices());

        return addressResolver;
    }

    public TargetAddress getForwardAddress(HttpRequest request, int ingressPort, SharedContextReference scr) {

        // A resolver must accept the request and ingress port and also yield an address; one that
        // accepts but yields nothing lets the next one try. The stream is lazy, so later resolvers
        // are not consulted once one yields an address, and with no routes this always throws.
        return resolvers.stream()
                .filter(resolver -> resolver.canHandle(request, ingressPort))
                .flatMap(resolver -> resolver.getForwardAddress(request, scr).stream())
                .findFirst()
                .orElseThrow(() -> createException(ingressPort, request));
    }

    private RoutingException createException(int ingressPort, HttpRequest request) {
        // The message carries the port and URI, for example "Cannot resolve address
        // [ingressPort:8080, uri:/a]".
        throw new RoutingException(String.format("Cannot resolve address [ingressPort:%d, uri:%s]",
                ingressPort, request.uri()));
    }
}
