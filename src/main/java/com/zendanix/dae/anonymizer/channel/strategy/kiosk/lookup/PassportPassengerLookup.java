/*
 * Finds personal data by passport document number for today's date and applies only when a
 * passengerPassport parameter has a non-empty value.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.time.LocalDate;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.springframework.stereotype.Component;

/**
 * Looks up personal data by the document number carried in a comma separated
 * "passengerPassport" parameter, e.g. "DOCUMENT_NUMBER=...,DATE_OF_BIRTH=...".
 */
@Component
@RequiredArgsConstructor
public class PassportPassengerLookup implements Lookup {
	protected static final String PASSPORT_NUMBER = "passengerPassport";

	private final PersonalDataRetriever2 pdr;

	@Override
	public boolean isApplicable(NameValuePair... parameters) {
		return Arrays.stream(parameters)
				.anyMatch(par -> PASSPORT_NUMBER.equals(par.getName()) && StringUtils.isNotEmpty(par.getValue()));
	}

	@Override
	public PnrPersonalDataNew lookup(NameValuePair... parameters) {
		// Each passengerPassport parameter is tried in order; one without a DOCUMENT_NUMBER entry
		// is skipped and the next one is checked.
		for (NameValuePair property : parameters) {
			if (PASSPORT_NUMBER.equals(property.getName())) {
				// Splits on commas only; an entry such as "DOCUMENT_NUMBER=X1" yields X1, the text
				// after the first '=', and an entry lacking '=' yields an empty document number.
				String[] passengerPassportValues = property.getValue().split(",");
				String documentNumberProperty = Arrays.stream(passengerPassportValues)
						.filter(string -> string.startsWith("DOCUMENT_NUMBER"))
						.findFirst()
						.orElse("");
				if (!documentNumberProperty.isEmpty()) {
					String documentNumber = StringUtils.substringAfter(documentNumberProperty, "=");
					return pdr.getByPassengerPassportDate(documentNumber, LocalDate.now());
				}

			}
		}

		// Reached when no parameter yields a document number; returns an empty builder-made object
		// instead of null.
		return PnrPersonalDataNew.builder()
				.build();


	}

}
