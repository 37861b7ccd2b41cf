/*
 * Keeps per-session string values in session_state, keyed by security token and key, each with a
 * creation time. save reads the current value first and then inserts or updates, while
 * deleteOldSessions removes entries by age.
 */
package com.zendanix.dae.anonymizer.pds;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcSessionStateRepository implements SessionStateRepository {
    private final JdbcTemplate jdbcTemplate;

    public JdbcSessionStateRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional
    public Optional<String> get(final String securityToken, final String key) {
        try {
            String query = "SELECT value from session_state where security_token = ? and key = ?";
            // Two rows for the same token and key would make queryForObject throw instead of
            // returning a value.
            return Optional.ofNullable(jdbcTemplate.queryForObject(query, (rs, i) -> rs.getString("value"), securityToken, key));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public void save(final String securityToken, final String key, final String value, final OffsetDateTime creationDateTime) {
        get(securityToken, key)
                .ifPresentOrElse(val -> {
                            // An equal stored value leaves the row, including its
                            // creation_date_time, unchanged, so saving the same value again does
                            // not delay its removal by deleteOldSessions; a null value never
                            // equals the stored one and takes the update path.
                            if (!val.equals(value)) {
                                // A changed value also sets creation_date_time to the given time.
                                updateExistingRecord(securityToken, key, value, creationDateTime);
                            }
                        },
                        () -> insertNewRecord(securityToken, key, value, creationDateTime));
    }

    @Override
    @Transactional
    public void delete(final String securityToken, final String key) {
        final String delete = "DELETE FROM session_state WHERE security_token = ? and key = ?";
        jdbcTemplate.update(delete, ps -> {
            ps.setString(1, securityToken);
            ps.setString(2, key);
        });
    }

    @Override
    @Transactional
    public void deleteOldSessions(final OffsetDateTime olderThan) {
        // The comparison is strict: a row whose creation_date_time equals olderThan is kept.
        final String delete = "DELETE FROM session_state WHERE creation_date_time < ?";
        jdbcTemplate.update(delete, ps -> {
            ps.setObject(1, olderThan);
        });
    }

    private void updateExistingRecord(final String sessionToken, final String key, final String value, final OffsetDateTime creationDateTime) {
        final String update = "UPDATE session_state SET value = ?, creation_date_time = ? WHERE security_token = ? AND key = ?";
        jdbcTemplate.update(update, ps -> {
            ps.setString(1, value);
            ps.setObject(2, creationDateTime);
            ps.setString(3, sessionToken);
            ps.setString(4, key);
        });
    }

    private void insertNewRecord(final String sessionToken, final String key, final String value, final OffsetDateTime creationDateTime) {
        final String insert = "INSERT INTO session_state (security_token, key, value, creation_date_time) VALUES (?, ?, ?, ?)";
        jdbcTemplate.update(insert, ps -> {
            ps.setString(1, sessionToken);
            ps.setString(2, key);
            ps.setString(3, value);
            ps.setObject(4, creationDateTime);
        });
    }
}
