/*
 * Adds a "nodeName" tag to every meter of each registry that Spring Boot customizes. The value is
 * the "appdynamics.agent.nodeName" property when it is set. Otherwise it is the local host name,
 * or "unknown_host" if the host name cannot be resolved.
 */
package com.zendanix.dae.anonymizer.configuration;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MicrometerConfiguration {

  final ApplicationContext applicationContext;

  public MicrometerConfiguration(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Bean
  MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer() {
    // hostname() runs once, when the customizer is applied, not once per meter.
    return registry ->
        registry.config().commonTags(
            "nodeName", hostname());
  }

  private String hostname() {
    String nodeName = applicationContext.getEnvironment().getProperty("appdynamics.agent.nodeName");
    try {
      // Only a missing (null) property triggers the host lookup.
      return null == nodeName ? InetAddress.getLocalHost().getHostName() : nodeName;
    } catch (UnknownHostException e) {
      return "unknown_host";
    }
  }
}
