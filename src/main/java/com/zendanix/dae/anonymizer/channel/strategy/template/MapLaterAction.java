/*
 * An Action that leaves the value unchanged and only carries the PaxIdSource, which
 * MapLaterData.prepareLocalVariables calls to pick the passenger for second-pass mapping.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
class MapLaterAction implements Action {

    /**
     * Given the variables, the stored holders and the shared context, returns a pax id or null.
     */
    interface PaxIdSource {
        String get(Variables variables, Map<String, DataHolder> data, SharedContextReference scr);
    }

    private final PaxIdSource paxIdSource;

    public MapLaterAction(PaxIdSource paxIdSource) {
        this.paxIdSource = paxIdSource;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        return value;
    }

}
