/*
 * Checks that the health endpoint answers 200 with the body SUCCESS on both ingress ports, the
 * default one and the JSON API one.
 */
package com.zendanix.dae.anonymizer;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HealthCheckTest {

    /**
     * The JVM-wide proxy, started once and reused by other test classes.
     */
    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void answersSuccessOnEachRoutePort() throws Exception {
        for (int port : new int[]{proxy.port, proxy.jsonApiPort}) {
            HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(
                    java.net.URI.create("http://127.0.0.1:" + port + "/health/check")));
            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(response.body()).isEqualTo("SUCCESS");
        }
    }
}
