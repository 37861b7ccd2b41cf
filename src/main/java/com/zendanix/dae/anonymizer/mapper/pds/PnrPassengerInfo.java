/*
 * Mutable record of one passenger's identifiers within a PNR, with Lombok-generated accessors, an
 * all-args constructor and a builder whose toBuilder copies an instance.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.lang.Nullable;

@Data
@AllArgsConstructor
@Builder(toBuilder = true)
public class PnrPassengerInfo {

    /**
     * Equality ignores id and creation time, so records with matching content are equal whatever
     * their stored identity.
     */
    @EqualsAndHashCode.Exclude
    Long id;

    Long pnrId;

    String passengerId;

    @Nullable
    String frequentflyerNumber;

    @Nullable
    String seatNumber;

    @Nullable
    String bagTagNumber;

    @Nullable
    String ticketNumber;

    @EqualsAndHashCode.Exclude
    OffsetDateTime creationDateTimeUtc;
}
