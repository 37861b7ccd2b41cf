/*
 * Marks the contents of an infant details div as data for the infant-with-date-of-birth strategy.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class HtmlDivInfantDetails implements IElement {
    @Override
    public Pattern getPattern() {
        // DOTALL lets the lazy data group span lines, but it stops at the first </div>, so a
        // nested div cuts the data short. The single \d rejects infant indexes of 10 and up.
        return Pattern.compile("(?<prefix><div id=\"infant-\\d-details\"\\s*class=\"infant-details-section truncate\">)(?<data>.+?)(?<suffix></div>)", Pattern.MULTILINE | Pattern.DOTALL);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.INFANT_WITH_DATE_OF_BIRTH;
    }
}
