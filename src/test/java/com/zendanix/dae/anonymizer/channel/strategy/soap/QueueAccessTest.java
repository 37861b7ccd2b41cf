/*
 * Books a PNR and places it on a randomly numbered queue. It then lists that queue and opens its
 * first PNR through QueueAccessLLSRQ. Both answers must show real names, and the stub traffic must
 * hold none of them.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** QueueAccessLLSRQ lists a queue and shows its first PNR, with real names, after the booked PNR was queued. */
class QueueAccessTest {

    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void queueListAndQueuedPnrShowRealNames() throws Exception {
        SoapClient client = new SoapClient(proxy).book();
        // A random number between 100 and 999999 makes it unlikely that another run has queued
        // PNRs on the same queue. The attribute text is reused in the place and access requests.
        String queue = "Number=\"" + ThreadLocalRandom.current().nextInt(100, 1_000_000) + "\"";
        client.soap("QueuePlaceLLSRQ", "<QueuePlaceRQ " + SoapClient.SABRE_NS + " Version=\"2.0.4\"><QueueInfo><QueueIdentifier "
                + queue + " PrefatoryInstructionCode=\"11\"/><UniqueID ID=\"" + client.locator + "\"/></QueueInfo></QueuePlaceRQ>");
        // The opening tag is left unclosed so each call can append its own children and the
        // closing tags.
        String access = "<QueueAccessRQ " + SoapClient.SABRE_NS + " Version=\"2.0.9\"><QueueIdentifier " + queue + ">";

        // With List Ind the answer lists the queue, giving the locator followed by the first
        // passenger's surname/forename.
        assertThat(client.soap("QueueAccessLLSRQ", access + "<List Ind=\"true\"/></QueueIdentifier></QueueAccessRQ>"))
                .contains(client.locator + "\"></UniqueID><Text>" + client.first[1] + "/" + client.first[0] + "</Text>");
        // Without List the answer shows the queued PNR itself: both passengers as 1.1 and 2.1,
        // followed by the segment line.
        assertThat(client.soap("QueueAccessLLSRQ", access + "</QueueIdentifier></QueueAccessRQ>")).contains("<Paragraph><Text>1.1"
                + client.first[1] + "/" + client.first[0] + "  2.1" + client.second[1] + "/" + client.second[0] + "</Text><Text>1 SU 30Y");
        assertThat(ProxyTestSupport.stubReceived()).doesNotContain(client.first[0], client.first[1], client.second[0], client.second[1]);
    }
}
