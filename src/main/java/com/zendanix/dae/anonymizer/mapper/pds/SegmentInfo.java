/*
 * Segment data tied to a PNR id, with a creation timestamp stored as an offset date-time, built
 * through Lombok builders or the all-args constructor.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(of = {"pnrId", "segmentIdentifier"})
@Builder(toBuilder = true)
public class SegmentInfo {
    Long id;
    // Equality and hash use only pnrId and segmentIdentifier, so records differing just in id,
    // dates or airports collapse to one in hash sets.
    Long pnrId;
    String segmentIdentifier;
    LocalDate departureDate;
    String departureAirport;
    LocalDate arrivalDate;
    String arrivalAirport;
    String flightNumber;
    OffsetDateTime creationDateTimeUtc;
}
