/*
 * Resolves a passenger id for deferred mapping. With a PNR present, it looks up the holder keyed
 * by the hint and asks the anonymization strategy to turn that holder's value into a pax id.
 * Without a PNR, or without a matching holder, the hint string itself is returned.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
class SimplePaxIdSource implements MapLaterAction.PaxIdSource {

    private final String hint;
    private final AnonymizationStrategy anonymizationStrategy;

    SimplePaxIdSource(String hint, AnonymizationStrategy anonymizationStrategy) {
        this.hint = hint;
        this.anonymizationStrategy = anonymizationStrategy;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        return variables.getPnr()
                .map(data -> getValueByPaxId(holders, data))
                .orElse(hint);
    }

    private String getValueByPaxId(Map<String, DataHolder> holders, PnrData data) {
        DataHolder holder = holders.get(hint);
        if (holder == null) return hint;
        // For the hint paxId, the holder's raw data is returned directly and the strategy is not
        // consulted; null data falls back to the hint.
        if (hint.equals("paxId")) return holder.getData() != null ? holder.getData() : hint;
        String value = anonymizationStrategy.getValue(holder);
        return anonymizationStrategy.getPaxId(data, value, hint);
    }
}
