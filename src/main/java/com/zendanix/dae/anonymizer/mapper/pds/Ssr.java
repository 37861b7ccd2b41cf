/*
 * Special service request entry linking a segment identifier and passenger name number to a named
 * request and its data.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class Ssr {
    Integer sequentialNumber;
    String segmentIdentifier;
    String passengerNameNumber;
    String ssrName;
    DataHolder ssrData;
}
