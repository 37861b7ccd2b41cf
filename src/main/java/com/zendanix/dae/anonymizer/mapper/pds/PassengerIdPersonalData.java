/*
 * Holds one passenger's personal data as a map keyed by the value of a PersonDataField, together
 * with a document list and a flag for deleting documents. The get and add methods create the map
 * on first use, so they also work on an instance built without one. Delete leaves a missing map as
 * null. Instances are ordered by passengerId.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.data.annotation.Transient;
import org.springframework.util.CollectionUtils;

@Builder(toBuilder = true)
@Data
@AllArgsConstructor
public class PassengerIdPersonalData implements Comparable<PassengerIdPersonalData> {
  String passengerId;

  List<Document> documents;

  Map<String, DataHolder> passengerPersonalData;

  boolean documentsToBeDeleted;

  @Transient
  public boolean isEmpty() {
    return CollectionUtils.isEmpty(this.getPassengerPersonalData());
  }

  public DataHolder getFieldDataHolder(PersonDataField personDataField) {
    if (this.passengerPersonalData == null) {
      this.passengerPersonalData = new LinkedHashMap<>();
    }
    // A field that is absent yields DataHolder.EMPTY rather than null, so callers can read from
    // the result directly.
    return this.passengerPersonalData.getOrDefault(personDataField.getValue(), DataHolder.EMPTY);
  }

  public void addOrUpdateFieldDataHolder(PersonDataField personDataField, DataHolder dataHolder) {
    if (this.passengerPersonalData == null) {
      this.passengerPersonalData = new LinkedHashMap<>();
    }
    // A second put for the same field replaces the holder, while LinkedHashMap keeps the position
    // of the first insertion.
    this.passengerPersonalData.put(personDataField.getValue(), dataHolder);
  }

  public void deleteFieldDataHolder(PersonDataField personDataField) {
    if (this.passengerPersonalData == null) {
      return;
    }
    this.passengerPersonalData.remove(personDataField.getValue());
  }

  @Override
  public int compareTo(PassengerIdPersonalData o) {
    // This uses String natural order, and a null passengerId on either side throws
    // NullPointerException.
    return this.passengerId.compareTo(o.getPassengerId());
  }
}
