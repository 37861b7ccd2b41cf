/*
 * Declares transactional storage for passenger records: lookup by numeric PNR id or in full, batch
 * insert, batch update, and removal keyed by the PNR locator string.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PassengerInfo;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface PassengerInfoRepository {

    @Transactional
    List<PassengerInfo> findByPnrId(long pnrId);

    @Transactional
    List<PassengerInfo> findAll();

    @Transactional
    void saveAll(List<PassengerInfo> passengerInfos);

    @Transactional
    void updateAll(List<PassengerInfo> passengerInfos);

    @Transactional
    void deleteByPnr(String pnr);
}
