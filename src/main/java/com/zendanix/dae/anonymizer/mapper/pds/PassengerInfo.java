/*
 * Carries a passenger's identifiers and creation time; equality and hash code use only pnrId and
 * passengerNameNumber, ignoring id, passengerFullId and creation time.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class PassengerInfo {
  Long id;

  @EqualsAndHashCode.Include
  Long pnrId;

  @EqualsAndHashCode.Include
  String passengerNameNumber;

  String passengerFullId;

  OffsetDateTime creationDateTimeUtc;
}
