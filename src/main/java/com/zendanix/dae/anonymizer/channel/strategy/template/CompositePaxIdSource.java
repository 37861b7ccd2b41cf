/*
 * Tries several pax id sources in order and returns the first id that the PNR held in variables
 * contains, or null when none does.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CompositePaxIdSource implements MapLaterAction.PaxIdSource {

    private final List<MapLaterAction.PaxIdSource> paxIdSources;

    public CompositePaxIdSource(List<MapLaterAction.PaxIdSource> paxIdSources) {
        this.paxIdSources = paxIdSources;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference scr) {
        // A LookupException only moves on to the next source, whereas NonDomesticTrafficException
        // stops the search and propagates; without a PNR no id matches, so every source is tried
        // and null is returned.
        for (MapLaterAction.PaxIdSource paxIdSource : paxIdSources) {
            try {
                String paxId = paxIdSource.get(variables, holders, scr);
                if (variables.getPnr().map(pnrData -> pnrData.containsPaxId(paxId)).orElse(false)) {
                    return paxId;
                }
            } catch (NonDomesticTrafficException e) {
                throw e;
            } catch (LookupException e) {
                log.debug("PaxIdSource {} found no data. Continuing ...", paxIdSource.getClass().getSimpleName());
            }
        }
        return null;
    }
}
