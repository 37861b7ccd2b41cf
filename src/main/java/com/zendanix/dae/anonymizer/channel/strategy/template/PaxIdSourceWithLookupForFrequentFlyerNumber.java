/*
 * Resolves a passenger name number from a frequent flyer number. The first hint property that has
 * a data holder supplies the value, and a "lookup" action is run with it if one is registered. The
 * value is then matched against the additional passenger entries of the PNR held in the variables.
 * Whenever a step finds nothing, the hint string itself is returned as the result.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.NonNull;

@EqualsAndHashCode(callSuper = false)
public class PaxIdSourceWithLookupForFrequentFlyerNumber extends PaxIdSourceWithLookup {
    /**
     * Returned unchanged as the fallback result whenever no passenger can be resolved.
     */
    @EqualsAndHashCode.Exclude
    private final String hint;

    public PaxIdSourceWithLookupForFrequentFlyerNumber(String hint, Actions actions, AnonymizationStrategy anonymizationStrategy) {
        super(hint, actions, anonymizationStrategy);
        this.hint = hint;
    }

    /**
     * Only the exact, case-sensitive key "frequentFlyerNumber" yields lookup arguments. Any other
     * first key gives the lookup template an empty array.
     */
    @Override
    protected String[] getLookupArguments(String hint) {
        return "frequentFlyerNumber".equals(hint)
                ? new String[] {"lookup", "frequentFlyerNumber"}
                : new String[0];
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        List<Pair<String, String>> pairs = getLookupPairs(variables, holders);
        if (pairs.isEmpty()) {
            return hint;
        }

        String lookupHint = pairs.get(0).getKey();
        String lookupHintValue = pairs.get(0).getValue();
        // The PNR is read from variables only after this call, so anything the lookup stores there
        // is visible to the match below.
        executeLookupAction(lookupHint, lookupHintValue, variables, scr);

        // The first clause's value is matched as the frequent flyer number whatever its key. Later
        // clauses only affect the variables that getLookupPairs fills in.
        return getPaxIdByFrequentFlyerNumber(variables, lookupHintValue);
    }

    public String getPaxIdByFrequentFlyerNumber(Variables variables, String frequentFlyerNumber) {
        return variables.getPnr()
                .map(pnrData -> {
                    PnrPersonalDataNew pnrPersonalData = pnrData.getOriginalPnrPersonalData();
                    // A PNR can be present while its original personal data is not; that case also
                    // falls back to the hint.
                    if (pnrPersonalData.isPresent()) {
                        Optional<String> passengerNameNumber = getPassengerNameNumberThatMatchesFrequentFlyerNumber(pnrPersonalData, frequentFlyerNumber);
                        return passengerNameNumber.orElse(hint);
                    }
                    return hint;
                })
                .orElse(hint);
    }

    /**
     * If two passengers share a number, findFirst returns the earlier one in list order.
     * Objects.equals lets entries with a null number simply fail to match.
     */
    public Optional<String> getPassengerNameNumberThatMatchesFrequentFlyerNumber(PnrPersonalDataNew data, @NonNull String frequentFlyerNumber) {
        return data.getPassengersAdditional()
                .stream()
                .filter(pai -> Objects.equals(frequentFlyerNumber, pai.getFrequentFlierNumber()))
                .map(PassengerAdditional::getPassengerNameNumber)
                .findFirst();
    }
}
