/*
 * Unit tests of three template actions run directly on a Variables object without the proxy. They
 * cover FrequentFlyerNumberMapper, LookupAction and PassportDataMapper. Two tests start from
 * pnrOfPetrov, a PNR with one passenger and token rows for the surname and given name, set the
 * current passenger through "paxId", and then read back what the action stored in that PNR.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Rules beside the templates: a frequent-flyer number added, a last-name lookup by flight, a passport's dates read in. */
class PassengerDataRulesTest {

    @Test
    void addedFrequentFlyerNumberIsKeptForThePassenger() {
        Variables variables = pnrOfPetrov();
        // The ADD action is what the mapper is expected to act on here.
        variables.put("frequentFlyerAction", "ADD");

        // The shared context is null, which this mapper call must accept.
        new FrequentFlyerNumberMapper("useValue=true").execute("1234567890", variables, null);

        // The number must be stored in the original PNR data's additional passenger records.
        assertThat(variables.getPnr().orElseThrow().getOriginalPnrPersonalData().getPassengersAdditional())
                .extracting(PassengerAdditional::getFrequentFlierNumber).containsExactly("1234567890");
    }

    /** No first name given: the first-name match mode adds nothing; no PNR found on the flight: the lookup proceeds. */
    @ParameterizedTest
    @ValueSource(strings = {"", "EXACT", "START"})
    void lastNameLookupByFlightWithoutFirstNameProceedsWhenNothingIsFound(String firstNameMode) {
        // Left unstubbed, the mock returns Mockito's default for every call, so no PNR is found.
        PersonalDataRetriever2 pdr = mock(PersonalDataRetriever2.class);
        Variables variables = new Variables(Map.of("flightNumber", "30", "departureDate", "2027-01-10",
                "matchModeForFirstName", firstNameMode));

        // proceedIfEmpty=true makes the action return the input unchanged when nothing is found.
        assertThat(new LookupAction(new String[] {"lookup", "lastName", "proceedIfEmpty=true"}, pdr, null, new Lookups())
                .execute("PETROV", variables, null)).isEqualTo("PETROV");
        // Whatever the match mode, no first name is passed; the departure date string is parsed to
        // a LocalDate.
        verify(pdr).getByFlightNumberAndFlightDateAndLastAndFirstName("PETROV", null, "30", LocalDate.of(2027, 1, 10), null, null);
        // Nothing found means no PNR is put into the variables.
        assertThat(variables.getPnr()).isEmpty();
    }

    @Test
    void passportDatesAreReadInTheConfiguredDateFormat() {
        Variables variables = pnrOfPetrov();
        variables.put("code", "DOCS");
        variables.put("operation", "C");
        // The text anonymizer's supplier always yields "QWERTYUIOP", so any token it makes here is
        // that value.
        SharedContextReference scr = new SharedContextReference(ProcessingContext.builder()
                .textAnonymizer(new TextAnonymizer(() -> "QWERTYUIOP")).build());

        // With ddMMMyy, "17MAY80" and "01JAN31" are expected to read as 1980-05-17 and 2031-01-01.
        new PassportDataMapper("type=request", "dateFormat=ddMMMyy").execute("/P/RU/4509123456/RU/17MAY80/M/01JAN31/PETROV/IVAN",
                variables, scr);

        PnrData pnrData = variables.getPnr().orElseThrow();
        assertThat(pnrData.getValueByPaxId("01.01", "documentDateOfBirth")).isEqualTo("1980-05-17");
        assertThat(pnrData.getValueByPaxId("01.01", "documentExpirationDate")).isEqualTo("2031-01-01");
    }

    /** PNR ABCDEF of PETROV/IVAN (01.01), the variables' passenger. */
    private static Variables pnrOfPetrov() {
        // Copied into an ArrayList, so the row list can change, unlike one made by List.of alone.
        List<AnonymizedData> rows = new ArrayList<>(List.of(
                AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").fieldName("lastname").data("PETROV")
                        .dataAnonymized("QWERTYUIOP").build(),
                AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").fieldName("firstname").data("IVAN")
                        .dataAnonymized("ASDFGHJKLZ").build()));
        Variables variables = new Variables();
        // One segment "ALL", one passenger 01.01 and no additional records.
        variables.putPnrData("ABCDEF", new PnrData(new PnrPersonalDataNew("ABCDEF", List.of(Segment.builder().segmentIdentifier("ALL")
                .build()), List.of(Passenger.builder().passengerNameNumber("01.01").build()), List.of(), rows)));
        variables.put("paxId", "01.01");
        return variables;
    }
}
