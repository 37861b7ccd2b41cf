/*
 * Marks the passenger name in an "Add Frequent Flyer" heading as a full name, using named groups
 * to split the match into prefix, data and suffix.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlAddFrequentFlyerPassengerNameElement implements IElement {
    @Override
    public Pattern getPattern() {
        // The data group takes two word runs split by one space, so "Ann Lee" matches, but a
        // hyphenated or three-part name leaves the heading unmatched.
        return Pattern.compile("(?<prefix>Add Frequent Flyer</span>\\s*)(?<data>\\w* \\w*)(?<suffix>\\s*</h3>)", Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
