/*
 * Reads, inserts, updates and deletes passenger_info rows through the injected JdbcTemplate, with
 * each public method in its own transaction. Both finders map rows through one shared rowMapper.
 * The saveAll and updateAll methods send one batch sized to the list. Deleting by PNR string finds
 * the matching pnr_id values through a join with pnr_info.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PassengerInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcPassengerInfoRepository implements PassengerInfoRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcPassengerInfoRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Transactional
    @Override
    public List<PassengerInfo> findByPnrId(long pnrId) {
        try {
            return jdbcTemplate.query("SELECT id, pnr_id, passenger_name_number, passenger_full_id, creation_date_time from passenger_info where pnr_id = ?",
                    rowMapper(), pnrId
            );
        } catch (EmptyResultDataAccessException exception) {
            // NOSONAR
        }
        return Collections.emptyList();
    }

    @Transactional
    @Override
    public List<PassengerInfo> findAll() {
        try {
            return jdbcTemplate.query("SELECT id, pnr_id, passenger_name_number, passenger_full_id, creation_date_time from passenger_info",
                    rowMapper()
            );
        } catch (EmptyResultDataAccessException exception) {
            // NOSONAR
        }
        return Collections.emptyList();
    }

    @Transactional
    @Override
    public void saveAll(List<PassengerInfo> passengers) {
        String insert = "INSERT INTO passenger_info (pnr_id, passenger_name_number, passenger_full_id, creation_date_time) VALUES (?, ?, ?, ?)";
        jdbcTemplate.batchUpdate(insert, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(@NonNull PreparedStatement ps, int i) throws SQLException {
                ps.setLong(1, passengers.get(i).getPnrId());
                ps.setString(2, passengers.get(i).getPassengerNameNumber());
                ps.setString(3, passengers.get(i).getPassengerFullId());
                ps.setObject(4, passengers.get(i).getCreationDateTimeUtc());
            }

            @Override
            public int getBatchSize() {
                return passengers.size();
            }
        });
    }

    @Transactional
    @Override
    public void updateAll(List<PassengerInfo> passengers) {
        String update = "UPDATE passenger_info SET passenger_full_id = ? where id = ?";
        jdbcTemplate.batchUpdate(update,
                new BatchPreparedStatementSetter() {

                    @Override
                    public void setValues(@NonNull PreparedStatement ps, int i)
                            throws SQLException {
                        ps.setString(1, passengers.get(i).getPassengerFullId());
                        ps.setLong(2, passengers.get(i).getId());
                    }

                    @Override
                    public int getBatchSize() {
                        return passengers.size();
                    }
                });
    }

    @Transactional
    @Override
    public void deleteByPnr(String pnr) {
        String delete = "DELETE FROM passenger_info as PI USING pnr_info as PNRI WHERE PI.pnr_id=PNRI.id and PNRI.pnr = ?";
        jdbcTemplate.update(delete, pnr
        );
    }

    @SneakyThrows
    private RowMapper<PassengerInfo> rowMapper() {
        return (rs, rowNum) -> new PassengerInfo(rs.getLong("id"), rs.getLong("pnr_id"), rs.getString("passenger_name_number"), rs.getString("passenger_full_id"), rs.getObject("creation_date_time", OffsetDateTime.class));
    }
}
