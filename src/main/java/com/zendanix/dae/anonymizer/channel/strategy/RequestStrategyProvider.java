/*
 * Chooses the request strategy for each incoming request from its URL and headers. After
 * construction, initialize fills an ordered candidate list from the bean factory and fetches the
 * streaming strategy as the fallback. getRequestStrategy then returns the first candidate that
 * declares itself applicable, or the fallback when none does. In pass-through mode a SOAP match is
 * also replaced by the fallback.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.KioskGetRequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.KioskPostRequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.rest.RestTemplateRQStrategy;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RequestStrategyProvider {

    private final BeanFactory beanFactory;
    private RequestStrategy defaultRequestStrategy;
    /**
     * Order matters: lookup stops at the first applicable entry, so earlier strategies shadow
     * later ones.
     */
    private final Collection<RequestStrategy> requestStrategies = new ArrayList<>();
    private final AnonymizerProxyConfig anonymizerProxyConfig;

    public RequestStrategyProvider(BeanFactory beanFactory, AnonymizerProxyConfig anonymizerProxyConfig) {
        this.beanFactory = beanFactory;
        this.anonymizerProxyConfig = anonymizerProxyConfig;
    }

    @PostConstruct
    public void initialize() {
        requestStrategies.add(beanFactory.getBean(HealthCheckStrategy.class));
        requestStrategies.add(beanFactory.getBean(TestRequestStrategy.class));
        requestStrategies.add(beanFactory.getBean(SoapRequestStrategy.class));
        requestStrategies.add(beanFactory.getBean(KioskPostRequestStrategy.class));
        requestStrategies.add(beanFactory.getBean(KioskGetRequestStrategy.class));
        requestStrategies.add(beanFactory.getBean(RestTemplateRQStrategy.class));

        // Used only when no candidate applies; the streaming strategy's isApplicable returns true
        // for every request, so any later list entry would never be reached.
        defaultRequestStrategy = beanFactory.getBean("StreamingRequestStrategy", StreamingRequestStrategy.class);
    }

    public RequestStrategy getRequestStrategy(String url, HttpHeaders headers) {
        RequestStrategy requestStrategy = requestStrategies.stream()
                .filter(strategy -> strategy.isApplicable(url, headers))
                .findFirst()
                .orElse(defaultRequestStrategy);

        // This applies only when SOAP was the first match; a request claimed by an earlier
        // strategy keeps that strategy even in pass-through mode.
        if (anonymizerProxyConfig.isPassThrough() && requestStrategy instanceof SoapRequestStrategy) {
            // in pass-through mode SOAP requests are streamed as they are
            return defaultRequestStrategy;
        }

        return requestStrategy;
    }
}
