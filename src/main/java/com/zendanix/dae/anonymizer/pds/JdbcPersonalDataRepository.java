/*
 * Reads, inserts, updates and deletes personal_data rows through the injected JdbcTemplate, each
 * public method in its own transaction. Rows can be found by PNR string through a join with
 * pnr_info, by pnr_id, or all at once, and every read goes through the shared rowMapper. The batch
 * insert writes SQL NULL for the three nullable id and number fields. Deletion works either by PNR
 * string or by a list of row ids.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcPersonalDataRepository implements PersonalDataRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcPersonalDataRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


    @Transactional
    @Override
    public List<PersonalData> findByPnr(String pnr) {

        String query = "SELECT PD.id as id, pnr_id, segment_id, passenger_id, owner_passenger_id, sequential_number, field_name, data, data_anonymized from personal_data PD LEFT OUTER JOIN pnr_info PNRI ON " + "(PD.pnr_id=PNRI.id) where PNRI.pnr = ?";
        return jdbcTemplate.query(query, new Object[]{pnr}, rowMapper());
    }

    @Transactional
    @Override
    public List<PersonalData> findByPnrId(Long pnrId) {

        String query = "SELECT id, pnr_id, segment_id, passenger_id, owner_passenger_id, sequential_number, field_name, data, data_anonymized from personal_data where pnr_id = ?";
        return jdbcTemplate.query(query, new Object[]{pnrId}, rowMapper());
    }

    @Transactional
    @Override
    public void deleteByPnr(String pnr) {
        String delete = "DELETE FROM personal_data as PD USING pnr_info as PNRI WHERE PD.pnr_id=PNRI.id and PNRI.pnr = ?";
        jdbcTemplate.update(delete, new Object[]{pnr}
        );
    }

    @Transactional
    @Override
    public List<PersonalData> findAll() {
        String query = "SELECT id, pnr_id, segment_id, passenger_id, owner_passenger_id, sequential_number, field_name, data, data_anonymized from personal_data";
        return jdbcTemplate.query(query, rowMapper());
    }

    @Transactional
    @Override
    public void saveAll(List<PersonalData> personalData) {
        final String insert = "INSERT INTO personal_data (pnr_id, segment_id, passenger_id, owner_passenger_id, sequential_number, field_name, data, data_anonymized) VALUES (?, ?, ?, ?, ?, ?, ? ,?)";

        jdbcTemplate.batchUpdate(insert, new BatchPreparedStatementSetter() {
            public void setValues(@NonNull PreparedStatement ps, int i) throws SQLException {
                ps.setLong(1, personalData.get(i).getPnrId());
                ps.setLong(2, personalData.get(i).getSegmentId());
                // passengerId, ownerPassengerId and sequentialNumber can be null. Each is checked
                // before setLong, because unboxing a null wrapper throws NullPointerException. A
                // null value is written with setNull and an explicit SQL type instead; for
                // example, a null ownerPassengerId is stored as a BIGINT NULL.
                if (personalData.get(i).getPassengerId() == null) {
                    ps.setNull(3, Types.BIGINT);
                } else {
                    ps.setLong(3, personalData.get(i).getPassengerId());
                }
                if (personalData.get(i).getOwnerPassengerId() == null) {
                    ps.setNull(4, Types.BIGINT);
                } else {
                    ps.setLong(4, personalData.get(i).getOwnerPassengerId());
                }
                if (personalData.get(i).getSequentialNumber() == null) {
                    ps.setNull(5, Types.INTEGER);
                } else {
                    ps.setLong(5, personalData.get(i).getSequentialNumber());
                }
                ps.setString(6, personalData.get(i).getFieldName());
                ps.setString(7, personalData.get(i).getData());
                ps.setString(8, personalData.get(i).getDataAnonymized());
            }

            public int getBatchSize() {
                return personalData.size();
            }
        });
    }

    @Transactional
    @Override
    public void updateAll(List<PersonalData> personalData) {

        final String update = "UPDATE personal_data SET data = ? , data_anonymized = ? where id = ?";
        jdbcTemplate.batchUpdate(update,
                new BatchPreparedStatementSetter() {

                    @Override
                    public void setValues(@NonNull PreparedStatement ps, int i)
                            throws SQLException {
                        ps.setString(1, personalData.get(i).getData());
                        ps.setString(2, personalData.get(i).getDataAnonymized());
                        ps.setLong(3, personalData.get(i).getId());
                    }

                    @Override
                    public int getBatchSize() {
                        return personalData.size();
                    }
                });
    }

    @Transactional
    @Override
    public void deleteByIds(List<Long> ids) {
        String sqlQuery = "DELETE FROM personal_data WHERE id = ?";
        List<Object[]> batchArgs = new ArrayList<>();
        ids.forEach((id) -> {
            batchArgs.add(new Object[]{id});
        });
        jdbcTemplate.batchUpdate(sqlQuery, batchArgs);
    }

    @SneakyThrows
    private RowMapper<PersonalData> rowMapper() {
        // The three nullable columns are read with getObject and a cast, so SQL NULL stays null.
        // getLong would turn NULL into 0.
        return (rs, rowNum) -> new PersonalData(rs.getLong("id"), rs.getLong("pnr_id"), rs.getLong("segment_id"), (Long) rs.getObject("passenger_id"), (Long) rs.getObject("owner_passenger_id"), (Integer) rs.getObject("sequential_number"), rs.getString("field_name"), rs.getString("data"), rs.getString("data_anonymized"));
    }


}
