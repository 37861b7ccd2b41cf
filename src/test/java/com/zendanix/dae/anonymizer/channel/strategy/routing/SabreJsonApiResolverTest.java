/*
 * Configures a SabreJsonApiResolver with a single service and checks which request URIs it
 * resolves to a forward address. Each case builds the service from its CSV path and asks for the
 * forward address of a GET to the CSV URI. It then expects exactly one address or none.
 */
package com.zendanix.dae.anonymizer.channel.strategy.routing;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SabreJsonApiResolverTest {

    @ParameterizedTest
    @CsvSource({
            "/v1/offers/, /v4.0.1/offers/shop, true", // unconfigured version: the service of the same path
            "/v1/offers/, /v4/orders/shop, false",    // same version pattern, other path
            "/offers/, /v4/offers/shop, false"        // a service path without version has no fallback
    })
    void fallsBackToServiceOfSamePathForUnconfiguredVersion(String servicePath, String uri, boolean resolved) {
        RoutingConfiguration.Service service = new RoutingConfiguration.Service();
        service.setName("json");
        service.setPath(servicePath);
        service.setBaseUrl("http://127.0.0.1:8090");
        SabreJsonApiResolver resolver = new SabreJsonApiResolver();
        // The resolver is configured with the route name, a port and the one-service list before
        // any lookup is made.
        resolver.configure("json", 8081, List.of(service));

        // The shared context wraps an empty ProcessingContext, so nothing but the URI and the
        // configured service feeds the lookup.
        List<TargetAddress> addresses = resolver.getForwardAddress(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri),
                new SharedContextReference(ProcessingContext.builder().build()));

        // hasSize fails on null, so an unresolved URI must yield an empty list rather than null.
        assertThat(addresses).hasSize(resolved ? 1 : 0);
    }
}
