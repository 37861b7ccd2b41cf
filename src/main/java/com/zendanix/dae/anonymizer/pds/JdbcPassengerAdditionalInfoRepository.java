/*
 * Reads, inserts, updates and deletes passenger_additional_info rows through the injected
 * JdbcTemplate, with each public method running in its own transaction. Both finders build results
 * through the shared rowMapper. The insert and update methods send one batch whose size is the
 * list size, so each list element becomes one execution of the statement. Deleting by PNR string
 * joins to pnr_info to find the matching pnr_id values.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditionalInfo;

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
public class JdbcPassengerAdditionalInfoRepository implements PassengerAdditionalInfoRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcPassengerAdditionalInfoRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns all rows with the given pnr_id. If EmptyResultDataAccessException is thrown, it is
     * caught and an empty list is returned, so the caller gets a list either way.
     */
    @Transactional
    @Override
    public List<PassengerAdditionalInfo> findByPnrId(long pnrId) {
        try {
            return jdbcTemplate.query("SELECT id, pnr_id, segment_id, passenger_id, seat_number, frequent_flyer_number, bag_tag_number, ticket_number, creation_date_time from passenger_additional_info where pnr_id = ?",
                    rowMapper(), pnrId
            );
        } catch (EmptyResultDataAccessException exception) {
            // NOSONAR
        }
        return Collections.emptyList();
    }

    /**
     * Same mapping and empty-list fallback as findByPnrId, but without a filter, so every row in
     * the table is loaded.
     */
    @Transactional
    @Override
    public List<PassengerAdditionalInfo> findAll() {
        try {
            return jdbcTemplate.query("SELECT id, pnr_id, segment_id, passenger_id, seat_number, frequent_flyer_number, bag_tag_number, ticket_number, creation_date_time from passenger_additional_info",
                    rowMapper()
            );
        } catch (EmptyResultDataAccessException exception) {
            // NOSONAR
        }
        return Collections.emptyList();
    }

    @Transactional
    @Override
    public void saveAll(List<PassengerAdditionalInfo> additionals) {
        String insert = "INSERT INTO passenger_additional_info (pnr_id, segment_id, passenger_id, seat_number, frequent_flyer_number, bag_tag_number, ticket_number, creation_date_time) VALUES (?, ?, ?, ?, ? ,? ,?, ?)";
        jdbcTemplate.batchUpdate(insert, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(@NonNull PreparedStatement ps, int i) throws SQLException {
                ps.setLong(1, additionals.get(i).getPnrId());
                ps.setLong(2, additionals.get(i).getSegmentId());
                ps.setLong(3, additionals.get(i).getPassengerId());
                ps.setString(4, additionals.get(i).getSeatNumber());
                ps.setString(5, additionals.get(i).getFrequentFlyerNumber());
                ps.setString(6, additionals.get(i).getBagTagNumber());
                ps.setString(7, additionals.get(i).getTicketNumber());
                // setObject hands the OffsetDateTime to the driver unchanged, leaving the SQL type
                // mapping to the driver.
                ps.setObject(8, additionals.get(i).getCreationDateTimeUtc());
            }

            @Override
            public int getBatchSize() {
                return additionals.size();
            }
        });
    }

    @Transactional
    @Override
    public void updateAll(List<PassengerAdditionalInfo> additionals) {
        String update = "UPDATE passenger_additional_info SET seat_number = ?, frequent_flyer_number = ? , bag_tag_number = ? , ticket_number = ?  where id = ?";
        jdbcTemplate.batchUpdate(update,
                new BatchPreparedStatementSetter() {

                    @Override
                    public void setValues(@NonNull PreparedStatement ps, int i)
                            throws SQLException {
                        // Parameter positions must follow the placeholders in update: 1 to 4 are
                        // the text columns, and 5 is the id in the WHERE clause.
                        ps.setString(1, additionals.get(i).getSeatNumber());
                        ps.setString(2, additionals.get(i).getFrequentFlyerNumber());
                        ps.setString(3, additionals.get(i).getBagTagNumber());
                        ps.setString(4, additionals.get(i).getTicketNumber());
                        ps.setLong(5, additionals.get(i).getId());
                    }

                    @Override
                    public int getBatchSize() {
                        return additionals.size();
                    }
                });
    }

    @Transactional
    @Override
    public void deleteByPnr(String pnr) {
        String delete = "DELETE FROM passenger_additional_info as PAD USING pnr_info as PNRI WHERE PAD.pnr_id=PNRI.id and PNRI.pnr = ?";
        jdbcTemplate.update(delete, pnr
        );
    }

    @SneakyThrows
    private RowMapper<PassengerAdditionalInfo> rowMapper() {
        return (rs, rowNum) -> new PassengerAdditionalInfo(rs.getLong("id"), rs.getLong("pnr_id"), rs.getLong("segment_id"), rs.getLong("passenger_id"), rs.getObject("creation_date_time", OffsetDateTime.class), rs.getString("seat_number"), rs.getString("frequent_flyer_number"), rs.getString("bag_tag_number"), rs.getString("ticket_number"));
    }
}
