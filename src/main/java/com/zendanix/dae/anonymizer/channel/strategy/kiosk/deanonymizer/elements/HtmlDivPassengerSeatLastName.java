/*
 * Finds a last name in a seatmap span whose markup is HTML-escaped and marks it LAST_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlDivPassengerSeatLastName implements IElement{
    @Override
    public Pattern getPattern() {
        // Data is any run without an ampersand, possibly empty, ending where the escaped
        // &lt;/span&gt; begins. A name holding an escaped entity does not match.
        return Pattern.compile("(?<prefix>&lt;span class=&quot;last-name-seatmap truncate&quot;&gt;)(?<data>[^&]*)(?<suffix>&lt;/span&gt;)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.LAST_NAME;
    }
}
