/*
 * Immutable Lombok value pairing a PNR with per-passenger personal data; empty() hands out one
 * shared instance that has no passengers.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.springframework.data.annotation.Transient;

@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class PnrPersonalData {

    /**
     * Every empty() call returns this one instance, and its list is the immutable empty list.
     */
    private static final PnrPersonalData EMPTY = new PnrPersonalData("", Collections.emptyList());

    String pnr;
    List<PassengerIdPersonalData> passengerIdPersonalData;

    @Transient
    public boolean isEmpty() {
        // A null list also counts as empty, for example on an instance built without setting the
        // list.
        return passengerIdPersonalData == null || passengerIdPersonalData.isEmpty();
    }

    public static PnrPersonalData empty() {
        return EMPTY;
    }
}
