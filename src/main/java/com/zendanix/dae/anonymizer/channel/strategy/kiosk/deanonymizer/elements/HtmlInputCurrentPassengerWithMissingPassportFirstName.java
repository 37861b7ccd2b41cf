/*
 * Finds the value of the passport first-name input in the missing-passport form, for a passenger
 * or an infant, and returns FIRST_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlInputCurrentPassengerWithMissingPassportFirstName implements IElement {
    @Override
    public Pattern getPattern() {
        // Unlike the last-name field, data is [^\"]*, so "Mary Ann" or "Jean-Luc" match and an
        // empty value gives empty data. The class list must include default-focus in exactly this
        // order, and data-wl-value must be empty.
        return Pattern.compile("(?<prefix><input type=\"text\"\\s+" +
                "name=\"currentPassengerWithMissingPassport\\[\\d+\\]\\.passenger(\\.infant)?\\.documentData\\.firstName\"\\s+" +
                "class=\"input-field first-name default-focus input-accessible\"\\s+" +
                "id=\"(infant-)?first-name\"\\s+" +
                "data-wl-value=\"\"\\s+value=\")(?<data>[^\"]*)" +
                "(?<suffix>\"\\s+pattern=(.*)\\s+minlength=\\d+\\s+maxlength=\\d+\\s+speechAccessible='label\\.sscikioskdocs\\.inputField\\.accessibility\\.firstName'\\s*/>)",
                Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FIRST_NAME;
    }
}
