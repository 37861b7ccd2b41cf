/*
 * Starts the proxy with PASS_THROUGH=true and writes a raw HTTP POST to it over a plain socket.
 * The test then checks three things: the client gets a 200 reply, the upstream stub records the
 * body unchanged, and standard output, captured by OutputCaptureExtension, shows the headers and
 * payload. In that output the card, security code, PIN, password and account values are masked,
 * while the conversation ID stays readable.
 */
package com.zendanix.dae.anonymizer.logger;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendanix.dae.anonymizer.ProxyTestSupport;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Pass-through mode streams SOAP unchanged and logs its headers and payload; the program's log masks what it must. */
@ExtendWith(OutputCaptureExtension.class)
class PassThroughMaskedLogTest {

    @Test
    void streamsSoapUnchangedAndLogsItMasked(CapturedOutput output) throws Exception {
        // A random path lets the test pick its own request out of everything the stub has recorded
        // from other tests.
        String path = "/passthrough/" + UUID.randomUUID();
        String payload = "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Header>"
                + "<eb:MessageHeader xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\">"
                + "<eb:ConversationID>5500005555555559</eb:ConversationID><eb:Action>PaymentCheckRQ</eb:Action></eb:MessageHeader>"
                + "</soap-env:Header><soap-env:Body><PaymentCheckRQ CardSecurityCode=\"123\" PIN=\"1234\" password=\"secret\">"
                + "<CardNumber>4111111111111111</CardNumber><Remark>accountNumber=DE89370400440532013000, ok</Remark>"
                + "</PaymentCheckRQ></soap-env:Body></soap-env:Envelope>";

        // Content-Length counts UTF-8 bytes; the payload is all ASCII, so here that equals the
        // character count.
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        String head = "POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/xml; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n";
        String response;
        try (ProxyTestSupport.Proxy proxy = ProxyTestSupport.startProxy("PASS_THROUGH=true");
             Socket socket = new Socket("127.0.0.1", proxy.port)) {
            // readAllBytes waits for end of stream, so a proxy that never closes the connection
            // makes the test fail after 10 seconds instead of hanging.
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            // Only the first 100 bytes go out before the pause, so the proxy has to handle a body
            // that arrives in two writes.
            out.write(body, 0, 100);
            out.flush();
            Thread.sleep(500); // the payload comes in two parts, the second after the upstream connection is open
            out.write(body, 100, body.length - 100);
            response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        assertThat(response).startsWith("HTTP/1.1 200");

        JsonNode received = null;
        // If several recorded requests carried this path, the loop would keep the last one.
        for (JsonNode request : new ObjectMapper().readTree(ProxyTestSupport.stubReceived())) {
            if (request.path("uri").asText().equals(path)) {
                received = request;
            }
        }
        assertThat(received).isNotNull();
        assertThat(received.path("body").asText()).isEqualTo(payload);

        // Masked values keep their length. The 16-digit card shows 12 asterisks and its last four
        // digits, each attribute value gets one asterisk per character, and the 22-character
        // account keeps only its last four. The conversation ID is also 16 digits long, yet it
        // must appear in clear.
        assertThat(output.getOut())
                .contains("HttpHeader", "Complete payload <soap-env:Envelope ", "<eb:ConversationID>5500005555555559</eb:ConversationID>",
                        "<CardNumber>************1111</CardNumber>", "CardSecurityCode=\"***\"", "PIN=\"****\"",
                        "password=\"******\"", "accountNumber=******************3000,")
                .doesNotContain("4111111111111111", "CardSecurityCode=\"123\"", "PIN=\"1234\"", "secret", "DE89370400440532013000");
    }
}
