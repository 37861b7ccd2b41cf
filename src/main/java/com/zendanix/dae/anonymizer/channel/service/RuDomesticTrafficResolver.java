/*
 * Loads a JSON array of airport strings from the resource at the given path into a set once, at
 * construction, and answers whether a flight stays within it.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendanix.dae.anonymizer.resource.ResourceFileReader;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RuDomesticTrafficResolver {
    private final Set<String> airports;

    /**
     * Read or parse failures leave the constructor as unchecked exceptions through Lombok's
     * SneakyThrows.
     */
    @SneakyThrows
    public RuDomesticTrafficResolver(String ruDomesticAirportsFilePath) {
        ObjectMapper objectMapper = new ObjectMapper();

        airports = new HashSet<>(objectMapper.readValue(ResourceFileReader.getInputStream(ruDomesticAirportsFilePath), new TypeReference<List<String>>() {
        }));
    }

    /**
     * True only when every given airport is in the set; an empty collection yields true.
     */
    public boolean isDomesticFlight(Collection<String> segmentAirports) {
        return airports.containsAll(segmentAirports);
    }
}
