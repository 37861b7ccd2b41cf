/*
 * Applies a Template to an XML message by streaming it through XmlMessageProcessor. An Anonymizer
 * callback looks up an Action for each element or attribute path and substitutes the value that
 * action returns. A message takes one pass, or two when the template asks for it; the second pass
 * re-reads the first pass's output after template.startSecondPass. A lookup failure in either pass
 * sets a flag in the context's template variables. That flag makes this call, and any later apply
 * call that sees the same variables, return the content unchanged. Other exceptions propagate to
 * the caller.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.template.Action;
import com.zendanix.dae.anonymizer.channel.strategy.template.LookupException;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlFieldPath;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

@Slf4j
@Component
@Scope("prototype")
public class TemplateStrategy {

    /**
     * Variables key stored as Boolean true on a lookup failure; it is read with orElse(false), so
     * an absent key means no failure so far.
     */
    static final String HAS_FAILED_LOOKUPS = "hasFailedLookups";

    public ByteArrayOutputStream apply(final SharedContextReference context, final String content, final Template template) {
        final Variables variables = context.get().getTemplateVariables();
        // Built up front so every early exit can return the untouched input as UTF-8 bytes.
        final ByteArrayOutputStream originalContent = convertToByteArrayOutputStream(content);

        // don't proceed if lookup failed in a previous step
        if (variables.get(HAS_FAILED_LOOKUPS, Boolean.class).orElse(false)) {
            // The template is skipped entirely here, including reportMissedPaths.
            return originalContent;
        }

        // One Anonymizer serves both passes, so template and variable state from the first pass is
        // carried into the second.
        final Anonymizer anonymizer = new Anonymizer(template, variables, context);

        Pass firstPass = new Pass(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        if (!firstPass.run(anonymizer, variables)) {
            // Any partial output written by the failed pass is discarded.
            return originalContent;
        }

        //if there is no second pass required, just return result of first pass
        if(!template.requiresSecondPass()) {
            //before returning result, check if there were missed paths
            template.reportMissedPaths();
            return firstPass.result;
        }

        //start second pass here, rerun anonymizer with already replaced content
        template.startSecondPass();
        // The second pass reads the first pass's output, so its actions see values that were
        // already replaced.
        Pass secondPass = new Pass(new ByteArrayInputStream(firstPass.result.toByteArray()));
        if (!secondPass.run(anonymizer, variables)) {
            // On failure the original content is returned, not the first pass result.
            return originalContent;
        }

        //before returning result, check if there were missed paths
        template.reportMissedPaths();
        return secondPass.result;
    }

    /**
     * The checked IOException comes from the OutputStream.write signature and is rethrown
     * unchecked.
     */
    public ByteArrayOutputStream convertToByteArrayOutputStream(String content) {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream os = new ByteArrayOutputStream(bytes.length);
        try {
            os.write(bytes);
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
        return os;
    }

    /**
     * One traversal of the input; result fills up as the processor writes to it.
     */
    private static final class Pass {
        private final ByteArrayOutputStream result = new ByteArrayOutputStream();
        private final ByteArrayInputStream input;

        Pass(ByteArrayInputStream input) {
            this.input = input;
        }

        boolean run(Anonymizer anonymizer, Variables variables) {
            try {
                // A fresh processor is created for each run, so no parser state is shared between
                // passes.
                new XmlMessageProcessor().process(input, result, anonymizer);
                return true;
            } catch (Exception e) {
                // Only lookup failures, either thrown directly or wrapped once, are absorbed into
                // the flag; every other exception is rethrown unchanged.
                if (anonymizer.isLookupException(e)) {
                    // Written into the variables shared with the context, so later apply calls on
                    // the same variables return early.
                    variables.put(HAS_FAILED_LOOKUPS, true);
                    return false;
                }
                throw e;
            }
        }
    }

    private static final class Anonymizer implements AnonymizingFunctions {

        private final Template template;
        private final Variables variables;
        private final SharedContextReference sharedContextReference;


        public Anonymizer(final Template template, final Variables variables, final SharedContextReference scr) {
            this.template = template;
            this.variables = variables;
            this.sharedContextReference = scr;
        }

        public Attributes replaceAttributes(XmlFieldPath fp, Attributes attr) {
            // Runs before the per-attribute lookups so that any mode change applies to them.
            template.optionallyEnterMapLaterMode(fp.getPath(), sharedContextReference);
            final AttributesImpl attributes = new AttributesImpl(attr);
            for (int i = 0; i < attributes.getLength(); i++) {
                // Attribute paths take the form "elementPath#localName", for example
                // "A.B#locator".
                String path = String.format("%s#%s", fp.getPath(), attributes.getLocalName(i));
                final Action action = template.getAction(path, variables);
                final Object value = action.execute(attributes.getValue(i), variables, sharedContextReference);
                // A non-String result leaves the attribute's value as it was.
                if (value instanceof String) {
                    attributes.setValue(i, (String) value);
                }
            }
            return attributes;
        }

        @Override
        public Object replace(XmlFieldPath fp, String value) {
            // Lookup order is the element path first, then the same path with "._content"
            // appended, then the default CDATA handling, and finally the value unchanged.
            final Action action = template.getAction(fp.getPath(), variables);
            if (Template.notNoop(action)) {
                return action.execute(value, variables, sharedContextReference);
            }
            final String contentPath = String.format("%s._content", fp.getPath());
            final Action contentAction = template.getAction(contentPath, variables);
            if (Template.notNoop(contentAction)) {
                return contentAction.execute(value, variables, sharedContextReference);
            }
            // Reaching this line with the default CDATA action means notNoop rejected it above,
            // yet it is still executed here; any other action leaves the value unchanged.
            return action == Template.DEFAULT_CDATA_ACTION ? Template.DEFAULT_CDATA_ACTION.execute(value, variables, sharedContextReference) : value;
        }

        private boolean isLookupException(final Throwable cause) {
            // Only the exception itself and its direct cause are checked, so a LookupException
            // nested more deeply is not recognized.
            return cause instanceof LookupException || cause.getCause() != null && cause.getCause() instanceof LookupException;
        }
    }


}
