/*
 * Applies the response template to SOAP responses and completes the preprocessing round trip begun
 * on the request side. The "preprocessor" template variable decides the mode. Without it, the
 * aggregated response may first be reshaped by a fresh preprocessor from the template and is then
 * rendered through the template. With it, the response is handed to the stored preprocessor;
 * forwardResponse then restores the original request, renders it with the request template and
 * sends it upstream instead of forwarding the response normally.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rs;

import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingRequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.BodyAggregator;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.soap.TemplateStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplatePreprocessor;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;
import com.zendanix.dae.anonymizer.util.Metrics;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
public class TemplateRSStrategy extends AbstractSoapRSStrategy {

    private final TemplateStrategy templateStrategy;
    private final ProcessingStrategyHelper processingStrategyHelper;

    public TemplateRSStrategy(Metrics metrics, BeanFactory beanFactory, PersonalDataRetriever2 dataRetrieverService,
                              PersonalDataTransliterator personalDataTransliterator,
                              TemplateStrategy templateStrategy, ProcessingStrategyHelper processingStrategyHelper) {
        super(metrics, beanFactory, dataRetrieverService, personalDataTransliterator);
        this.templateStrategy = templateStrategy;
        this.processingStrategyHelper = processingStrategyHelper;
    }

    @Override
    protected void preProcess(String content, SharedContextReference contextReference) {
        // do nothing
    }

    @Override
    protected void doProcessContent(SharedContextReference sharedContextReference) {
        Variables variables = sharedContextReference.get().getTemplateVariables();
        // Normal response: the marker is absent, so the response template applies.
        if (!isInPreprocessing(sharedContextReference)) {
            Template template = sharedContextReference.get().getResponseTemplate();
            String content = getContent(template, variables, sharedContextReference);
            ByteArrayOutputStream result = this.templateStrategy.apply(sharedContextReference, content, template);
            sharedContextReference.get().getResponseAggregator().replaceContent(result.toByteArray());
        } else {
            String content = sharedContextReference.get().getResponseAggregator().getCompleteContent();
            // Round-trip response: the stored preprocessor takes the content into the shared
            // variables; its return value is not used, and the aggregated response is not replaced
            // here.
            variables.get("preprocessor", TemplatePreprocessor.class).ifPresent(p -> p.response(content, variables));
        }
    }

    private String getContent(Template template, Variables variables, SharedContextReference sharedContextReference) {
        String content = sharedContextReference.get().getResponseAggregator().getCompleteContent();
        if (shouldPreprocess(template)) {
            TemplatePreprocessor responsePreprocessor = template.createPreprocessor();
            // This preprocessor is a new instance that is not stored in the variables, so this
            // path never starts a round trip.
            content = responsePreprocessor.response(content, variables);
        }
        return content;
    }

    private boolean isInPreprocessing(SharedContextReference sharedContextReference) {
        return sharedContextReference.get().getTemplateVariables().containsKey("preprocessor");
    }

    // After a preprocessing round trip, restore the original request and forward it
    @Override
    protected void forwardResponse(Object lastContent, SharedContextReference scr) {
        if (isInPreprocessing(scr)) {
            Variables variables = scr.get().getTemplateVariables();
            // Runs only when a preprocessor value is found; otherwise this branch forwards
            // nothing.
            variables.get("preprocessor", TemplatePreprocessor.class).ifPresent(p -> {
                // Removed first so that the response to the re-sent request is handled as a normal
                // response by doProcessContent and by this method.
                variables.remove("preprocessor");
                BodyAggregator requestAggregator = scr.get().getRequestAggregator();
                // Restores the HTTP message and body saved by the preprocessor, then clears the
                // round-trip response so that it does not mix with the next one.
                requestAggregator.addMessage(p.getOriginalHttpRequestMessage());
                requestAggregator.replaceContent(p.getOriginalRequest());
                scr.get().getResponseAggregator().clear();
                // Renders the restored request with the request template directly, bypassing the
                // request strategy's preprocessing check, and then forwards it.
                processRequest(scr);
                AbstractAggregatingRequestStrategy.forwardBody(scr, processingStrategyHelper);
            });
        } else {
            super.forwardResponse(lastContent, scr);
        }
    }

    private void processRequest(SharedContextReference scr) {
        ByteArrayOutputStream result = templateStrategy.apply(scr, scr.get().getRequestAggregator().getCompleteContent(), scr.get().getRequestTemplate());
        scr.get().getRequestAggregator().replaceContent(result.toByteArray());
    }

    private boolean shouldPreprocess(Template template) {
        return template.hasPreprocessor();
    }
}
