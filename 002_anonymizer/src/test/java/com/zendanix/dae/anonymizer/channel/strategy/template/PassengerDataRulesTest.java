package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Rules beside the templates: a last-name lookup by flight. */
class PassengerDataRulesTest {

    /** No first name given: the first-name match mode adds nothing; no PNR found on the flight: the lookup proceeds. */
    @ParameterizedTest
    @ValueSource(strings = {"", "EXACT", "START"})
    void lastNameLookupByFlightWithoutFirstNameProceedsWhenNothingIsFound(String firstNameMode) {
        PersonalDataRetriever2 pdr = mock(PersonalDataRetriever2.class);
        Variables variables = new Variables(Map.of("flightNumber", "30", "departureDate", "2027-01-10",
                "matchModeForFirstName", firstNameMode));

        assertThat(new LookupAction(new String[] {"lookup", "lastName", "proceedIfEmpty=true"}, pdr, null, new Lookups())
                .execute("PETROV", variables, null)).isEqualTo("PETROV");
        verify(pdr).getByFlightNumberAndFlightDateAndLastAndFirstName("PETROV", null, "30", LocalDate.of(2027, 1, 10), null, null);
        assertThat(variables.getPnr()).isEmpty();
    }
}
