/*
 * Matches the name text of an itinerary pax-name div and returns FULL_NAME as its strategy.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlDivItineraryPaxName implements IElement {
    @Override
    public Pattern getPattern() {
        // The two (\d+) groups capture the id numbers inside the prefix and are not part of data.
        // The lazy data group, with \s* on both sides, leaves surrounding whitespace out of data.
        return Pattern.compile(
                "(?<prefix><div id=\"pax-name-(\\d+)-(\\d+)\" class=\"itinerary-pax-name truncate\">\\s*)(?<data>[^\"]*?)(?<suffix>\\s*</div>)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
