/*
 * Reads and writes rows of the pnr_info table through Spring's JdbcTemplate, joining segment_info,
 * personal_data, passenger_info or passenger_additional_info to find PNRs by passenger, flight or
 * token values. Every query selects the same four columns (id, pnr, domestic_traffic,
 * creation_date_time), so the one shared rowMapper can turn each row into a PnrInfo. Single-result
 * finders use queryForObject and turn an empty result into Optional.empty, while list finders
 * return an empty list. The flight finders build the SQL text and a parameter list side by side,
 * so each appended placeholder is followed by adding its value in the same order.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PnrInfo;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcPnrInfoRepository implements PnrInfoRepository {

    /**
     * Set once in the constructor and used by every method to run its own statement.
     */
    private final JdbcTemplate jdbcTemplate;

    public JdbcPnrInfoRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional
    public List<PnrInfo> findByLastName(final String lastName) {
        try {
            // A PNR matches when any of its personal_data rows has a field_name equal to lastname
            // in any letter case and data exactly equal to the argument; the join with
            // personal_data repeats each PNR once per personal_data row, and distinct folds these
            // back to one row per PNR.
            String query = "select distinct PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time from pnr_info PNRI " +
                    "inner join personal_data PD ON (PD.pnr_id=PNRI.id) " +
                    "where PNRI.id in (select pnr_id from personal_data where lower(field_name) = 'lastname' and data = ?)";
            return jdbcTemplate.query(query, new Object[]{lastName}, rowMapper());
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public Optional<PnrInfo> findByPassportDocumentDate(String documentNumber, LocalDate departureDate) {
        try {
            // Selects PNRs with a documentnumber entry equal to the given value and at least one
            // segment departing from departureDate up to and including tomorrow; for example, a
            // departureDate two days back covers segments on those two days, today and tomorrow,
            // while a departureDate after tomorrow matches nothing.
            String query = "(SELECT distinct PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time  " +
                    "from pnr_info PNRI " +
                    "inner join segment_info SI ON (SI.pnr_id=PNRI.id) " +
                    " inner join personal_data PA ON (PNRI.id = PA.pnr_id) " +
                    " where PA.field_name='documentnumber' and PA.data= ? " +
                    " and SI.departure_date >= ? and SI.departure_date <= ?)  ";
            // Only the first row is kept, in whatever order the database returns the rows; an
            // empty list makes get(0) throw, and the catch below turns that into Optional.empty.
            return Optional.ofNullable(jdbcTemplate.query(query, new Object[]{documentNumber, departureDate, LocalDate.now().plusDays(1)}, rowMapper()).get(0));
        } catch (IndexOutOfBoundsException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findByPassengerFullId(final String passengerFullId) {
        try {
            // Without distinct, queryForObject needs exactly one row; a passenger_full_id linked
            // to several rows raises IncorrectResultSizeDataAccessException, which this method
            // does not catch.
            final String query = "SELECT PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time from pnr_info PNRI " +
                    "inner join passenger_info PI ON (PNRI.id=PI.pnr_id) " +
                    "where PI.passenger_full_id = ?";
            return Optional.ofNullable(jdbcTemplate.queryForObject(query, new Object[]{passengerFullId}, rowMapper()));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public List<PnrInfo> findByFlightNumberLastNameFirstNameDepartureDate(final String flightNumber, final String lastname,
                                                                          final String firstname, final LocalDate departureDate,
                                                                          final String arrivalAirPort, final String departureAirport) {
        try {
            // The list starts with the two values for the placeholders of getBaseQuery, flight
            // number then departure date; each optional clause below adds its value right after
            // its SQL so the two stay aligned.
            final List<Object> parameters = new ArrayList<>(Arrays.asList(flightNumber, departureDate));
            final var sql = new StringBuilder(getBaseQuery());
            Optional.ofNullable(departureAirport).ifPresent(da -> {
                sql.append(" and  SI.departure_airport = ? ");
                parameters.add(da);
            });
            Optional.ofNullable(arrivalAirPort).ifPresent(aa -> {
                sql.append(" and  SI.arrival_airport = ? ");
                parameters.add(aa);
            });
            // The last name is added after the airport values because its placeholder comes later,
            // in the subquery, ahead of an optional first name.
            parameters.add(lastname);

            // The subquery tests only the data column, not field_name, so a match on any
            // personal_data field of the PNR counts.
            sql.append(" and PNRI.id in (select PD.pnr_id from personal_data PD where ");
            if (firstname != null) {
                // With a first name, a PNR matches if any personal_data value equals either the
                // last or the first name; no pattern matching happens here, even when the last
                // name ends in %.
                sql.append(" PD.data in (?,?))");
                parameters.add(firstname);
            } else {
                // Without a first name, a trailing % switches to a LIKE prefix search, and
                // lastname must not be null here since endsWith is called on it. Example: flight
                // XY1, a date, departure airport AAA, no arrival airport and last name Sm% give
                // the parameters [XY1, date, AAA, Sm%] and end the SQL with PD.data like ?.
                sql.append(" PD.data " + (!lastname.endsWith("%") ? " = " : " like ") + " ?) ");
            }

            return jdbcTemplate.query(sql.toString(), parameters.toArray(new Object[parameters.size()]), rowMapper());
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the fixed head of the flight search with two placeholders, flight number then
     * departure date, ending on a condition so that callers can append further and-clauses.
     */
    private String getBaseQuery() {
        final StringBuilder query = new StringBuilder();
        query.append("select PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time ");
        query.append("from pnr_info PNRI ");
        query.append("INNER JOIN segment_info SI ON SI.pnr_id=PNRI.id ");
        query.append("WHERE  ");
        query.append("SI.flight_number = ? ");
        query.append("AND SI.departure_date=?  ");

        return query.toString();
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findByFlightDepartureTicketNumber(final String ticketNumber, final String flightNumber,
                                                               final String departureAirport, final LocalDate departureDate) {
        try {
            // The ticket number fills the first placeholder; processParameters then appends the
            // optional flight filters in its fixed order.
            final List<Object> parameters = new ArrayList<>(Collections.singletonList(ticketNumber));
            final var sql = new StringBuilder("select distinct PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time ");
            sql.append("from pnr_info PNRI ");
            sql.append("inner join segment_info SI ON (SI.pnr_id=PNRI.id) ");
            // Joining on both pnr_id and segment_id ties the ticket to one segment, so the flight
            // filters apply to the ticketed segment itself.
            sql.append("inner join passenger_additional_info PAI ON (PNRI.id = PAI.pnr_id and SI.id = PAI.segment_id) ");
            sql.append("where PAI.ticket_number = ? ");
            // Passing null as the last name leaves out the PA filter, since this query does not
            // join personal_data.
            processParameters(flightNumber, departureAirport, departureDate, null, parameters, sql);

            // queryForObject needs exactly one row; distinct folds repeated join rows, but two
            // different PNRs matching raise an exception that is not caught here.
            return Optional.ofNullable(jdbcTemplate.queryForObject(sql.toString(), parameters.toArray(new Object[0]), rowMapper()));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findByFlightDepartureFrequentFlyerNumber(final String ffNumber, final String flightNumber,
                                                                      final String departureAirport, final LocalDate departureDate,
                                                                      final String lastName) {
        try {
            final List<Object> parameters = new ArrayList<>(Collections.singletonList(ffNumber));
            final var sql = new StringBuilder("select distinct PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time ");
            sql.append("from pnr_info PNRI ");
            sql.append("inner join segment_info SI ON (SI.pnr_id=PNRI.id) ");
            // Unlike the ticket lookup, passenger_additional_info is joined only on pnr_id, so the
            // flight filters may match any segment of the PNR.
            sql.append("inner join passenger_additional_info PAI ON (PNRI.id = PAI.pnr_id) ");
            // personal_data is joined so processParameters can filter PA by last name; without a
            // last name, each personal_data row repeats the result, and distinct folds it back.
            sql.append("inner join personal_data PA ON (PAI.pnr_id = PA.pnr_id) ");
            sql.append("where PAI.frequent_flyer_number = ? ");
            processParameters(flightNumber, departureAirport, departureDate, lastName, parameters, sql);

            return Optional.ofNullable(jdbcTemplate.queryForObject(sql.toString(), parameters.toArray(new Object[0]), rowMapper()));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * Appends an and-clause and its value for each non-null filter, in the order flight number,
     * departure airport, departure date, last name, and skips null ones. The SQL must already
     * contain a WHERE and the alias SI, plus PA when lastName is given. Example: flight XY1,
     * airport null, a date and last name null append " and SI.flight_number = ?  and
     * SI.departure_date = ?" and two values.
     */
    public void processParameters(final String flightNumber, final String departureAirport, final LocalDate departureDate,
                                  String lastName, final List<Object> parameters, final StringBuilder sql) {
        Optional.ofNullable(flightNumber).ifPresent(fn -> {
            sql.append(" and SI.flight_number = ? ");
            parameters.add(flightNumber);
        });
        Optional.ofNullable(departureAirport).ifPresent(da -> {
            sql.append(" and SI.departure_airport = ? ");
            parameters.add(da);
        });
        Optional.ofNullable(departureDate).ifPresent(da -> {
            sql.append(" and SI.departure_date = ?");
            parameters.add(da);
        });
        Optional.ofNullable(lastName).ifPresent(ln -> {
            sql.append(" and PA.field_name='lastname' and PA.data= ?");
            parameters.add(ln);
        });
    }

    @Override
    @Transactional
    public List<PnrInfo> findByFlightDepartureArrivalAndPassengerData(final String lastName, final String firstName,
                                                                      final String departureAirport, final LocalDate departureDate,
                                                                      final String arrivalAirport, final LocalDate arrivalDate) {
        try {
            // All four flight conditions are required, and the exists check accepts a PNR if any
            // of its personal_data values equals the last or the first name, whatever the
            // field_name. Without distinct, a PNR with several matching segments appears once per
            // segment.
            final String query = "select PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time " +
                    "FROM pnr_info PNRI " +
                    "INNER JOIN segment_info SI ON SI.pnr_id=PNRI.id " +
                    " WHERE SI.departure_date=? AND SI.departure_airport=? " +
                    " and SI.arrival_date=? and SI.arrival_airport=? " +
                    " and exists (select * from personal_data PD where PD.pnr_id=PNRI.id and PD.data in (?,?))";

            // The array follows the placeholders: departure date, departure airport, arrival date,
            // arrival airport, last name, first name.
            return jdbcTemplate.query(query,
                    new Object[]{departureDate, departureAirport, arrivalDate, arrivalAirport, lastName, firstName},
                    rowMapper());
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findByPnr(final @NonNull String pnr) {
        try {
            return Optional.ofNullable(jdbcTemplate.queryForObject("SELECT id, pnr, domestic_traffic, creation_date_time from pnr_info where pnr = ?", rowMapper(), pnr));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }


    @Override
    @Transactional
    public Optional<PnrInfo> findByUniqueLastNameToken(final String lastNameToken) {
        try {
            // Finds a PNR by the anonymized last name among rows with no owner_passenger_id. The
            // left outer join keeps a personal_data row even when no pnr_info id matches; its
            // columns are then SQL NULL, which getLong and getBoolean in the row mapper read as 0
            // and false.
            final String query = "select PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time " +
                    "from personal_data PD " +
                    "LEFT OUTER JOIN pnr_info PNRI ON (PD.pnr_id=PNRI.id)  " +
                    "where PD.field_name = 'lastname' and  PD.data_anonymized=? and PD.owner_passenger_id is NULL";
            return Optional.ofNullable(jdbcTemplate.queryForObject(query, new Object[]{lastNameToken}, rowMapper()));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findByUniqueEmailToken(final String emailToken) {
        try {
            // Same token lookup for field_name email, without the owner_passenger_id condition;
            // more than one matching row makes queryForObject throw.
            final String query = "select PNRI.id, PNRI.pnr, PNRI.domestic_traffic, PNRI.creation_date_time " +
                    "from personal_data PD " +
                    "LEFT OUTER JOIN pnr_info PNRI ON (PD.pnr_id=PNRI.id)  " +
                    "where PD.field_name = 'email' and  PD.data_anonymized=?";
            return Optional.ofNullable(jdbcTemplate.queryForObject(query, new Object[]{emailToken}, rowMapper()));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @Transactional
    public Optional<PnrInfo> findById(final long pnrId) {
        try {
            return Optional.ofNullable(jdbcTemplate.queryForObject("SELECT id, pnr, domestic_traffic, creation_date_time from pnr_info where id = ?", rowMapper(), pnrId));
        } catch (final EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    @NonNull
    @Transactional
    public List<PnrInfo> findAll() {
        try {
            return jdbcTemplate.query("SELECT id, pnr, domestic_traffic, creation_date_time from pnr_info", rowMapper());
        } catch (final EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }

    private RowMapper<PnrInfo> rowMapper() {
        // Columns are read by name, not position, so every query here must return columns named
        // id, pnr, domestic_traffic and creation_date_time; the timestamp is read as an
        // OffsetDateTime.
        return (rs, rowNum) -> new PnrInfo(rs.getLong("id"), rs.getString("pnr"), rs.getBoolean("domestic_traffic"), rs.getObject("creation_date_time", OffsetDateTime.class));
    }

    @Override
    @NonNull
    @Transactional
    public PnrInfo save(PnrInfo pnrInfo) {
        // RETURNING id makes the insert yield the generated key as a one-row result, which is why
        // queryForObject is used instead of update.
        final String insert = "INSERT INTO pnr_info " +
                "(pnr, domestic_traffic,creation_date_time) " +
                "VALUES (?, ?, ?) " +
                "RETURNING id";
        final Long insertId = jdbcTemplate.queryForObject(insert,
                new Object[]{pnrInfo.getPnr(), pnrInfo.isDomesticTraffic(), pnrInfo.getCreationDateTimeUtc()},
                Long.class);
        // The caller gets a new PnrInfo built from the argument's builder with the database id
        // set, and needs that copy for later id-based calls.
        return pnrInfo.toBuilder().id(insertId).build();
    }

    /**
     * Replaces the session locator with the PNR locator.
     *
     * @return number of updated rows
     */
    @Override
    @Transactional
    public int replaceLocator(final String sessionLocator, final String pnrLocator) {
        final String update = "UPDATE pnr_info SET pnr = ? where pnr = ?";
        // Argument order matches the statement: new locator for SET, session locator for WHERE; a
        // result of zero means no row held the session locator.
        return jdbcTemplate.update(update, pnrLocator, sessionLocator);
    }

    @Override
    @Transactional
    public int updateTrafficType(final String pnrLocator, final boolean domesticTraffic) {
        final String update = "UPDATE pnr_info SET domestic_traffic = ? where pnr = ?";
        // Every row with the given locator gets the new flag, and the count of changed rows is
        // returned.
        return jdbcTemplate.update(update, domesticTraffic, pnrLocator);
    }

    @Override
    @Transactional
    public void deleteByPnr(final String pnr) {
        final String delete = "DELETE FROM pnr_info WHERE pnr = ?";
        // The row count is discarded, so deleting a locator with no row passes without notice.
        jdbcTemplate.update(delete, pnr);
    }

}
