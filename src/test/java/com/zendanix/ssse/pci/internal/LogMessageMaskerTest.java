/*
 * Tests LogMessageMasker as the chain of the single maskers. It uses one payload that gives each
 * masker something to mask, a message with nothing to mask, and discovery through ServiceLoader.
 */
package com.zendanix.ssse.pci.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.ssse.pci.api.Masker;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class LogMessageMaskerTest {

    private final Masker masker = new LogMessageMasker();

    @Test
    void chainsAllMaskersAndKeepsConversationId() {
        // The conversation ID and the card carry the same 16 digits, so only the identifier
        // exclusion tells them apart.
        final String payload = "<ConversationID>4111111111111111</ConversationID> card=4111111111111111"
                + " CardSecurityCode=\"123\" PIN=\"1234\" password=\"secret\" accountNumber=DE89370400440532013000, end";

        assertThat(masker.mask(payload)).isEqualTo("<ConversationID>4111111111111111</ConversationID> card=************1111"
                + " CardSecurityCode=\"***\" PIN=\"****\" password=\"******\" accountNumber=******************3000, end");
    }

    @Test
    void returnsSameInstanceWhenNothingIsMasked() {
        // Both the attribute form of the conversation ID and the short number 12 survive, so the
        // whole chain must return the original instance.
        final String message = "ConversationID=\"4111111111111111\" took 12 ms";

        assertThat(masker.mask(message)).isSameAs(message);
    }

    @Test
    void isFoundByServiceLoader() {
        // containsExactly also asserts that LogMessageMasker is the only Masker provider on the
        // test class path.
        assertThat(ServiceLoader.load(Masker.class).stream().map(ServiceLoader.Provider::type))
                .containsExactly(LogMessageMasker.class);
    }
}
