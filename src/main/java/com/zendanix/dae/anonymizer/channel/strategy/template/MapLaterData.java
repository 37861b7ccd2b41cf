/*
 * Holds the state for deferring mappings under one path until a pax id is known. In the first
 * pass, actions from getActionForStoringValue record each value in holdersByExpression.
 * prepareLocalVariables then asks the MapLaterAction's PaxIdSource for a pax id, rewrites the
 * holders and builds localVariables. Actions wrapped by getActionForSecondPass finally run against
 * localVariables instead of the variables they receive, so prepareLocalVariables must run in
 * between.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
class MapLaterData {
    private final String path;
    private final MapLaterAction action;
    private final AnonymizationStrategy anonymizationStrategy;
    private final SharedContextReference sharedContextReference;

    private final Map<String, DataHolder> holdersByExpression = new HashMap<>();
    private final Variables localVariables = new Variables();

    MapLaterData(String path,
                         MapLaterAction action,
                         AnonymizationStrategy strategy,
                         SharedContextReference scr) {
        this.path = path;
        this.action = action;
        this.anonymizationStrategy = strategy;
        this.sharedContextReference = scr;
    }

    Action getActionForSecondPass(Action action) {
        return (value, variables, scr) -> action.execute(value, localVariables, scr);
    }

    /**
     * The stored value serves as both original and anonymized data and is passed on unchanged. A
     * repeated expression overwrites the earlier entry.
     */
    Action getActionForStoringValue(String expression) {
        return (value, variables, scr) -> {
            holdersByExpression.put(expression, new GenericDataHolder(value, value));
            return value;
        };
    }

    void prepareLocalVariables(Variables variables) {
        // 1. get pax id or null
        String paxId = action.getPaxIdSource().get(variables, holdersByExpression, sharedContextReference);

        // 2. change holders data
        mapHolderData(variables, paxId);

        // 3. populate local variables
        populateLocalVariables(variables);
    }

    /**
     * With a pax id, the strategy recomputes each holder for that passenger and paxId becomes a
     * local variable. Without one, holders are only normalised.
     */
    private void mapHolderData(Variables variables, String paxId) {
        if (paxId != null) {
            localVariables.put("paxId", paxId);
            holdersByExpression.replaceAll((s, holder) -> mapHolderData(variables, paxId, s, holder));
        } else {
            holdersByExpression.replaceAll((s, holder) -> mapHolderData(holder));
        }
    }

    /**
     * Holder values are put after the copy, so for a shared name the strategy's value for the
     * holder is the one that remains.
     */
    private void populateLocalVariables(Variables variables) {
        variables.copyAllTo(localVariables);
        holdersByExpression.forEach((s, holder) ->
                localVariables.put(s, anonymizationStrategy.getValue(holdersByExpression.get(s))));
    }

    /**
     * Fills whichever side is null from the other; if both are null, both stay null.
     */
    private GenericDataHolder mapHolderData(DataHolder holder) {
        String value = holder.getData() == null ? holder.getDataAnonymized() : holder.getData();
        String anonymizedValue = holder.getDataAnonymized() == null ? holder.getData() : holder.getDataAnonymized();
        return new GenericDataHolder(value, anonymizedValue);
    }

    private GenericDataHolder mapHolderData(Variables variables, String paxId, String key, DataHolder holder) {
        String value = anonymizationStrategy.getValueByPaxId(variables, paxId, holder, key);
        String anonymizedValue = anonymizationStrategy.getAnonymizedValueByPaxId(variables, paxId, holder, key);
        return new GenericDataHolder(value, anonymizedValue);
    }

    /**
     * True only for paths that start with this one and compare greater, so the path itself is
     * excluded: a.b.c is in scope of a.b, but a.b is not.
     */
    boolean isInScope(String path) {
        return path.startsWith(getPath()) && path.compareTo(getPath()) > 0;
    }

}
