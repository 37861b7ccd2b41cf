/*
 * Unit tests of RedisplayPnrResponseHelper and FrequentTravelers against one sample *A screen,
 * whose names, numbers and remarks are tokens. The screen lists names, frequent-traveler lines,
 * remarks and a closing RECEIVED FROM line.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The *A screens that the preprocessors of ModifyRemarkLLSRQ and TravelItineraryModifyInfoRQ ask Sabre for, read. */
class RedisplayPnrScreensTest {

    /**
     * Remark 3 spans two lines, and remark 1 carries an "H-" type prefix.
     */
    private static final String SCREEN = String.join("\n", " 1.1LTOK/FTOK  2.1KTOK/ATOK", "FREQUENT TRAVELER",
            "  1.SU 1234567890  1.1 LTOK/FTOK", "  2.SU 2345678901  2.1 KTOK/ATOK", "REMARKS", "  1.H-RTOK", "  2.PLEASE CALL BACK",
            "  3.H-A REMARK OF TWO", "    LINES", "RECEIVED FROM - SWS", "ABCDEF");

    @Test
    void readsRemarksByNumberWithoutTheirTypePrefix() {
        RedisplayPnrResponseHelper helper = new RedisplayPnrResponseHelper();

        // The "H-" prefix is dropped, and the continuation line is joined with no space, giving "A
        // REMARK OF TWOLINES".
        assertThat(helper.getRemarksFromPnrResponse(SCREEN))
                .isEqualTo(Map.of("1", "RTOK", "2", "PLEASE CALL BACK", "3", "A REMARK OF TWOLINES"));
        // If the header line is not exactly "REMARKS", no remark is read.
        assertThat(helper.getRemarksFromPnrResponse(SCREEN.replace("REMARKS", "REMARKS OF"))).isEmpty();
        assertThat(helper.getRemarksFromPnrResponse("NO DATA")).isEmpty();
    }

    @Test
    void findsNameNumberOfFrequentFlyerLine() {
        FrequentTravelers travelers = new FrequentTravelers(SCREEN);

        // RPH 2 is the second frequent-traveler line, whose name 2.1 is returned zero-padded as
        // "02.01".
        assertThat(travelers.getNameNumberByRPH(2)).contains("02.01");
        // With no third line the result is empty.
        assertThat(travelers.getNameNumberByRPH(3)).isEmpty();
    }
}
