/*
 * Pairs a passenger id with that passenger's documents and a keyed map of additional personal
 * data, sortable by id.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.data.annotation.Transient;
import org.springframework.util.CollectionUtils;

@Data
@AllArgsConstructor
@Builder(toBuilder = true)
public class PassengerIdPersonalAdditionalData implements Comparable<PassengerIdPersonalAdditionalData>  {
    String passengerId;
    List<Document> documents;
    Map<String, DataHolder> passengerPersonalAdditionalData;

    @Transient
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(passengerPersonalAdditionalData);
    }

    @Override
    public int compareTo(PassengerIdPersonalAdditionalData o) {
        return this.passengerId.compareTo(o.getPassengerId());
    }
}
