/*
 * Parameterized tests of the answer mappers that turn tokens in upstream text back into real data,
 * all working on one PNR built by variables. Each case gives a mapper, an optional current
 * passenger, the input and the expected output. Unmatched input must come back unchanged. Further
 * tests cover phone text, an infant SSR, an infant boarding pass, and queue text that is recorded
 * on a first pass and replaced on a second.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;
import com.zendanix.dae.anonymizer.mapper.xml.CDataContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The patterns by which the answer mappers of tickets, price quotes, queues, boarding passes, phones and infant SSRs find
 * a passenger's tokens in Sabre's text, on a PNR of PETROV/IVAN (01.01, phone and OSI SMS number stored) and LI/ANNA
 * (02.01, no phone): what matches comes back real, the rest unchanged.
 */
class TicketQueueAndBoardingNameMappersTest {

    static Stream<Arguments> mappings() {
        // Each case is the mapper, the paxId to set or null, the input and the expected result.
        return Stream.of(
                Arguments.of(new ETicketingNumberCustomMapper(), null, "QWERT/A", "PETRO/I"),
                Arguments.of(new ETicketingNumberCustomMapper(), null, "TE 5551234567890 ZXCVB/P SU 1/10JAN", "TE 5551234567890 LI/A SU 1/10JAN"),
                Arguments.of(new ETicketingNumberCustomMapper(), null, "QWERTYUIOP/A", "QWERTYUIOP/A"),
                Arguments.of(new LastNameFirstNameMapperForTicketing(), null, "TE 5551234567890-AT QWERT/A SU 1/10JAN*",
                        "TE 5551234567890-AT PETRO/I SU 1/10JAN*"),
                Arguments.of(new LastNameFirstNameMapperForTicketing(), null, "TE 5551234567890 ZXCVB/P SU 2/10JAN",
                        "TE 5551234567890 LI/A SU 2/10JAN"),
                Arguments.of(new LastNameFirstNameMapperForTicketing(), null, "TE 5551234567890 QWERT/P SU 1/10JAN",
                        "TE 5551234567890 QWERT/P SU 1/10JAN"),
                Arguments.of(new MapTicketingInfo(), "01.01", " TE 5551234567890 QWERT/A SU 1/10JAN", " TE 5551234567890 PETRO/I SU 1/10JAN"),
                Arguments.of(new LastNameMapperForPriceQuote(), null, "QWERTYUIOP", "PETROV"),
                Arguments.of(new LastNameMapperForPriceQuote(), null, "I/1ZXCVBNMASD", "I/1LI"),
                Arguments.of(new LastNameMapperForPriceQuote(), null, "01.01", "01.01"),
                Arguments.of(new QueueAccessNameMapper(), null, "ZXCVBNMASD/POIUYTREWQ", "LI/ANNA"),
                Arguments.of(new QueueAccessNameMapper(), null, "ZXCVBNMASD", "ZXCVBNMASD"),
                Arguments.of(new EndorsementsMapper(), "01.01", "PASDFGH NONREF/NONEND", "PIVAN NONREF/NONEND"),
                Arguments.of(new EndorsementsMapper(), "01.01", "NONREF/NONEND", "NONREF/NONEND"),
                Arguments.of(new BarcodeMapper(), "02.01", "M1ZXCVBNMASD/POIUYTREWQ EABCDEF", new CDataContent("M1LI/ANNA EABCDEF")),
                Arguments.of(new BarcodeMapper("returnType=string"), "01.01", "M1QWERTYUIOP/ASDFGHJKLZ E", "M1PETROV/IVAN E"));
    }

    @ParameterizedTest
    @MethodSource("mappings")
    void mapsWhatMatchesItsPatternBackToRealData(Action mapper, String paxId, String value, Object expected) {
        Variables variables = variables();
        // The current passenger is set only for the mappers that need it.
        if (paxId != null) {
            variables.put("paxId", paxId);
        }

        assertThat(mapper.execute(value, variables, null)).isEqualTo(expected);
    }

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
        // The surname and given-name tokens map to LI/ANNA and the OS part is kept.
        assertThat(new InfantSsrMapper(false).mapInfant("ZXCVBNMASD/POIUYTREWQ/OS", variables().getPnr().orElseThrow()))
                .isEqualTo("LI/ANNA/OS");
    }

    @Test
    void infantBarcodeFindsThePassengerByTheRealNamesOfTheMessage() {
        Variables variables = variables();
        // For an infant, the passenger is chosen by the real names set in the variables, not by
        // paxId.
        variables.put("lastName", "LI");
        variables.put("firstName", "ANNA");

        assertThat(new BarcodeMapper("paxType=Infant", "returnType=string").execute("M1ZXCVBNMASD/POIUYTREWQ", variables, null))
                .isEqualTo("M1LI/ANNA");
    }

    @Test
    void queueTextIsRecordedInTheFirstPassAndReplacedInTheSecond() {
        Variables variables = new Variables();
        QueueAccessTextMapper mapper = new QueueAccessTextMapper();

        // On the first pass the text comes back unchanged and the line is recorded under
        // "queueTextLines".
        assertThat(mapper.execute(" 1.1QWERTYUIOP/ASDFGHJKLZ", variables, null)).isEqualTo(" 1.1QWERTYUIOP/ASDFGHJKLZ");
        assertThat(variables.get("queueTextLines", Map.class).orElseThrow()).containsKey(" 1.1QWERTYUIOP/ASDFGHJKLZ");

        // The second pass returns the map's value as given, without the leading space, and returns
        // lines not in the map unchanged.
        variables.put("queueTextLines", Map.of(" 1.1QWERTYUIOP/ASDFGHJKLZ", "1.1PETROV/IVAN"));
        variables.put("isFirstPass", false);
        assertThat(mapper.execute(" 1.1QWERTYUIOP/ASDFGHJKLZ", variables, null)).isEqualTo("1.1PETROV/IVAN");
        assertThat(mapper.execute(" 1 SU 30Y", variables, null)).isEqualTo(" 1 SU 30Y");
    }

    @Test
    void queueNameIsLeftAsItIsWhenNoPnrIsKnown() {
        // With no PNR in the variables, the name tokens cannot be resolved and are left unchanged.
        assertThat(new QueueAccessNameMapper().execute("ZXCVBNMASD/POIUYTREWQ", new Variables(), null)).isEqualTo("ZXCVBNMASD/POIUYTREWQ");
    }

    private static Variables variables() {
        List<AnonymizedData> rows = new ArrayList<>();
        // Each row is name number, field name, real value and token; passenger 01.01 has name,
        // phone and SMS rows, and 02.01 has only its names.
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
