/*
 * Sends getBooking requests to the proxy's JSON API port and checks both sides of the exchange.
 * The client's answer must carry the real passenger data, while the stub behind the proxy sees
 * only the locator and tokens. The first two tests book a PNR through SoapClient so that the
 * lookup has personal data to restore. The third uses an unknown locator to show that a failed
 * lookup passes through unchanged. All tests share one proxy and read what the stub received
 * through ProxyTestSupport.
 */
package com.zendanix.dae.anonymizer.channel.strategy.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;
import com.zendanix.dae.anonymizer.channel.strategy.soap.SoapClient;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The Sabre JSON API getBooking through the SabreJsonApi route and its REST template. */
class RestTemplateTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void getBookingAnswersRealNamesAndContactsOfPnrBookedThroughSoap() throws Exception {
        SoapClient client = new SoapClient(proxy);
        // These are the real values the client booked with; the result of file on the first
        // passenger is used as the PNR locator.
        String first = client.first[0], last = client.first[1], email = client.email, phone = client.phone;
        String locator = client.file(client.first);

        HttpResponse<String> response = getBooking(locator);

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"givenName\" : \"" + first + "\"", "\"surname\" : \"" + last + "\"",
                "\"number\" : \"" + phone + "\"", "\"" + email + "\"");
        // The stub must have seen the locator but none of the four real values, so they left the
        // proxy only as tokens.
        assertThat(ProxyTestSupport.stubReceived()).contains(locator).doesNotContain(first, last, phone, email);
    }

    @Test
    void numbersBooleansAndNullsOfTheJsonKeepTheirValues() throws Exception {
        SoapClient client = new SoapClient(proxy);
        String locator = client.file(client.first);

        // The body mixes a large integer, a long decimal, a number array and a true/null array, so
        // the rewrite can be checked for keeping each JSON type and digit.
        HttpResponse<String> response = ProxyTestSupport.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + proxy.jsonApiPort + "/v1/trip/orders/getBooking")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"requestedAt\":1700000000000,\"confirmationId\":\"" + locator
                        + "\",\"fare\":1234.5678901,\"segments\":[1,2],\"flags\":[true,null]}")));

        assertThat(response.body()).contains("\"givenName\" : \"" + client.first[0] + "\"");
        // The stub's record holds the forwarded body as an escaped, pretty-printed JSON string,
        // hence the backslash-quotes and the spaces around colons and list items.
        assertThat(ProxyTestSupport.stubReceived()).contains("\\\"requestedAt\\\" : 1700000000000", "\\\"fare\\\" : 1234.5678901",
                "\\\"segments\\\" : [ 1, 2 ]", "\\\"flags\\\" : [ true, null ]");
    }

    @Test
    void failedLookupLeavesRequestAndAnswerUnmodified() throws Exception {
        String unknown = SoapClient.letters(6);

        HttpResponse<String> response = getBooking(unknown);

        assertThat(response.statusCode()).isEqualTo(404);
        // The error answer must match byte for byte, and the forwarded body keeps its compact
        // form, so neither side was rewritten.
        assertThat(response.body()).isEqualTo("{\"errors\": [{\"category\": \"NOT_FOUND\", \"type\": \"BOOKING_NOT_FOUND\", "
                + "\"description\": \"" + unknown + "\"}]}");
        assertThat(ProxyTestSupport.stubReceived()).contains("\"body\": \"{\\\"confirmationId\\\":\\\"" + unknown + "\\\"}\"");
    }

    /**
     * Posts a getBooking body holding only confirmationId to the shared proxy's JSON API port.
     */
    private static HttpResponse<String> getBooking(String locator) throws Exception {
        return ProxyTestSupport.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + proxy.jsonApiPort + "/v1/trip/orders/getBooking"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"confirmationId\":\"" + locator + "\"}")));
    }
}
