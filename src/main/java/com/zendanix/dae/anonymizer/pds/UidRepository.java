/*
 * Declares obtaining a uid string of a requested length and listing stored Uid records.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.Uid;

import java.util.List;

public interface UidRepository {

    String getUid(int length);

    List<Uid> findAll();
}
