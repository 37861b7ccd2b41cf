/*
 * Masks a card number that follows a short header of one or two digits, ".-" and word characters.
 * Group 1 spans two digit fields and everything between them: non-word characters, the literal
 * CDATA and more non-word characters. It must be followed by up to two characters and an NN/NN
 * pair. The precondition gets that same CDATA literal, and the prefix transformer is given four.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.regex.Pattern;

public class RemarkSpecialCaseCreditCardNumberMasker extends CustomizableMasker {
	private static final Pattern CREDIT_CARD_NUMBER_PATTERN = Pattern
			.compile("\\d{1,2}\\.-\\w{2,3}.\\w{2}(\\d{1,15}\\W{4,8}CDATA\\W{1,12}\\d{1,15}).{0,2}[0-9]{2}/[0-9]{2}");

	private final static String PRECONDITION = "CDATA";
	private final static int CREDIT_CARD_NUMBER_GROUP = 1;
	protected static final int UNMASKED_CHARACTER_COUNT = 4;

	public RemarkSpecialCaseCreditCardNumberMasker() {
		super(new ContainsAnyOfPrecondition(Arrays.asList(PRECONDITION)),
				new PrefixTransformer(UNMASKED_CHARACTER_COUNT), new RegExpMatcherFactory(
						CREDIT_CARD_NUMBER_PATTERN, CREDIT_CARD_NUMBER_GROUP));
	}
}
