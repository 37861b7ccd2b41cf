/*
 * Exposes a system-default-zone Clock as a Spring bean so other components can have it injected.
 */
package com.zendanix.dae.anonymizer;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonConfiguration {

    @Bean
    public Clock clock() {
        return Clock.systemDefaultZone();
    }

}
