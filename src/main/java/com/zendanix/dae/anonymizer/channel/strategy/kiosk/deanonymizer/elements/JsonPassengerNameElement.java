/*
 * Matches a JSON passenger-name field, spelled with "a" or "e" after "pass", and gives its whole
 * quoted value to FULL_NAME; for example "passengerName": "AB CD" yields AB CD.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
class JsonPassengerNameElement implements IElement {

	@Override
	public Pattern getPattern() {
		return Pattern.compile("(?<prefix>\"pass[a|e]ngerName\":\\s*\")(?<data>[^\"]*)(?<suffix>\")", Pattern.MULTILINE);
	}

	@Override
	public DeanonymizeStrategy getDeanonymizer() {
		return DeanonymizeStrategy.FULL_NAME;
	}

}
