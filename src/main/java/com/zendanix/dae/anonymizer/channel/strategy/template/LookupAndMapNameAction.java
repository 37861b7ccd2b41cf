/*
 * Turns a value of two uppercase words into the real "lastName firstName" of a passenger. The
 * first word is taken as an anonymized last-name token and used to fetch personal data directly
 * from the retriever. That data is transliterated when the request carries a Transliterate header,
 * and the names are read from a fresh PnrData. Unlike LookupAction, it stores nothing in Variables
 * and ignores args. A non-matching value or an unknown passenger leaves the input unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LookupAndMapNameAction implements MapLaterCompatible {
	private final PersonalDataRetriever2 pdr;
	private final PersonalDataTransliterator pdt;
	/**
	 * For "ABCDE FGH", group 1 is "ABCDE"; the second word only has to be present, because the
	 * whole value is replaced.
	 */
	private static final Pattern PATTERN = Pattern.compile("^([A-Z]+) [A-Z]+$");
	private static final String LAST_NAME = "lastName";
	private static final String FIRST_NAME = "firstName";

	public LookupAndMapNameAction(String[] args,
								  PersonalDataRetriever2 pdr,
								  PersonalDataTransliterator pdt) {
		this.pdr = pdr;
		this.pdt = pdt;
	}

	@Override
	public Object execute(String value, Variables variables, SharedContextReference scr) {
		Matcher matcher = PATTERN.matcher(value.strip());
		if (matcher.matches()) {
			String anonymizedLastName = matcher.group(1);
			// List.of rejects null, so a null result from the retriever raises
			// NullPointerException here.
			List<PnrPersonalDataNew> pnrPersonalDataList = List.of(pdr.getByUniqueLastNameToken(anonymizedLastName));
			var data = pdt.transliterateForPnr(pnrPersonalDataList.get(0), shouldTransliterate(scr));
			PnrData pnrData = new PnrData(data);
			// The passenger is found again inside the fetched data, because the token alone does
			// not say which passenger it belongs to.
			String paxId = pnrData.getPaxIdByAnonymizedValue(anonymizedLastName, LAST_NAME);
			if (paxId != null) {
				String lastName = pnrData.getValueByPaxId(paxId, LAST_NAME);
				String firstName = pnrData.getValueByPaxId(paxId, FIRST_NAME);
				return format(lastName, firstName);
			}
		}
		return value;
	}

	public String format(String lastName, String firstName) {
		// A missing name prints as "null", since %s formats null that way.
		return String.format("%s %s", lastName, firstName);
	}

	static boolean shouldTransliterate(SharedContextReference contextReference) {
		HttpHeaders headers = contextReference.get().getRequestHeaders();
		return headers != null && headers.contains("Transliterate");
	}
}
