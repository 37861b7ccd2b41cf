/*
 * Books a PNR, adds a plain remark, then changes historical remark 1 twice through the proxy. It
 * checks the PDS rows, the host screens, GetReservation and the stub traffic. The second change
 * must update the existing remark5h row rather than add a new one, and the stub must see only
 * tokens.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ModifyRemarkLLSRQ through the proxy: a historical remark leaves as a token kept in the PDS, and comes back real. */
class ModifyRemarkTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void sendsHistoricalRemarkAsTokenAndUpdatesItsPdsRowWhenChangedAgain() throws Exception {
        SoapClient session = new SoapClient(proxy).book();
        String remark = "DO NOT CALL " + session.first[0];
        String changed = "DO NOT CALL " + session.first[0] + " AFTER 9PM";
        // A remark is added first so that remark 1 exists for the modify calls; the answer is
        // expected to contain an asterisk.
        assertThat(session.hostEntry("5PLEASE CALL BACK")).contains("*");

        // The answer shows the real text, so the token sent to the stub was restored on the way
        // back.
        assertThat(modify(session, remark)).contains("51¤H-" + remark + "<");
        // Read before the second change so that the old text's token can later be found in the
        // stub traffic.
        String token = session.tokenOf(remark);
        assertThat(modify(session, changed)).contains("51¤H-" + changed + "<");

        List<Map<String, Object>> remarks = session.personalData().stream().filter(row -> "remark5h".equals(row.get("field_name"))).toList();
        // A single remark5h row with sequential number 1 holding the latest text shows the second
        // change updated the row in place.
        assertThat(remarks).singleElement().satisfies(row -> assertThat(row).containsEntry("data", changed).containsEntry("sequential_number", 1));
        // Both the host screen and GetReservation must show the changed text in real form.
        assertThat(session.hostEntry("*A")).contains("REMARKS\n  1.H-" + changed + "\n");
        assertThat(session.getReservation()).contains("<stl19:Text>" + changed + "</stl19:Text>");
        assertThat(ProxyTestSupport.stubReceived()).contains("<Text>" + token + "</Text>", "<Text>" + session.tokenOf(changed) + "</Text>")
                .doesNotContain(session.first[0]);
    }

    /**
     * Sends ModifyRemarkLLSRQ for historical remark number 1 with the given text and returns the
     * answer.
     */
    private static String modify(SoapClient session, String text) throws Exception {
        return session.soap("ModifyRemarkLLSRQ", "<ModifyRemarkRQ " + SoapClient.SABRE_NS + " Version=\"2.1.0\"><ModifyRemarkInfo>"
                + "<Remark Number=\"1\" Type=\"Historical\"><Text>" + text + "</Text></Remark></ModifyRemarkInfo></ModifyRemarkRQ>");
    }
}
