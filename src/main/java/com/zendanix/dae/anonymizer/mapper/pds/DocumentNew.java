/*
 * Holds one document's field values for a passenger, with the keys used to order documents. Unlike
 * Document, the map must be set before any field call, because get, add and delete use it
 * directly. Ordering compares passenger name number, then owner passenger name number, then
 * sequential number; segmentIdentifier plays no part, so documents differing only by segment
 * compare as 0.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocumentNew implements Comparable<DocumentNew> {
    String passengerNameNumber;
    String ownerPassengerNameNumber;
    Integer sequentialNumber;
    String segmentIdentifier;
    Map<String, DataHolder> documentsData;

    public DataHolder getFieldDataHolder(DocumentDataField documentDataField) {
        return documentsData.getOrDefault(documentDataField.getValue(), DataHolder.EMPTY);
    }

    public void addOrUpdateFieldDataHolder(DocumentDataField documentDataField, DataHolder dataHolder) {
        documentsData.put(documentDataField.getValue(), dataHolder);
    }

    public void deleteFieldDataHolder(DocumentDataField documentDataField) {
        documentsData.remove(documentDataField.getValue());
    }

    @Override
    public int compareTo(DocumentNew that) {
        // This block is skipped only when both are null, so two null name numbers count as equal
        // and fall through to the next key; otherwise a null sorts before any non-null.
        if (this.getPassengerNameNumber() != null || that.getPassengerNameNumber() != null) {
            if (this.getPassengerNameNumber() == null) {
                return -1;
            }
            if (that.getPassengerNameNumber() == null) {
                return 1;
            }
            int passengerNameNumberComparison = this.getPassengerNameNumber().compareTo(that.getPassengerNameNumber());
            if (passengerNameNumberComparison != 0) {
                // Reduces String.compareTo's distance to -1 or 1; the strings compare
                // lexicographically, so "2" against "10" gives 1 because '2' is greater than '1'.
                return passengerNameNumberComparison < 0 ? -1 : 1;
            }
        }

        if (this.getOwnerPassengerNameNumber() != null || that.getOwnerPassengerNameNumber() != null) {
            if (this.getOwnerPassengerNameNumber() == null) {
                return -1;
            }
            if (that.getOwnerPassengerNameNumber() == null) {
                return 1;
            }
            int ownerPassengerNameNumberComparison = this.getOwnerPassengerNameNumber().compareTo(that.getOwnerPassengerNameNumber());
            if (ownerPassengerNameNumberComparison != 0) {
                return ownerPassengerNameNumberComparison < 0 ? -1 : 1;
            }
        }

        // Last key: nulls first, then numeric order, so 2 precedes 10 here, unlike the string
        // keys.
        if (this.getSequentialNumber() == null && that.getSequentialNumber() == null) {
            return 0;
        }
        if (this.getSequentialNumber() == null) {
            return -1;
        }
        if (that.getSequentialNumber() == null) {
            return 1;
        }
        return this.getSequentialNumber().compareTo(that.getSequentialNumber());
    }
}
