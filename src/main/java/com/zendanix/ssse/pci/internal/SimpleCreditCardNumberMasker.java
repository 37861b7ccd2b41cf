/*
 * Masks 12- to 18-character numbers that directly follow two capital letters. A precondition scans
 * the content with NumberMatcher and passes once some number has two A to Z letters before it.
 * Matching uses a NumberMatcherFactory with the same bounds and an [A-Z]{2} prefix pattern. Hits
 * go through a striping transformer built from the regex factory and a four-character prefix
 * transformer.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.MatcherFactory;
import com.zendanix.ssse.pci.util.NumberMatcher;
import com.zendanix.ssse.pci.util.NumberMatcherFactory;
import com.zendanix.ssse.pci.util.Precondition;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;
import com.zendanix.ssse.pci.util.StripingContentTransformer;
import com.zendanix.ssse.pci.util.Transformer;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SimpleCreditCardNumberMasker extends CustomizableMasker {
	// two upper-case letters followed by the card number
	private static final Pattern CREDIT_CARD_NUMBER_PATTERN = Pattern
			.compile("([A-Z]{2})([0-9]{12,18})");
	/**
	 * Group 2 is the digits alone; group 1 holds the two-letter prefix.
	 */
	private static final int CREDIT_CARD_NUMBER_GROUP = 2;
	private static final int UNMASKED_CHARACTER_COUNT = 4;

	private static final int NUMBER_PREFIX_LENGTH = 2;
	private static final int MIN_NUMBER_LENGTH = 12;
	private static final int MAX_NUMBER_LENGTH = 18;

	private static final MatcherFactory REG_EXP_MATCHER_FACTORY = new RegExpMatcherFactory(
			CREDIT_CARD_NUMBER_PATTERN, CREDIT_CARD_NUMBER_GROUP);

	private static final Transformer STRIPING_TRANSFORMER = new StripingContentTransformer(
			REG_EXP_MATCHER_FACTORY, new PrefixTransformer(UNMASKED_CHARACTER_COUNT));

	public SimpleCreditCardNumberMasker() {
		super(new SimpleCreditCardPrecondition(), STRIPING_TRANSFORMER, new NumberMatcherFactory(
				MIN_NUMBER_LENGTH, MAX_NUMBER_LENGTH, NUMBER_PREFIX_LENGTH, Pattern
						.compile("[A-Z]{2}")));
	}

	static class SimpleCreditCardPrecondition implements Precondition {
		private static final Set<Character> UPPER_CASE_LETTERS = createUpperLetters();

		@Override
		public boolean satisfied(String content) {
			int offset = 0;

			// Stops once fewer characters remain after offset than the shortest number plus its
			// prefix, 14; with length 20 and offset 10 only 10 remain, so the result is false.
			while (content.length() - offset >= MIN_NUMBER_LENGTH + NUMBER_PREFIX_LENGTH) {
				NumberMatcher finder = new NumberMatcher(MIN_NUMBER_LENGTH, MAX_NUMBER_LENGTH,
						content, offset);

				if (!finder.find()) {
					return false;
				}

				// Takes the two characters just before the number: a number reported at start 4
				// gives characters 2 and 3 as the prefix.
				final String prefix = StringUtils.mid(content, finder.start()
						- NUMBER_PREFIX_LENGTH, NUMBER_PREFIX_LENGTH);

				if (prefix.length() == NUMBER_PREFIX_LENGTH && isUpperCaseAlpha(prefix)) {
					return true;
				}

				// Otherwise the next search starts after this number.
				offset = finder.end();
			}

			return false;
		}

		/**
		 * Checks membership in a fixed A to Z set, so only ASCII capitals pass, unlike
		 * Character.isUpperCase.
		 */
		private static boolean isUpperCaseAlpha(String str) {
			final int n = str.length();

			for (int idx = 0; idx < n; ++idx) {
				if (!UPPER_CASE_LETTERS.contains(str.charAt(idx))) {
					return false;
				}
			}

			return true;
		}

		private static Set<Character> createUpperLetters() {
			final String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			final Set<Character> result = new HashSet<Character>(str.length());

			for (int idx = 0; idx < str.length(); ++idx) {
				result.add(str.charAt(idx));
			}

			return result;
		}
	}
}
