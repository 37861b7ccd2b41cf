/*
 * Captures the name attribute of a passenger seat-assignment div as a full name.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlDivPassengerReservationFullName implements IElement {
    @Override
    public Pattern getPattern() {
        // The attribute order and the single spaces between data-passenger-index,
        // data-exit-row-eligible and data-seat-change-allowed are fixed, so a reordered tag is
        // skipped. Data is everything up to the next quote and may be empty.
        return Pattern.compile("(?<prefix><div id=\"passenger-\\d+-\\d+\" class=\"passenger-seat-assignment\\s+truncate\"\\s+data-passenger-index=\"\\d+\" data-exit-row-eligible=\"(true|false)\"\\s+name=\")(?<data>[^\"]*)(?<suffix>\" data-seat-change-allowed=\"(true|false)\">)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
