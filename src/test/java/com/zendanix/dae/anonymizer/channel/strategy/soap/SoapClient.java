/*
 * Test helper that plays one agency session against the proxy. It wraps each body in a SOAP
 * envelope carrying the message action and this session's security token, posts it, and requires
 * HTTP 200. It builds the booking, passenger and end-transaction messages and keeps the locator
 * the end-transaction answer returns. Reservation reads and personal-data queries use that
 * locator, so endTransaction (or file or book) must run before getReservation, personalData,
 * pdsRows or tokenOf.
 */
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
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One client session (its own BinarySecurityToken) speaking SOAP to the proxy: books a Russian domestic PNR (SVO-LED,
 * today's flight 30) the way SoapBookingFlowTest does and retrieves it, so that later stateful messages of the session find it.
 */
public final class SoapClient {

    /**
     * Namespace attribute pasted into the OTA, TravelItinerary, EndTransaction and AirTicket
     * bodies.
     */
    static final String SABRE_NS = "xmlns=\"http://webservices.sabre.com/sabreXML/2011/10\"";
    /**
     * Namespace attribute for the GetReservation and UpdateReservation bodies.
     */
    static final String PNR_NS = "xmlns=\"http://webservices.sabre.com/pnrbuilder/v1_19\"";

    final ProxyTestSupport.Proxy proxy;
    /**
     * The random number makes each instance a separate session; tests also use this value as the
     * pnr key before any locator exists.
     */
    final String token = "Shared/IDL:IceSess\\/SessMgr:1\\.0.IDL/Common/!ICESMS\\/RESB!ICESMSLB\\/RES.LB!-"
            + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + "!0";
    /**
     * Index 0 is the given name and index 1 the surname; five random capitals are appended, for
     * example "IVAN" plus five letters.
     */
    public final String[] first = {"IVAN" + letters(5), "PETROV" + letters(5)};
    final String[] second = {"ANNA" + letters(5), "PETROVA" + letters(5)};
    /**
     * nextInt(1000, 10000) always gives four digits, such as "916-555-4821".
     */
    public final String phone = "916-555-" + ThreadLocalRandom.current().nextInt(1000, 10000);
    public final String email = letters(8).toLowerCase() + "@example.ru";
    /**
     * Null until endTransaction succeeds.
     */
    String locator;

    public SoapClient(ProxyTestSupport.Proxy proxy) {
        this.proxy = proxy;
    }

    /** Books both passengers, ends the transaction and retrieves the PNR in this session. */
    SoapClient book() throws Exception {
        // file sends both name pairs, so the booking has a party of two.
        file(first, second);
        // Retrieving the PNR leaves it current in the session, so stateful requests sent later act
        // on it.
        getReservation();
        return this;
    }

    /** Books SVO-LED for the passengers (the phone and email on the first), ends the transaction; returns the locator. */
    public String file(String[]... names) throws Exception {
        // The party size is the number of name pairs passed, for example 2 for file(first,
        // second).
        soap("OTA_AirBookLLSRQ", airBook("SVO", "LED", names.length));
        soap("TravelItineraryAddInfoRQ", addInfo(phone, email, names));
        return endTransaction();
    }

    /** Ends the transaction and keeps the locator Sabre filed the PNR under. */
    String endTransaction() throws Exception {
        // matchOf fails the test if the answer has no six-capital ItineraryRef ID, so a null
        // locator is never stored silently.
        locator = matchOf("ItineraryRef ID=\"([A-Z]{6})\"", soap("EndTransactionLLSRQ",
                "<EndTransactionRQ " + SABRE_NS + " Version=\"2.0.9\"><EndTransaction Ind=\"true\"/></EndTransactionRQ>"));
        return locator;
    }

    /**
     * Headers go to soap as name-value pairs, for example ("Transliterate", "true").
     */
    String getReservation(String... headers) throws Exception {
        return soap("GetReservationRQ", "<GetReservationRQ " + PNR_NS + " Version=\"1.19.0\"><Locator>" + locator
                + "</Locator><RequestType>Stateful</RequestType></GetReservationRQ>", headers);
    }

    /** A host entry's screen, its CDATA parts joined. */
    String hostEntry(String command) throws Exception {
        // Removing "]]><![CDATA[" joins adjacent CDATA sections, so a screen split across sections
        // reads as one text.
        return soap("SabreCommandLLSRQ", "<SabreCommandLLSRQ xmlns=\"http://webservices.sabre.com/sabreXML/2003/07\" Version=\"1.8.1\">"
                + "<Request Output=\"SCREEN\" CDATA=\"true\"><HostCommand>" + command + "</HostCommand></Request></SabreCommandLLSRQ>")
                .replace("]]><![CDATA[", "");
    }

    /** Sends the body in this session's envelope, with HTTP headers given as name, value, ...; expects 200. */
    String soap(String action, String body, String... headers) throws Exception {
        String envelope = "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Header>"
                + "<eb:MessageHeader xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"><eb:From><eb:PartyId>agency</eb:PartyId>"
                + "</eb:From><eb:To><eb:PartyId>sabre</eb:PartyId></eb:To><eb:Action>" + action + "</eb:Action></eb:MessageHeader>"
                + "<wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/12/secext\"><wsse:BinarySecurityToken>" + token
                + "</wsse:BinarySecurityToken></wsse:Security></soap-env:Header><soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>";
        HttpRequest.Builder request = HttpRequest.newBuilder(proxy.uri("/")).header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope));
        // Headers are read two at a time; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = ProxyTestSupport.send(request);
        // Every call asserts status 200, so a failed exchange stops the test here.
        assertThat(response.statusCode()).isEqualTo(200);
        return response.body();
    }

    static String airBook(String origin, String destination, int party) {
        // The flight is always SU 30 in class Y, departing today at 10:00; tests change the time
        // text by string replacement.
        return "<OTA_AirBookRQ " + SABRE_NS + " Version=\"2.1.0\"><OriginDestinationInformation><FlightSegment DepartureDateTime=\""
                + LocalDate.now() + "T10:00\" FlightNumber=\"30\" NumberInParty=\"" + party + "\" ResBookDesigCode=\"Y\" Status=\"NN\">"
                + "<DestinationLocation LocationCode=\"" + destination + "\"/><MarketingAirline Code=\"SU\" FlightNumber=\"30\"/>"
                + "<OriginLocation LocationCode=\"" + origin + "\"/></FlightSegment></OriginDestinationInformation></OTA_AirBookRQ>";
    }

    static String addInfo(String phone, String email, String[]... names) {
        // The phone and email are always tied to NameNumber 1.1, the first passenger.
        StringBuilder body = new StringBuilder("<TravelItineraryAddInfoRQ " + SABRE_NS + " Version=\"2.2.0\"><CustomerInfo>"
                + "<ContactNumbers><ContactNumber NameNumber=\"1.1\" Phone=\"" + phone + "\" PhoneUseType=\"H\"/></ContactNumbers>"
                + "<Email Address=\"" + email + "\" NameNumber=\"1.1\"/>");
        // Passenger i gets NameNumber i+1 followed by ".1", so two names give "1.1" and "2.1".
        for (int i = 0; i < names.length; i++) {
            body.append("<PersonName NameNumber=\"").append(i + 1).append(".1\" PassengerType=\"ADT\"><GivenName>")
                    .append(names[i][0]).append("</GivenName><Surname>").append(names[i][1]).append("</Surname></PersonName>");
        }
        return body.append("</CustomerInfo></TravelItineraryAddInfoRQ>").toString();
    }

    /** The PDS rows of the PNR: field_name, data, data_anonymized, sequential_number. */
    List<Map<String, Object>> personalData() {
        // Rows are joined to the PNR through pnr_info by the stored locator.
        return proxy.context.getBean(JdbcTemplate.class).queryForList("select d.field_name, d.data, d.data_anonymized, "
                + "d.sequential_number from personal_data d join pnr_info p on p.id = d.pnr_id where p.pnr = ?", locator);
    }

    /** The PNR's PDS rows of the fields named with the prefix, token by "field_name=data" (the last row wins). */
    Map<String, String> pdsRows(String fieldPrefix) {
        // Keys join field name and real value, such as "documentnumber=4509123456", and map to the
        // token; on a key seen twice the later row replaces the earlier one.
        return personalData().stream().filter(row -> ((String) row.get("field_name")).startsWith(fieldPrefix))
                .collect(Collectors.toMap(row -> row.get("field_name") + "=" + row.get("data"),
                        row -> (String) row.get("data_anonymized"), (a, b) -> b));
    }

    String tokenOf(String data) {
        // Returns the first row's token whose real value equals data; with no such row orElseThrow
        // throws NoSuchElementException.
        return personalData().stream().filter(row -> data.equals(row.get("data"))).map(row -> (String) row.get("data_anonymized"))
                .findFirst().orElseThrow();
    }

    public static String letters(int count) {
        StringBuilder result = new StringBuilder();
        // The upper bound 'Z' + 1 is exclusive, so each character is a capital from A to Z.
        ThreadLocalRandom.current().ints(count, 'A', 'Z' + 1).forEach(c -> result.append((char) c));
        return result.toString();
    }

    static String matchOf(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The failure message shows both the pattern and the searched text.
        assertThat(matcher.find()).as("%s in %s", regex, text).isTrue();
        // Only the first match's first group is returned.
        return matcher.group(1);
    }
}
