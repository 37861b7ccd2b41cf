/*
 * Records queue text lines on a first pass and resolves them from that record on later passes,
 * sharing the record through the template variables.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class QueueAccessTextMapper implements MapLaterCompatibleDual {

    QueueAccessTextMapper(String... ignored) {
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // The map is stored in variables under "queueTextLines", and a LinkedHashMap keeps the
        // lines in the order they were seen.
        @SuppressWarnings("unchecked") Map<String, String> queueTextLines = variables.getOrDefault("queueTextLines", new LinkedHashMap<String, String>());
        // The pass flag defaults to true, so any call made before the flag is set counts as the
        // first pass.
        if (variables.getOrDefault("isFirstPass", true)) {
            queueTextLines.put(value, value);
            variables.put("queueTextLines", queueTextLines);
            return value;
        } else {
            // Lines that were not recorded earlier pass through unchanged.
            return !queueTextLines.isEmpty() && queueTextLines.containsKey(value)
                ? queueTextLines.get(value)
                : value;
        }
    }
}
