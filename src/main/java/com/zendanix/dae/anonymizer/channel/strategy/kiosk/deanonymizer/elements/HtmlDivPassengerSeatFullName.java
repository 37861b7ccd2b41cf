/*
 * Captures the name attribute of a seat-assignment div written as HTML-escaped text and returns
 * FULL_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlDivPassengerSeatFullName implements IElement {
    @Override
    public Pattern getPattern() {
        // In the Java string, \\\\n becomes the regex \\n, which matches a literal backslash
        // followed by n. The pattern therefore expects escaped line breaks before
        // data-passenger-index and before name, not real newlines.
        return Pattern.compile("(?<prefix>&lt;div id=&quot;passenger-\\d+-\\d+&quot;\\s*class=&quot;passenger-seat-assignment\\s+truncate&quot;\\\\n\\s+data-passenger-index=&quot;\\d+&quot; data-exit-row-eligible=&quot;(true|false)&quot;\\\\n\\s+name=&quot;)(?<data>[^&]*)(?<suffix>&quot; data-seat-change-allowed=&quot;(true|false)&quot;&gt;)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
