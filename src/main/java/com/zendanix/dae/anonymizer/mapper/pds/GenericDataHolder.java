/*
 * A DataHolder that keeps a value beside its anonymized form; Lombok supplies the accessors,
 * equals/hashCode, the constructor and a builder.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class GenericDataHolder implements DataHolder {

    String data;
    String dataAnonymized;

    public static GenericDataHolder of(String data, String dataAnonymized) {
        return new GenericDataHolder(data, dataAnonymized);
    }

}
