/*
 * Flight segment value with Lombok accessors, equals, hashCode and a builder whose toBuilder
 * copies an instance for field-by-field changes.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class Segment {
    public static final String SEGMENT_IDENTIFIER_FOR_ALL_SEGMENTS = "ALL";

    String segmentIdentifier;
    LocalDate departureDate;
    LocalDate arrivalDate;
    String departureAirport;
    String arrivalAirport;
    String flightNumber;
}
