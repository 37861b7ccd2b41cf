package com.zendanix.dae.anonymizer.channel.strategy.routing;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration.Service;

import io.netty.handler.codec.http.HttpRequest;

import java.util.List;

/**
 * Resolves where a proxied request is forwarded. An implementation gets its listening port and
 * services through configure before canHandle or getForwardAddress is called.
 */
public interface AddressResolver {

    void configure(String name, int port, List<Service> services);

    /**
     * @param request HTTP request
     * @param port server port
     * @return true if this given service can handle the given request
     */
    boolean canHandle(HttpRequest request, int port);

    /**
     * @param request HTTP request
     * @param ref     shared context reference
     * @return List of Forward Addresses to use their metadata to build proxy connection
     */
    List<TargetAddress> getForwardAddress(HttpRequest request, SharedContextReference ref);
}
