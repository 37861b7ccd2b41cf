/*
 * Books a PNR and runs several host entries through the proxy in one session, checking that each
 * screen shows the real names and phone. It then checks that the stub traffic held only tokens.
 * Finally it checks that the session_state table maps the session token to the booked PNR.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** SabreCommandLLSRQ host entries on a booked PNR through the proxy: the screens come back in real data. */
class SabreCommandTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void showsScreensOfTheSessionsPnrAndFlightListsInRealDataWhileSabreGetsTokens() throws Exception {
        SoapClient session = new SoapClient(proxy).book();
        String[] first = session.first;
        String[] second = session.second;
        // Read before the entries, so the surname token can be found inside the GOB30 entry the
        // stub received.
        String lastNameToken = session.tokenOf(first[1]);

        assertThat(session.hostEntry("*A")).contains(" 1.1" + first[1] + "/" + first[0], " 2.1" + second[1] + "/" + second[0],
                "1.MOW" + session.phone + "-H", session.locator);
        assertThat(session.hostEntry("*PI")).contains(first[1] + "/" + first[0], "PHONES", session.phone);
        assertThat(session.hostEntry("*TR")).contains(second[1] + "/" + second[0], "TKT/TIME LIMIT");
        assertThat(session.hostEntry("PFX")).contains("01" + first[1] + "/" + first[0] + "..1.1", "01" + second[1] + "/" + second[0]);
        // This entry carries a real surname inside the command text, so the outgoing entry must be
        // tokenized as well as the screen coming back.
        assertThat(session.hostEntry("GOB30-" + first[1] + "/1.1")).contains("1.1" + first[1] + "/" + first[0] + " " + session.locator);
        // This screen cuts surnames to ten and forenames to five characters, each followed by ‡,
        // and the real names must come back cut the same way.
        assertThat(session.hostEntry("GTR1¤30/" + session.locator))
                .contains(first[1].substring(0, 10) + "‡" + first[0].substring(0, 5) + "‡", second[1].substring(0, 10) + "‡");

        String received = ProxyTestSupport.stubReceived();
        assertThat(received).contains("GOB30-" + lastNameToken + "/1.1").doesNotContain(first[0], first[1], second[0], second[1], session.phone);
        // The row with key pnr for this session token must hold exactly one value, the booked
        // locator.
        assertThat(proxy.context.getBean(JdbcTemplate.class).queryForList(
                "select value from session_state where security_token = ? and key = 'pnr'", String.class, session.token))
                .containsExactly(session.locator);
    }
}
