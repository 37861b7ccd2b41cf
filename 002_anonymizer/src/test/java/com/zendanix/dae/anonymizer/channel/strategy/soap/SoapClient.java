package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One client session (its own BinarySecurityToken) speaking SOAP to the proxy: books an RU domestic PNR of two passengers
 * the way SoapBookingFlowTest does and retrieves it, so that later stateful messages of the session find it.
 */
final class SoapClient {

    static final String SABRE_NS = "xmlns=\"http://webservices.sabre.com/sabreXML/2011/10\"";
    static final String PNR_NS = "xmlns=\"http://webservices.sabre.com/pnrbuilder/v1_19\"";

    final ProxyTestSupport.Proxy proxy;
    final String token = "Shared/IDL:IceSess\\/SessMgr:1\\.0.IDL/Common/!ICESMS\\/RESB!ICESMSLB\\/RES.LB!-"
            + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + "!0";
    final String[] first = {"IVAN" + letters(5), "PETROV" + letters(5)};
    final String[] second = {"ANNA" + letters(5), "PETROVA" + letters(5)};
    String locator;

    SoapClient(ProxyTestSupport.Proxy proxy) {
        this.proxy = proxy;
    }

    /** Books SVO-LED for both passengers, ends the transaction and retrieves the PNR in this session. */
    SoapClient book() throws Exception {
        soap("OTA_AirBookLLSRQ", "<OTA_AirBookRQ " + SABRE_NS + "><OriginDestinationInformation><FlightSegment "
                + "DepartureDateTime=\"2027-01-10T10:00\" FlightNumber=\"30\" NumberInParty=\"2\" ResBookDesigCode=\"Y\" Status=\"NN\">"
                + "<DestinationLocation LocationCode=\"LED\"/><MarketingAirline Code=\"SU\" FlightNumber=\"30\"/>"
                + "<OriginLocation LocationCode=\"SVO\"/></FlightSegment></OriginDestinationInformation></OTA_AirBookRQ>");
        soap("TravelItineraryAddInfoRQ", "<TravelItineraryAddInfoRQ " + SABRE_NS + "><CustomerInfo>" + personName(1, first)
                + personName(2, second) + "</CustomerInfo></TravelItineraryAddInfoRQ>");
        locator = matchOf("ItineraryRef ID=\"([A-Z]{6})\"", soap("EndTransactionLLSRQ",
                "<EndTransactionRQ " + SABRE_NS + "><EndTransaction Ind=\"true\"/></EndTransactionRQ>"));
        getReservation();
        return this;
    }

    String getReservation() throws Exception {
        return soap("GetReservationRQ", "<GetReservationRQ " + PNR_NS + " Version=\"1.19.0\"><Locator>" + locator
                + "</Locator><RequestType>Stateful</RequestType></GetReservationRQ>");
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

    /** The PNR's PDS rows, real data by field name (the last row of a field wins). */
    Map<String, String> pdsRows(String fieldPrefix) {
        return proxy.context.getBean(JdbcTemplate.class).queryForList("select d.field_name, d.data, d.data_anonymized from "
                        + "personal_data d join pnr_info p on p.id = d.pnr_id where p.pnr = ? and d.field_name like ?", locator, fieldPrefix + "%")
                .stream().collect(Collectors.toMap(row -> row.get("field_name") + "=" + row.get("data"),
                        row -> (String) row.get("data_anonymized"), (a, b) -> b));
    }

    private static String personName(int number, String[] name) {
        return "<PersonName NameNumber=\"" + number + ".1\" PassengerType=\"ADT\"><GivenName>" + name[0] + "</GivenName><Surname>"
                + name[1] + "</Surname></PersonName>";
    }

    static String letters(int count) {
        StringBuilder result = new StringBuilder();
        ThreadLocalRandom.current().ints(count, 'A', 'Z' + 1).forEach(c -> result.append((char) c));
        return result.toString();
    }

    static String matchOf(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertThat(matcher.find()).as("%s in %s", regex, text).isTrue();
        return matcher.group(1);
    }
}
