/*
 * Contract for one deanonymizable element: either a regex with prefix, data and suffix groups plus
 * the strategy applied to data, or, when isHack is true, a rewrite of the whole content; the
 * default processHack throws NotImplementedException.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;

import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

public interface IElement {

	Pattern getPattern();

	DeanonymizeStrategy getDeanonymizer();

	default boolean isHack() {
		return false;
	}

	default String processHack(String htmlContent) {
		throw new NotImplementedException("Hack not implemented for this element!");
	}
}
