/*
 * Records the raw Sabre host command under hostCommand for SabreCommandLLSRSMapper to read, and
 * lets GobMapper anonymize the command when it applies.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

public class SabreCommandLLSRQMapper implements Action {

    private final GobMapper gobMapper;

    @BeanAwareConstructor
    public SabreCommandLLSRQMapper(GobMapper gobMapper) {
        this.gobMapper = gobMapper;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // Stored before the applicability check, so the response side knows the command even when
        // nothing here changes it.
        variables.put(SabreCommandLLSRSMapper.HOST_COMMAND, value);

        if (gobMapper.isApplicable(value)) {
            return gobMapper.anonymizeRequest(value, variables);
        } else {
            return value;
        }
    }
}
