package com.zendanix.dae.anonymizer.channel.strategy;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultLastHttpContent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The body that the strategies read is the aggregated chunks decoded as one. */
class BodyAggregatorTest {

    @Test
    void characterSplitAcrossTwoChunksIsDecodedWhole() {
        // Cyrillic letters take two bytes each in UTF-8. Decoding each chunk alone would break the
        // split letter.
        byte[] body = "<Text>ОЛЬГА</Text>".getBytes(StandardCharsets.UTF_8);
        int split = "<Text>".length() + 1; // inside the two bytes of the first letter
        BodyAggregator aggregator = new BodyAggregator();
        aggregator.addMessage(new DefaultHttpContent(Unpooled.wrappedBuffer(Arrays.copyOfRange(body, 0, split))));
        aggregator.addMessage(new DefaultLastHttpContent(Unpooled.wrappedBuffer(Arrays.copyOfRange(body, split, body.length))));

        assertThat(aggregator.getCompleteContent()).isEqualTo("<Text>ОЛЬГА</Text>");
    }
}
