/*
 * Mutable record of one anonymized field value, keyed by segment, passenger name numbers,
 * sequential number and field name. Equality and hashing use only those keys, so data and
 * dataAnonymized never affect them.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder(toBuilder = true)
@Getter
@Setter
@ToString
public class AnonymizedData {
    String segmentIdentifier;
    String passengerNameNumber;
    String ownerPassengerNameNumber;
    Integer sequentialNumber;
    String fieldName;
    String data;
    String dataAnonymized;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AnonymizedData that = (AnonymizedData) o;
        // Two entries with equal keys but different values are equal, so a HashSet keeps only the
        // first one added.
        return Objects.equals(segmentIdentifier, that.segmentIdentifier) && Objects.equals(passengerNameNumber, that.passengerNameNumber) && Objects.equals(ownerPassengerNameNumber, that.ownerPassengerNameNumber) && Objects.equals(sequentialNumber, that.sequentialNumber) && Objects.equals(fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segmentIdentifier, passengerNameNumber, ownerPassengerNameNumber, sequentialNumber, fieldName);
    }
}
