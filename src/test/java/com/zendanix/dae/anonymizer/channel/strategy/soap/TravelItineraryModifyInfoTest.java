/*
 * Tests TravelItineraryModifyInfoRQ on a PNR that a SoapClient has booked and retrieved. The first
 * test adds a frequent-flyer number and an infant, then checks the stored personal-data rows, the
 * frequent-flyer column, what the stub received, and that the host screen and reservation read
 * back in real data. The second test sends the infant twice, first to change it and then to delete
 * it. It then checks that each birth date the stub received keeps the yyyy-MM-dd form.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** TravelItineraryModifyInfoRQ through the proxy: a frequent-flyer number is stored, an infant leaves as tokens. */
class TravelItineraryModifyInfoTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void storesFrequentFlyerNumberAndInfantAndShowsThemInRealData() throws Exception {
        SoapClient session = new SoapClient(proxy).book();
        String[] infant = {"MISHA" + SoapClient.letters(4), "PETROV" + SoapClient.letters(4)};
        // Takes at most ten digits from the nanosecond clock so the number differs between runs.
        String number = String.valueOf(System.nanoTime() % 10_000_000_000L);
        // These two calls add remarks to the PNR before the modify message is sent.
        session.hostEntry("5PLEASE CALL BACK");
        session.soap("ModifyRemarkLLSRQ", "<ModifyRemarkRQ " + SoapClient.SABRE_NS + "><ModifyRemarkInfo><Remark Number=\"1\" "
                + "Type=\"Historical\"><Text>DO NOT CALL</Text></Remark></ModifyRemarkInfo></ModifyRemarkRQ>");

        // One message both adds the loyalty number and edits the infant on passenger 1.1; the
        // infant name goes as "SURNAME,GIVEN".
        assertThat(session.soap("TravelItineraryModifyInfoRQ", "<TravelItineraryModifyInfoRQ " + SoapClient.SABRE_NS + " Version=\"2.0.1\">"
                + "<CustomerInfo><CustLoyalty Action=\"ADD\" NameNumber=\"1.1\" MembershipID=\"" + number + "\" ProgramID=\"SU\"/>"
                + "<Infant Action=\"EDIT\" NameNumber=\"1.1\"><Name>" + infant[1] + "," + infant[0] + "</Name>"
                + "<DateOfBirth>2026-01-15</DateOfBirth></Infant></CustomerInfo></TravelItineraryModifyInfoRQ>")).contains("status=\"Complete\"");

        // Only rows with a sequential number are kept, keyed by field name, the first row winning
        // on a duplicate name.
        Map<String, String> infantRows = session.personalData().stream().filter(row -> row.get("sequential_number") != null)
                .collect(Collectors.toMap(row -> (String) row.get("field_name"), row -> (String) row.get("data"), (a, b) -> a));
        // The SSR text is surname, given name and the birth date 2026-01-15 written as "15JAN26".
        assertThat(infantRows).containsEntry("ssrInft", infant[1] + "/" + infant[0] + "/15JAN26")
                .containsEntry("lastname", infant[1]).containsEntry("firstname", infant[0]);
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList("select a.frequent_flyer_number from passenger_additional_info a "
                + "join pnr_info p on p.id = a.pnr_id where p.pnr = ?", String.class, session.locator)).containsExactly(number);
        // The stub must get the surname token and given-name token in place of the names, and
        // neither the names nor the birth date in clear.
        assertThat(ProxyTestSupport.stubReceived()).contains("<Name>" + session.tokenOf(infant[1]) + "," + session.tokenOf(infant[0]) + "</Name>")
                .doesNotContain(infant[0], infant[1], "2026-01-15");

        // The *A screen lists the number against name 1.1 with the passenger's real surname and
        // given name.
        assertThat(session.hostEntry("*A")).contains("FREQUENT TRAVELER\n  1.SU " + number + "  1.1 " + session.first[1] + "/" + session.first[0]);
        // The reservation must show the infant names in clear and no "/null" where a value is
        // missing.
        assertThat(session.getReservation()).contains("<stl19:FreeText>SVOLED0030Y", "/" + infant[1] + "/" + infant[0] + "/",
                "<stl19:FullText>INFT SU HK1 SVOLED0030Y").doesNotContain("/null");
    }

    /** A birth date given without a time leaves as a token date in the same form, on a change and on a delete of the infant. */
    @Test
    void infantBirthDateLeavesInTheFormOfTheRequest() throws Exception {
        SoapClient session = new SoapClient(proxy).book();
        String[] infant = {"MISHA" + SoapClient.letters(4), "PETROV" + SoapClient.letters(4)};
        // The surname token is read after the first message, the EDIT, and kept for the DELETE as
        // well.
        String token = null;
        for (String action : new String[] {"EDIT", "DELETE"}) {
            assertThat(session.soap("TravelItineraryModifyInfoRQ", "<TravelItineraryModifyInfoRQ " + SoapClient.SABRE_NS
                    + " Version=\"2.0.1\"><CustomerInfo><Infant Action=\"" + action + "\" NameNumber=\"1.1\"><Name>" + infant[1] + ","
                    + infant[0] + "</Name><DateOfBirth>2026-01-15</DateOfBirth></Infant></CustomerInfo></TravelItineraryModifyInfoRQ>"))
                    .contains("status=\"Complete\"");
            token = token == null ? session.tokenOf(infant[1]) : token;
        }

        // Matches the infant's Name element with the surname token, a comma, a capital-letter
        // given-name token and the opening DateOfBirth tag.
        String sent = "<Name>" + token + ",[A-Z]+</Name><DateOfBirth>";
        // At least one sent birth date must be yyyy-MM-dd followed by "<", and the negative
        // lookahead forbids any occurrence where the date has another form.
        assertThat(ProxyTestSupport.stubReceived()).containsPattern(sent + "\\d{4}-\\d{2}-\\d{2}<")
                .doesNotContainPattern(sent + "(?!\\d{4}-\\d{2}-\\d{2}<)");
    }
}
