/*
 * Tests two steps of ticketing response handling. StoreTicketNumbersInPds reads a ticket range
 * from answer text and writes ticket numbers into the booking found by security token. A Mockito
 * mock of PersonalDataRetriever2 stands in for storage, and an ArgumentCaptor catches what is
 * written. TicketingDocumentServicesRSPreprocessor moves a ticketing document element that sits
 * after the closed body back inside it.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

/** Ticket numbers read from Sabre's ticketing answer, and the ticketing document answer that Sabre sends outside the body. */
class TicketingRulesTest {

    /**
     * Each row holds answer text, completion status and the expected ticket numbers joined by
     * spaces. An empty third column arrives as null, which means nothing may be stored. In the
     * first row, 21, 4403 and the range 8817-8818 become 5552144038817 and 5552144038818, so the
     * expected numbers carry a 555 prefix that the text lacks. The second row expects the status
     * check to ignore case.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "OK ETR 1 / 21 4403 8817-8818 2 | Complete | 5552144038817 5552144038818",
            "OK ETR 12 / 21 4403 8817 1     | complete | 5552144038817",
            "OK ETR 1 / 21 4403 8817-8818 2 | Incomplete |",
            "NO PNR OR NOTHING TO TICKET    | Complete |"})
    void ticketRangeIsStoredAgainstPassengersInNameOrderOnlyWhenSabreCompleted(String text, String status, String expected) {
        // Passenger 02.01 is listed before 01.01, so the test passes only if tickets follow name
        // number rather than list position: 8817 goes to 01.01 and 8818 to 02.01.
        PersonalDataRetriever2 pdr = mock(PersonalDataRetriever2.class);
        when(pdr.getDataBySecurityToken("session")).thenReturn(Optional.of(new PnrPersonalDataNew("ABCDEF",
                List.of(Segment.builder().segmentIdentifier("ALL").build()), List.of(Passenger.builder().passengerNameNumber("02.01").build(),
                Passenger.builder().passengerNameNumber("01.01").build()), List.of(), List.of())));
        // The lookup finds the booking only because this security token matches the one stubbed on
        // the mock; any other token gets an empty Optional.
        Variables variables = new Variables(Map.of("securityToken", "session", "completionStatus", status));

        new StoreTicketNumbersInPds(pdr).execute(text, variables, null);

        ArgumentCaptor<PnrPersonalDataNew> stored = ArgumentCaptor.forClass(PnrPersonalDataNew.class);
        if (expected == null) {
            verify(pdr, never()).putData(any(PnrPersonalDataNew.class));
            return;
        }
        verify(pdr).putData(stored.capture());
        // Sorting by name number makes the check independent of the order in which the additional
        // passenger records were built.
        assertThat(stored.getValue().getPassengersAdditional().stream().sorted((a, b) -> a.getPassengerNameNumber()
                .compareTo(b.getPassengerNameNumber())).map(PassengerAdditional::getTicketNumber).collect(Collectors.joining(" ")))
                .isEqualTo(expected);
    }

    @Test
    void ticketingDocumentAnswerAfterTheBodyIsMovedIntoIt() {
        String answer = "<TT:GetTicketingDocumentRS><TT:Details/></TT:GetTicketingDocumentRS>";
        String body = "<soap-env:Envelope><soap-env:Body> </soap-env:Body>\n";
        TicketingDocumentServicesRSPreprocessor preprocessor = new TicketingDocumentServicesRSPreprocessor();

        // The single space in the body is replaced by the answer wrapped in newlines, and the
        // newline after the closing body tag is kept.
        assertThat(preprocessor.response(body + answer + "</soap-env:Envelope>", new Variables()))
                .isEqualTo("<soap-env:Envelope><soap-env:Body>\n" + answer + "\n</soap-env:Body>\n</soap-env:Envelope>");
        String wellFormed = "<soap-env:Envelope><soap-env:Body>" + answer + "</soap-env:Body></soap-env:Envelope>";
        // When the answer already lies inside the body, the very same String instance must come
        // back.
        assertThat(preprocessor.response(wellFormed, new Variables())).isSameAs(wellFormed);
    }
}
