/*
 * Passenger-id source that adds frequent flyer numbers to the original PNR personal data through
 * PaiHelper. When a FrequentTravelers object is in variables, it walks a numeric RPH range and
 * processes each name number found. Otherwise it uses the paxId and frequentFlyerNumber from
 * variables. The hint is returned whenever a passenger or a matching segment cannot be resolved.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class PaxIdSourceWithAddFrequentFlyerNumber implements MapLaterAction.PaxIdSource {
    private final String hint;

    /**
     * @param hint value returned when no passenger in the PNR can be matched
     */
    public PaxIdSourceWithAddFrequentFlyerNumber(String hint) {
        this.hint = hint;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference sharedContextReference) {
        return variables.get("frequentTravelers", FrequentTravelers.class).map(ft -> {
            variables.get("startRPH", String.class).ifPresent(startRPH -> {
                // The range is inclusive and endRPH defaults to startRPH, so "2".."4" visits 2, 3
                // and 4. Non-numeric text throws NumberFormatException.
                String endRPH = variables.get("endRPH", String.class).orElse(startRPH);
                int start = Integer.parseInt(startRPH);
                int end = Integer.parseInt(endRPH);
                IntStream.range(start, end + 1)
                        .forEach(rph -> ft.getNameNumberByRPH(rph).ifPresent(nn -> processFFNRequest(variables, vars -> Optional.of(nn), vars -> null)));
            });
            // With FrequentTravelers present, the hint is returned regardless of how many RPHs
            // matched.
            return hint;
        }).orElse(processFFNRequest(variables, this::getPaxIdFromVariables, this::getFFNFromVariables));

    }

    /**
     * Returns the passenger's name number after updating the first segment accepted by
     * PaiHelper.isAllSegment. The hint is returned if the PNR, paxId, name number or such a
     * segment is missing.
     */
    public String processFFNRequest(Variables variables, Function<Variables, Optional<String>> paxId, Function<Variables, String> value) {
        return variables.getPnr().map(pnr -> paxId.apply(variables).map(paxIdVar -> {
            // The number is read once, before the name-number lookup, and may be null.
            final String ffn = value.apply(variables);
            return pnr.getNameNumber(paxIdVar).map(nameNumber -> {
                final PnrPersonalDataNew data = pnr.getOriginalPnrPersonalData();
                return data.getSegments().stream()
                        .filter(PaiHelper::isAllSegment).findFirst()
                        .map(s -> {
                            PaiHelper.addOrUpdateFrequentFlyerNumber(variables, ffn, nameNumber, data, s);
                            return nameNumber;
                        }).orElse(hint);
            }).orElse(hint);
        }).orElse(hint)).orElse(hint);
    }

    public String getFFNFromVariables(Variables variables) {
        return variables.get("frequentFlyerNumber", String.class).orElse(null);
    }

    public Optional<String> getPaxIdFromVariables(Variables variables) {
        return variables.getPaxId();
    }
}
