/*
 * Bundles a passenger name number, sequential number and field name with a DataHolder, and orders
 * these records by their three key fields so they can be sorted. Lombok generates the accessors,
 * equals/hashCode, an all-args constructor and a builder, and toBuilder gives an editable copy.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder(toBuilder = true)
public class GeneralPersonalData implements Comparable<GeneralPersonalData> {

    /**
     * Every field is null, so compareTo returns 0 against any record whose three key fields are
     * all null.
     */
    public static final GeneralPersonalData EMPTY = builder().build();

    String passengerNameNumber;
    Integer sequentialNumber;
    String fieldName;
    DataHolder dataHolder;

    /**
     * Orders by field name, then sequential number, then passenger name number; null values sort first.
     */
    @Override
    public int compareTo(GeneralPersonalData that) {
        // This branch runs only when at least one side has a field name; when both are null, the
        // sequential number decides. A difference is reduced to -1 or 1, so "ADDR" against "NAME"
        // gives -1.
        if (this.getFieldName() != null || that.getFieldName() != null) {
            if (this.getFieldName() == null) {
                return -1;
            } else if (that.getFieldName() == null) {
                return 1;
            } else {
                int fieldNameComparison = this.getFieldName().compareTo(that.getFieldName());
                if (fieldNameComparison != 0) {
                    return fieldNameComparison < 0 ? -1 : 1;
                }
            }
        }

        if (this.getSequentialNumber() != null || that.getSequentialNumber() != null) {
            if (this.getSequentialNumber() == null) {
                return -1;
            } else if (that.getSequentialNumber() == null) {
                return 1;
            } else {
                int sequentialNumberComparison = this.getSequentialNumber().compareTo(that.getSequentialNumber());
                if (sequentialNumberComparison != 0) {
                    return sequentialNumberComparison < 0 ? -1 : 1;
                }
            }
        }

        // This returns the raw String.compareTo result, which may be outside -1..1. dataHolder is
        // never compared.
        if (this.getPassengerNameNumber() == null && that.getPassengerNameNumber() == null) {
            return 0;
        } else if (this.getPassengerNameNumber() == null) {
            return -1;
        } else if (that.getPassengerNameNumber() == null) {
            return 1;
        } else {
            return this.getPassengerNameNumber().compareTo(that.getPassengerNameNumber());
        }
    }

}
