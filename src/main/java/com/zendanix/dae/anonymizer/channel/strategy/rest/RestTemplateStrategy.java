package com.zendanix.dae.anonymizer.channel.strategy.rest;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.template.LookupException;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * When template executes lookups and finds that we are in failed lookups situation we return whole message unmodified.
 * Those don't necessarily need to be some big failed lookups happening in some not significant parts of response but
 * if lookup fails then we can assume that something bad have happened.
 */
@Slf4j
@Component @Scope("prototype")
public class RestTemplateStrategy {

    static final String HAS_FAILED_LOOKUPS = "hasFailedLookups";

    /**
     * The default builds a Pass directly, and the field can be reassigned to supply a different
     * creator.
     */
    PassCreator passCreator = Pass::new;

    public String apply(Template template, String content, Variables variables,
                        SharedContextReference scr) {
        // Once set on this Variables, every later apply call on the same request returns its input
        // unchanged.
        if (variables.get(HAS_FAILED_LOOKUPS, Boolean.class).orElse(false)) {
            // an earlier lookup failed, so the content is left unmodified
        } else {
            try {
                Pass firstPass = passCreator.create(content, template, variables, scr);
                if (template.requiresSecondPass()) {
                    template.startSecondPass();
                    // The second pass runs over the first pass's output, not the original content.
                    Pass secondPass =
                            passCreator.create(firstPass.getResult(), template, variables, scr);
                    // Missed paths are reported once, only after the final pass.
                    template.reportMissedPaths();
                    return secondPass.getResult();
                } else {
                    template.reportMissedPaths();
                    return firstPass.getResult();
                }
            } catch (Exception e) {
                // Any exception returns the original content, but only lookup failures set the
                // flag that blocks later passes.
                if (isLookupException(e)) {
                    variables.put(HAS_FAILED_LOOKUPS, true);
                }
                log.warn("Could not process rest response", e);
            }
        }
        //If something fails here then we return whole message without modification
        return content;
    }

    private boolean isLookupException(Throwable cause) {
        // Only the exception itself and its immediate cause are checked, not deeper causes.
        return cause instanceof LookupException
                || cause.getCause() != null && cause.getCause() instanceof LookupException;
    }

    interface PassCreator {
        Pass create(String content, Template template, Variables variables, SharedContextReference scr)
                throws IOException;
    }
}
