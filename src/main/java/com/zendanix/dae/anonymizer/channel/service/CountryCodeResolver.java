/*
 * Reads a JSON array of country records from a resource path once, in the constructor. From those
 * records it builds two lookup maps, one from two-letter to three-letter country codes and one the
 * other way. The getters return unmodifiable views of these maps, so callers cannot change them.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendanix.dae.anonymizer.resource.ResourceFileReader;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryCodeResolver {

    private static final Logger logger = LoggerFactory.getLogger(CountryCodeResolver.class);

    private Set<CountryCode> countryCodes;
    private Map<String, String> alpha2to3;
    private Map<String, String> alpha3to2;

    @SneakyThrows
    public CountryCodeResolver(String countryCodeFilePath) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Collecting into a HashSet drops records that are equal in every field, so exact
        // duplicates in the file never reach the map building below. Read or parse failures
        // propagate unchecked through SneakyThrows.
        countryCodes = new HashSet<>(objectMapper.readValue(ResourceFileReader.getInputStream(countryCodeFilePath), new TypeReference<List<CountryCode>>() {
        }));
        // Collectors.toMap throws IllegalStateException when two distinct records share an alpha2
        // code, or an alpha3 code in the next line, and throws NullPointerException on a null
        // mapped value. Both codes must therefore be unique and present.
        alpha2to3 = countryCodes.stream().collect(Collectors.toMap(CountryCode::getAlpha2, CountryCode::getAlpha3));
        alpha3to2 = countryCodes.stream().collect(Collectors.toMap(CountryCode::getAlpha3, CountryCode::getAlpha2));
    }

    public Map<String, String> getAlpha2to3() {
        return Collections.unmodifiableMap(alpha2to3);
    }

    public Map<String, String> getAlpha3to2() {
        return Collections.unmodifiableMap(alpha3to2);
    }
}
