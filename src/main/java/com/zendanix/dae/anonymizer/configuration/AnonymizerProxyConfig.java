/*
 * Binds properties under the anonymizer prefix and requires an idle channel timeout and a
 * non-empty route list. After binding, it logs every declared field with its value, then the JVM
 * default charset.
 */
package com.zendanix.dae.anonymizer.configuration;

import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Component
@ConfigurationProperties(prefix = "anonymizer")
@Validated
@Data
public class AnonymizerProxyConfig {
  /**
   * Field initializers act as defaults when a property is absent.
   */
  Duration serverShutdownTimeout = Duration.ofSeconds(5);
  int processingQueueSize = 10;

  @NotNull
  Duration idleChannelTimeout;

  boolean enableTestEndpoint = false;

  String dbDriverClassName;
  String dbUrl;
  String dbUsername;
  String dbPassword;
  String ruDomesticAirportsSource;
  int lastNameUniqueTokenLength = 10;
  boolean customXForwardedForHeader = false;
  boolean passThrough = false;

  @NotEmpty
  List<RoutingConfiguration> routes;

  @PostConstruct
  private void printConfig() {
    // getDeclaredFields also returns the static log field that Lombok adds, so it is printed too.
    // Reflection inside this class can read its own non-public fields.
    final String fieldNameValues = Arrays.stream(AnonymizerProxyConfig.class.getDeclaredFields())
            .map(this::createFieldDebugLine)
            .collect(Collectors.joining("\n"));
    log.info("Switch configuration\n" + fieldNameValues);
    log.info("Default charset=" + Charset.defaultCharset().displayName());
  }

  @SneakyThrows
  private String createFieldDebugLine(Field f) {
    final String name = f.getName();
    // SneakyThrows rethrows the checked IllegalAccessException without declaring it.
    Object value = f.get(this);
    // the database password must never reach the log
    if ("dbPassword".equals(name) && value != null) {
      // Only a set password is masked; an unset one logs as null.
      value = "******";
    }
    return "     " + name + "=" + value;
  }
}
