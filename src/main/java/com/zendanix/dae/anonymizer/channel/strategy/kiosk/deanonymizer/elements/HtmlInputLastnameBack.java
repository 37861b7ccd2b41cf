/*
 * Matches the value of a lastName text input and returns LAST_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlInputLastnameBack implements IElement {
    @Override
    public Pattern getPattern() {
        // Single spaces are fixed between most attributes, and the closing /> must follow with no
        // space. The unescaped dots in the speechAccessible value match any character, and \w*
        // rejects names containing spaces or hyphens.
        return Pattern.compile("(?<prefix><input type=\"text\" name=\"lastName\" class=\"input-field last-name input-accessible\"\\s+id=\"(infant-)?last-name\" data-wl-value=\"\" value=\")(?<data>\\w*)(?<suffix>\"\\s+pattern=(.*) minlength=\\d+ maxlength=\\d+ speechAccessible='label.\\w+.\\w+.accessibility.lastName'/>)", Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.LAST_NAME;
    }
}
