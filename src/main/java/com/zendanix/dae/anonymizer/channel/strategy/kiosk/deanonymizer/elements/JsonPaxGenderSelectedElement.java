/*
 * Matches a PaxGenderSelected entry quoted with single or double quotes whose value has the form
 * last/first|suffix; only the last/first part goes to LAST_NAME_FIRST_NAME, so 'AB/CD|M' yields
 * data AB/CD.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class JsonPaxGenderSelectedElement implements IElement {

	@Override
	public Pattern getPattern() {
		return Pattern.compile("(?<prefix>[\"|']PaxGenderSelected[\"|']\\s*:\\s*[\"|'])(?<data>\\w*/\\w*)(?<suffix>\\|\\w*[\"|'])", Pattern.MULTILINE);
	}

	@Override
	public DeanonymizeStrategy getDeanonymizer() {
		return DeanonymizeStrategy.LAST_NAME_FIRST_NAME;
	}

}
