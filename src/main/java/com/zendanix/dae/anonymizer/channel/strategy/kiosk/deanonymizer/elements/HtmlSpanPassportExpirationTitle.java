/*
 * Matches the name in <strong> inside the passport expiration heading for a passenger or an
 * infant, returning FULL_NAME.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlSpanPassportExpirationTitle implements IElement {
    @Override
    public Pattern getPattern() {
        // [^\"]* skips the rest of the data-wl-translate value after the pipe. The visible name
        // must be two word runs with one space, placed directly before </strong>.
        return Pattern.compile("(?<prefix><span id=\"(infant-)?passportexpiration-title\" class=\"translate wasTranslated\"\\s*data-wl-translate=\"label\\.sscikioskdocs\\.passportExpirationDate\\.title\\|[^\"]*\">" +
                "\\s*Enter passport information for\\s*<strong>)(?<data>\\w* \\w*)(?<suffix></strong>\\s*</span>)", Pattern.MULTILINE);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
