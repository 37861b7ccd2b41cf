/*
 * Selects a paxId by PNR plus name. The hint must yield at least two clauses with data holders,
 * and the first must be keyed "pnr" in any case; that clause drives the lookup. The next one or
 * two clauses become the criteria matched against the PNR in variables. Any unmet condition
 * returns the hint itself.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Using "pnr" lookup action to retrieve the PNR and then select the paxId by matching the following
 * name criteria of the hint.
 */
@EqualsAndHashCode(callSuper = false)
class PaxIdSourceWithLookupForPnrAndName extends PaxIdSourceWithLookup {
    @EqualsAndHashCode.Exclude
    private final String hint;
    /**
     * The parent's strategy is private, so a copy is kept here to pass its getValue to the
     * criteria match.
     */
    private final AnonymizationStrategy anonymizationStrategy;

    PaxIdSourceWithLookupForPnrAndName(String hint, Actions actions, AnonymizationStrategy anonymizationStrategy) {
        super(hint, actions, anonymizationStrategy);
        this.hint = hint;
        this.anonymizationStrategy = anonymizationStrategy;
    }

    @Override
    protected String[] getLookupArguments(String hint) {
        // This check is case-sensitive, unlike the one in get, so a first key such as "PNR"
        // reaches the lookup with no arguments.
        return "pnr".equals(hint)
                ? new String[] {"lookup", "pnr"}
                : new String[0];
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        List<Pair<String, String>> pairs = super.getLookupPairs(variables, holders);
        if (pairs.size() < 2) {
            return hint;
        }

        String lookupHint = pairs.get(0).getKey();
        String lookupHintValue = pairs.get(0).getValue();
        if (!"pnr".equalsIgnoreCase(lookupHint)) {
            return hint;
        }

        super.executeLookupAction(lookupHint, lookupHintValue, variables, scr);

        // Keys go in exactly as written in the hint, without the lastName mapping the parent
        // applies. With hint "pnr,lastName,firstName,title" and all holders present, only lastName
        // and firstName are used and the fourth clause is dropped.
        List<Pair<String, String>> criteriaPairs = new ArrayList<>();
        criteriaPairs.add(Pair.of(pairs.get(1).getKey(), pairs.get(1).getValue()));
        if (pairs.size() > 2) {
            criteriaPairs.add(Pair.of(pairs.get(2).getKey(), pairs.get(2).getValue()));
        }
        return variables.getPnr()
                .map(pnrData -> pnrData.getPaxIdByCriteria(criteriaPairs, anonymizationStrategy::getValue))
                .orElse(hint);
    }
}
