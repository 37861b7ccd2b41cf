/*
 * Masks a number that follows a CC tag of two capitals and up to eight digits. After the tag come
 * four to eight non-word characters, the literal CDATA and one to twelve more non-word characters.
 * Group 1 holds the 4- to 15-digit number, which must be followed by EXP and four digits. The
 * transformer is given four.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.ContainsAnyOfPrecondition;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.Arrays;
import java.util.regex.Pattern;

public class SpecialCaseCreditCardNumberMasker extends CustomizableMasker {
	private static final Pattern CREDIT_CARD_NUMBER_PATTERN = Pattern
		     .compile("CC[A-Z][A-Z][0-9]{0,8}\\W{4,8}CDATA\\W{1,12}(\\d{4,15})EXP\\d{4}");

	private final static String PRECONDITION = "CDATA";
	private final static int CREDIT_CARD_NUMBER_GROUP = 1;
	protected static final int UNMASKED_CHARACTER_COUNT = 4;
	
	public SpecialCaseCreditCardNumberMasker() {
		super(
				new ContainsAnyOfPrecondition(Arrays.asList(PRECONDITION)),
				new PrefixTransformer(UNMASKED_CHARACTER_COUNT),
				new RegExpMatcherFactory(CREDIT_CARD_NUMBER_PATTERN, CREDIT_CARD_NUMBER_GROUP)
		);
	}

}
