/*
 * Turns a ModifyRemarkLLSRQ request into a PNR redisplay request through the inherited helper. On
 * the response, it collects the PNR remarks into Variables and leaves the response text unaltered.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.regex.Pattern;

/**
 * Template pre-processor for ModifyRemarkLLSRQ.
 */
public class ModifyRemarkLLSRQPreprocessor extends TemplatePreprocessor {

    private static final Pattern REQUEST_TYPE_PATTERN = Pattern.compile(">(ModifyRemarkLLSRQ)</");

    public static final String PNR_REMARKS = "pnrRemarks";

    @Override
    public String request(String originalText, SharedContextReference scr) {
        return buildRedisplayRequest(originalText, REQUEST_TYPE_PATTERN, scr);
    }

    @Override
    public String response(String originalText, Variables variables) {
        RedisplayPnrResponseHelper helper = new RedisplayPnrResponseHelper();
        String pnrResponse = getRedisplayPnrResponse(originalText);
        // Remarks are read from the redisplayed PNR part of the response and stored under
        // pnrRemarks.
        variables.put(PNR_REMARKS, helper.getRemarksFromPnrResponse(pnrResponse));
        return originalText;
    }
}
