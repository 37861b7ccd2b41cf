/*
 * Strategy for one lookup key: isApplicable inspects the parameters, and lookup fetches PNR
 * personal data from them.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import org.apache.http.NameValuePair;

interface Lookup {

	boolean isApplicable(NameValuePair... parameters);

	PnrPersonalDataNew lookup(NameValuePair... parameters);

}
