package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extract paxId with lookup template.
 * The hint contains property names separated by ",". Each property that has a data holder gives a criteria clause
 * whose value is the data of that holder; the first clause is used for the lookup action.
 *
 * Properties can be either:
 *   1) "paxId": the value of the clause is used as paxId directly.
 *   2) "pnr": the paxId is taken from the variables after the lookup.
 *   3) "uniqueLastNameToken": the value is taken from the data holder of "lastName".
 *   4) other names such as "lastName" or "firstName": the paxId is looked into PNR, by applying conjunction
 *      of all criteria clauses (AND).
 */
@EqualsAndHashCode
class PaxIdSourceWithLookup implements MapLaterAction.PaxIdSource {
    private final String hint;
    /**
     * Left out of equals/hashCode, so two sources with the same hint and strategy compare equal
     * whatever their actions.
     */
    @EqualsAndHashCode.Exclude
    private final Actions actions;
    private final AnonymizationStrategy anonymizationStrategy;

    PaxIdSourceWithLookup(String hint, Actions actions, AnonymizationStrategy anonymizationStrategy) {
        this.hint = hint;
        this.actions = actions;
        this.anonymizationStrategy = anonymizationStrategy;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        List<Pair<String, String>> pairs = getLookupPairs(variables, holders);
        // No hint property has a data holder: no lookup runs and the hint itself is returned.
        if (pairs.isEmpty()) {
            return hint;
        }

        // Only the first clause drives the lookup, so the order of names in the hint matters.
        String adjustedHint = pairs.get(0).getKey();
        String adjustedHintValue = pairs.get(0).getValue();
        // Must run before the branches below, which read the paxId or PNR the lookup leaves in
        // variables.
        executeLookupAction(adjustedHint, adjustedHintValue, variables, scr);

        // Case is ignored here, while getLookupArguments matches exact case.
        if ("pnr".equalsIgnoreCase(adjustedHint)) {
            return variables.getPaxId().orElse(hint);
        }
        if ("paxId".equalsIgnoreCase(adjustedHint)) {
            return adjustedHintValue;
        }
        // Keys are mapped so that "uniqueLastNameToken" is matched as "lastName". Every clause
        // must match (AND).
        List<Pair<String, String>> criteria = pairs.stream()
                .map(p -> Pair.of(getPropertyName(p.getKey()), p.getValue()))
                .collect(Collectors.toList());
        return variables.getPnr()
                .map(pnrData -> pnrData.getPaxIdByCriteria(criteria, anonymizationStrategy::getValue))
                .orElse(hint);
    }

    /**
     * Names are not trimmed: "pnr, lastName" looks for a holder named " lastName". Each kept
     * clause also writes its value into variables.
     */
    public List<Pair<String, String>> getLookupPairs(Variables variables, Map<String, DataHolder> holders) {
        // split the hint into property names and keep those that have a data holder
        return Arrays.stream(hint.split(","))
                .filter(propertyName -> holders.containsKey(getPropertyName(propertyName)))
                .map(propertyName -> criteriaClause(holders, propertyName, variables))
                .collect(Collectors.toList());
    }

    /**
     * Caller must ensure a holder exists for the mapped name. The value is stored under the mapped
     * name, but the returned key keeps the original name so the lookup arguments still see
     * "uniqueLastNameToken".
     */
    public Pair<String, String> criteriaClause(Map<String, DataHolder> holders, String propertyName, Variables variables) {
        String adjustedPropertyName = getPropertyName(propertyName);
        DataHolder dataHolder = holders.get(adjustedPropertyName);
        String hintValue = dataHolder.getData();
        variables.put(adjustedPropertyName, hintValue);
        return Pair.of(propertyName, hintValue);
    }

    public String getPropertyName(String propertyName) {
        return "uniqueLastNameToken".equals(propertyName) ? "lastName" : propertyName;
    }

    public void executeLookupAction(String hint, String hintValue, Variables variables, SharedContextReference scr) {
        // Without a "lookup" template nothing runs and variables stay as they are.
        actions.getActionTemplate("lookup")
                .ifPresent(template -> {
                    Action lookup = template.create(getLookupArguments(hint), anonymizationStrategy);
                    lookup.execute(hintValue, variables, scr);
                });
    }

    /**
     * Returns lookup action arguments for hint.
     * Subclasses can redefine mapping between hint and arguments
     * @param hint - lookup hint
     * @return array of arguments (possibly empty)
     */
    protected String[] getLookupArguments(String hint) {
        if ("paxId".equals(hint)) {
            return new String[] {"lookup", "paxId"};
        } else if ("lastName".equals(hint)) {
            return new String[] {"lookup", "lastName"};
        } else if ("uniqueLastNameToken".equals(hint)) {
            return new String[] {"lookup", "uniqueLastNameToken"};
        } else if ("pnr".equals(hint)) {
            return new String[] {"lookup", "pnr"};
        }
        // Unknown hints give no lookup arguments.
        return new String[0];
    }
}
