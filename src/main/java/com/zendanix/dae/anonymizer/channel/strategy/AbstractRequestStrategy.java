/*
 * Base for request strategies that turn request parts into steps on a queue of context consumers.
 * scheduleExecution and scheduleAsyncExecution wrap a step so that, when the consumer runs, the
 * step is applied to the request and the shared context. A ExecuteNext user event is then fired on
 * the ingress pipeline, or an ExecutionError on failure, which lets the pipeline drive the queue
 * one step at a time. The shared context holds an immutable ProcessingContext that steps replace
 * through toBuilder instead of mutating it. It also holds the lazily created request aggregator
 * and the resolved target address.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.events.ExecuteNext;
import com.zendanix.dae.anonymizer.channel.events.ExecutionError;
import com.zendanix.dae.anonymizer.channel.strategy.routing.TargetAddress;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.exceptions.QueueOverflowException;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.logging.log4j.util.BiConsumer;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;

public abstract class AbstractRequestStrategy implements RequestStrategy {
    protected final BeanFactory beanFactory;
    protected final ChannelHelper channelHelper;
    protected final ProcessingStrategyHelper processingStrategyHelper;

    protected final AnonymizerProxyConfig anonymizerProxyConfig;
    protected final ProxyTargetResolver proxyTargetResolver;

    protected AbstractRequestStrategy(
            AnonymizerProxyConfig anonymizerProxyConfig,
            BeanFactory beanFactory,
            ChannelHelper channelHelper,
            ProcessingStrategyHelper processingStrategyHelper,
            ProxyTargetResolver proxyTargetResolver
    ) {
        this.beanFactory = beanFactory;
        this.channelHelper = channelHelper;
        this.processingStrategyHelper = processingStrategyHelper;

        this.anonymizerProxyConfig = anonymizerProxyConfig;
        this.proxyTargetResolver = proxyTargetResolver;
    }

    /**
     * Only DefaultHttpRequest counts as a header. Content parts exclude LastHttpContent, so each
     * message falls into at most one of the three checks.
     */
    protected boolean isHeaderPart(Object request) {
        return request instanceof DefaultHttpRequest;
    }

    protected boolean isContentPart(Object request) {
        return request instanceof HttpContent && !(request instanceof LastHttpContent);
    }

    protected boolean isLastPart(Object request) {
        return request instanceof LastHttpContent;
    }

    protected abstract Logger getLogger();

    /**
     * Anything but a request header is ignored, so this step can be queued for content parts
     * without effect.
     */
    protected void resolveTargetAddress(Object request, SharedContextReference processingContext) {
        if (!(request instanceof DefaultHttpRequest)) {
            return;
        }

        //@todo: move those 5 lines into ProxyTargetResolver. ProcessingContext should be readonly and one reference only
        InetSocketAddress socketAddress = (InetSocketAddress) processingContext.get().getIngressChannel().localAddress();
        int ingressPort = socketAddress.getPort();
        TargetAddress forwardAddress = proxyTargetResolver.getForwardAddress((HttpRequest) request, ingressPort, processingContext);

        String logMessage = String.format("|chid:%s|rid:%s|message: forward RQ to host:%s and port:%s",
                processingContext.get().getChannelUuid(),
                processingContext.get().getRequestId(),
                forwardAddress.getHost(),
                forwardAddress.getPort());

        getLogger().info(logMessage);

        // The resolved address is kept by replacing the context in the shared reference, so later
        // steps such as forwardBody can read it.
        processingContext.set(processingContext.get().toBuilder()
                .targetAddress(forwardAddress)
                .build());
    }

    /**
     * The event travels through the ingress pipeline from its head. When fired from a thread
     * outside the channel's event loop, Netty hands the event to that event loop.
     */
    protected void executeNext(SharedContextReference processingContext) {
        processingContext
            .get()
            .getIngressHandlerContext()
            .pipeline()
            .fireUserEventTriggered(new ExecuteNext(processingContext));
    }

    protected void executionError(Throwable thr, SharedContextReference processingContext) {
        processingContext
                .get()
                .getIngressHandlerContext()
                .pipeline()
                .fireUserEventTriggered(new ExecutionError(processingContext, thr));
    }

    /**
     * Same contract as scheduleExecution, except that when the consumer runs, the step runs on
     * CompletableFuture's default executor. The caller returns before the step finishes, and the
     * next step is only triggered by the ExecuteNext event fired afterwards.
     */
    protected void scheduleAsyncExecution(
            Object request,
            BiConsumer<Object, SharedContextReference> asyncFn,
            Queue<Consumer<SharedContextReference>> executionQueue
    ) {
        // Only Exception is caught. A thrown Error fires neither ExecuteNext nor ExecutionError,
        // and the failure stays inside the CompletableFuture.
        boolean scheduled = executionQueue.offer(processingContext -> CompletableFuture.runAsync(() -> {
            try {
                asyncFn.accept(request, processingContext);
                executeNext(processingContext);
            } catch (Exception e) {
                String logMessage = String.format("|chid:%s|rid:%s|message: Error processing request.",
                        processingContext.get().getChannelUuid(),
                        processingContext.get().getRequestId());
                getLogger().error(logMessage, e);
                executionError(e, processingContext);
            }
        }));
        // offer returns false when a bounded queue is full. The thrown QueueOverflowException
        // names the mode and the concrete strategy class, e.g. Sync->SomeStrategy for the
        // synchronous variant.
        if (!scheduled) {
            throw new QueueOverflowException("Async->" + this.getClass().getSimpleName());
        }
    }

    /**
     * Wraps the step so that, when the consumer runs, the step is applied to this request and the
     * context. On success ExecuteNext is fired; on an exception it is logged and ExecutionError
     * fired instead, so exactly one of the two events follows each normal or exceptional run.
     */
    protected void scheduleExecution(
            Object request,
            BiConsumer<Object, SharedContextReference> asyncFn,
            Queue<Consumer<SharedContextReference>> executionQueue
    ) {
        boolean scheduled = executionQueue.offer(processingContext -> {
            try {
                asyncFn.accept(request, processingContext);
                executeNext(processingContext);
            } catch (Exception e) {
                getLogger().error("Error processing request", e);
                executionError(e, processingContext);
            }
        });
        if (!scheduled) {
            throw new QueueOverflowException("Sync->" + this.getClass().getSimpleName());
        }
    }

    /**
     * Reading is requested on the ingress side for header and middle parts only, so the last chunk
     * does not pull more input. The aggregator is ensured and stored back before addMessage, which
     * needs it to exist.
     */
    protected void aggregateMessageAndMaybeRead(Object request, SharedContextReference processingContext) {
        if (isContentPart(request) || isHeaderPart(request)) {
            processingContext.get().getIngressHandlerContext().read();
        }

        processingContext.set(ensureRequestAggregator(processingContext.get()));
        processingContext.get().getRequestAggregator().addMessage(request);
    }


    /**
     * Returns the same context if an aggregator exists, otherwise a copy with a new BodyAggregator
     * bean. The caller must store the result for the change to stick.
     */
    protected ProcessingContext ensureRequestAggregator(ProcessingContext processingContext) {
        if (processingContext.getRequestAggregator() == null) {
            return processingContext.toBuilder()
                    .requestAggregator(beanFactory.getBean(BodyAggregator.class))
                    .build();
        }
        return processingContext;
    }

}
