package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A Sabre session through the proxy that booked a Russian domestic PNR of two passengers (SVO-LED, today's flight 30)
 * as SoapBookingFlowTest does, filed it and retrieved it with GetReservationRQ, so that the session works on it.
 */
final class BookedSession {

    static final String SABRE_NS = "xmlns=\"http://webservices.sabre.com/sabreXML/2011/10\"";

    final ProxyTestSupport.Proxy proxy;
    final String token = "Shared/IDL:IceSess\\/SessMgr:1\\.0.IDL/Common/!ICESMS\\/RESB!ICESMSLB\\/RES.LB!-"
            + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + "!0";
    final String[] first = {"IVAN" + letters(5), "PETROV" + letters(5)};
    final String[] second = {"ANNA" + letters(5), "PETROVA" + letters(5)};
    final String phone = "916-555-" + ThreadLocalRandom.current().nextInt(1000, 10000);
    final String locator;

    BookedSession(ProxyTestSupport.Proxy proxy) throws Exception {
        this.proxy = proxy;
        soap("OTA_AirBookLLSRQ", "<OTA_AirBookRQ " + SABRE_NS + "><OriginDestinationInformation><FlightSegment DepartureDateTime=\""
                + LocalDate.now() + "T10:00\" FlightNumber=\"30\" NumberInParty=\"2\" ResBookDesigCode=\"Y\" Status=\"NN\">"
                + "<DestinationLocation LocationCode=\"LED\"/><MarketingAirline Code=\"SU\" FlightNumber=\"30\"/>"
                + "<OriginLocation LocationCode=\"SVO\"/></FlightSegment></OriginDestinationInformation></OTA_AirBookRQ>");
        soap("TravelItineraryAddInfoRQ", "<TravelItineraryAddInfoRQ " + SABRE_NS + "><CustomerInfo><ContactNumbers>"
                + "<ContactNumber NameNumber=\"1.1\" Phone=\"" + phone + "\" PhoneUseType=\"H\"/></ContactNumbers>"
                + name(1, first) + name(2, second) + "</CustomerInfo></TravelItineraryAddInfoRQ>");
        Matcher filed = Pattern.compile("ItineraryRef ID=\"([A-Z]{6})\"").matcher(
                soap("EndTransactionLLSRQ", "<EndTransactionRQ " + SABRE_NS + "><EndTransaction Ind=\"true\"/></EndTransactionRQ>"));
        assertThat(filed.find()).isTrue();
        locator = filed.group(1);
        getReservation();
    }

    String soap(String action, String body) throws Exception {
        String envelope = "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Header>"
                + "<eb:MessageHeader xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"><eb:Action>" + action
                + "</eb:Action></eb:MessageHeader><wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/12/secext\">"
                + "<wsse:BinarySecurityToken>" + token + "</wsse:BinarySecurityToken></wsse:Security></soap-env:Header>"
                + "<soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>";
        HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri("/"))
                .header("Content-Type", "text/xml; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(envelope)));
        assertThat(response.statusCode()).isEqualTo(200);
        return response.body();
    }

    /** A host entry's screen, its CDATA parts joined. */
    String hostEntry(String command) throws Exception {
        return soap("SabreCommandLLSRQ", "<SabreCommandLLSRQ xmlns=\"http://webservices.sabre.com/sabreXML/2003/07\" Version=\"1.8.1\">"
                + "<Request Output=\"SCREEN\" CDATA=\"true\"><HostCommand>" + command + "</HostCommand></Request></SabreCommandLLSRQ>")
                .replace("]]><![CDATA[", "");
    }

    String getReservation() throws Exception {
        return soap("GetReservationRQ", "<GetReservationRQ xmlns=\"http://webservices.sabre.com/pnrbuilder/v1_19\" Version=\"1.19.0\">"
                + "<Locator>" + locator + "</Locator></GetReservationRQ>");
    }

    /** The PDS rows of the PNR: field_name, data, data_anonymized, sequential_number. */
    List<Map<String, Object>> personalData() {
        return proxy.context.getBean(JdbcTemplate.class).queryForList("select d.field_name, d.data, d.data_anonymized, "
                + "d.sequential_number from personal_data d join pnr_info p on p.id = d.pnr_id where p.pnr = ?", locator);
    }

    String tokenOf(String data) {
        return personalData().stream().filter(row -> data.equals(row.get("data"))).map(row -> (String) row.get("data_anonymized"))
                .findFirst().orElseThrow();
    }

    private static String name(int number, String[] name) {
        return "<PersonName NameNumber=\"" + number + ".1\" PassengerType=\"ADT\"><GivenName>" + name[0] + "</GivenName><Surname>"
                + name[1] + "</Surname></PersonName>";
    }

    static String letters(int count) {
        StringBuilder result = new StringBuilder();
        ThreadLocalRandom.current().ints(count, 'A', 'Z' + 1).forEach(c -> result.append((char) c));
        return result.toString();
    }
}
