/*
 * Matches the start of a JSON "boardingPass" array for the BOARDING_PASS strategy; data runs to
 * the last quote before the first ']', so ["A","B"] yields data A","B.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class JsonBoardingPassElement implements IElement {

	@Override
	public Pattern getPattern() {
		return Pattern.compile("(?<prefix>\"boardingPass\":\\s*\\[\")(?<data>[^\\]]*)(?<suffix>\")", Pattern.MULTILINE);
	}

	@Override
	public DeanonymizeStrategy getDeanonymizer() {
		return DeanonymizeStrategy.BOARDING_PASS;
	}
}
