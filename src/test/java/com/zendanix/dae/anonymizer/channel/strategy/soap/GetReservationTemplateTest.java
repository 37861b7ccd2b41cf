/*
 * Stores real values and their tokens for one passenger in the PDS, then runs a GetReservation
 * request and its answer directly through the template strategy, with no network call. The request
 * pass runs first on a shared context, which the answer pass then reuses. Every token in names,
 * DOCS lines, the CTCE request, the remark and the ticket lines must be swapped for the stored
 * real value. The rows are keyed by segment ALL, passenger 01.01 and sequential number.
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
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The GetReservationRQ template's answer side on the lists that the booking messages do not add yet: passport DOCS
 * (in the passenger and in an open reservation element), SSR CTCE, remarks and ticket lines (names cut as Sabre cuts them), against PDS rows.
 */
class GetReservationTemplateTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void turnsDocsSsrRemarkAndTicketTokensBackIntoRealData() {
        // A random eight-character locator keeps this PNR apart from data that other tests put
        // into the shared PDS.
        String locator = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        // Digits become Q, so the tokens contain only letters, as names do. For example, locator
        // A1B2C3D4 gives LAQBQCQDQ. The L and F prefixes keep the surname and forename tokens
        // apart.
        String last = "L" + locator.replaceAll("\\d", "Q");
        String first = "F" + locator.replaceAll("\\d", "Q");
        // Name rows have no sequential number, while the CTCE and remark rows carry 1. Each token
        // embeds last, so each is unique to this test.
        List<AnonymizedData> rows = new ArrayList<>(List.of(
                row("lastname", "PETROV", last, null), row("firstname", "IVAN", first, null),
                row("ssrctce", "IVAN//MAIL.RU", "E" + last + "//ANONYMIZED.INVALID", 1),
                row("remark5h", "DO NOT CALL AFTER 22", "R" + last, 1)));
        // Every document field gets its own token. Country, date and gender tokens are other
        // values of the same format, and the number and names reuse the passenger tokens.
        for (String[] field : new String[][]{{"documentnumber", "4509123456", "D" + last}, {"documentcountryofissue", "RU", "DE"},
                {"documentnationalitycountry", "RU", "FR"}, {"documentdateofbirth", "1980-05-17", "1979-11-02"},
                {"documentgender", "M", "F"}, {"documentexpirationdate", "2031-01-01", "2033-06-30"},
                {"documentsurname", "PETROV", last}, {"documentforename", "IVAN", first}}) {
            // toBuilder adds owner passenger name number 01.01 to the document rows only.
            rows.add(row(field[0], field[1], field[2], 1).toBuilder().ownerPassengerNameNumber("01.01").build());
        }
        // Filed under the locator with one segment ALL, one passenger 01.01 and no additional
        // passenger data.
        proxy.context.getBean(PersonalDataRetriever2.class).putData(new PnrPersonalDataNew(locator,
                List.of(Segment.builder().segmentIdentifier("ALL").build()),
                List.of(Passenger.builder().passengerNameNumber("01.01").build()), List.of(), rows));
        TemplateFactory templates = proxy.context.getBean(TemplateFactory.class);
        // Fresh variables and attributes isolate this exchange; the same reference goes to both
        // apply calls.
        SharedContextReference context = new SharedContextReference(ProcessingContext.builder()
                .templateVariables(new Variables()).attributes(new HashMap<>()).build());
        TemplateStrategy strategy = proxy.context.getBean(TemplateStrategy.class);

        // The request pass's output is discarded; only its effect on the shared context carries
        // over to the answer pass.
        strategy.apply(context, envelope("<GetReservationRQ><Locator>" + locator + "</Locator></GetReservationRQ>"),
                templates.getRequestTemplate("GetReservationRQ"));
        // The token DOCS text in the answer's order: type, issuing country, number, nationality,
        // birth date, gender, expiry, surname, forename. Dates are written as ddMMMyyyy. It
        // appears once in the passenger and once, after a slash, in the open reservation element.
        String docs = "P/DE/D" + last + "/FR/02NOV1979/F/30JUN2033/" + last + "/" + first;
        // The ticket line and passenger name hold the surname token cut to five characters plus
        // the initial F, so the cut form must be matched back to the stored name.
        String answer = strategy.apply(context, envelope("<GetReservationRS><Reservation><PassengerReservation><Passengers>"
                + "<Passenger nameId=\"01.01\"><LastName>" + last + "</LastName><FirstName>" + first + "</FirstName>"
                + "<SpecialRequests><GenericSpecialRequest msgType=\"S\"><Code>CTCE</Code><FreeText>/E" + last
                + "//ANONYMIZED.INVALID</FreeText></GenericSpecialRequest><APISRequest><DOCSEntry><DocumentNumber>D" + last
                + "</DocumentNumber><DateOfBirth>1979-11-02</DateOfBirth><Surname>" + last + "</Surname><FreeText>" + docs
                + "</FreeText></DOCSEntry></APISRequest></SpecialRequests></Passenger></Passengers><TicketingInfo><TicketDetails>"
                + "<OriginalTicketDetails>TE 5552100000001 " + last.substring(0, 5) + "/F SU 1/10JAN</OriginalTicketDetails>"
                + "<PassengerName>" + last.substring(0, 5) + "/F</PassengerName></TicketDetails></TicketingInfo></PassengerReservation>"
                + "<Remarks><Remark><RemarkLines><RemarkLine><Text>R" + last + "</Text></RemarkLine></RemarkLines></Remark></Remarks>"
                + "<OpenReservationElements><OpenReservationElement><ServiceRequest code=\"DOCS\" serviceType=\"SSR\"><FreeText>/" + docs
                + "</FreeText></ServiceRequest><NameAssociation><LastName>" + last + "</LastName><FirstName>" + first
                + "</FirstName></NameAssociation></OpenReservationElement></OpenReservationElements></Reservation></GetReservationRS>"),
                templates.getResponseTemplate("GetReservationRQ")).toString(StandardCharsets.UTF_8);

        // The same DOCS fields in real values; the stored birth date 1980-05-17 is expected as
        // 17MAY1980.
        String realDocs = "P/RU/4509123456/RU/17MAY1980/M/01JAN2031/PETROV/IVAN";
        // The cut ticket name must become the real surname's first five letters with the real
        // initial. doesNotContain then checks that no full name token is left anywhere.
        assertThat(answer).contains("<LastName>PETROV</LastName><FirstName>IVAN</FirstName>", "<FreeText>/IVAN//MAIL.RU</FreeText>",
                "<DocumentNumber>4509123456</DocumentNumber><DateOfBirth>1980-05-17</DateOfBirth><Surname>PETROV</Surname>",
                "<FreeText>" + realDocs + "</FreeText>", "<FreeText>/" + realDocs + "</FreeText>",
                "TE 5552100000001 PETRO/I SU 1/10JAN", "<PassengerName>PETRO/I</PassengerName>", "<Text>DO NOT CALL AFTER 22</Text>")
                .doesNotContain(last, first);
    }

    /**
     * Builds a PDS row for passenger 01.01 on segment ALL; the sequential number may be null.
     */
    private static AnonymizedData row(String field, String data, String token, Integer sequentialNumber) {
        return AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").sequentialNumber(sequentialNumber)
                .fieldName(field).data(data).dataAnonymized(token).build();
    }

    /**
     * Wraps a body in a minimal SOAP 1.1 envelope, the shape passed to the template strategy here.
     */
    private static String envelope(String body) {
        return "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Body>" + body
                + "</soap-env:Body></soap-env:Envelope>";
    }
}
