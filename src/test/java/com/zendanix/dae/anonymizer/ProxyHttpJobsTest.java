/*
 * Runs the proxy's own HTTP behaviour end to end against the upstream stub: streaming with
 * request-id and forwarded-for headers, routing by ingress port and path, redirect rewriting, the
 * internal test endpoint, idle timeouts, the session cleanup job and a down upstream. All tests
 * but the last share one proxy that is started before the class and closed after it; the
 * down-upstream test starts its own.
 */
package com.zendanix.dae.anonymizer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

/** The proxy's own HTTP jobs, each through the running program and the Sabre stand-in. */
class ProxyHttpJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static ProxyTestSupport.Proxy proxy;

    @BeforeAll
    static void start() {
        // One proxy for the whole class: forwarded-for handling and the test endpoint are switched
        // on, and idle connections close after 2 s, which is the time closesIdleConnection
        // measures.
        proxy = ProxyTestSupport.startProxy("CUSTOM_X_FORWARDED_FOR_HEADER=true", "ENABLE_TEST_ENDPOINT=true", "IDLE_CHANNEL_TIMEOUT=2s");
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void streamsRequestToUpstreamAddingRequestIdAndClientAddress(CapturedOutput output) throws Exception {
        // A random path makes the echoed uri identify this very request.
        String path = "/streaming/" + UUID.randomUUID();
        HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri(path))
                .header("X-Request-ID", "") // empty: replaced by a new id, not sent on beside it
                .header("X-Forwarded-For", "127.0.0.9")
                .POST(HttpRequest.BodyPublishers.ofString("plain body")));

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode received = JSON.readTree(response.body()); // the stand-in echoes what it received
        assertThat(received.path("uri").asText()).isEqualTo(path);
        assertThat(received.path("body").asText()).isEqualTo("plain body");
        String requestId = received.path("headers").path("X-Request-ID").asText();
        assertThat(requestId).matches("[0-9a-f-]{36}"); // the stand-in joins repeated headers with ", "
        // The same id shows up in the proxy's log line that names the chosen strategy, which ties
        // the log to the forwarded request.
        assertThat(output.getOut()).contains("|rid:" + requestId + "|message: Using strategy");
        // The client address is appended to the incoming chain, not put in its place.
        assertThat(received.path("headers").path("X-Forwarded-For").asText()).isEqualTo("127.0.0.9, 127.0.0.1");
    }

    @ParameterizedTest
    @CsvSource({
            "false, /any/path, 200",
            "true, /v1/offers, 200",
            "true, /v3.1/offers, 200", // version not configured: falls back to the /v1/ service
            "true, /offers, 503"       // no service of the JSON route matches
    })
    void routesByIngressPortAndServicePath(boolean jsonApiPort, String path, int status) throws Exception {
        // Routing depends on the port: the default route takes any path, while the JSON route
        // takes only configured service paths.
        int port = jsonApiPort ? proxy.jsonApiPort : proxy.port;
        HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)));

        assertThat(response.statusCode()).isEqualTo(status);
        if (status == 200) {
            assertThat(JSON.readTree(response.body()).path("uri").asText()).isEqualTo(path);
        }
    }

    @ParameterizedTest
    @CsvSource({
            "http://127.0.0.1:9/landing?a=1, 8443, https://anonymizer.example:8443/landing?a=1",
            "http://127.0.0.1:9/landing?a=1, 443, https://anonymizer.example/landing?a=1", // default port of the scheme left out
            "/landing?a=1, 8443, /landing?a=1"                                              // relative location stays
    })
    void rewritesRedirectLocationFromForwardedHeaders(String location, String forwardedPort, String expected) throws Exception {
        // The X-Stub headers make the stub answer with that status and Location, which the proxy
        // must rebuild from the X-Forwarded host, scheme and port.
        HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri("/redirect"))
                .header("X-Stub-Status", "302")
                .header("X-Stub-Location", location)
                .header("X-Forwarded-Host", "anonymizer.example")
                .header("X-Forwarded-Proto", "https")
                .header("X-Forwarded-Port", forwardedPort));

        assertThat(response.statusCode()).isEqualTo(302);
        assertThat(response.headers().firstValue("Location")).hasValue(expected);
    }

    @ParameterizedTest
    @CsvSource({
            "com.zendanix.dae.anonymizer.channel.strategy.StreamingResponseStrategy, 200",
            "java.lang.String, 503" // not a response strategy
    })
    void testEndpointForwardsAggregatedBodyWithResponseClass(String responseClass, int status) throws Exception {
        // A unique body lets the check below tell whether this request reached the stub.
        String body = "<test>" + UUID.randomUUID() + "</test>";
        // header and body in one write, so that the body arrives while the header is still being processed
        String response = exchange("POST /internal/test HTTP/1.1\r\nHost: 127.0.0.1\r\nRESPONSE-CLASS: " + responseClass
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);

        assertThat(response).matches("(?s)HTTP/1\\.[01] " + status + " .*");
        // On a 503 the body must never have been forwarded upstream.
        assertThat(ProxyTestSupport.stubReceived().contains(body)).isEqualTo(status == 200);
        if (status == 200) {
            // Parsing from the blank line works because Jackson skips the leading CR LF whitespace
            // before the JSON.
            assertThat(JSON.readTree(response.substring(response.indexOf("\r\n\r\n"))).path("body").asText()).isEqualTo(body);
        }
    }

    @Test
    void closesIdleConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", proxy.port)) {
            // Nothing is sent, so read returns -1 only when the proxy closes the socket; the 10 s
            // timeout turns a hang into a failure.
            socket.setSoTimeout(10_000);
            long started = System.nanoTime();
            try (InputStream in = socket.getInputStream()) {
                assertThat(in.read()).isEqualTo(-1);
            }
            // 1.5 s, a little under the configured 2 s, shows that the close came from the idle
            // timeout and did not happen at once.
            assertThat(System.nanoTime() - started).isGreaterThan(1_500_000_000L);
        }
    }

    @Test
    void scheduledTaskDeletesSessionStatesOlderThanADay() {
        JdbcTemplate jdbc = proxy.context.getBean(JdbcTemplate.class);
        String token = "test-" + UUID.randomUUID();
        String insert = "INSERT INTO session_state (security_token, key, value, creation_date_time) VALUES (?, ?, ?, ?)";
        // Rows 25 and 23 hours old straddle the one-day cutoff, so exactly one row should go.
        jdbc.update(insert, token, "old", "x", Timestamp.from(Instant.now().minus(25, ChronoUnit.HOURS)));
        jdbc.update(insert, token, "new", "x", Timestamp.from(Instant.now().minus(23, ChronoUnit.HOURS)));

        // First checks that the job is registered with the scheduler, then calls it directly
        // instead of waiting for its schedule.
        assertThat(proxy.context.getBean(ScheduledAnnotationBeanPostProcessor.class).getScheduledTasks())
                .anySatisfy(task -> assertThat(task.toString()).endsWith("ScheduledTasks.deleteOldSessionStates"));
        proxy.context.getBean(ScheduledTasks.class).deleteOldSessionStates();

        // Filtering by the random token ignores rows that other tests may leave behind.
        assertThat(jdbc.queryForList("SELECT key FROM session_state WHERE security_token = ?", String.class, token))
                .containsExactly("new");
    }

    @Test
    void answers503WhenUpstreamIsDown() throws Exception {
        // A free port has nothing listening on it, so upstream connections are refused;
        // try-with-resources closes this extra context.
        try (ProxyTestSupport.Proxy down = ProxyTestSupport.startProxy("SABRE_URL=http://127.0.0.1:" + ProxyTestSupport.freePort())) {
            HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(down.uri("/streaming")));

            assertThat(response.statusCode()).isEqualTo(503);
        }
    }

    /**
     * Reads until the end of the stream, so it relies on the proxy closing the connection after
     * answering; otherwise the 10 s read timeout throws.
     */
    private static String exchange(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", proxy.port)) {
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
