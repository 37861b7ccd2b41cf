/*
 * Finds personal data by ticket number and applies whenever a vcrNumber parameter is present,
 * regardless of its value.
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
class TicketNumberLookup implements Lookup {
	protected static final String TICKET_NUMBER = "vcrNumber";

	private final PersonalDataRetriever2 pdr;

	@Override
	public boolean isApplicable(NameValuePair... parameters) {
		return Arrays.stream(parameters)
				.anyMatch(par -> TICKET_NUMBER.equals(par.getName()));
	}

	@Override
	public PnrPersonalDataNew lookup(NameValuePair... parameters) {
		var ticketNumber = Arrays.stream(parameters)
				.filter(par -> TICKET_NUMBER.equals(par.getName()))
				.map(NameValuePair::getValue)
				.findFirst()
				.orElse("");
		
		// Only the ticket number is supplied, and the other three criteria are passed as null; a
		// missing vcrNumber becomes an empty string.
		return pdr.getByFlightDepartureTicketNumber(ticketNumber, null, null, null);
	}
	
}
