/*
 * Binds the settings under the anonymizer prefix to four connection fields. Once binding is
 * complete, it logs every field the class declares, found by reflection, together with the JVM
 * default charset. AnonymizerDatabaseConfig reads these values through the getters that @Data
 * generates.
 */
package com.zendanix.dae.anonymizer.pds;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@ConfigurationProperties(prefix = "anonymizer")
@Validated
@Data
@Slf4j
public class AnonymizerDatabaseProperties {

    String dbDriverClassName;
    String dbUrl;
    String dbUsername;
    String dbPassword;

    /**
     * Runs after binding, so the log shows the bound values; a new field is logged without code
     * changes because the list comes from getDeclaredFields.
     */
    @PostConstruct
    private void printConfig() {
        String fieldNameValues = Arrays.stream(AnonymizerDatabaseProperties.class.getDeclaredFields())
                .map(this::createFieldDebugLine)
                .collect(Collectors.joining("\n"));

        log.info("Switch configuration\n" + fieldNameValues);
        log.info("Default charset=" + Charset.defaultCharset().displayName());
    }

    @SneakyThrows
    private String createFieldDebugLine(Field field) {
        String name = field.getName();
        // the password is masked so it never reaches the log
        Object value = "dbPassword".equals(name) ? "*****" : field.get(this);
        return "     " + name + "=" + value;
    }
}
