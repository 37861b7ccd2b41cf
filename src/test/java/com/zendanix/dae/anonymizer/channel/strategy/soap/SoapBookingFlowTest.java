/*
 * End-to-end tests that drive the anonymizing proxy over SOAP with a SoapClient session and check
 * three places: the proxy's answers, what the upstream stub received
 * (ProxyTestSupport.stubReceived) and the rows the proxy wrote through JdbcTemplate. A domestic
 * SVO-LED booking must reach the stub only as tokens and come back real. A JFK-LHR booking stays
 * in clear. Segment dates are stored whatever the time form, and a rejected request stores
 * nothing.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;
import com.zendanix.dae.anonymizer.mapper.transliterate.Transliterator;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** A booking through the proxy with the four SOAP messages, against the Sabre stand-in, then read back. */
class SoapBookingFlowTest {

    /**
     * One proxy shared by every test, so each test makes its own random names and tokens and looks
     * rows up by its own locator or session token.
     */
    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void booksRuDomesticPnrWithTokensAndReadsItBackInRealData() throws Exception {
        SoapClient client = new SoapClient(proxy);
        // Each name array holds the given name at index 0 and the surname at index 1.
        String[] first = client.first;
        String[] second = client.second;
        String phone = client.phone;
        String email = client.email;

        // The booking must come before the passenger data, with a party of two to match the two
        // names sent next.
        assertThat(client.soap("OTA_AirBookLLSRQ", SoapClient.airBook("SVO", "LED", 2))).contains("<stl:Success");
        // The answer must hold every real value and also the echo that joins the two passengers,
        // the phone with its -H suffix and the email in this order, so it was mapped back from
        // tokens.
        assertThat(client.soap("TravelItineraryAddInfoRQ", SoapClient.addInfo(phone, email, first, second)))
                .contains(first[0], first[1], second[0], second[1], phone + "-H", email)
                .contains("-" + first[1] + "/" + first[0] + "§-" + second[1] + "/" + second[0] + "§9" + phone + "-H§PE¥" + email + "¥");
        // Ends the transaction and keeps the six-letter locator that the reservation read and the
        // database queries below need.
        String locator = client.endTransaction();

        assertThat(client.getReservation())
                .contains("<stl19:LastName>" + first[1] + "<", "<stl19:FirstName>" + second[0] + "<",
                        "<stl19:Number>" + phone + "-H<", "<stl19:Address>" + email + "<", "SVO");
        Transliterator transliterator = new Transliterator();
        // With the Transliterate header set to true, the names are expected in the
        // Transliterator's Russian form while the phone stays as sent.
        assertThat(client.getReservation("Transliterate", "true"))
                .contains("<stl19:LastName>" + transliterator.toRussian(first[1]) + "<",
                        "<stl19:FirstName>" + transliterator.toRussian(second[0]) + "<", "<stl19:Number>" + phone + "-H<");

        // None of the six real values may appear in anything the stub has received up to this
        // point.
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(first[0], first[1], second[0], second[1], phone, email);

        JdbcTemplate jdbc = proxy.context.getBean(JdbcTemplate.class);
        // Only rows of a PNR flagged as domestic are read; on a duplicate data value the first
        // token is kept.
        Map<String, String> tokensByData = jdbc.queryForList("select d.data, d.data_anonymized from personal_data d "
                + "join pnr_info p on p.id = d.pnr_id where p.pnr = ? and p.domestic_traffic", locator).stream()
                .collect(Collectors.toMap(row -> (String) row.get("data"), row -> (String) row.get("data_anonymized"), (a, b) -> a));
        assertThat(tokensByData).containsKeys(first[0], first[1], second[0], second[1], phone, email);
        String received = ProxyTestSupport.stubReceived();
        for (String data : List.of(first[0], first[1], second[0], second[1], phone, email)) {
            // A token must differ from its value and be exactly what the stub received in its
            // place.
            assertThat(tokensByData.get(data)).isNotEqualTo(data);
            assertThat(received).contains(tokensByData.get(data));
        }
        // The segment's airports are joined in SQL, so SVO to LED reads "SVOLED".
        assertThat(jdbc.queryForList("select s.departure_airport || s.arrival_airport from segment_info s "
                + "join pnr_info p on p.id = s.pnr_id where p.pnr = ?", String.class, locator)).contains("SVOLED");
    }

    @Test
    void leavesNonDomesticBookingInClear() throws Exception {
        SoapClient client = new SoapClient(proxy);
        // Random suffixes keep these names unique in the shared stub log, so the clear-text check
        // cannot match another test's data.
        String[] name = {"JOHN" + SoapClient.letters(5), "SMITH" + SoapClient.letters(5)};

        client.soap("OTA_AirBookLLSRQ", SoapClient.airBook("JFK", "LHR", 2));
        client.soap("TravelItineraryAddInfoRQ", SoapClient.addInfo("212-555-0100", "john@example.com", name));

        // The real surname reaches the stub unchanged because the route is not domestic.
        assertThat(ProxyTestSupport.stubReceived()).contains("<Surname>" + name[1] + "</Surname>");
        // No transaction is ended here, so the pnr_info row is looked up by the session's security
        // token, and it must be flagged non-domestic.
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList(
                "select domestic_traffic from pnr_info where pnr = ?", Boolean.class, client.token)).containsExactly(false);
    }

    @Test
    void keepsSegmentsWhoseDepartureHasNoTimeOrAZoneOffset() throws Exception {
        SoapClient client = new SoapClient(proxy);
        // Removing "T10:00" leaves a date-only DepartureDateTime; the second segment gets a +03:00
        // offset instead.
        String dateOnly = SoapClient.airBook("SVO", "LED", 1).replace("T10:00\"", "\"");
        String withOffset = SoapClient.airBook("LED", "SVO", 1).replace("T10:00\"", "T10:00+03:00\"");

        // The offset request from its FlightSegment onward, closing tags included, replaces the
        // closing tags of the date-only request, giving one request with two segments.
        client.soap("OTA_AirBookLLSRQ", dateOnly.replace("</OriginDestinationInformation></OTA_AirBookRQ>",
                withOffset.substring(withOffset.indexOf("<FlightSegment"))));

        // Both segments must be stored with today's date; LocalDate prints as yyyy-MM-dd, so one
        // row reads like "SVOLED" followed by that date.
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList("select s.departure_airport || s.arrival_airport "
                + "|| s.departure_date from segment_info s join pnr_info p on p.id = s.pnr_id where p.pnr = ?", String.class, client.token))
                .contains("SVOLED" + LocalDate.now(), "LEDSVO" + LocalDate.now());
    }

    @Test
    void storesNothingUnlessSabreAnswersSuccess() throws Exception {
        SoapClient client = new SoapClient(proxy);
        String[] name = {"OLGA" + SoapClient.letters(5), "IVANOVA" + SoapClient.letters(5)};

        // Without the PhoneUseType attribute the answer must report NotProcessed.
        assertThat(client.soap("TravelItineraryAddInfoRQ", SoapClient.addInfo("916-555-0199", "olga@example.ru", name)
                .replace(" PhoneUseType=\"H\"", ""))).contains("status=\"NotProcessed\"");

        // After a rejection the real names must not have reached the stub and no pnr_info row may
        // exist for the session.
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(name[0], name[1]);
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList("select id from pnr_info where pnr = ?", client.token)).isEmpty();
    }
}
