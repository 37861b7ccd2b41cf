/*
 * Checks that DisplayPnrResponseProcessingHelper turns the anonymized tokens on a PNR display
 * screen back into the real data that ScreenData.pnr() holds. The helper is built by hand from
 * five section helpers that all share one PassengerDataRetriever, and the names helper is also
 * passed to the documents helper. Each case sends a screen split into lines and checks the text
 * that comes back. With empty PDS data the response must be empty.
 */
package com.zendanix.dae.anonymizer.channel.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The *A screen parser (DisplayPnr*Helpers): each section's lines of tokens become the real data of the PDS. */
class DisplayPnrResponseProcessingHelperTest {

    /**
     * Passenger name line shown as tokens. Every screen starts with it, so each case also checks
     * that the name line comes back with real names first.
     */
    private static final String NAMES = " 1.1LTOK/FTOK";

    private final PassengerDataRetriever retriever = new PassengerDataRetriever();
    private final DisplayPnrNamesHelper names = new DisplayPnrNamesHelper(retriever);
    /**
     * The one retriever and names helper above are shared by the section helpers, and
     * DisplayPnrDocumentsHelper gets the names helper as well.
     */
    private final DisplayPnrResponseProcessingHelper helper = new DisplayPnrResponseProcessingHelper(names,
            new DisplayPnrTicketsHelper(retriever), new DisplayPnrPhonesHelper(retriever),
            new DisplayPnrDocumentsHelper(names, retriever), new DisplayPnrRemarksHelper(retriever));

    /**
     * Each row is case name | screen lines after the name line | text the result must contain,
     * with \\n standing for a line break. In the first case the longer real names push the third
     * name onto a new line. The phone, SSR and remark cases keep values that have no PDS row as
     * they are. The second ticket has no PDS row, yet it gets the same name. The frequent flyer
     * name keeps 17 letters of surname and 5 of forename.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            locator, modified names, wrap | 'ABCDEF\\nPNR MODIFIED - CHECK NAME\\n 1.1LTOK/FTOK  2.1KTOK/ATOK  3.1LTOK/FTOK' | 'ABCDEF\\nPNR MODIFIED - CHECK NAME\\n 1.1PETROV/IVAN  2.1KONSTANTINOPOLSKAYA/ALEKSANDRA \\n 3.1PETROV/IVAN'
            phone, unknown phone kept     | 'PHONES\\n  1.MOW11111111111-H\\n  2.MOW22222222222-M\\n  3.MOW+7 916 555-H' | '  1.MOW9165550101-H\\n  2.MOW22222222222-M\\n  3.MOW+7 916 555-H'
            tickets by number, then cache | 'TKT/TIME LIMIT\\n  1.TAW10JAN/\\n  2.TE 5552100000001 LTOK/F SU 0001/10JAN\\n  3.TE 5552100000002 LTOK/F SU 0001/10JAN' | '  2.TE 5552100000001 PETRO/I SU 0001/10JAN\\n  3.TE 5552100000002 PETRO/I SU 0001/10JAN'
            frequent flyer, truncated     | 'FREQUENT TRAVELER\\n  1.SU 1234567890  1.1 LTOK/FTOK\\n  2.SU 2345678901  2.1 KTOK/ATOK' | '1.1 PETROV/IVAN\\n  2.SU 2345678901  2.1 KONSTANTINOPOLSKA/ALEKS'
            seats                         | 'SEATS/BOARDING PASS\\n  1 SU 30Y 10JAN SVOLED 12A NP 1.1 LTOK/FTOK' | 'NP 1.1 PETROV/IVAN'
            history and split remarks     | 'REMARKS\\n  1.H-RTOK\\n  2.H-SPLIT TO 2 LTOK/FTOK\\n  3.H-SPLIT TO 3 STOK/X\\n  4.H-NOTOK\\n  5.GENERAL' | '  1.H-DO NOT CALL\\n  2.H-SPLIT TO 2 PETROV/IVAN\\n  3.H-SPLIT TO 3 SIDOROV/PETR\\n  4.H-NOTOK\\n  5.GENERAL'
            passport                      | 'SU FACTS\\n  1.SSR DOCS SU HK1/P/DE/DTOK/FR/02NOV79/F/30JUN33/LTOK/FTOK' | '  1.SSR DOCS SU HK1/P/RU/4509123456/RU/17MAY80/M/01JAN31/PETROV/IVAN'
            infant and child              | 'SU FACTS\\n  1.SSR INFT SU HK1 SVOLED0030Y10JAN/ITOK/IFTOK/01MAR25 NN1\\n  2.SSR CHLD SU HK1/02NOV79' | '  1.SSR INFT SU HK1 SVOLED0030Y10JAN/SMIRNOV/MISHA/15JAN25 NN1\\n  2.SSR CHLD SU HK1/17MAY80'
            SSRs, unknown token kept      | 'SU FACTS\\n  1.SSR CTCE SU HK1/CTOK//ANONYMIZED.INVALID\\n  2.SSR CTCM SU HK1/70000000001\\n  3.SSR OTHS  /SU RESIDENCE OTOK NN1\\n  4.SSR UMNR SU HK1/UTOK\\n  5.SSR CTCM SU HK1/70000000009' | '  1.SSR CTCE SU HK1/IVAN//MAIL.RU\\n  2.SSR CTCM SU HK1/79165550101\\n  3.SSR OTHS  /SU RESIDENCE MOSCOW NN1\\n  4.SSR UMNR SU HK1/MAMA\\n  5.SSR CTCM SU HK1/70000000009'
            OSIs                          | 'SU FACTS\\n  1.OSI SU CTCE OCTOK\\n  2.OSI CTCM OMTOK\\n  3.OSI SU SMSINFO OSTOK' | '  1.OSI SU CTCE IVAN//MAIL.RU\\n  2.OSI CTCM 79165550101\\n  3.OSI SU SMSINFO 79165550102'
            """)
    void turnsSectionTokensIntoRealData(String section, String lines, String expected) {
        // Removing a newline followed by four spaces joins continuation lines to their first line,
        // so a fact wrapped by longer real data still matches its one-line expectation. The name
        // line wraps with one space and is not joined.
        assertThat(deanonymize(NAMES + "\n" + lines.replace("\\n", "\n")).replace("\n    ", ""))
                .startsWith(" 1.1PETROV/IVAN\n").contains(expected.replace("\\n", "\n"));
    }

    /** A fact with a name association in the second column keeps it there, in real names; a long fact goes on in lines of four spaces. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            passport | '  1.SSR DOCS SU HK1/P/DE/DTOK/FR' | '    /02NOV79/F/30JUN33/LTOK/FTOK' | '  1.SSR DOCS SU HK1/P/RU/4509123' | '  1.1 PETROV/IVAN'
            CTCE     | '  1.SSR CTCE SU HK1/CTOK//ANONYM' | '    IZED.INVALID'                 | '  1.SSR CTCE SU HK1/IVAN//MAIL.RU' | '  1.1 PETROV/IVAN'
            other    | '  1.SSR WCHR SU HK1'             | '    WHEELCHAIR'                   | '  1.SSR WCHR SU HK1'               | '  1.1 PETROV/IVAN'
            """)
    void keepsNameAssociationColumn(String fact, String first, String next, String expectedFirst, String expectedName) {
        // Padding the fact to 34 characters puts the name association 1.1 LTOK/FTOK in the second
        // column of the first line, and next follows as a continuation line.
        String screen = NAMES + "\nSU FACTS\n" + StringUtils.rightPad(first, 34) + "1.1 LTOK/FTOK\n" + next;

        // Index 0 is the name line and index 1 the SU FACTS header, so index 2 is the first fact
        // line.
        String[] result = deanonymize(screen).split("\n");

        // expectedName may appear anywhere on the line, so the check only needs the real name
        // after the fact text.
        assertThat(result[2]).startsWith(expectedFirst).contains(expectedName);
    }

    @Test
    void leavesScreenAloneWithoutPdsData() {
        // With PnrPersonalDataNew.empty() the helper returns an empty Optional rather than the
        // unchanged screen.
        assertThat(helper.deanonymizeResponse(PnrPersonalDataNew.empty(), NAMES.split("\n"))).isEmpty();
    }

    private String deanonymize(String screen) {
        // orElseThrow fails the test if the helper returned no response.
        return helper.deanonymizeResponse(ScreenData.pnr(), screen.split("\n")).orElseThrow();
    }
}
