/*
 * Supplies a next sequential number for a PNR's personal data; nextAvailable returns 0 for any
 * argument.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class SequentialNumberFinder {

    public int nextAvailable(PnrPersonalDataNew originalPnrPersonalData) {
        return 0;
    }
}
