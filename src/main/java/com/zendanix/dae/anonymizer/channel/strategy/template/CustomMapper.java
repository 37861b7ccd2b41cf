/*
 * Per-key lookup logic that DEANONYMIZER uses in place of PnrData once registered with
 * setCustomMapper.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.Optional;

public interface CustomMapper {
    String find(PnrData pnrData, String value);

    String get(PnrData pnrData, String paxId);

    Optional<String> getValueForFindingPaxId(String text);

    String getKeyForFindingPaxId();
}
