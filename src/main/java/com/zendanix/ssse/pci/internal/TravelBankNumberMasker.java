/*
 * Masks numbers picked solely by TravelBankNumberMatcherFactory, with a null precondition and a
 * prefix transformer given four.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;

public class TravelBankNumberMasker extends CustomizableMasker {
	private static final int UNMASKED_CHARACTER_COUNT = 4;

	public TravelBankNumberMasker() {
		super(null, new PrefixTransformer(UNMASKED_CHARACTER_COUNT), new TravelBankNumberMatcherFactory());
	}

}
