/*
 * Declares transactional storage for per-field personal data rows. The retriever service reads
 * them by PNR locator, inserts and updates them in batches, and removes them either per PNR or by
 * a list of row ids.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalData;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface PersonalDataRepository {

    @Transactional
    List<PersonalData> findByPnr(String pnr);

    @Transactional
    List<PersonalData> findByPnrId(Long pnrId);

    @Transactional
    List<PersonalData> findAll();

    @Transactional
    void saveAll(List<PersonalData> personalData);

    @Transactional
    void updateAll(List<PersonalData> personalData);

    @Transactional
    void deleteByPnr(String pnr);

    @Transactional
    void deleteByIds(List<Long> ids);
}
