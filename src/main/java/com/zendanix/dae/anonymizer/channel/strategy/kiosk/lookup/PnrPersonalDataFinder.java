/*
 * Resolves PNR personal data for a kiosk request by first trying a locator saved in session state
 * under the token detected from the processing context. If that fails, each entry point uses its
 * own fallback. The content variant uses the first all-capital JSON lastName in the content, and
 * the parameter variant uses the given parameters. All paths go through findByLookup, which
 * queries the first applicable Lookup.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.utils.TokenUtils;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.pds.SessionStateRepository;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PnrPersonalDataFinder {

	private static final String PNR_PERSONAL_DATA_NOT_FOUND = "|chid:{}|rid:{}|msg: No PnrPersonalData found for {}. Passing data `AS IS`";
	private static final Pattern PATTERN = Pattern.compile("\"lastName\":\\s*\"(?<lastname>[A-Z]+)\"", Pattern.MULTILINE);

	private final List<Lookup> lookups;
	private final SessionStateRepository sessionStateRepository;

	public PnrPersonalDataNew find(String content, ProcessingContext pctx) {
		// orElse evaluates its argument eagerly, so findByLastName runs even when a session
		// locator is found; its result is used only when none is found.
		return TokenUtils.detectToken(pctx)
				.flatMap(token -> sessionStateRepository.get(token, PnrLookup.PNR))
				.filter(StringUtils::isNotBlank)
				.map(pnrLocator -> new BasicNameValuePair(PnrLookup.PNR, pnrLocator))
				.map(lookupParameters -> findByLookup(lookupParameters))
				.orElse(findByLastName(content));
	}

	private PnrPersonalDataNew findByLookup(NameValuePair... parameters) {
		// Only the first lookup whose isApplicable passes is queried, in the list's order; when
		// none applies, an empty result is returned.
		return lookups.stream()
				.filter(lookup -> lookup.isApplicable(parameters))
				.map(lookup -> lookup.lookup(parameters))
				.findFirst()
				.orElse(PnrPersonalDataNew.empty());
	}
	
	private PnrPersonalDataNew findByLastName(String content) {
		var matcher = PATTERN.matcher(content);
		if (matcher.find()) {
			// PATTERN accepts only A-Z letters, so "lastName": "ABC" gives the token ABC, while
			// mixed-case or spaced names find nothing.
			return findByLookup(new BasicNameValuePair(LastNameTokenLookup.LASTNAME_TOKEN, matcher.group("lastname").toUpperCase()));
		}
		
		return PnrPersonalDataNew.empty();
	}

	public PnrPersonalDataNew find(List<NameValuePair> parameters, ProcessingContext pctx) {
		var pnrPersonalData = TokenUtils.detectToken(pctx)
				.flatMap(token -> sessionStateRepository.get(token, PnrLookup.PNR))
				.filter(StringUtils::isNotBlank)
				.map(pnrLocator -> findByLookup(new BasicNameValuePair(PnrLookup.PNR, pnrLocator)))
				.orElse(findByLookup(Optional.ofNullable(parameters)
						.orElse(Collections.emptyList())
						.toArray(new NameValuePair[0])));
		if (pnrPersonalData.isEmpty()) {
			log.warn(PNR_PERSONAL_DATA_NOT_FOUND, pctx.getChannelUuid(), pctx.getRequestId(), parameters);
		}
		return pnrPersonalData;
	}
}
