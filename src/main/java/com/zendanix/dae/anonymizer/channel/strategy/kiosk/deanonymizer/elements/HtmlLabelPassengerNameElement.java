/*
 * Picks the name inside the span of a passenger-name label and marks it FULL_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlLabelPassengerNameElement implements IElement {
    @Override
    public Pattern getPattern() {
        // Greedy [^\"]* gives characters back only until \s*</span>\s*</label> fits, so trailing
        // whitespace before </span> stays in data. The label index is a single digit.
        return Pattern.compile(
                "(?<prefix><label id=\"passenger-name-\\d\" class=\"field-required truncate\">\\s*<span>\\s*)(?<data>[^\"]*)(?<suffix>\\s*</span>\\s*</label>)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
