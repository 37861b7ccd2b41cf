package com.zendanix.dae.anonymizer.channel.strategy.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Sabre JSON API getBooking through the SabreJsonApi route and its REST template. */
class RestTemplateTest {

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
    void getBookingAnswersRealNamesAndContactsOfPnrBookedThroughSoap() throws Exception {
        String first = "IVAN" + letters(), last = "PETROV" + letters(), email = letters().toLowerCase() + "@example.ru";
        String phone = "916-555-" + ThreadLocalRandom.current().nextInt(1000, 10000);
        String locator = book(first, last, phone, email);

        HttpResponse<String> response = getBooking(locator);

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"givenName\" : \"" + first + "\"", "\"surname\" : \"" + last + "\"",
                "\"number\" : \"" + phone + "\"", "\"" + email + "\"");
        assertThat(ProxyTestSupport.stubReceived()).contains(locator).doesNotContain(first, last, phone, email);
    }

    @Test
    void failedLookupLeavesRequestAndAnswerUnmodified() throws Exception {
        String unknown = letters();

        HttpResponse<String> response = getBooking(unknown);

        assertThat(response.statusCode()).isEqualTo(404);
        assertThat(response.body()).isEqualTo("{\"errors\": [{\"category\": \"NOT_FOUND\", \"type\": \"BOOKING_NOT_FOUND\", "
                + "\"description\": \"" + unknown + "\"}]}");
        assertThat(ProxyTestSupport.stubReceived()).contains("\"body\": \"{\\\"confirmationId\\\":\\\"" + unknown + "\\\"}\"");
    }

    private static HttpResponse<String> getBooking(String locator) throws Exception {
        return ProxyTestSupport.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + proxy.jsonApiPort + "/v1/trip/orders/getBooking"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"confirmationId\":\"" + locator + "\"}")));
    }

    /** Books a Russian domestic PNR of one passenger through the proxy's SOAP messages; returns its locator. */
    private static String book(String first, String last, String phone, String email) throws Exception {
        String token = "session-" + letters();
        String ns = "xmlns=\"http://webservices.sabre.com/sabreXML/2011/10\"";
        soap(token, "OTA_AirBookLLSRQ", "<OTA_AirBookRQ " + ns + "><OriginDestinationInformation><FlightSegment DepartureDateTime="
                + "\"2027-01-10T10:00\" FlightNumber=\"30\" NumberInParty=\"1\" ResBookDesigCode=\"Y\" Status=\"NN\"><DestinationLocation "
                + "LocationCode=\"LED\"/><MarketingAirline Code=\"SU\" FlightNumber=\"30\"/><OriginLocation LocationCode=\"SVO\"/>"
                + "</FlightSegment></OriginDestinationInformation></OTA_AirBookRQ>");
        soap(token, "TravelItineraryAddInfoRQ", "<TravelItineraryAddInfoRQ " + ns + "><CustomerInfo><ContactNumbers><ContactNumber "
                + "NameNumber=\"1.1\" Phone=\"" + phone + "\" PhoneUseType=\"H\"/></ContactNumbers><Email Address=\"" + email
                + "\" NameNumber=\"1.1\"/><PersonName NameNumber=\"1.1\" PassengerType=\"ADT\"><GivenName>" + first
                + "</GivenName><Surname>" + last + "</Surname></PersonName></CustomerInfo></TravelItineraryAddInfoRQ>");
        Matcher locator = Pattern.compile("ItineraryRef ID=\"([A-Z]{6})\"").matcher(soap(token, "EndTransactionLLSRQ",
                "<EndTransactionRQ " + ns + "><EndTransaction Ind=\"true\"/></EndTransactionRQ>"));
        assertThat(locator.find()).isTrue();
        return locator.group(1);
    }

    private static String soap(String token, String action, String body) throws Exception {
        return ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri("/")).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap-env:Header><eb:MessageHeader xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"><eb:Action>"
                        + action + "</eb:Action></eb:MessageHeader><wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/12/secext\">"
                        + "<wsse:BinarySecurityToken>" + token + "</wsse:BinarySecurityToken></wsse:Security></soap-env:Header>"
                        + "<soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>"))).body();
    }

    private static String letters() {
        StringBuilder result = new StringBuilder();
        ThreadLocalRandom.current().ints(6, 'A', 'Z' + 1).forEach(c -> result.append((char) c));
        return result.toString();
    }
}
