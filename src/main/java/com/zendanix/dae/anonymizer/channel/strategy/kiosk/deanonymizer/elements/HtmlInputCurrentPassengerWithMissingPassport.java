/*
 * Finds the value of the passport last-name input in the missing-passport form, for a passenger or
 * an infant, and returns LAST_NAME. A new Pattern is compiled on each call.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlInputCurrentPassengerWithMissingPassport implements IElement {
    @Override
    public Pattern getPattern() {
        // The optional (\.infant)? and (infant-)? groups let one pattern cover adult and infant
        // fields. With data as \w*, value="" matches with empty data, while a value with a space
        // or hyphen fails. pattern=(.*) stays on one line because DOTALL is off.
        return Pattern.compile("(?<prefix><input type=\"text\"\\s+" +
                "name=\"currentPassengerWithMissingPassport\\[\\d+\\]\\.passenger(\\.infant)?\\.documentData\\.lastName\"\\s+" +
                "class=\"input-field last-name input-accessible\"\\s+" +
                "id=\"(infant-)?last-name\"\\s+" +
                "data-wl-value=\"\"\\s+value=\")(?<data>\\w*)" +
                "(?<suffix>\"\\s+pattern=(.*)\\s+minlength=\\d+\\s+maxlength=\\d+\\s+speechAccessible='label\\.sscikioskdocs\\.inputField\\.accessibility\\.lastName'\\s*/>)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.LAST_NAME;
    }
}
