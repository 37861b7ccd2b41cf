/*
 * Reverses anonymization of a single message outside the channel pipeline by running the template
 * strategy with the "SabreASDS" response template. Each call builds a fresh processing context
 * holding only empty template variables, so no context state carries over between calls. The
 * result is decoded as UTF-8.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.strategy.soap.TemplateStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplateFactory;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class SabreASDSHelper {

    private final TemplateFactory templateFactory;
    private final TemplateStrategy strategy;


    public SabreASDSHelper(TemplateFactory templateFactory, TemplateStrategy strategy) {
        this.templateFactory = templateFactory;
        this.strategy = strategy;
    }

    public String deanonymize(String message) {
        Template responseTemplate = templateFactory.getResponseTemplate("SabreASDS");
        ProcessingContext pc = ProcessingContext.builder()
                .templateVariables(new Variables())
                .build();

        return strategy.apply(new SharedContextReference(pc), message, responseTemplate).toString(StandardCharsets.UTF_8);
    }
}
