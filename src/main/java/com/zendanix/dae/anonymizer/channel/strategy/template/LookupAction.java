/*
 * Finds personal data for a value, such as a locator or a passenger id, and records it in
 * Variables as PnrData keyed by locator, so later actions can map names. Flags come from args as
 * exact "name=true" entries, and args[1] names the lookup target. execute applies state gating,
 * may swap in a stored security token as the value to look up, and skips the lookup when the data
 * is already present. Otherwise it looks up, checks and transliterates the result. It always
 * returns the input unchanged; its effects are Variables updates or exceptions.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.apache.logging.log4j.util.Strings;

/**
 * Instances compare by args, retriever, transliterator and flags; lookups does not take part.
 */
@EqualsAndHashCode
public class LookupAction implements Action {
	private final String[] args;
	private final PersonalDataRetriever2 pdr;
	private final PersonalDataTransliterator pdt;
	@EqualsAndHashCode.Exclude
	private final Lookups lookups;
	private final boolean storeState;
	private final boolean useState;
	private final boolean setLocator;
	private final boolean noStatefulCheck;
	private final boolean setPaxId;

	LookupAction(String[] args,
	             PersonalDataRetriever2 pdr,
	             PersonalDataTransliterator pdt,
	             Lookups lookups) {
		this.args = args;
		this.pdr = pdr;
		this.pdt = pdt;
		this.lookups = lookups;
		// Matching is on the whole entry, so "storeState=TRUE" or an entry with spaces leaves the
		// flag false.
		storeState = Arrays.asList(args).contains("storeState=true");
		useState = Arrays.asList(args).contains("useState=true");
		noStatefulCheck = Arrays.asList(args).contains("noStatefulCheck=true");
		setLocator = Arrays.asList(args).contains("setLocator=true");
		setPaxId = Arrays.asList(args).contains("setPaxId=true");
	}

	@Override
	public Object execute(String value, Variables variables, SharedContextReference scr) {
		if (setPaxId) {
			// Stored before any gating, so paxId is set even when execute returns early below.
			variables.put("paxId", value);
		}
		// With useState, a value other than "stateful" passes through untouched, unless
		// noStatefulCheck treats every value as stateful.
		if (useState && !isStateful(value)) {
			return value;
		}
		String target = adjustForStatefulSessionLookup(getLookupTarget(), value);

		String adjustedValue = getAdjustedValue(value, variables);
		// With useState, an adjusted value equal to the raw one means no token was swapped in. For
		// example, "stateful" with no securityToken variable falls back to "stateful", so nothing
		// is looked up.
		if (useState && failsToRetrieveSessionToken(value, adjustedValue)) {
			return value;
		}
		// This checks the raw value, while the lookup itself uses the adjusted one.
		if (isLookupRequired(variables, value)) {
			lookupAndCreatePnrData(variables, scr, target, adjustedValue);
		}
		// This runs even when the lookup was skipped. When target was switched to "securityToken"
		// it is not "pnr", so no mapping is saved.
		storeSessionToken(variables, adjustedValue, target);
		return value;
	}

	private void lookupAndCreatePnrData(Variables variables, SharedContextReference scr, String target, String adjustedValue) {
		Lookups.Lookup lookup = lookups.get(target, variables)
				.orElseThrow(() -> new LookupException("Unsupported lookup target: " + target));

		List<PnrPersonalDataNew> pnrPersonalDataList = lookup.lookup(pdr, adjustedValue, variables);

		// Only a single result can be stored; two or more raise UnsupportedOperationException.
		if (pnrPersonalDataList.size() > 1) {
			throw new UnsupportedOperationException();
		}

		// The non-domestic check runs before the emptiness check, so a non-domestic entry throws
		// even without passengers.
		checkForNonDomesticTraffic(pnrPersonalDataList);

		// A list whose entries all have no passengers counts as empty. Without proceedIfEmpty this
		// throws; with it, such a non-empty list still gets prepared and stored.
		if (!proceedIfEmpty() && isEmpty(pnrPersonalDataList)) {
			throw new LookupException("Lookup found no personal data");
		}
		if (pnrPersonalDataList.isEmpty()) {
			return;
		}

		var data = preparePnrPersonalData(pnrPersonalDataList.get(0), adjustedValue, scr);
		// The key is the data's locator, which setLocator may have replaced with the looked-up
		// value.
		variables.putPnrData(data.getPnr(), new PnrData(data));
	}

	/**
	 * Besides answering, this sets "pnr" in Variables to the matching locator. That locator is
	 * either the value itself or the locator whose PnrData already holds the value as a passenger
	 * id.
	 */
	boolean isLookupRequired(Variables variables, String value) {
		if (isPnrDataAlreadyPresentForThePnr(variables, value)) {
			variables.put("pnr", value);
			return false;
		}

		for (String pnrLocator : variables.getPnrLocators()) {
			if (isPaxIdAlreadyPresentInPnrData(variables, value, pnrLocator)) {
				variables.put("pnr", pnrLocator);
				return false;
			}
		}

		return true;
	}

	private boolean isPnrDataAlreadyPresentForThePnr(Variables variables, String pnr) {
		return variables.getPnrLocators()
				.contains(pnr);
	}

	private boolean isPaxIdAlreadyPresentInPnrData(Variables variables, String paxId, String pnrLocator) {
		return variables.get(pnrLocator, PnrData.class)
				.map(pnrdata -> pnrdata.containsPaxId(paxId))
				.orElse(false);
	}

	public PnrPersonalDataNew preparePnrPersonalData(PnrPersonalDataNew data, String locator, SharedContextReference scr) {
		// A blank lookup value keeps the locator that came back in the data.
		var adjustedLocator = Strings.isBlank(locator.strip()) ? data.getPnr() : locator.strip();
		return pdt.transliterateForPnr(setLocator ? data.toBuilder()
				.pnr(adjustedLocator)
				.build() : data, shouldTransliterate(scr));
	}

	public void checkForNonDomesticTraffic(List<PnrPersonalDataNew> pnrPersonalDataList) {
		if (pnrPersonalDataList.size() > 0) {
			var data = pnrPersonalDataList.get(0);
			if (!data.isDomesticTraffic()) {
				throw new NonDomesticTrafficException(String.format("%s marked as non-domestic", data.getPnr()));
			}
		}
	}

	public boolean failsToRetrieveSessionToken(String value, String adjustedValue) {
		return adjustedValue.equals(value);
	}

	private String adjustForStatefulSessionLookup(String target, String value) {
		return isStatefulSessionLookup(value) ? "securityToken" : target;
	}

	public void storeSessionToken(Variables variables, String safeValue, String target) {
		// The pnr comparison ignores case. The stripped session token is mapped to the locator
		// that was looked up.
		if (storeState && isPnrLookup(target)) {
			variables.get("securityToken", String.class)
					.ifPresent(sessionToken -> pdr.saveSecurityTokenToLocatorMapping(sessionToken.strip(), safeValue));
		}
	}

	public boolean isPnrLookup(String target) {
		return target.equalsIgnoreCase("pnr");
	}

	private boolean proceedIfEmpty() {
		return Arrays.asList(args)
				.contains("proceedIfEmpty=true");
	}

	public boolean isEmpty(List<PnrPersonalDataNew> pnrPersonalDataList) {
		return pnrPersonalDataList.stream()
				.noneMatch(data -> data.getPassengers()
						.size() > 0);
	}

	public String getLookupTarget() {
		// Returns an empty target when fewer than two args are given.
		return args.length > 1 ? args[1] : "";
	}

	static boolean shouldTransliterate(SharedContextReference contextReference) {
		// Only the presence of the Transliterate header counts, not its value.
		HttpHeaders headers = contextReference.get()
				.getRequestHeaders();
		return headers != null && headers.contains("Transliterate");
	}

	private String getAdjustedValue(String value, Variables variables) {
		// A null value becomes "N/A" before any state check.
		String safeValue = value != null ? value.strip() : "N/A";

		return isStatefulSessionLookup(safeValue) ? getSessionTokenValue(variables, safeValue) : safeValue;
	}

	private String getSessionTokenValue(Variables variables, String safeValue) {
		return variables.get("securityToken", String.class)
				.orElse(safeValue)
				.strip();
	}

	private boolean isStatefulSessionLookup(String value) {
		return useState && isPnrLookup(getLookupTarget()) && isStateful(value);
	}

	private boolean isStateful(String value) {
		return noStatefulCheck || "stateful".equalsIgnoreCase(value);
	}
}
