/*
 * Narrows NumberMatcher hits of exactly 16 characters to those that start with 8 and have 1 or 2
 * at index 7. The group, start and end methods delegate to the wrapped matcher.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.Matcher;
import com.zendanix.ssse.pci.util.NumberMatcher;

public class TravelBankNumberMatcher implements Matcher {

	private static final int MIN_LENGTH = 16;
	private static final int MAX_LENGTH = 16;

	private NumberMatcher numberMatcher;

	public TravelBankNumberMatcher(String content) {
		numberMatcher = new NumberMatcher(MIN_LENGTH, MAX_LENGTH, content);
	}

	private boolean isTravelBankNumber(String content) {
		// Example: 8123456123456789 has 8 at index 0 and 1 at index 7, so it is accepted.
		return content.charAt(0) == '8' && (content.charAt(7) == '1' || content.charAt(7) == '2');
	}

	@Override
	public boolean find() {
		while (numberMatcher.find()) {
			if (isTravelBankNumber(numberMatcher.group())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String group() {
		return numberMatcher.group();
	}

	@Override
	public int start() {
		return numberMatcher.start();
	}

	@Override
	public int end() {
		return numberMatcher.end();
	}
}
