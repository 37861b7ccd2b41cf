/*
 * Streams kioskBoot.html requests that carry no content-type header through the base streaming
 * strategy. When a header part arrives, it first schedules a step that makes GET requests use
 * KioskResponseStrategy. It then lets the base class schedule its usual streaming steps. Form
 * posts to the same page fall to the POST strategy, whose check requires a form content type.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk;

import com.zendanix.dae.anonymizer.channel.strategy.ProxyTargetResolver;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.StreamingRequestStrategy;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Queue;
import java.util.function.Consumer;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class KioskGetRequestStrategy extends StreamingRequestStrategy {

    protected KioskGetRequestStrategy(AnonymizerProxyConfig anonymizerProxyConfig, BeanFactory beanFactory, ChannelHelper channelHelper, ProcessingStrategyHelper processingStrategyHelper, ProxyTargetResolver proxyTargetResolver) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
    }

    @Override
    public boolean isApplicable(final String url, final HttpHeaders headers) {
        // Null headers or any content-type header exclude the request. The path may carry an
        // optional segment of three capital letters and a digit, so "/SSW2010/kioskBoot.html?x"
        // and "/SSW2010/ABC1/kioskBoot.html" both match.
        if (headers == null) {
            return false;
        }
        if (headers.get("content-type") != null) {
            return false;
        }
        return url.matches("^/SSW2010/(([A-Z]{3}\\d/)?)kioskBoot.html.*");
    }

    @Override
    public void process(final Object request, final Queue<Consumer<SharedContextReference>> executionQueue) {
        // Scheduled before super.process so the response strategy is set ahead of the streaming
        // steps queued for the same part.
        if (isHeaderPart(request)) {
            scheduleExecution(request, this::maybeSetResponseStrategy, executionQueue);
        }
        super.process(request, executionQueue);
    }

    /**
     * Other request types and non-GET methods leave the shared context unchanged. For GET, the
     * context is replaced by a copy naming KioskResponseStrategy.
     */
    private void maybeSetResponseStrategy(final Object request, final SharedContextReference sharedContextReference) {
        if (!(request instanceof DefaultHttpRequest)) {
            return;
        }
        final DefaultHttpRequest defaultHttpRequest = (DefaultHttpRequest) request;
        if (defaultHttpRequest.method() == HttpMethod.GET) {
            sharedContextReference.set(
                    sharedContextReference.get().toBuilder().responseStrategyClass(KioskResponseStrategy.class).build()
            );
        }
    }
}
