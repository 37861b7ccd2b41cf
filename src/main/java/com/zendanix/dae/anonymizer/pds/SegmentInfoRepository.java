/*
 * Declares transactional storage for segment records: lookup by numeric PNR id or in full, batch
 * insert and update, and removal keyed by the PNR locator string.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.SegmentInfo;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface SegmentInfoRepository {

    @Transactional
    List<SegmentInfo> findByPnrId(long pnrId);

    @Transactional
    List<SegmentInfo> findAll();

    @Transactional
    void saveAll(List<SegmentInfo> segmentInfos);

    @Transactional
    void updateAll(List<SegmentInfo> segmentInfos);

    @Transactional
    void deleteByPnr(String pnr);
}
