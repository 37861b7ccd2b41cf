package com.zendanix.dae.anonymizer.pds;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface SessionStateRepository {

    @Transactional
    Optional<String> get(String wbmUserId, String decisionId);

    @Transactional
    void save(String decisionId, String wbmUserId, String sessionId, OffsetDateTime creationDateTimeUtc);

    @Transactional
    void delete(String decisionId, String wbmUserId);

    @Transactional
    void deleteOldSessions(OffsetDateTime olderThanCreationDateTimeUtc);
}
