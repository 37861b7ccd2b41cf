/*
 * Creates a new TravelBankNumberMatcher for each content string and keeps no state between calls.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.Matcher;
import com.zendanix.ssse.pci.util.MatcherFactory;

public class TravelBankNumberMatcherFactory implements MatcherFactory {
	@Override
	public Matcher createMatcher(String content) {
		return new TravelBankNumberMatcher(content);
	}
}
