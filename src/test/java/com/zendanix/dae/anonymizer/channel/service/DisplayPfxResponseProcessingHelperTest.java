/*
 * Checks that the PFX screen deanonymizer turns passenger-block tokens back into real data, with
 * the personal-data lookup mocked: LTOK and KTOK resolve to one fixture PNR, and every other token
 * resolves to an empty record. Each case wraps its blocks between a PFX header and an END line,
 * and the result must keep both and contain the expected text.
 */
package com.zendanix.dae.anonymizer.channel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The PFX screen parser (PfxStrategy*Helpers): each passenger block, found by its last name token, in real data. */
class DisplayPfxResponseProcessingHelperTest {

    private final PersonalDataRetriever2 pds = mock(PersonalDataRetriever2.class);
    private final DisplayPfxResponseProcessingHelper helper = new DisplayPfxResponseProcessingHelper(
            new PfxStrategyNamesHelper(new PfxProcessingUtils(pds)), new PfxStrategyDocumentsHelper(), new PfxStrategySsrsAndOsiHelper());

    /**
     * Cases to note: NOTOK finds only the empty record, so its block comes back unchanged; the
     * dollar and backslash case checks that these characters, which are special in regex
     * replacement strings, come through literally; truncateNames is true only for the truncated
     * case.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            names of each block           | '01LTOK/FTOK..1.1ADT\\n01KTOK/ATOK..2.1ADT'  | false | '01PETROV/IVAN..1.1ADT\\n01KONSTANTINOPOLSKAYA/ALEKSANDRA..2.1ADT'
            names truncated               | '01KTOK/ATOK..2.1ADT'                       | true  | '01KONSTANTINOP..2.1ADT'
            unknown passenger kept        | '01NOTOK/FTOK..1.1ADT\\n   CTCE SU HK1/CTOK//ANONYMIZED.INVALID' | false | '01NOTOK/FTOK..1.1ADT\\n   CTCE SU HK1/CTOK//ANONYMIZED.INVALID'
            passport                      | '01LTOK/FTOK..1.1ADT\\n   DOCS SU HK1/P/DE/DTOK/FR/02NOV79/F/30JUN33/LTOK/FTOK' | false | '   DOCS SU HK1/P/RU/4509123456/RU/17MAY80/M/01JAN31/PETROV/IVAN'
            infant and child              | '01LTOK/FTOK..1.1ADT\\n   INFT SU 30Y10JAN/ITOK/IFTOK/01MAR25 NN1\\n   CHLD SU HK1/02NOV79' | false | '   INFT SU 30Y10JAN/SMIRNOV/MISHA/15JAN25 NN1\\n   CHLD SU HK1/17MAY80'
            infant, short form            | '01LTOK/FTOK..1.1ADT\\n   INFT  /ITOK/IFTOK/01MAR25 NN1' | false | '   INFT  /SMIRNOV/MISHA/15JAN25 NN1'
            SSRs                          | '01LTOK/FTOK..1.1ADT\\n   CTCE SU HK1/CTOK//ANONYMIZED.INVALID\\n   CTCM SU HK1/70000000001\\n   OTHS SU HK1/SU RESIDENCE OTOK NN1\\n   UMNR SU HK1/UTOK' | false | '   CTCE SU HK1/IVAN//MAIL.RU\\n   CTCM SU HK1/79165550101\\n   OTHS SU HK1/SU RESIDENCE MOSCOW NN1\\n   UMNR SU HK1/MAMA'
            dollar and backslash kept     | '01LTOK/FTOK..1.1ADT\\n   OTHS SU HK1/FARE $100 PAID\\\\CASH' | false | '01PETROV/IVAN..1.1ADT\\n   OTHS SU HK1/FARE $100 PAID\\\\CASH'
            OSIs                          | '01LTOK/FTOK..1.1ADT\\n   SU SMSINFO OSTOK\\n   CTCE OCTOK\\n   CTCM OMTOK' | false | '   SU SMSINFO 79165550102\\n   CTCE IVAN//MAIL.RU\\n   CTCM 79165550101'
            """)
    void turnsPassengerBlockTokensIntoRealData(String kind, String blocks, boolean truncateNames, String expected) {
        PnrPersonalDataNew pnr = ScreenData.pnr();
        // Order matters: Mockito uses the latest matching stubbing, so the two specific tokens
        // must be stubbed after the anyString fallback.
        when(pds.getByUniqueLastNameToken(anyString())).thenReturn(PnrPersonalDataNew.empty());
        when(pds.getByUniqueLastNameToken("LTOK")).thenReturn(pnr);
        when(pds.getByUniqueLastNameToken("KTOK")).thenReturn(pnr);

        // The cells hold a literal backslash followed by n, which is turned into real line breaks
        // here and in the expected text below.
        String screen = "PFX\n" + blocks.replace("\\n", "\n") + "\nEND";

        // orElseThrow fails the test when the helper returns no result at all.
        assertThat(helper.deanonymize(screen, true, truncateNames).orElseThrow()).startsWith("PFX\n").endsWith("\nEND").contains(expected.replace("\\n", "\n"));
    }
}
