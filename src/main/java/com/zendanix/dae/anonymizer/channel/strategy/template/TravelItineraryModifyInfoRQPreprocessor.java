/*
 * Builds requests by handing the content and this request type's pattern to the inherited
 * redisplay builder. For responses, it takes the redisplayed PNR response, strips the CDATA
 * markers and stores the result in the variables as FrequentTravelers. The original response
 * content is always returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.regex.Pattern;

public class TravelItineraryModifyInfoRQPreprocessor extends TemplatePreprocessor {
    private static final Pattern REQUEST_TYPE_PATTERN = Pattern.compile(">(TravelItineraryModifyInfoRQ)</");
    public static final String FREQUENT_TRAVELERS = "frequentTravelers";

    @Override
    public String request(String content, SharedContextReference sharedContext) {
        return buildRedisplayRequest(content, REQUEST_TYPE_PATTERN, sharedContext);
    }

    @Override
    public String response(String content, Variables variables) {
        String pnrResponse = getRedisplayPnrResponse(content);

        if (pnrResponse != null) {
            // The two markers are removed separately, so a lone opening or closing marker is
            // stripped too.
            pnrResponse = pnrResponse.replace("<![CDATA[", "");
            pnrResponse = pnrResponse.replace("]]>", "");
            variables.put(FREQUENT_TRAVELERS, new FrequentTravelers(pnrResponse));
        }

        return content;
    }
}
