/*
 * Finds personal data by booking locator taken from the pnr parameter, which is the same key the
 * finder uses when it turns a session-stored locator into a parameter.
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
class PnrLookup implements Lookup {
	protected static final String PNR = "pnr";

	private final PersonalDataRetriever2 pdr;

	@Override
	public boolean isApplicable(NameValuePair... parameters) {
		// Names are compared by calling equals on each parameter's name, so every parameter needs
		// a non-null name here.
		return Arrays.stream(parameters)
				.anyMatch(par -> par.getName().equals(PNR));
	}

	@Override
	public PnrPersonalDataNew lookup(NameValuePair... parameters) {
		String pnr = Arrays.stream(parameters)
				.filter(par -> par.getName().equals(PNR))
				.map(NameValuePair::getValue)
				.findFirst()
				.orElse("");

		// The first pnr value is used; if none exists, an empty string is passed to getData.
		return pdr.getData(pnr);
	}

}
