/*
 * Mutable record linking seat, frequent flyer, bag tag and ticket numbers to the pnr, segment and
 * passenger ids it belongs to.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder(toBuilder = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"id","creationDateTimeUtc"})
public class PassengerAdditionalInfo {
    Long id;
    Long pnrId;
    Long segmentId;
    Long passengerId;

    OffsetDateTime creationDateTimeUtc;
    String seatNumber;
    String frequentFlyerNumber;
    String bagTagNumber;
    String ticketNumber;
}
