/*
 * Mutable Lombok value holding one passenger's identifier strings, with generated accessors,
 * equality and a copying builder.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class PassengerAdditional {
    String passengerNameNumber;
    String segmentIdentifier;
    String seatNumber;
    String frequentFlierNumber;
    String bagTagNumber;
    String ticketNumber;
}
