/*
 * Builds the JDBC DataSource from the bound anonymizer connection settings, and turns on Spring
 * Data JDBC repositories and annotation-driven transactions for this package. The properties
 * object arrives through the constructor, so it is already bound when dataSource() reads its
 * getters.
 */
package com.zendanix.dae.anonymizer.pds;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.AbstractJdbcConfiguration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@EnableJdbcRepositories("com.zendanix.dae.anonymizer.pds")
@Configuration
public class AnonymizerDatabaseConfig extends AbstractJdbcConfiguration {

    private final AnonymizerDatabaseProperties anonymizerDatabaseProperties;

    public AnonymizerDatabaseConfig(AnonymizerDatabaseProperties anonymizerDatabaseProperties) {
        this.anonymizerDatabaseProperties = anonymizerDatabaseProperties;
    }

    @Bean
    DataSource dataSource() {
        // Driver class, URL, username and password all come from the properties object, and this
        // method supplies no default for any of them.
        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
        dataSourceBuilder.driverClassName(anonymizerDatabaseProperties.getDbDriverClassName());
        dataSourceBuilder.url(anonymizerDatabaseProperties.getDbUrl());
        dataSourceBuilder.username(anonymizerDatabaseProperties.getDbUsername());
        dataSourceBuilder.password(anonymizerDatabaseProperties.getDbPassword());
        return dataSourceBuilder.build();
    }

}
