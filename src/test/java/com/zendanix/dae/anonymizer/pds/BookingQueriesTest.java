/*
 * Integration tests that run schema.sql against a local PostgreSQL database and drive
 * PersonalDataRetrieverServiceNew through JDBC repositories that share one JdbcTemplate. They
 * cover storing a booking under a session token and moving it to a locator, hiding a booking
 * marked non-domestic, and handing out unique uids. This class deletes nothing, so keys built from
 * random UUIDs keep each run apart from rows that earlier runs left behind.
 */
package com.zendanix.dae.anonymizer.pds;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** The PDS queries of a SOAP booking, against the PostgreSQL schema of schema.sql. */
class BookingQueriesTest {

    private static JdbcTemplate jdbc;
    private static PersonalDataRetrieverServiceNew pds;

    @BeforeAll
    static void connect() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/anonymizer", "postgres", "");
        ResourceDatabasePopulator schema = new ResourceDatabasePopulator(new ClassPathResource("schema.sql"));
        // Statements in schema.sql are split on the ^; marker, so a plain semicolon inside one
        // statement stays part of it.
        schema.setSeparator("^;");
        schema.execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        // Every repository wraps the same JdbcTemplate, so all reads and writes go through one
        // data source.
        pds = new PersonalDataRetrieverServiceNew(new JdbcPnrInfoRepository(jdbc), new JdbcPersonalDataRepository(jdbc),
                new JdbcPassengerInfoRepository(jdbc), new JdbcPassengerAdditionalInfoRepository(jdbc),
                new PersonalDataRetrieverServiceUtils(), new JdbcSegmentInfoRepository(jdbc), new JdbcSessionStateRepository(jdbc));
    }

    @Test
    void storesUnderTheSessionTokenThenUnderTheLocatorThatReplacesIt() {
        // The token mixes slashes and backslash escapes with a random suffix, so storage and
        // lookup must keep it exactly as given.
        String token = "Shared/IDL:IceSess\\/SessMgr:1\\.0.IDL/Common/!ICESMS\\/RESB!ICESMSLB\\/RES.LB!-" + UUID.randomUUID();
        // The locator is six upper-case hexadecimal characters taken from a fresh UUID.
        String locator = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        String firstNameToken = "F" + UUID.randomUUID();

        pds.putData(booking(token, List.of(segment("ALL", null)), "IVAN", firstNameToken));
        // A second put for the same token adds segment 1. The assertions below expect both
        // segments but still one passenger and one anonymized row, so repeating a put must not
        // duplicate them.
        pds.putData(booking(token, List.of(segment("ALL", null), segment("1", "SVO")), "IVAN", firstNameToken));
        // replaceLocator is expected to report a count of one.
        assertThat(pds.replaceLocator(token, locator)).isEqualTo(1);

        PnrPersonalDataNew stored = pds.getData(locator);
        // Nothing in this test sets the traffic type, so true is what a stored booking reports
        // without it.
        assertThat(stored.isDomesticTraffic()).isTrue();
        assertThat(stored.getSegments()).extracting(Segment::getSegmentIdentifier).containsExactlyInAnyOrder("ALL", "1");
        assertThat(stored.getPassengers()).extracting(Passenger::getPassengerNameNumber).containsExactly("01.01");
        assertThat(stored.getAnonymizedData()).extracting(AnonymizedData::getFieldName, AnonymizedData::getData, AnonymizedData::getDataAnonymized)
                .containsExactly(tuple("firstname", "IVAN", firstNameToken));
        // After the switch, the old token finds nothing, either as a key or through the
        // security-token lookup.
        assertThat(pds.getData(token).isPresent()).isFalse();
        assertThat(pds.getDataBySecurityToken(token)).isEmpty();
    }

    @Test
    void hidesTheDataOfANonDomesticBooking() {
        String token = "token-" + UUID.randomUUID();
        pds.putData(booking(token, List.of(segment("ALL", null), segment("1", "JFK")), "JOHN", "J" + UUID.randomUUID()));

        // The update is expected to report one. Afterwards getData still returns an object
        // carrying the key, but with no data in it.
        assertThat(pds.updateTrafficType(token, false)).isEqualTo(1);

        PnrPersonalDataNew stored = pds.getData(token);
        assertThat(stored.isDomesticTraffic()).isFalse();
        assertThat(stored.getPnr()).isEqualTo(token);
        assertThat(stored.isEmpty()).isTrue();

        String passport = "P" + UUID.randomUUID();
        // The passport row is written with plain SQL and the departure date is moved to today. The
        // passport-and-date lookup would therefore match if the non-domestic booking were not
        // hidden.
        jdbc.update("insert into personal_data (pnr_id, field_name, data, data_anonymized) select id, 'documentnumber', ?, 'DTOK' "
                + "from pnr_info where pnr = ?", passport, token);
        jdbc.update("update segment_info set departure_date = current_date where pnr_id in (select id from pnr_info where pnr = ?)", token);
        assertThat(pds.getByPassengerPassportDate(passport, LocalDate.now()).isEmpty()).isTrue();
    }

    @Test
    void handsOutEachUidOnceInUpperCaseLetters() {
        UidService uids = new UidService(new JdbcUidRepository(jdbc));

        // Two ten-letter uids and one three-letter uid are taken; the third checks that the length
        // argument is honoured.
        List<String> taken = List.of(uids.getRandomUid(10), uids.getRandomUid(10), uids.getRandomUid(3));

        assertThat(taken).doesNotHaveDuplicates().allMatch(uid -> uid.matches("[A-Z]+"));
        assertThat(taken.get(2)).hasSize(3);
        // Each uid handed out must now be on record in the uid table.
        assertThat(jdbc.queryForObject("select count(*) from uid where uid in (?, ?, ?)", Integer.class, taken.toArray())).isEqualTo(3);
    }

    /**
     * Builds a booking with one passenger, 01.01, an empty fourth list and one anonymized
     * first-name row bound to segment ALL and that passenger.
     */
    private static PnrPersonalDataNew booking(String pnr, List<Segment> segments, String firstName, String token) {
        return new PnrPersonalDataNew(pnr, segments, List.of(Passenger.builder().passengerNameNumber("01.01").build()), List.of(),
                List.of(AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").fieldName("firstname")
                        .data(firstName).dataAnonymized(token).build()));
    }

    private static Segment segment(String id, String departureAirport) {
        // Every segment gets the same fixed departure date; only the identifier and airport vary.
        return Segment.builder().segmentIdentifier(id).departureAirport(departureAirport).departureDate(LocalDate.of(2027, 1, 10)).build();
    }
}
