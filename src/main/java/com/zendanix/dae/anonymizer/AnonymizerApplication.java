/*
 * Boots the anonymizing proxy as a Spring Boot application with scheduled tasks enabled, handing
 * command-line arguments to Spring as properties.
 */
package com.zendanix.dae.anonymizer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AnonymizerApplication {

    public static void main(String[] args) {
        SpringApplication.run(AnonymizerApplication.class, args);
    }
}
