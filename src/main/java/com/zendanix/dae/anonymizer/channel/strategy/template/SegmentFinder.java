/*
 * Resolves the segment id held under segmentId to one the PNR data knows, mapping a blank id to
 * ALL; an absent holder, or an id the PNR lacks, gives an empty Optional.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class SegmentFinder {

    static final String SEGMENT_ID = "segmentId";

    public Optional<String> findSegmentId(PnrData data, Map<String, DataHolder> holders) {
        if (holders.containsKey(SEGMENT_ID)) {
            String segmentId = holders.get(SEGMENT_ID).getData();
            String adjustedSegmentId = segmentId.strip().isEmpty() ? "ALL" : segmentId;
            if (data.containsSegmentId(adjustedSegmentId)) {
                return Optional.of(adjustedSegmentId);
            }
        }
        return Optional.empty();
    }
}
