package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TravelItineraryReadRQ (price quote and ticket lines) and ACS_ReprintBPRQ (boarding pass bar code) on a ticketed PNR. */
class PriceQuoteAndBoardingPassTest {

    private static ProxyTestSupport.Proxy proxy;
    private static SoapClient client;

    @BeforeAll
    static void ticketBookedPnr() throws Exception {
        proxy = ProxyTestSupport.startProxy();
        client = new SoapClient(proxy).book();
        client.soap("AirTicketLLSRQ", "<AirTicketRQ " + SoapClient.SABRE_NS + " Version=\"2.12.0\"/>");
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    @Test
    void travelItineraryShowsPriceQuoteNamesAndTicketLinesReal() throws Exception {
        String read = client.soap("TravelItineraryReadRQ", "<TravelItineraryReadRQ " + SoapClient.SABRE_NS + " Version=\"3.10.0\">"
                + "<MessagingDetails><SubjectAreas><SubjectArea>FULL</SubjectArea></SubjectAreas></MessagingDetails><UniqueID ID=\""
                + client.locator + "\"/></TravelItineraryReadRQ>");

        assertThat(read).contains("<GivenName>" + client.second[0] + "</GivenName><Surname>" + client.second[1] + "</Surname>",
                "<PassengerData NameNumber=\"01.01\">" + client.first[1] + "</PassengerData>", "-AT PETRO/I SU 1/", "-AT PETRO/A SU 2/");
    }

    @Test
    void boardingPassBarCodeShowsTheNameReal() throws Exception {
        String pass = client.soap("ACS_ReprintBPRQ", "<ACS_ReprintBPRQ><FlightInfo><Airline>SU</Airline><Flight>30</Flight>"
                + "<DepartureDate>2027-01-10</DepartureDate><Origin>SVO</Origin></FlightInfo><PassengerInfo><PNRLocator>" + client.locator
                + "</PNRLocator><LastName>" + client.second[1] + "</LastName></PassengerInfo></ACS_ReprintBPRQ>");

        assertThat(pass).contains("<LastName>" + client.second[1] + "</LastName><FirstName>" + client.second[0] + "</FirstName>",
                "<![CDATA[M1" + client.second[1] + "/" + client.second[0] + " E" + client.locator + " SVOLEDSU 0030");
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(client.first[0], client.first[1], client.second[0], client.second[1]);
    }
}
