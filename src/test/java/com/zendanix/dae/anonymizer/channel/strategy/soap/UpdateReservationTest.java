/*
 * Adds, changes and deletes a passport DOCS entry on a PNR that a SoapClient has booked and
 * retrieved, using stateful UpdateReservationRQ messages built by docs. After each step it checks
 * what the stub received, the document rows that pdsRows returns, and the reservation read back in
 * real data. The steps must run in order because the change and the delete act on the entry that
 * the earlier step left.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** UpdateReservationRQ adds, changes and deletes a passport DOCS of a booked PNR; GetReservationRQ reads it back. */
class UpdateReservationTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void passportLeavesAsTokensIsKeptInPdsAndReadBackReal() throws Exception {
        SoapClient client = new SoapClient(proxy).book();
        // A ten-digit passport number between 1000000000 and 9999999998.
        String number = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
        // The free text follows the order type, country, number, nationality, birth date, gender,
        // expiry, surname and given name.
        String docs = "P/RU/" + number + "/RU/17MAY1980/M/01JAN2031/" + client.first[1] + "/" + client.first[0];

        assertThat(client.soap("UpdateReservationRQ", docs("C", docs))).contains("status=\"Success\"");
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(number, client.first[0], client.first[1]);
        // The dates are stored in ISO form, so 17MAY1980 becomes 1980-05-17 and 01JAN2031 becomes
        // 2031-01-01; no stored token may equal the real number.
        assertThat(client.pdsRows("document")).containsKeys("documentnumber=" + number, "documentdateofbirth=1980-05-17",
                "documentexpirationdate=2031-01-01", "documentsurname=" + client.first[1]).doesNotContainValue(number);
        // The real number and dates must come back both in their own elements and in the DOCS free
        // text.
        assertThat(client.getReservation()).contains("<stl19:DocumentNumber>" + number + "<", "<stl19:DateOfBirth>1980-05-17<",
                "<stl19:FreeText>" + docs + "<", "<or114:FreeText>/" + docs + "<");

        // Drops the first digit and appends 7, still ten digits: 4509123456 becomes 5091234567.
        String changed = docs.replace(number, number.substring(1) + "7");
        client.soap("UpdateReservationRQ", docs("U", changed));
        assertThat(client.pdsRows("document")).containsKey("documentnumber=" + number.substring(1) + "7");
        assertThat(client.getReservation()).contains("<stl19:FreeText>" + changed + "<").doesNotContain(number);

        // The delete names the changed text, the one now on the PNR.
        assertThat(client.soap("UpdateReservationRQ", docs("D", changed))).contains("status=\"Success\"");
        // After the delete, no document row may remain for the PNR.
        assertThat(client.pdsRows("document")).isEmpty();
        assertThat(client.getReservation()).doesNotContain("DOCSEntry", number.substring(1) + "7");
    }

    /** Stateful, on the PNR that the session retrieved last. */
    private static String docs(String operation, String freeText) {
        // Splitting on "/" puts the surname at index 7 and the given name at index 8; for
        // "P/RU/4509123456/RU/17MAY1980/M/01JAN2031/PETROV/IVAN" these are PETROV and IVAN.
        String[] name = freeText.split("/");
        return "<UpdateReservationRQ " + SoapClient.PNR_NS + " Version=\"1.19.0\"><RequestType commitTransaction=\"true\">Stateful"
                + "</RequestType><ReservationUpdateList><ReservationUpdateItem><ServiceRequestUpdate op=\"" + operation + "\">"
                + "<ServiceRequest actionCode=\"HK\" airlineCode=\"SU\" code=\"DOCS\" serviceCount=\"1\" serviceType=\"SSR\">"
                + "<NameAssociationList><NameAssociationTag><LastName>" + name[7] + "</LastName><FirstName>" + name[8]
                + "</FirstName><NameRefNumber>1.1</NameRefNumber></NameAssociationTag></NameAssociationList><FreeText>/" + freeText
                + "</FreeText></ServiceRequest></ServiceRequestUpdate></ReservationUpdateItem></ReservationUpdateList></UpdateReservationRQ>";
    }
}
