/*
 * Puts the real last-name prefix and first initial back into a ticketing line shaped like "TE
 * <number> XXXXX/X …". The stripped line is matched against the pattern, and the anonymized
 * five-letter prefix and initial are used to find a passenger id in the PNR data held in
 * Variables. The real names for that passenger are then spliced into the original string at the
 * matched positions. If the line does not match, or there is no PNR data, passenger or name, the
 * input comes back unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LastNameFirstNameMapperForTicketing implements Action {
	/**
	 * Group 1 is exactly five uppercase letters and group 2 is one uppercase letter. The rest of
	 * the line must still fit the trailing token and number/day-month shape, or nothing is
	 * replaced.
	 */
	private static final Pattern PATTERN = Pattern.compile("^TE\\s[0-9]+(?:-AT)?\\s([A-Z]{5})/([A-Z])\\s.*?[A-Z0-9]+\\s[0-9]+/[0-9]{1,2}[A-Z]{3}.*$");
	private static final String LAST_NAME = "lastName";
	private static final String FIRST_NAME = "firstName";
	private static final int MAX_LENGTH_FOR_LASTNAME_PLACEHOLDER = 5;
	LastNameFirstNameMapperForTicketing(String... args) {
	}

	@Override
	public Object execute(String value, Variables variables, SharedContextReference scr) {
		// The match runs on the stripped value, so group positions are relative to it;
		// getReplacedValue shifts them back.
		Matcher matcher = PATTERN.matcher(value.strip());
		return matcher.matches() ? mapLastAndFirstName(value, variables, matcher) : value;
	}

	private String mapLastAndFirstName(String value, Variables variables, Matcher matcher) {
		Optional<PnrData> optionalPnrData = variables.getPnr();

		if (optionalPnrData.isPresent()) {
			// A null passenger id from the lookup becomes an empty Optional, which means no
			// passenger and the value is returned as is.
			Optional<String> optionalPaxId = Optional.ofNullable(optionalPnrData.get().getPaxIdByAnonymizedFirstAndLastNamePrefix(
					matcher.group(1),
					LAST_NAME.toLowerCase(),
					matcher.group(2),
					FIRST_NAME.toLowerCase()));

			if (optionalPaxId.isPresent()) {
				String lastName = optionalPnrData.get().getValueByPaxId(optionalPaxId.get(), LAST_NAME);
				String firstName = optionalPnrData.get().getValueByPaxId(optionalPaxId.get(), FIRST_NAME);
				return replaceValue(value, matcher, lastName, firstName);
			}
		}
		return value;
	}

	private String replaceValue(String value, Matcher matcher, String lastName, String firstName) {
		if (lastName != null && firstName != null) {
			// The real name fills at most the five-letter slot; "SMITHSON" becomes "SMITH", while
			// "LI" stays "LI".
			lastName = lastName.substring(0, Math.min(lastName.length(),MAX_LENGTH_FOR_LASTNAME_PLACEHOLDER));
			firstName = firstName.substring(0, 1);
			// a shorter last name shifts the first name position to the left
			int offsetForFirstName = matcher.group(1).length() - lastName.length();

			return getReplacedValue(value, matcher, lastName, firstName, offsetForFirstName);
		}
		return value;
	}

	private String getReplacedValue(String value, Matcher matcher, String lastName, String firstName, int offsetForFirstName) {
		int offset = value.length() - value.stripLeading().length(); // the matcher ran on the stripped value
		// Group 1 is replaced first, so every later position moves by the change in length. For
		// "TE 1234 ABCDE/F …", group 2 sits at 14..15, and after "LI" replaces 8..13 it lands at
		// 11..12.
		return new StringBuilder(value).replace(offset + matcher.start(1), offset + matcher.end(1), lastName)
				.replace(offset + matcher.start(2) - offsetForFirstName, offset + matcher.end(2) - offsetForFirstName, firstName)
				.toString();
	}
}
