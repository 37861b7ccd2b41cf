/*
 * Replaces an anonymized last name in a price-quote value with the passenger's real last name from
 * the PNR data in Variables. The steps run as a chain of Optionals: PNR data, then the passenger
 * id found by the anonymized name, then the real last name, then the splice. An empty result at
 * any step returns the input unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LastNameMapperForPriceQuote implements Action {
	/**
	 * For "I/1ABCDE", group 1 is "ABCDE" and starts at 3. Without the prefix, the whole stripped
	 * value must consist of letters and spaces.
	 */
	private static final Pattern pattern = Pattern.compile("^(?:I/1)?([A-Za-z ]+)$");
	private static final String LAST_NAME = "lastName";
	LastNameMapperForPriceQuote(String... args) {
	}

	@Override
	public Object execute(String value,
	                      Variables variables, SharedContextReference scr) {
		Matcher matcher = pattern.matcher(value.strip());
		return matcher.matches() ? mapLastName(value, variables, matcher) : value;
	}

	public Object mapLastName(String value, Variables variables, Matcher matcher) {
		// Each orElse(value) covers one missing link: no PNR data, no matching passenger, or no
		// last name for that passenger.
		return variables.getPnr()
				.map(pnrData -> getPaxId(pnrData, matcher.group(1))
						.map(paxId -> getValueByPaxId(pnrData, paxId)
								.map(replacement -> replaceValue(matcher, value, replacement))
								.orElse(value)).orElse(value)).orElse(value);
	}

	public String replaceValue(Matcher matcher, String value, String adjustedValue) {
		int offset = value.length() - value.stripLeading().length(); // the matcher ran on the stripped value
		// Only the group 1 span is rewritten, so an "I/1" prefix and any leading whitespace are
		// kept. The real name may differ in length, since no later position has to be adjusted.
		return new StringBuilder(value).replace(offset + matcher.start(1), offset + matcher.end(1), adjustedValue).toString();
	}

	public Optional<String> getValueByPaxId(PnrData pnrData, String paxId) {
		return Optional.ofNullable(pnrData.getValueByPaxId(paxId, LAST_NAME));
	}

	public Optional<String> getPaxId(PnrData pnrData, String anonymizedLastName) {
		return Optional.ofNullable(pnrData.getPaxIdByAnonymizedValue(anonymizedLastName, LAST_NAME));
	}
}
