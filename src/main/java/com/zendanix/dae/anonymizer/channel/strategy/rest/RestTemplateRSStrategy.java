/*
 * Rewrites a complete REST response body with the response template that the request side stored
 * in the processing context. It is a prototype-scoped bean, so each lookup gets its own instance.
 */
package com.zendanix.dae.anonymizer.channel.strategy.rest;

import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingResponseStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.util.Metrics;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component @Scope("prototype")
public class RestTemplateRSStrategy extends AbstractAggregatingResponseStrategy {
    private final RestTemplateStrategy templateStrategy;

    public RestTemplateRSStrategy(Metrics metrics, BeanFactory beanFactory, RestTemplateStrategy templateStrategy) {
        super(metrics, beanFactory);
        this.templateStrategy = templateStrategy;
    }

    @Override
    protected void processContent(Object ignored, SharedContextReference scr) {
        ProcessingContext processingContext = scr.get();
        String content = processingContext.getResponseAggregator().getCompleteContent();
        Template template = processingContext.getResponseTemplate();
        Variables variables = processingContext.getTemplateVariables();
        // This uses the same Variables that the request pass filled, so values recorded there are
        // available here. If processing fails, the original content comes back and is written back
        // unchanged.
        String result = templateStrategy.apply(template, content, variables, scr);
        processingContext.getResponseAggregator().replaceContent(result);
    }
}
