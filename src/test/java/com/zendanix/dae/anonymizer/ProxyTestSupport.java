/*
 * Starts the Python upstream stub at most once per JVM, and real application contexts pointed at
 * it on freshly picked ports, so that tests speak real HTTP to the proxy. Static fields cache the
 * stub's port and one shared default proxy; shutdown hooks stop the stub process and close the
 * shared context when the JVM exits.
 */
package com.zendanix.dae.anonymizer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the Sabre stand-in (stubs/sabre_stub.py) once, and the proxy's real application class with its settings
 * against PostgreSQL, so that a test speaks HTTP to the proxy's port.
 */
public final class ProxyTestSupport {

    /**
     * The JDK client prefers HTTP/2 by default; pinning HTTP/1.1 keeps upgrade attempts off these
     * plain-text requests.
     */
    public static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static int stubPort;
    private static Proxy sharedProxy;

    private ProxyTestSupport() {
    }

    public static synchronized int stubPort() {
        // Zero means the stub has not started yet; the method is synchronized, so concurrent first
        // calls launch only one stub.
        if (stubPort == 0) {
            int port = freePort();
            try {
                Process stub = new ProcessBuilder("python3", "stubs/sabre_stub.py", String.valueOf(port)).inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
                // Blocks until the stub accepts connections, so the first request never races its
                // startup.
                waitForPort(port);
            } catch (IOException e) {
                throw new IllegalStateException("Sabre stand-in did not start", e);
            }
            stubPort = port;
        }
        return stubPort;
    }

    /** The proxy, with its routes on free ports pointing at the stand-in; extra settings as {@code key=value}, like the README's. */
    public static Proxy startProxy(String... settings) {
        // Two ports, because the proxy listens on a separate ingress port for its JSON API route.
        Proxy proxy = new Proxy(freePort(), freePort());
        List<String> properties = new ArrayList<>(List.of(
                "PROXY_PORT=" + proxy.port,
                "JSON_API_PORT=" + proxy.jsonApiPort,
                "SABRE_URL=http://127.0.0.1:" + stubPort()));
        properties.addAll(List.of(settings));
        // Each key=value becomes a --key=value command-line argument, which Spring Boot turns into
        // a property.
        proxy.context = new SpringApplicationBuilder(AnonymizerApplication.class).run(properties.stream().map(p -> "--" + p).toArray(String[]::new));
        return proxy;
    }

    /** One proxy with the default settings for the whole JVM, started on first use and closed at exit. */
    public static synchronized Proxy sharedProxy() {
        if (sharedProxy == null) {
            sharedProxy = startProxy();
            Runtime.getRuntime().addShutdownHook(new Thread(sharedProxy::close));
        }
        return sharedProxy;
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** What the stand-in received so far, as its JSON list. */
    public static String stubReceived() throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stubPort() + "/__stub/requests"))).body();
    }

    static int freePort() {
        // Port 0 lets the OS pick a free port; the socket is closed at once so that the caller can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForPort(int port) {
        // Makes up to 100 tries 100 ms apart, about 10 seconds in all, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    // Keeps the interrupt flag set for the caller and stops waiting without
                    // throwing.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        throw new IllegalStateException("Nothing listens on port " + port);
    }

    public static final class Proxy implements AutoCloseable {
        public final int port;
        public final int jsonApiPort;
        /**
         * Set by startProxy after construction; close needs it to be non-null.
         */
        public ConfigurableApplicationContext context;

        Proxy(int port, int jsonApiPort) {
            this.port = port;
            this.jsonApiPort = jsonApiPort;
        }

        public URI uri(String path) {
            return URI.create("http://127.0.0.1:" + port + path);
        }

        @Override
        public void close() {
            context.close();
        }
    }
}
