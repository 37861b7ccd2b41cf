/*
 * Maps the response strategy class chosen during request processing to its bean. It falls back to
 * the streaming response strategy when no class is given or when no bean exists for that class.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ResponseStrategyProvider {

    private ResponseStrategy defaultResponseStrategy;
    private final BeanFactory beanFactory;

    public ResponseStrategyProvider(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @PostConstruct
    private void initialize() {
        defaultResponseStrategy = beanFactory.getBean(StreamingResponseStrategy.class);
    }

    public ResponseStrategy getResponseStrategy(Class<? extends ResponseStrategy> clazz) {

        if (clazz == null) {
            return defaultResponseStrategy;
        }

        try {
            return beanFactory.getBean(clazz);

        } catch (NoSuchBeanDefinitionException ex) {
            log.warn("Response strategy {} not found, using default.", clazz.getSimpleName());
            return defaultResponseStrategy;
        }
    }
}
