/*
 * Serves UIDs from a repository through the UidRetriever interface, running each call in a
 * transaction. getRandomUid passes the requested length straight to the repository, and findAll
 * copies each stored Uid's value into a UidData.
 */
package com.zendanix.dae.anonymizer.pds;

import com.google.common.annotations.VisibleForTesting;
import com.zendanix.dae.anonymizer.mapper.pds.Uid;
import com.zendanix.dae.anonymizer.mapper.pds.UidData;
import com.zendanix.dae.anonymizer.mapper.pds.UidRetriever;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UidService implements UidRetriever {

    private final UidRepository uidRepository;

    public UidService(UidRepository uidRepository) {
        this.uidRepository = uidRepository;
    }

    @Transactional
    public String getRandomUid(int length) {
        return uidRepository.getUid(length);
    }

    @Transactional
    @VisibleForTesting
    public List<UidData> findAll() {
        List<Uid> all = uidRepository.findAll();
        // Output keeps the repository's list order, and an empty repository yields an empty list.
        return all.stream().map(Uid::getUid).map(UidData::new).collect(Collectors.toList());
    }
}
