/*
 * Tickets a PNR booked by one shared SoapClient and then reads the tickets through the
 * reservation, the ticket display and the ticketing-document messages. The setup stores the ticket
 * numbers read from passenger_additional_info in passenger order in static fields. The tests only
 * read that state, so they can run in any order after the setup.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** AirTicketLLSRQ tickets a booked PNR; its tickets are displayed by VCR_DisplayLLSRQ and TKT_AsrServicesRQ. */
class TicketingTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();
    private static SoapClient client;
    private static List<String> tickets;

    @BeforeAll
    static void ticketBookedPnr() throws Exception {
        client = new SoapClient(proxy).book();
        // Pays in cash; the answer must contain "OK ETR" before any ticket number is read.
        assertThat(client.soap("AirTicketLLSRQ", "<AirTicketRQ " + SoapClient.SABRE_NS + " Version=\"2.12.0\"><OptionalQualifiers>"
                + "<FOP_Qualifiers><BasicFOP Type=\"CA\"/></FOP_Qualifiers></OptionalQualifiers></AirTicketRQ>")).contains("OK ETR");
        // Ordered by passenger name number, so index 0 is the first passenger's ticket and index 1
        // the second's.
        tickets = proxy.context.getBean(JdbcTemplate.class).queryForList("select a.ticket_number from passenger_additional_info a "
                + "join pnr_info p on p.id = a.pnr_id join passenger_info i on i.id = a.passenger_id where p.pnr = ? "
                + "order by i.passenger_name_number", String.class, client.locator);
    }

    @Test
    void ticketNumbersSabreAnswersAreStoredAgainstThePassengers() throws Exception {
        // Two passengers give two tickets, each "555" followed by ten digits, thirteen digits in
        // all.
        assertThat(tickets).hasSize(2).allMatch(ticket -> ticket.matches("555\\d{10}"));
        // The ticket lines show the first five letters of the surname and the first letter of the
        // given name: "PETROV..." with "IVAN..." reads "PETRO/I", and "PETROVA..." with "ANNA..."
        // reads "PETRO/A".
        assertThat(client.getReservation()).contains(
                "TE " + tickets.get(0) + " PETRO/I SU", "TE " + tickets.get(1) + " PETRO/A SU", "<stl19:PassengerName>PETRO/A<");
    }

    @Test
    void vcrDisplayShowsTheTicketHoldersNameAndEndorsementReal() throws Exception {
        String vcr = client.soap("VCR_DisplayLLSRQ", "<VCR_DisplayRQ " + SoapClient.SABRE_NS + " Version=\"2.2.0\"><SearchOptions>"
                + "<Ticketing eTicketNumber=\"" + tickets.get(0) + "\"/></SearchOptions></VCR_DisplayRQ>");

        // The endorsement holds "P" and the first six letters of the given name, that is "IVAN"
        // plus the first two random letters.
        assertThat(vcr).contains(">" + client.first[1] + "/" + client.first[0] + "</PersonName>",
                "<Text>P" + client.first[0].substring(0, 6) + " NONREF/NONEND</Text>");
        // The stub must have received none of these real names, so the display was mapped back
        // from tokens.
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(client.first[0], client.first[1], client.second[1]);
    }

    @Test
    void ticketingDocumentShowsTheTravelerReal() throws Exception {
        String document = client.soap("TKT_AsrServicesRQ", "<GetTicketingDocumentRQ xmlns=\"http://www.sabre.com/ns/Ticketing/DC\" "
                + "Version=\"3.26.0\"><SearchParameters resultType=\"S\"><DocumentNumber>" + tickets.get(1)
                + "</DocumentNumber></SearchParameters></GetTicketingDocumentRQ>");

        // The ticket for the second passenger must carry that passenger's real given name and
        // surname.
        assertThat(document).contains("<TT:FirstName>" + client.second[0] + "</TT:FirstName><TT:LastName>" + client.second[1] + "<");
    }
}
