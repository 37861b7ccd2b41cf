/*
 * Finds personal data by a last-name token and applies when a lastNameToken parameter is present;
 * PnrPersonalDataFinder builds this parameter from a lastName found in the content.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.apache.http.NameValuePair;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class LastNameTokenLookup implements Lookup {

	protected static final String LASTNAME_TOKEN = "lastNameToken";

	private final PersonalDataRetriever2 pdr;

	@Override
	public boolean isApplicable(NameValuePair... parameters) {
		return Arrays.stream(parameters)
				.anyMatch(par -> LASTNAME_TOKEN.equals(par.getName()));
	}

	@Override
	public PnrPersonalDataNew lookup(NameValuePair... parameters) {
		var lastNameToken = Arrays.stream(parameters)
				.filter(par -> LASTNAME_TOKEN.equals(par.getName()))
				.map(NameValuePair::getValue)
				.findFirst()
				.orElse("");

		// The first lastNameToken value wins; if there is none, the retriever receives an empty
		// string rather than null.
		return pdr.getByUniqueLastNameToken(lastNameToken);
	}

}
