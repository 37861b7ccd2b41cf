/*
 * Works out where an incoming HTTP request should be forwarded. A resolver is first given a name,
 * a listening port and a list of services through configure. It then accepts every request that
 * arrives on that port. For each service whose path is a prefix of the request URI, it builds a
 * TargetAddress from the service's base URL. configure must run before canHandle or
 * getForwardAddress, because both read the fields it sets. Prototype scope gives each injection
 * its own instance, so each instance holds its own configuration. Subclasses can override
 * findMatchingServices and pathMatches to change how services are matched.
 */
package com.zendanix.dae.anonymizer.channel.strategy.routing;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration.Service;

import io.netty.handler.codec.http.HttpRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component("GenericResolver")
@Scope("prototype")
public class GenericResolver implements AddressResolver {
    /**
     * URL.getPort returns this value when the base URL has no explicit port, and the default port
     * for the scheme is used instead.
     */
    protected static final int INVALID_PORT = -1;
    protected static final String HTTPS_PROTOCOL = "https";
    protected String name;
    protected int port;
    /**
     * The list passed to configure is stored as is and read on every call to getForwardAddress.
     */
    protected List<Service> services;

    @Override
    public void configure(final String name, final int port, final List<Service> services) {
        this.name = name;
        this.port = port;
        this.services = services;
    }

    @Override
    public boolean canHandle(final HttpRequest request, final int port) {
        // Only the port is compared; the request itself is not inspected.
        return port == this.port;
    }

    @Override
    public List<TargetAddress> getForwardAddress(HttpRequest request, SharedContextReference scr) {
        String chid = scr.get().getChannelUuid();
        String rqid = scr.get().getRequestId();
        final String uri = request.uri();

        log.debug("|chid:{}|rid:{}|message: Resolving address [resolver:{}, port:{}, uri: {}]",
                chid, rqid, name, port, uri);

        final List<Service> foundServices = findMatchingServices(uri, scr);
        if (foundServices.isEmpty()) {
            log.debug("|chid:{}|rid:{}|message: Cannot resolve address [resolver:{}, port:{}, uri: {}]",
                    chid, rqid, name, port, uri);
            // An empty list, not null, signals that nothing matched.
            return Collections.emptyList();
        }

        // Every matching service becomes one TargetAddress, in the order of the service list, so
        // callers may receive several addresses.
        return foundServices.stream().map(svc -> createTargetAddress(svc, uri, scr)).collect(Collectors.toList());
    }

    protected List<Service> findMatchingServices(String uri, SharedContextReference scr) {
        return services.stream()
                .filter(svc -> pathMatches(svc.getPath(), uri))
                .collect(Collectors.toList());
    }

    protected boolean pathMatches(final String servicePath, final String uri) {
        // A null or empty service path matches every URI. The test is a raw string prefix, so a
        // service path "/api" also matches "/apix".
        return StringUtils.isEmpty(servicePath) || uri.startsWith(servicePath);
    }

    private TargetAddress createTargetAddress(Service svc, String path, SharedContextReference scr) {
        try {
            String chid = scr.get().getChannelUuid();
            String rqid = scr.get().getRequestId();
            log.debug("|chid:{}|rid:{}|message: Found matching service. Using: {}. [resolver:{}, service:{}," +
                            " port:{}, uri: {}]",
                    chid, rqid, svc.getBaseUrl(), name, svc.getName(), port, path);
            final URL url = new URL(svc.getBaseUrl());
            return TargetAddress.builder()
                        .host(url.getHost())
                        .port(url.getPort() == INVALID_PORT ? url.getDefaultPort() : url.getPort())
                        .path((url.getPath() + path).replaceAll("//", "/"))
                        .useHttps(url.getProtocol().equals(HTTPS_PROTOCOL))
                        .build();
        } catch (MalformedURLException e) {
            // A bad base URL is rethrown as unchecked with only the message kept, which aborts the
            // whole getForwardAddress call.
            throw new RuntimeException("Malformed basedUrl: " + e.getMessage());
        }
    }
}
