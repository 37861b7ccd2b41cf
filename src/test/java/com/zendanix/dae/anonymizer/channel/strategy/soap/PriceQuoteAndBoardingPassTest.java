/*
 * Tickets one booked PNR once for the class. Two tests then read it back through
 * TravelItineraryReadRQ and reprint a boarding pass via the proxy, expecting real names in the
 * answers and none in the stub traffic. Two more tests skip the network. They store in the PDS a
 * passenger whose name is kept as tokens together with a frequent-flyer number. They then run a
 * boarding pass answer through the response template, checking that the passenger is found by that
 * number when the answer lacks either the PNR or the name.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.template.TemplateFactory;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TravelItineraryReadRQ (price quote and ticket lines) and ACS_ReprintBPRQ (boarding pass bar code) on a ticketed PNR. */
class PriceQuoteAndBoardingPassTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();
    private static SoapClient client;

    @BeforeAll
    static void ticketBookedPnr() throws Exception {
        client = new SoapClient(proxy).book();
        // Ticketing runs before the reads, so the itinerary read already finds the ticket lines
        // its test checks.
        client.soap("AirTicketLLSRQ", "<AirTicketRQ " + SoapClient.SABRE_NS + " Version=\"2.12.0\"/>");
    }

    @Test
    void travelItineraryShowsPriceQuoteNamesAndTicketLinesReal() throws Exception {
        String read = client.soap("TravelItineraryReadRQ", "<TravelItineraryReadRQ " + SoapClient.SABRE_NS + " Version=\"3.10.0\">"
                + "<MessagingDetails><SubjectAreas><SubjectArea>FULL</SubjectArea></SubjectAreas></MessagingDetails><UniqueID ID=\""
                + client.locator + "\"/></TravelItineraryReadRQ>");

        // The price quote shows the second passenger's given name and surname, and PassengerData
        // 01.01 shows the first passenger's surname. The -AT ticket lines show surnames cut to
        // five letters with an initial.
        assertThat(read).contains("<GivenName>" + client.second[0] + "</GivenName><Surname>" + client.second[1] + "</Surname>",
                "<PassengerData NameNumber=\"01.01\">" + client.first[1] + "</PassengerData>", "-AT PETRO/I SU 1/", "-AT PETRO/A SU 2/");
    }

    @Test
    void boardingPassBarCodeShowsTheNameReal() throws Exception {
        // LocalDate.now() prints as yyyy-MM-dd, the form used in DepartureDate.
        String pass = client.soap("ACS_ReprintBPRQ", "<ACS_ReprintBPRQ><FlightInfo><Airline>SU</Airline><Flight>30</Flight><DepartureDate>"
                + LocalDate.now() + "</DepartureDate><Origin>SVO</Origin></FlightInfo><PassengerInfo><PNRLocator>" + client.locator
                + "</PNRLocator><LastName>" + client.second[1] + "</LastName></PassengerInfo></ACS_ReprintBPRQ>");

        // The bar code repeats surname/forename inside its CDATA, so it must be restored as well
        // as the XML name elements.
        assertThat(pass).contains("<LastName>" + client.second[1] + "</LastName><FirstName>" + client.second[0] + "</FirstName>",
                "<![CDATA[M1" + client.second[1] + "/" + client.second[0] + " E" + client.locator + " SVOLEDSU 0030");
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(client.first[0], client.first[1], client.second[0], client.second[1]);
    }

    /** A boarding pass that names no PNR finds its passenger by the frequent-flyer number the PDS holds. */
    @Test
    void boardingPassWithoutPnrFindsThePassengerByFrequentFlyerNumber() {
        // Random ten-letter surname and forename tokens, unique to this test.
        String[] tokens = {SoapClient.letters(10), SoapClient.letters(10)};
        // nanoTime makes the frequent-flyer number unique, so the lookup cannot reach a passenger
        // stored by another test.
        String number = "SU" + System.nanoTime();

        // The passenger info holds the name tokens and the number but no PNRLocator, so only the
        // frequent-flyer number leads to the stored rows.
        String answer = boardingPass("F" + SoapClient.letters(7), tokens, number, "<LastName>" + tokens[0] + "</LastName><FirstName>"
                + tokens[1] + "</FirstName><FrequentFlyerNumber>" + number + "</FrequentFlyerNumber>");

        // Both the elements and the bar code must come back with the real name, even though the
        // answer names no PNR.
        assertThat(answer).contains("<LastName>SIDOROV</LastName><FirstName>OLEG</FirstName>", "<![CDATA[M1SIDOROV/OLEG E]]>");
    }

    /** A boarding pass that names its PNR but no passenger finds the passenger by the frequent-flyer number instead. */
    @Test
    void boardingPassWithPnrButNoNameFindsThePassengerByFrequentFlyerNumber() {
        // Six-character locator, F plus five random letters.
        String locator = "F" + SoapClient.letters(5);
        String[] tokens = {SoapClient.letters(10), SoapClient.letters(10)};
        String number = "SU" + System.nanoTime();

        // This answer names its PNR but carries no LastName or FirstName, and only the bar code
        // still holds the tokens.
        String answer = boardingPass(locator, tokens, number,
                "<PNRLocator>" + locator + "</PNRLocator><FrequentFlyerNumber>" + number + "</FrequentFlyerNumber>");

        // Only the bar code is checked, since this answer has no name elements to restore.
        assertThat(answer).contains("<![CDATA[M1SIDOROV/OLEG E]]>");
    }

    /** Sabre's boarding pass answer of SIDOROV/OLEG (kept in the PDS as tokens, with a frequent-flyer number) through its template. */
    private static String boardingPass(String locator, String[] tokens, String number, String passengerInfo) {
        // The frequent-flyer number sits in the additional passenger data for 01.01 on segment
        // ALL, next to the two name rows filed under the given locator.
        proxy.context.getBean(PersonalDataRetriever2.class).putData(new PnrPersonalDataNew(locator,
                List.of(Segment.builder().segmentIdentifier("ALL").build()), List.of(Passenger.builder().passengerNameNumber("01.01").build()),
                List.of(PassengerAdditional.builder().passengerNameNumber("01.01").segmentIdentifier("ALL").frequentFlierNumber(number).build()),
                List.of(row("lastname", "SIDOROV", tokens[0]), row("firstname", "OLEG", tokens[1]))));
        SharedContextReference context = new SharedContextReference(ProcessingContext.builder().templateVariables(new Variables())
                .attributes(new HashMap<>()).build());

        // Only the response template runs, with no request pass before it, so whatever leads to
        // the PDS data must come from the answer itself.
        return proxy.context.getBean(TemplateStrategy.class).apply(context, "<soap-env:Envelope xmlns:soap-env=\"http://"
                + "schemas.xmlsoap.org/soap/envelope/\"><soap-env:Body><ACS_ReprintBPRS><BoardingPassDataList><BoardingPassData><PassengerInfo>"
                + passengerInfo + "</PassengerInfo><BarCode><![CDATA[M1" + tokens[0] + "/" + tokens[1] + " E]]></BarCode>"
                + "</BoardingPassData></BoardingPassDataList></ACS_ReprintBPRS></soap-env:Body></soap-env:Envelope>",
                proxy.context.getBean(TemplateFactory.class).getResponseTemplate("ACS_ReprintBPRQ")).toString(StandardCharsets.UTF_8);
    }

    /**
     * Builds a name row for passenger 01.01 on segment ALL, without a sequential number.
     */
    private static AnonymizedData row(String field, String data, String token) {
        return AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").fieldName(field).data(data)
                .dataAnonymized(token).build();
    }
}
