/*
 * Produces identifier strings by calling the database function get_uid and lists the rows of the
 * uid table, mapping each to a Uid.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.Uid;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcUidRepository implements UidRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcUidRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional
    public String getUid(int length) {
        // Runs a one-row select of get_uid with the requested length as its only argument and
        // reads the single column as a String.
        return jdbcTemplate.queryForObject("select get_uid(?)", new Object[]{length}, String.class);
    }

    @Override
    public List<Uid> findAll() {
        return jdbcTemplate.query("SELECT id, uid, creation_date_time from uid",
                rowMapper());
    }

    private RowMapper<Uid> rowMapper() {
        // Maps id, uid and creation_date_time by column name into a Uid.
        return (rs, rowNum) -> new Uid(
                rs.getLong("id"),
                rs.getString("uid"),
                rs.getObject("creation_date_time", OffsetDateTime.class)
        );
    }

}
