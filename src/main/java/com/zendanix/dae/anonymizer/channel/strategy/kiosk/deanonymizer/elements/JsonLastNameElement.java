/*
 * Matches a JSON "last" or "lastName" field with a value of word characters only, for the
 * LAST_NAME strategy; "lastName": "AB CD" does not match because of the space.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class JsonLastNameElement implements IElement {

	@Override
	public Pattern getPattern() {
		return Pattern.compile("(?<prefix>\"last(Name)?\":\\s*\")(?<data>\\w*)(?<suffix>\")", Pattern.MULTILINE);
	}

	@Override
	public DeanonymizeStrategy getDeanonymizer() {
		return DeanonymizeStrategy.LAST_NAME;
	}

}
