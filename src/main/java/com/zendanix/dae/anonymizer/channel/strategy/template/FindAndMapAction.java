/*
 * A MapAction whose value comes from a ValueFinder that searches the PNR held in Variables, keyed
 * by the key extracted from the inherited expression; the result then goes through applyModifiers
 * with the original value. With the setPaxId=true argument it first finds the passenger id for the
 * value and stores it in Variables as paxId.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Arrays;
import java.util.Optional;

final class FindAndMapAction extends MapAction {

    private final ValueFinder valueFinder;
    private final boolean setPaxId;

    FindAndMapAction(String[] args, ValueFinder valueFinder) {
        super(args, null);
        setPaxId = parseSetPaxIdFlag(args);
        this.valueFinder = valueFinder;
    }

    private boolean parseSetPaxIdFlag(String[] args) {
        // Options are read from the third argument on, so args must hold at least two elements.
        return Arrays.stream(args, 2, args.length)
                .anyMatch(s -> s.equals("setPaxId=true"));
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        if (setPaxId) {
            findAndSetPaxId(value, variables);
        }
        // Without a PNR in Variables the value is returned as is, without modifiers.
        return variables.getPnr().map(pnrData -> findAndMap(pnrData, value)).orElse(value);
    }

    private void findAndSetPaxId(String value, Variables variables) {
        String key = extractKeyFromExpression(expression);
        variables.getPnr().flatMap(pnrData -> valueFinder.findPaxId(pnrData, value, key)).ifPresent(s -> variables.put("paxId", s));
    }

    private String findAndMap(PnrData pnrData, String value) {
        String adjustedValue = valueFinder.find(pnrData, value, extractKeyFromExpression(expression));
        return applyModifiers(adjustedValue, value);
    }

    interface ValueFinder {
        String find(PnrData pnrData, String value, String key);

        Optional<String> findPaxId(PnrData pnrData, String value, String key);
    }
}
