/*
 * Request-side strategy for REST endpoints that have templates. For GET it only records, once the
 * headers arrive, which response strategy and template apply. For POST and DELETE it also rewrites
 * the aggregated request body with the request template. The context in SharedContextReference is
 * replaced rather than mutated, and it carries the Variables that the request pass fills and the
 * response pass later reads.
 */
package com.zendanix.dae.anonymizer.channel.strategy.rest;

import static java.lang.String.format;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingRequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.ProxyTargetResolver;
import com.zendanix.dae.anonymizer.channel.strategy.ResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.StreamingResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplateFactory;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Queue;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RestTemplateRQStrategy extends AbstractAggregatingRequestStrategy {
    private final TemplateFactory templateFactory;
    private final RestTemplateStrategy templateStrategy;

    protected RestTemplateRQStrategy(AnonymizerProxyConfig anonymizerProxyConfig,
                                     BeanFactory beanFactory, ChannelHelper channelHelper,
                                     ProcessingStrategyHelper processingStrategyHelper,
                                     ProxyTargetResolver proxyTargetResolver,
                                     RestTemplateStrategy templateStrategy) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
        this.templateFactory = beanFactory.getBean(TemplateFactory.class);
        this.templateStrategy = templateStrategy;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public boolean isApplicable(String justUri, HttpHeaders headers) {
        // The key is "rest" plus the URI plus "/", so /orders becomes rest/orders/, the same key
        // getTemplatePath builds minus the method name.
        return templateFactory.hasTemplatesForPath(format("rest%s/", justUri));
    }

    @Override
    public void process(Object request, Queue<Consumer<SharedContextReference>> executionQueue) {
        // The response setup is queued only for the header part, and it is queued before the base
        // class handles the request.
        if (isHeaderPart(request)) {
            scheduleExecution(request, this::maybeSetResponseStrategy, executionQueue);
        }
        super.process(request, executionQueue);
    }

    /**
     * Only GET is set up here. POST and DELETE get their context in processRequest, and other
     * methods keep the context they already had.
     */
    void maybeSetResponseStrategy(Object request, SharedContextReference scr) {
        if (request instanceof DefaultHttpRequest) {
            DefaultHttpRequest httpRequest = (DefaultHttpRequest) request;
            HttpMethod method = httpRequest.method();
            if (method == HttpMethod.GET) {
                setProcessingContext(method, httpRequest.uri(), scr);
            }
        }
    }

    @Override
    protected void processRequest(Object request, SharedContextReference scr) {
        HttpMethod method = scr.get().getRequestMethod();
        // Bodies of other methods pass through unchanged. So do POST and DELETE bodies with no
        // request template, and those then get no response template either.
        if (method == HttpMethod.POST || method == HttpMethod.DELETE) {
            String uri = scr.get().getRequestUri();
            Template requestTemplate = templateFactory.getRequestTemplate(getTemplatePath(method, uri));
            if (requestTemplate != null) {
                // This must run before getTemplateVariables is read below, because it installs the
                // fresh Variables. Values stored while rewriting the request, including a
                // failed-lookup flag, are then the ones the response template sees.
                setProcessingContext(method, uri, scr);
                String content = scr.get().getRequestAggregator().getCompleteContent();
                String result = templateStrategy.apply(requestTemplate, content, scr.get().getTemplateVariables(), scr);
                scr.get().getRequestAggregator().replaceContent(result);
            }
        }
    }

    /**
     * Each call builds a new context from a copy of the current one, with a new Variables, so
     * nothing stored under an earlier setup carries over.
     */
    private void setProcessingContext(HttpMethod method, String uri, SharedContextReference scr) {
        ProcessingContext.ProcessingContextBuilder builder = scr.get().toBuilder();
        Variables templateVariables = new Variables();
        TextAnonymizer anonymizer = beanFactory.getBean(TextAnonymizer.class);
        Template responseTemplate = templateFactory.getResponseTemplate(getTemplatePath(method, uri));
        Class<? extends ResponseStrategy> responseStrategy = getResponseStrategy(responseTemplate);
        scr.set(builder
                .responseStrategyClass(responseStrategy)
                .responseTemplate(responseTemplate)
                .templateVariables(templateVariables)
                .textAnonymizer(anonymizer)
                .build());
    }

    private Class<? extends ResponseStrategy> getResponseStrategy(Template template) {
        // Without a response template, the response is streamed with no template processing.
        return template == null ? StreamingResponseStrategy.class : RestTemplateRSStrategy.class;
    }

    private String getTemplatePath(HttpMethod method, String uri) {
        // For example, POST to /orders/7 gives rest/orders/7/POST; for GET the netty uri()
        // includes any query string, which then becomes part of the key.
        return format("rest%s/%s", uri, method.toString());
    }
}
