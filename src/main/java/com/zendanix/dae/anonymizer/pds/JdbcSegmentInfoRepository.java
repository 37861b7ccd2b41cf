/*
 * Stores the flight segments of a PNR in segment_info through JdbcTemplate: batch inserts and
 * batch updates driven by a list, deletion by PNR locator, and reads that map rows back through
 * one shared row mapper. saveAll needs pnrId already set on each segment to link it to pnr_info,
 * and updateAll needs each segment's id to target its row.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.SegmentInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcSegmentInfoRepository implements SegmentInfoRepository {
    private final JdbcTemplate jdbcTemplate;

    public JdbcSegmentInfoRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional
    public void saveAll(final List<SegmentInfo> segments) {
        final String insert = "INSERT INTO segment_info " +
                "(pnr_id, segment_identifier, creation_date_time, departure_date, departure_airport, arrival_date, arrival_airport, flight_number) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // batchUpdate asks getBatchSize for the count and calls setValues once for each index from
        // zero to size minus one, so the list must not change during the call.
        jdbcTemplate.batchUpdate(insert, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(@NonNull PreparedStatement ps, int i) throws SQLException {
                // Placeholder indexes follow the column list of the insert; reordering either side
                // shifts values into the wrong columns. The id column is not set, so the database
                // supplies it.
                ps.setLong(1, segments.get(i).getPnrId());
                ps.setString(2, segments.get(i).getSegmentIdentifier());
                // Dates and the timestamp go through setObject so the driver maps the java.time
                // types directly.
                ps.setObject(3, segments.get(i).getCreationDateTimeUtc());
                ps.setObject(4, segments.get(i).getDepartureDate());
                ps.setString(5, segments.get(i).getDepartureAirport());
                ps.setObject(6, segments.get(i).getArrivalDate());
                ps.setString(7, segments.get(i).getArrivalAirport());
                ps.setString(8, segments.get(i).getFlightNumber());
            }

            @Override
            public int getBatchSize() {
                return segments.size();
            }
        });
    }

    @Override
    @Transactional
    public void updateAll(final List<SegmentInfo> segments) {
        // Only dates, airports and flight number change; pnr_id, segment_identifier and
        // creation_date_time keep their stored values.
        final String update = "UPDATE segment_info SET " +
                "departure_date = ? , departure_airport = ? , arrival_date = ? , " +
                "arrival_airport = ? , flight_number = ? where id = ?";

        jdbcTemplate.batchUpdate(update, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(@NonNull PreparedStatement ps, int i) throws SQLException {
                ps.setObject(1, segments.get(i).getDepartureDate());
                ps.setString(2, segments.get(i).getDepartureAirport());
                ps.setObject(3, segments.get(i).getArrivalDate());
                ps.setString(4, segments.get(i).getArrivalAirport());
                ps.setString(5, segments.get(i).getFlightNumber());
                // The id fills the WHERE placeholder; a segment whose id has no row updates
                // nothing, and no error is raised here.
                ps.setLong(6, segments.get(i).getId());
            }

            @Override
            public int getBatchSize() {
                return segments.size();
            }
        });
    }

    @Override
    @Transactional
    public void deleteByPnr(final String pnr) {
        // PostgreSQL's DELETE ... USING form joins pnr_info so segments can be removed by locator
        // without first loading the PNR id.
        final String delete = "DELETE FROM segment_info as SI USING pnr_info as PNRI WHERE SI.pnr_id=PNRI.id and PNRI.pnr = ?";
        jdbcTemplate.update(delete, pnr);
    }

    @Override
    @Transactional
    public List<SegmentInfo> findByPnrId(final long pnrId) {
        try {
            return jdbcTemplate.query(
                    "SELECT id, pnr_id, segment_identifier, creation_date_time, departure_date, departure_airport, arrival_date, arrival_airport, flight_number from segment_info where pnr_id = ?",
                    rowMapper(), pnrId);
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    @Override
    @Transactional
    public List<SegmentInfo> findAll() {
        try {
            return jdbcTemplate.query(
                    "SELECT id, pnr_id, segment_identifier, creation_date_time, departure_date, departure_airport, arrival_date, arrival_airport, flight_number from segment_info",
                    rowMapper());
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    private RowMapper<SegmentInfo> rowMapper() {
        // The constructor takes creation_date_time last, unlike the select list; since columns are
        // read by name, the two orders need not match.
        return (rs, rowNum) -> new SegmentInfo(
                rs.getLong("id"),
                rs.getLong("pnr_id"),
                rs.getString("segment_identifier"),
                rs.getObject("departure_date", LocalDate.class),
                rs.getString("departure_airport"),
                rs.getObject("arrival_date", LocalDate.class),
                rs.getString("arrival_airport"),
                rs.getString("flight_number"),
                rs.getObject("creation_date_time", OffsetDateTime.class));
    }

}
