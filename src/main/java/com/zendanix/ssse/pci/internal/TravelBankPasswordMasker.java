/*
 * Masks password values, passing zero to the prefix transformer. Group 1 lazily takes everything
 * after a password opening up to the first quote, comma or less-than sign, so password="abc1"
 * yields abc1.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.Precondition;
import com.zendanix.ssse.pci.util.PrefixTransformer;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TravelBankPasswordMasker extends CustomizableMasker {
	/**
	 * Openings are passwordHash=", JSON-style password": ", password= with an optional quote, and
	 * Password>. An empty value such as password="" gives an empty group.
	 */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("(?:\"?[Pp]asswordHash=\"|[Pp]assword\"\\s*:\\s*\"|[Pp]assword=\"?|Password>)(.*?)[\",<]");
	private static final int GROUP_INDEX = 1;

	public TravelBankPasswordMasker() {
		super(new TravelBankPasswordPrecondition(), new PrefixTransformer(0), new RegExpMatcherFactory(PASSWORD_PATTERN, GROUP_INDEX));
	}

	public static class TravelBankPasswordPrecondition implements Precondition {

		@Override
		public boolean satisfied(String content) {
			// Every pattern alternative contains password or Password, so this substring test
			// rejects only content the regex cannot match, before the costlier find.
			if (!content.contains("password") && !content.contains("Password")) {
				return false;
			}

			final Matcher matcher = PASSWORD_PATTERN.matcher(content);

			return matcher.find();
		}
	}
}
