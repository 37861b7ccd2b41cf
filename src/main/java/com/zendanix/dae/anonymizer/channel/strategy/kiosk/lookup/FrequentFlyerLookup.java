/*
 * Finds personal data by frequent flyer number and applies whenever an ffNumber parameter is
 * present. It queries with today's date and the lastName parameter, which is null when that
 * parameter is absent.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.time.LocalDate;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.apache.http.NameValuePair;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FrequentFlyerLookup implements Lookup {
	protected static final String FF_NUMBER = "ffNumber";
	protected static final String LAST_NAME = "lastName";

	private final PersonalDataRetriever2 pdr;

	@Override
	public boolean isApplicable(NameValuePair... parameters) {
		return Arrays.stream(parameters)
				.anyMatch(par -> FF_NUMBER.equals(par.getName()));
	}

	@Override
	public PnrPersonalDataNew lookup(NameValuePair... parameters) {
		String ffNumber = getParameterValue(FF_NUMBER, parameters);
		String lastName = getParameterValue(LAST_NAME, parameters);
		// LocalDate.now() uses the system default time zone, so the searched departure date is the
		// server's current day.
		return pdr.getByFrequentFlyerDepartureDate(ffNumber, LocalDate.now(), lastName);
	}

	/**
	 * Returns the value of the first parameter with that name, so later duplicates are ignored;
	 * returns null when the name is absent.
	 */
	private String getParameterValue(String parameterName, NameValuePair... parameters) {
		return Arrays.stream(parameters)
				.filter(par -> parameterName.equals(par.getName()))
				.map(NameValuePair::getValue)
				.findFirst()
				.orElse(null);
	}

}
