/*
 * Restores a full LAST/FIRST name for a display value whose text before the first slash is the
 * unique last-name token. It fetches PNR records for that token through the uniqueLastNameToken
 * lookup and the personal data retriever. It then takes the first record and reads the passenger's
 * names from it. In every other case the input is returned.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class VCRDisplayFullnameMapper implements Action {

    private final Lookups lookups;
    private final PersonalDataRetriever2 pdr;

    @BeanAwareConstructor
    public VCRDisplayFullnameMapper(final Lookups lookups, final PersonalDataRetriever2 pdr) {
        this.lookups = lookups;
        this.pdr = pdr;
    }

    @Override
    public Object execute(final String plainData, final Variables variables, SharedContextReference sharedContext) {
        // split always yields at least one element, so a value without a slash uses the whole
        // string as the token.
        String uniqueLastNameToken = plainData.split("/")[0];
        List<PnrData> pnrDataList = getPnrDataList(variables, uniqueLastNameToken);

        if (!pnrDataList.isEmpty()) {
            // Only the first PNR found is used; any further matches are ignored.
            PnrData pnr = pnrDataList.get(0);
            String paxId = pnr.getPaxIdByAnonymizedValue(uniqueLastNameToken, "lastname");

            if (paxId != null) {
                String lastName = pnr.getValueByPaxId(paxId, "lastname");
                String firstName = pnr.getValueByPaxId(paxId, "firstname");

                // Only a missing first name triggers the fallback to the input.
                return firstName == null
                        ? plainData
                        : String.format("%s/%s", lastName, firstName);
            }
        }

        return plainData;
    }

    public List<PnrData> getPnrDataList(final Variables variables, final String uniqueLastNameToken) {
        // If no lookup is configured for the key, the list is empty, and execute then returns its
        // input unchanged.
        return lookups.get("uniqueLastNameToken", variables)
                .map(lookup -> lookup.lookup(pdr, uniqueLastNameToken, variables).stream().map(PnrData::new).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
