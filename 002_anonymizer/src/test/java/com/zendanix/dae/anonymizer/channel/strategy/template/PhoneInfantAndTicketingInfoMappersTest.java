package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Phones, infant SSR texts and ticketing lines of Sabre's answers, on a PNR of PETROV/IVAN (01.01, phone and OSI SMS
 * number stored) and LI/ANNA (02.01, no phone): tokens found come back real, what finds no stored value stays as it is.
 */
class PhoneInfantAndTicketingInfoMappersTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', ignoreLeadingAndTrailingWhitespace = false, value = {
            "' 74816264399-H'|' 916-555-0101-H'",
            "' 748-162-6439-H-1.1'|'916-555-0101-H-1.1'",
            "'111-222-3333-H-1.1'|'111-222-3333-H-1.1'",
            "'748-162-6439 ANNA'|'748-162-6439 ANNA'",
            "'748-162-6439 ANNA ZXCVBNMASD-1.1'|'748-162-6439 ANNA ZXCVBNMASD-1.1'"})
    void phoneTokensComeBackRealAndPhonesWithoutStoredNumberStayAsTheyAre(String value, String expected) {
        assertThat(new MapPhone().execute(value, variables(), null)).isEqualTo(expected);
    }

    @Test
    void infantSsrWithOsMarkerInThreePartsFindsTheInfantByItsLastName() {
        assertThat(new InfantSsrMapper(false).mapInfant("ZXCVBNMASD/POIUYTREWQ/OS", variables().getPnr().orElseThrow()))
                .isEqualTo("LI/ANNA/OS");
    }

    @Test
    void ticketingInfoLineWithLeadingSpaceHasTheNameReplacedInPlace() {
        Variables variables = variables();
        variables.put("paxId", "01.01");

        assertThat(new MapTicketingInfo().execute(" TE 5551234567890 QWERT/A SU 1/10JAN", variables, null))
                .isEqualTo(" TE 5551234567890 PETRO/I SU 1/10JAN");
    }

    private static Variables variables() {
        List<AnonymizedData> rows = new ArrayList<>();
        String[][] data = {{"01.01", "lastname", "PETROV", "QWERTYUIOP"}, {"01.01", "firstname", "IVAN", "ASDFGHJKLZ"},
                {"01.01", "name", "PETRO/I", "QWERT/A"}, {"01.01", "phonenumber", "916-555-0101", "74816264399"},
                {"01.01", "osismsinfo", "9165550101", "7481626439"},
                {"02.01", "lastname", "LI", "ZXCVBNMASD"}, {"02.01", "firstname", "ANNA", "POIUYTREWQ"}};
        for (String[] row : data) {
            rows.add(AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber(row[0]).fieldName(row[1]).data(row[2])
                    .dataAnonymized(row[3]).build());
        }
        Variables variables = new Variables();
        variables.putPnrData("ABCDEF", new PnrData(new PnrPersonalDataNew("ABCDEF", List.of(Segment.builder().segmentIdentifier("ALL")
                .build()), List.of(Passenger.builder().passengerNameNumber("01.01").build(),
                Passenger.builder().passengerNameNumber("02.01").build()), List.of(), rows)));
        return variables;
    }
}
