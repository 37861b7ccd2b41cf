/*
 * Declares the persistence operations for additional passenger data: reads by PNR id or of all
 * rows, batch save and update of a list, and deletion by PNR locator, each marked transactional.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditionalInfo;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface PassengerAdditionalInfoRepository {

    @Transactional
    List<PassengerAdditionalInfo> findByPnrId(long pnrId);
    @Transactional
    List<PassengerAdditionalInfo> findAll();

    @Transactional
    void saveAll(List<PassengerAdditionalInfo> passengerAdditionalInfos);

    @Transactional
    void updateAll(List<PassengerAdditionalInfo> passengerAdditionalInfos);

    @Transactional
    void deleteByPnr(String pnr);

}
