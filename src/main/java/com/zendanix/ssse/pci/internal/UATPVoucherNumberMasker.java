/*
 * Masks UATP voucher numbers: three blocks of four capitals or digits joined by hyphens. The
 * prefix transformer is given four.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Example of content matched by the pattern below: AccountNbr=\"ABCD-1234-EFGH\" ;
 * the masked group is the voucher number "ABCD-1234-EFGH".
 */
public class UATPVoucherNumberMasker extends CustomizableMasker {
	private final static int UNMASKED_CHARACTER_COUNT = 4;
	/**
	 * Group 1 is only the AccountNbr=" opening. Group 2, the masked voucher, must follow it
	 * directly.
	 */
	private static final Pattern VOUCHER_NUMBER_PATTERN = Pattern
			.compile("((?:AccountNbr\\=\\\"))([A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4})");
	private static final int VOUCHER_NUMBER_GROUP = 2;
	/**
	 * This literal equals the pattern's opening, so every regex match contains it.
	 */
	private static final List<String> VOUCHER_NUMBER_FAST_CHECK = Arrays
			.asList("AccountNbr=\"");

	public UATPVoucherNumberMasker() {
		super(new ContainsAnyOfPrecondition(VOUCHER_NUMBER_FAST_CHECK),
				new PrefixTransformer(UNMASKED_CHARACTER_COUNT),
				new RegExpMatcherFactory(VOUCHER_NUMBER_PATTERN,
						VOUCHER_NUMBER_GROUP));
	}
}
