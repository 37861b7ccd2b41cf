/*
 * Masks six-character PIN codes of capitals or digits that follow PIN=", passing zero to the
 * prefix transformer. The fast-check literal is the same opening the pattern requires.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class UATPVoucherPinCodeMasker extends CustomizableMasker {
	/**
	 * No closing quote is required, so PIN="ABCDEFG yields ABCDEF.
	 */
	private static final Pattern UATPVOUCHER_PIN_CODE_PATTERN = Pattern
			.compile("((?:PIN\\=\\\"))([A-Z0-9]{6})");
	private static final int PIN_CODE_GROUP = 2;
	private static final List<String> PIN_CODE_FAST_CHECK = Arrays
			.asList("PIN=\"");

	public UATPVoucherPinCodeMasker() {
		super(new ContainsAnyOfPrecondition(PIN_CODE_FAST_CHECK),
				new PrefixTransformer(0), new RegExpMatcherFactory(
						UATPVOUCHER_PIN_CODE_PATTERN, PIN_CODE_GROUP));
	}

}
