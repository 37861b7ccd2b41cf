/*
 * Lombok holder for a PNR locator with its domestic-traffic flag and UTC creation time; equality
 * compares only pnr and domesticTraffic.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.lang.NonNull;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"id", "creationDateTimeUtc"})
public class PnrInfo {
    Long id;
    @NonNull String pnr;
    boolean domesticTraffic;
    OffsetDateTime creationDateTimeUtc;
}
