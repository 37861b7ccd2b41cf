/*
 * Declares transactional key-value storage scoped by security token. get returns an Optional
 * value, save records a UTC creation time, and deleteOldSessions removes entries created before a
 * given cutoff.
 */
package com.zendanix.dae.anonymizer.pds;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface SessionStateRepository {

    @Transactional
    Optional<String> get(String securityToken, String key);

    @Transactional
    void save(String securityToken, String key, String value, OffsetDateTime creationDateTimeUtc);

    @Transactional
    void delete(String securityToken, String key);

    @Transactional
    void deleteOldSessions(OffsetDateTime olderThanCreationDateTimeUtc);
}
