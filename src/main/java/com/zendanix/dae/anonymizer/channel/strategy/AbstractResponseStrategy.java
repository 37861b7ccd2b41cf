/*
 * Base for response strategies, sharing the step-queue scheme of the request side but firing its
 * ExecuteNext and ExecutionError events on the response handler context's pipeline. A wrapped step
 * runs the function, then signals success or failure so the pipeline can run the next queued
 * consumer. prepareHeaders forces Connection: close on each response header. For redirects it
 * rewrites an absolute Location URI to the scheme, host and port the client used, taken from
 * X-Forwarded-* headers of the original request. metricListener supplies a listener that counts
 * failed forwards.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.events.ExecuteNext;
import com.zendanix.dae.anonymizer.channel.events.ExecutionError;
import com.zendanix.dae.anonymizer.exceptions.QueueOverflowException;
import com.zendanix.dae.anonymizer.util.Metrics;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractResponseStrategy implements ResponseStrategy {
    protected final Metrics metrics;
    protected final BeanFactory beanFactory;

    public AbstractResponseStrategy(
            final Metrics metrics,
            final BeanFactory beanFactory) {
        this.metrics = metrics;
        this.beanFactory = beanFactory;
    }

    /**
     * Fires on the response side's pipeline, unlike the request base class, which uses the ingress
     * handler context.
     */
    protected void executeNext(SharedContextReference sharedContext) {
        sharedContext.get()
                .getResponseHandlerContext()
                .pipeline()
                .fireUserEventTriggered(new ExecuteNext(sharedContext));
    }

    protected void executionError(Throwable thr, SharedContextReference sharedContext) {
        sharedContext.get()
                .getResponseHandlerContext()
                .pipeline()
                .fireUserEventTriggered(new ExecutionError(sharedContext, thr));
    }

    /**
     * When the consumer runs, the step is applied on CompletableFuture's default executor, and
     * completion is signalled only through the ExecuteNext or ExecutionError event fired from that
     * thread. An Error escapes both events.
     */
    protected void scheduleAsyncExecution(
            Object response,
            BiConsumer<Object, SharedContextReference> asyncFn,
            Queue<Consumer<SharedContextReference>> executionQueue
    ) {
        // The caller sees only the QueueOverflowException below when offer fails; step failures
        // are reported solely as events.
        boolean scheduled = executionQueue.offer(sharedContext -> CompletableFuture.runAsync(() -> {
            try {
                asyncFn.accept(response, sharedContext);
                executeNext(sharedContext);
            } catch (Exception e) {
                getLogger().error("Error processing response", e);
                executionError(e, sharedContext);
            }
        }));
        if (!scheduled) {
            throw new QueueOverflowException("Async->" + this.getClass().getSimpleName());
        }
    }

    protected abstract Logger getLogger();

    protected void scheduleExecution(
            Object response,
            BiConsumer<Object, SharedContextReference> asyncFn,
            Queue<Consumer<SharedContextReference>> executionQueue
    ) {
        boolean scheduled = executionQueue.offer(sharedContext -> {
            try {
                asyncFn.accept(response, sharedContext);
                executeNext(sharedContext);
            } catch (Exception e) {
                getLogger().error("Error processing response", e);
                executionError(e, sharedContext);
            }
        });
        if (!scheduled) {
            throw new QueueOverflowException("Sync->" + this.getClass().getSimpleName());
        }
    }

    /**
     * Only DefaultHttpResponse counts as a header; content parts exclude LastHttpContent.
     */
    protected boolean isHeaderPart(Object request) {
        return request instanceof DefaultHttpResponse;
    }

    protected boolean isContentPart(Object request) {
        return request instanceof HttpContent && !(request instanceof LastHttpContent);
    }

    protected boolean isLastPart(Object response) {
        return response instanceof LastHttpContent;
    }

    /**
     * Success is ignored; each failed future adds one forward error to the metrics under this
     * strategy's name.
     */
    protected GenericFutureListener<? extends Future<Void>> metricListener() {
        return future -> {
            if (!future.isSuccess()) {
                metrics.forwardError(getName());
            }
        };
    }

    /**
     * The cast throws ClassCastException for anything that is not a DefaultHttpResponse, which the
     * wrapping step turns into an ExecutionError.
     */
    protected void prepareHeaders(Object response, SharedContextReference processingContext) {
        DefaultHttpResponse responseHeaders = (DefaultHttpResponse) response;
        responseHeaders.headers().set("Connection", "close");
        maybeUpdateRedirect((HttpResponse) response, processingContext);
    }

    private void maybeUpdateRedirect(HttpResponse response, SharedContextReference sharedContextReference) {
        final List<Integer> redirectCodes = List.of(301, 302, 307, 308);
        // Only 301, 302, 307 and 308 are rewritten; other statuses, 303 included, pass unchanged.
        if (!redirectCodes.contains(response.status().code())) return;

        final HttpHeaders requestHeaders = sharedContextReference.get().getRequestHeaders();
        // Request headers are read from the shared context, so a response with no recorded request
        // headers is never rewritten.
        if (requestHeaders == null) return;

        final String forwardedHost = requestHeaders.get("X-Forwarded-Host");
        final String forwardedPort = requestHeaders.get("X-Forwarded-Port");
        final String forwardedProto = requestHeaders.get("X-Forwarded-Proto");

        // -1 means no explicit port, and UriComponentsBuilder then leaves the port out of the URI.
        int parsedForwardedPort = -1;
        // Both host and scheme are required, since a rewrite with only one of them would mix
        // client and backend parts.
        if (StringUtils.isEmpty(forwardedHost) || StringUtils.isEmpty(forwardedProto)) return;
        // default ports for the scheme (or none) leave the port out of the rewritten URI
        if (!(("443".equals(forwardedPort) && "https".equalsIgnoreCase(forwardedProto)) ||
                ("80".equals(forwardedPort) && "http".equalsIgnoreCase(forwardedProto)) ||
                StringUtils.isEmpty(forwardedPort))
        ) {
            try {
                parsedForwardedPort = Integer.parseInt(forwardedPort);
            } catch (NumberFormatException e) {
                // a port that is no number is ignored, like a missing one
            }
        }

        String locationHeader = response.headers().get(HttpHeaderNames.LOCATION);

        if (StringUtils.isEmpty(locationHeader)) return;
        // Relative locations are left as they are; the prefix check accepts both http and https
        // URIs.
        if (!locationHeader.startsWith("http")) return;

        // Scheme, host and port are replaced while path, query and fragment of the original
        // Location are kept.
        UriComponentsBuilder adjustedUri = UriComponentsBuilder.fromHttpUrl(locationHeader)
                .scheme(forwardedProto)
                .host(forwardedHost)
                .port(parsedForwardedPort);

        response.headers().set(HttpHeaderNames.LOCATION, Collections.singletonList(adjustedUri.toUriString()));
    }
}
