/*
 * Matches the infant name span in HTML-escaped seat markup and marks it FULL_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlSpanInfantSeatFullNameElement implements IElement {
    @Override
    public Pattern getPattern() {
        // Leading whitespace goes to the prefix. Data runs to the first ampersand, so trailing
        // spaces stay in data, and a name holding an escaped entity leaves the span unmatched.
        return Pattern.compile(
                "(?<prefix>&lt;span\\s*id=&quot;infant-\\d+-name&quot;\\s*class=&quot;infant-name truncate&quot;&gt;\\s*)(?<data>[^&]*)(?<suffix>&lt;/span&gt;)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
