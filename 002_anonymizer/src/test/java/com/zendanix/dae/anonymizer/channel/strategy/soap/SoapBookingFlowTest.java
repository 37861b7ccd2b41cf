package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;
import com.zendanix.dae.anonymizer.mapper.transliterate.Transliterator;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** A booking through the proxy with the four SOAP messages, against the Sabre stand-in, then read back. */
class SoapBookingFlowTest {

    private static final String SABRE_NS = "xmlns=\"http://webservices.sabre.com/sabreXML/2011/10\"";
    private static ProxyTestSupport.Proxy proxy;

    @BeforeAll
    static void start() {
        proxy = ProxyTestSupport.startProxy();
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    @Test
    void booksRuDomesticPnrWithTokensAndReadsItBackInRealData() throws Exception {
        String token = token();
        String[] first = {"IVAN" + letters(5), "PETROV" + letters(5)};
        String[] second = {"ANNA" + letters(5), "PETROVA" + letters(5)};
        String phone = "916-555-" + ThreadLocalRandom.current().nextInt(1000, 10000);
        String email = letters(8).toLowerCase() + "@example.ru";

        assertThat(soap(token, "OTA_AirBookLLSRQ", airBook("SVO", "LED"))).contains("<stl:Success");
        assertThat(soap(token, "TravelItineraryAddInfoRQ", addInfo(phone, email, first, second)))
                .contains(first[0], first[1], second[0], second[1], phone + "-H", email);
        String locator = matchOf("ItineraryRef ID=\"([A-Z]{6})\"", soap(token, "EndTransactionLLSRQ",
                "<EndTransactionRQ " + SABRE_NS + " Version=\"2.0.9\"><EndTransaction Ind=\"true\"/></EndTransactionRQ>"));

        String getReservation = "<GetReservationRQ xmlns=\"http://webservices.sabre.com/pnrbuilder/v1_19\" Version=\"1.19.0\">"
                + "<Locator>" + locator + "</Locator><RequestType>Stateful</RequestType></GetReservationRQ>";
        assertThat(soap(token, "GetReservationRQ", getReservation))
                .contains("<stl19:LastName>" + first[1] + "<", "<stl19:FirstName>" + second[0] + "<",
                        "<stl19:Number>" + phone + "-H<", "<stl19:Address>" + email + "<", "SVO");
        Transliterator transliterator = new Transliterator();
        assertThat(soap(token, "GetReservationRQ", getReservation, "Transliterate", "true"))
                .contains("<stl19:LastName>" + transliterator.toRussian(first[1]) + "<",
                        "<stl19:FirstName>" + transliterator.toRussian(second[0]) + "<", "<stl19:Number>" + phone + "-H<");

        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(first[0], first[1], second[0], second[1], phone, email);

        JdbcTemplate jdbc = proxy.context.getBean(JdbcTemplate.class);
        Map<String, String> tokensByData = jdbc.queryForList("select d.data, d.data_anonymized from personal_data d "
                + "join pnr_info p on p.id = d.pnr_id where p.pnr = ? and p.domestic_traffic", locator).stream()
                .collect(Collectors.toMap(row -> (String) row.get("data"), row -> (String) row.get("data_anonymized"), (a, b) -> a));
        assertThat(tokensByData).containsKeys(first[0], first[1], second[0], second[1], phone, email);
        String received = ProxyTestSupport.stubReceived();
        for (String data : List.of(first[0], first[1], second[0], second[1], phone, email)) {
            assertThat(tokensByData.get(data)).isNotEqualTo(data);
            assertThat(received).contains(tokensByData.get(data));
        }
        assertThat(jdbc.queryForList("select s.departure_airport || s.arrival_airport from segment_info s "
                + "join pnr_info p on p.id = s.pnr_id where p.pnr = ?", String.class, locator)).contains("SVOLED");
    }

    @Test
    void leavesNonDomesticBookingInClear() throws Exception {
        String token = token();
        String[] name = {"JOHN" + letters(5), "SMITH" + letters(5)};

        soap(token, "OTA_AirBookLLSRQ", airBook("JFK", "LHR"));
        soap(token, "TravelItineraryAddInfoRQ", addInfo("212-555-0100", "john@example.com", name));

        assertThat(ProxyTestSupport.stubReceived()).contains("<Surname>" + name[1] + "</Surname>");
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList(
                "select domestic_traffic from pnr_info where pnr = ?", Boolean.class, token)).containsExactly(false);
    }

    @Test
    void storesNothingUnlessSabreAnswersSuccess() throws Exception {
        String token = token();
        String[] name = {"OLGA" + letters(5), "IVANOVA" + letters(5)};

        assertThat(soap(token, "TravelItineraryAddInfoRQ", addInfo("916-555-0199", "olga@example.ru", name)
                .replace(" PhoneUseType=\"H\"", ""))).contains("status=\"NotProcessed\"");

        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(name[0], name[1]);
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList("select id from pnr_info where pnr = ?", token)).isEmpty();
    }

    private static String soap(String token, String action, String body, String... headers) throws Exception {
        String envelope = "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Header>"
                + "<eb:MessageHeader xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"><eb:From><eb:PartyId>agency</eb:PartyId>"
                + "</eb:From><eb:To><eb:PartyId>sabre</eb:PartyId></eb:To><eb:Action>" + action + "</eb:Action></eb:MessageHeader>"
                + "<wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/12/secext\"><wsse:BinarySecurityToken>" + token
                + "</wsse:BinarySecurityToken></wsse:Security></soap-env:Header><soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>";
        HttpRequest.Builder request = HttpRequest.newBuilder(proxy.uri("/")).header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = ProxyTestSupport.send(request);
        assertThat(response.statusCode()).isEqualTo(200);
        return response.body();
    }

    private static String airBook(String origin, String destination) {
        return "<OTA_AirBookRQ " + SABRE_NS + " Version=\"2.1.0\"><OriginDestinationInformation><FlightSegment "
                + "DepartureDateTime=\"2027-01-10T10:00\" FlightNumber=\"30\" NumberInParty=\"2\" ResBookDesigCode=\"Y\" Status=\"NN\">"
                + "<DestinationLocation LocationCode=\"" + destination + "\"/><MarketingAirline Code=\"SU\" FlightNumber=\"30\"/>"
                + "<OriginLocation LocationCode=\"" + origin + "\"/></FlightSegment></OriginDestinationInformation></OTA_AirBookRQ>";
    }

    private static String addInfo(String phone, String email, String[]... names) {
        StringBuilder body = new StringBuilder("<TravelItineraryAddInfoRQ " + SABRE_NS + " Version=\"2.2.0\"><CustomerInfo>"
                + "<ContactNumbers><ContactNumber NameNumber=\"1.1\" Phone=\"" + phone + "\" PhoneUseType=\"H\"/></ContactNumbers>"
                + "<Email Address=\"" + email + "\" NameNumber=\"1.1\"/>");
        for (int i = 0; i < names.length; i++) {
            body.append("<PersonName NameNumber=\"").append(i + 1).append(".1\" PassengerType=\"ADT\"><GivenName>")
                    .append(names[i][0]).append("</GivenName><Surname>").append(names[i][1]).append("</Surname></PersonName>");
        }
        return body.append("</CustomerInfo></TravelItineraryAddInfoRQ>").toString();
    }

    /** A session token of Sabre's shape, unique per test. */
    private static String token() {
        return "Shared/IDL:IceSess\\/SessMgr:1\\.0.IDL/Common/!ICESMS\\/RESB!ICESMSLB\\/RES.LB!-"
                + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + "!" + ThreadLocalRandom.current().nextInt(1_000_000) + "!0";
    }

    private static String letters(int count) {
        StringBuilder result = new StringBuilder();
        ThreadLocalRandom.current().ints(count, 'A', 'Z' + 1).forEach(c -> result.append((char) c));
        return result.toString();
    }

    private static String matchOf(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertThat(matcher.find()).as("%s in %s", regex, text).isTrue();
        return matcher.group(1);
    }
}
