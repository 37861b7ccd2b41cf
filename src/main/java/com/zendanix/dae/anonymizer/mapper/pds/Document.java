/*
 * Holds one document's field values for an owner passenger, keyed by the field's getValue string
 * in a lazily created map. Absent fields read as DataHolder.EMPTY, and documents sort by owner
 * passenger id.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class Document implements Comparable<Document> {
    String ownerPassengerId;
    Map<String, DataHolder> documentsData;

    public DataHolder getFieldDataHolder(DocumentDataField documentDataField) {
        if (documentsData == null) {
            // A null map means no fields yet, so every field reads as absent.
            return DataHolder.EMPTY;
        }
        return documentsData.getOrDefault(documentDataField.getValue(), DataHolder.EMPTY);
    }

    public void addOrUpdateFieldDataHolder(DocumentDataField documentDataField, DataHolder dataHolder) {
        if (documentsData == null) {
            // LinkedHashMap keeps first-insertion order; putting an existing key again keeps its
            // position.
            documentsData = new LinkedHashMap<>();
        }
        documentsData.put(documentDataField.getValue(), dataHolder);
    }

    public void deleteFieldDataHolder(DocumentDataField documentDataField) {
        if (documentsData == null) {
            return;
        }
        documentsData.remove(documentDataField.getValue());
    }

    @Override
    public int compareTo(Document o) {
        // Both ids must be non-null, or String.compareTo throws NullPointerException.
        return this.getOwnerPassengerId().compareTo(o.getOwnerPassengerId());
    }
}
