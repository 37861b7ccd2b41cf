/*
 * Lombok holder for one personal-data field value, raw and anonymized, keyed by PNR, segment and
 * passenger ids; equality ignores id and both values.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"id", "data", "dataAnonymized"})
public class PersonalData {
    Long id;
    Long pnrId;
    Long segmentId;
    Long passengerId;
    Long ownerPassengerId;
    Integer sequentialNumber;
    String fieldName;
    String data;
    String dataAnonymized;
}
