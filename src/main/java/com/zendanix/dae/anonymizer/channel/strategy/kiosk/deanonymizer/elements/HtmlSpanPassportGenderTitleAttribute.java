/*
 * Captures the data-wl-translate text after the pipe in the passport gender heading as a full
 * name.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class HtmlSpanPassportGenderTitleAttribute implements IElement {
    @Override
    public Pattern getPattern() {
        // Data ends at the closing quote of the attribute. The DOTALL lazy suffix then takes the
        // tag's rest and the visible text up to the first </span>, even across lines.
        return Pattern.compile("(?<prefix><span id=\"(infant-)?passportgender-title\" class=\"translate wasTranslated\"\\s*" +
                "data-wl-translate=\"label\\.sscikioskdocs\\.passportGenderDob\\.title\\|)(?<data>[^\"]*)(?<suffix>\">.*?</span>)", Pattern.MULTILINE | Pattern.DOTALL);
    }

    @Override
    public DeanonymizeStrategy getDeanonymizer() {
        return DeanonymizeStrategy.FULL_NAME;
    }
}
