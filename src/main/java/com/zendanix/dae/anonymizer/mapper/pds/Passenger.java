/*
 * Lombok data type holding a passenger's name number and full ID.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class Passenger {
    String passengerNameNumber;
    String passengerFullId;
}
