/*
 * Rewrites an outgoing request body with the request template held in the shared context, and
 * replaces the aggregated request content with the result. When the template carries a
 * preprocessor and no round trip is underway, the preprocessor's own request is sent instead. That
 * preprocessor is stored under the "preprocessor" template variable, which the response side reads
 * to tell a preprocessing round trip from a normal response.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.soap.TemplateStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplatePreprocessor;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
public class TemplateRQStrategy extends AbstractRequestProcessor {

    private final TemplateStrategy templateStrategy;

    public TemplateRQStrategy(TemplateStrategy templateStrategy) {
        this.templateStrategy = templateStrategy;
    }

    @Override
    public void doProcessContent(SharedContextReference sharedContextReference, String content) {
        Template template = sharedContextReference.get().getRequestTemplate();
        // An empty template leaves the aggregated request untouched.
        if (!template.isEmpty()) {
            ByteArrayOutputStream result = apply(template, content, sharedContextReference);
            sharedContextReference.get().getRequestAggregator().replaceContent(result.toByteArray());
        }
    }

    public ByteArrayOutputStream apply(Template template, String content, SharedContextReference scr) {
        return shouldPreprocess(template, scr)
            ? preprocess(template, content, scr)
            : templateStrategy.apply(scr, content, template);
    }

    private ByteArrayOutputStream preprocess(Template template, String content, SharedContextReference scr) {
        TemplatePreprocessor preprocessor = template.createPreprocessor();
        // Stored before request() runs; its presence makes shouldPreprocess false on later passes
        // and routes the matching response to this preprocessor.
        scr.get().getTemplateVariables().put("preprocessor", preprocessor);
        String modified = preprocessor.request(content, scr);
        // A null result from the preprocessor falls back to sending the original content
        // unchanged.
        return templateStrategy.convertToByteArrayOutputStream(modified != null ? modified : content);
    }

    private boolean shouldPreprocess(Template template, SharedContextReference scr) {
        return template.hasPreprocessor() && !scr.get().getTemplateVariables().containsKey("preprocessor");
    }
}
