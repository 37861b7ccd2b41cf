/*
 * Handles XML requests once their body has been collected: it finds the request type, then uses it
 * to pick the response strategy and, for some types, a request processor. The type comes from
 * walking the XML with XmlMessageProcessor, which also records the locator, host command and
 * security token as context attributes. If that walk throws, a regex scan for the Action element
 * is the fallback. Choices are written into the shared ProcessingContext by rebuilding it with
 * toBuilder and setting it back, while attributes are changed in place.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rq.AirBookRQStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rq.RequestProcessor;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rq.TemplateRQStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rs.AirBookRSStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rs.EndTransactionRSStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.soap.rs.TemplateRSStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplateFactory;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlMessageProcessor;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SoapRequestStrategy extends AbstractAggregatingRequestStrategy {

    /**
     * Captures the text of the first Action element, with or without a namespace prefix. DOTALL
     * lets the value span lines, and the lazy group stops at the first closing tag: for
     * "<wsa:Action> OTA_AirBookLLSRQ </wsa:Action>", group 1 is " OTA_AirBookLLSRQ ", which is
     * trimmed later.
     */
    protected static final Pattern ACTION_PATTERN = Pattern.compile("<(?:[^:]+:)?Action>(.+?)</(?:[^:]+:)?Action>", Pattern.MULTILINE | Pattern.DOTALL);

    private final TemplateFactory templateFactory;

    protected SoapRequestStrategy(AnonymizerProxyConfig anonymizerProxyConfig, BeanFactory beanFactory, ChannelHelper channelHelper,
                                  ProcessingStrategyHelper processingStrategyHelper, ProxyTargetResolver proxyTargetResolver) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
        templateFactory = beanFactory.getBean(TemplateFactory.class);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public boolean isApplicable(String url, HttpHeaders headers) {
        // Matches only Content-Type values that start with "text/xml", case-sensitively, so
        // "application/soap+xml" falls through to later strategies; null headers never match.
        String contentType = headers != null ? headers.get("Content-Type") : null;
        return contentType != null && contentType.startsWith("text/xml");
    }

    @Override
    protected void processRequest(Object request, SharedContextReference sharedContextReference) {

        String content = sharedContextReference.get().getRequestAggregator().getCompleteContent();
        // get request type to pick request and response strategy
        // try to find request type in xml tree, fall back to a regex search for the Action header
        try {
            extractKeyAttributes(sharedContextReference, content);
        } catch (Exception e) {
            // Any failure in the XML walk, such as malformed XML, lands here. Attributes set
            // before the failure stay, and a regex match overwrites requestType.
            extractActionUsingRegex(sharedContextReference, content);
        }
        // This may still be null when neither the XML walk nor the regex found a type.
        String requestType = (String) sharedContextReference.get().getAttribute("requestType");

        Class<? extends ResponseStrategy> responseStrategy = StreamingResponseStrategy.class;
        Template template = templateFactory.getResponseTemplate(requestType);
        // A response template takes precedence over the named types: EndTransactionLLSRQ gets
        // EndTransactionRSStrategy only when it has no response template, and unknown types keep
        // streaming. The literal-first equalsIgnoreCase calls are null-safe.
        if (template != null) {
            responseStrategy = TemplateRSStrategy.class;
            sharedContextReference.set(sharedContextReference.get().toBuilder().responseTemplate(template).build());

        } else if ("EndTransactionLLSRQ".equalsIgnoreCase(requestType)) {
            responseStrategy = EndTransactionRSStrategy.class;
        } else if ("OTA_AirBookLLSRQ".equalsIgnoreCase(requestType)) {
            responseStrategy = AirBookRSStrategy.class;
        }

        String logMessage = "|chid:{}|rid:{}|message: About to process rq/rs {} with response strategy {}.";
        log.info(logMessage, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(), requestType, responseStrategy.getSimpleName());
        // The response strategy is stored before the request processor runs; the value logged
        // after processing is read back from the context.
        sharedContextReference.set(sharedContextReference.get().toBuilder().responseStrategyClass(responseStrategy).build());
        maybeProcessRequest(sharedContextReference, content, requestType);
    }

    private void extractActionUsingRegex(SharedContextReference sharedContextReference, String content) {

        Matcher actionMatcher = ACTION_PATTERN.matcher(content);
        if (actionMatcher.find()) {
            String action = actionMatcher.group(1).trim();
            sharedContextReference.get().setAttribute("requestType", action);
        }
    }

    private void extractKeyAttributes(SharedContextReference sharedContextReference, String content) {

        XmlMessageProcessor xmlMessageProcessor = new XmlMessageProcessor();
        var xmlFieldProcessors = (AnonymizingFunctions) (fp, value) -> {

            // Only a direct child of Body whose name is letters and digits qualifies, and only
            // while no type is known yet; Envelope.Body.GetReservationRQ yields
            // "GetReservationRQ".
            if (fp.getPath().matches("^Envelope\\.Body\\.[A-Za-z0-9]*$") && sharedContextReference.get().getAttribute("requestType") == null) {
                // use the name of the body element as request type
                sharedContextReference.get().setAttribute("requestType", fp.getPath().substring(fp.getPath().lastIndexOf(".") + 1));
            }

            if (fp.matchesBody("GetReservationRQ.Locator")) {
                sharedContextReference.get().setAttribute("locator", value.trim());
            } else if (fp.matchesPath("Envelope.Header.MessageHeader.Action")) {
                sharedContextReference.get().setAttribute("requestType", value.trim());
            } else if (fp.matchesBody("SabreCommandLLSRQ.Request.HostCommand")) {
                sharedContextReference.get().setAttribute("hostCommand", value.trim());
            } else if (fp.matchesPath("Envelope.Header.Security.BinarySecurityToken") && !value.isBlank()) {
                sharedContextReference.get().setAttribute("securityToken", value.trim());
            }
            return value; // the processor only monitors events and doesn't modify
        };
        // Output goes to a null stream because only the callbacks matter here.
        xmlMessageProcessor.process(new ByteArrayInputStream(content.getBytes()), OutputStream.nullOutputStream(), xmlFieldProcessors);
    }

    private void maybeProcessRequest(SharedContextReference sharedContextReference, String content, String requestType) {

        // A request template takes precedence over the AirBook processor; any other type gets no
        // processor, and the content is not processed here.
        Template template = templateFactory.getRequestTemplate(requestType);
        Class<? extends RequestProcessor> requestProcessorClass = null;

        if (template != null) {
            requestProcessorClass = TemplateRQStrategy.class;
            ProcessingContext.ProcessingContextBuilder builder = sharedContextReference.get().toBuilder();
            // This is set before the processor is fetched, so the context the processor receives
            // already carries the request template, fresh variables and TextAnonymizer.
            sharedContextReference.set(buildTemplateContext(template, builder));

        } else if ("OTA_AirBookLLSRQ".equalsIgnoreCase(requestType)) {
            requestProcessorClass = AirBookRQStrategy.class;
        }

        if (requestProcessorClass != null) {
            String logMessage = "|chid:{}|rid:{}|message: About to process request {} using {} processor.";
            log.info(logMessage, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(),
                    requestType, requestProcessorClass.getSimpleName());

            RequestProcessor requestProcessor = beanFactory.getBean(requestProcessorClass);
            requestProcessor.processContent(sharedContextReference, content);

            logMessage = "|chid:{}|rid:{}|message: Request processed. Final response strategy {}.";
            log.info(logMessage, sharedContextReference.get().getChannelUuid(), sharedContextReference.get().getRequestId(),
                    sharedContextReference.get().getResponseStrategyClass().getSimpleName());
        }
    }

    private ProcessingContext buildTemplateContext(Template template, ProcessingContext.ProcessingContextBuilder builder) {
        // Replaces whatever template variables the context held with an empty set, so values from
        // an earlier request on the same channel are not reused.
        return builder.requestTemplate(template)
                .templateVariables(new Variables())
                .textAnonymizer(beanFactory.getBean(TextAnonymizer.class))
                .build();
    }
}
