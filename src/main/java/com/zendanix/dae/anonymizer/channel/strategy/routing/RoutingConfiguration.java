package com.zendanix.dae.anonymizer.channel.strategy.routing;

import java.util.List;

import lombok.Data;

/**
 * One route of {@code anonymizer.routes}: an ingress port, the resolver bean ({@code <resolver>Resolver}) and its services.
 */
@Data
public class RoutingConfiguration {
    private String name;
    private int ingressPort;
    private String resolver;
    private List<Service> services;

    @Data
    public static class Service {
        private String name;
        private String path;
        private String baseUrl;
    }
}
