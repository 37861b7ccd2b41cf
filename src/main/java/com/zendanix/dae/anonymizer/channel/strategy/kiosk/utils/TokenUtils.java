/*
 * Pulls the session identifier out of a request by parsing the Cookie header into name/value pairs
 * and returning the value of the first pair named JSESSIONID, or an empty Optional when none
 * matches.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.utils;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@UtilityClass
public class TokenUtils {
    private static final String COOKIE_FIELD = "Cookie";

    public static Optional<String> detectToken(ProcessingContext pctx) {
        List<NameValuePair> cookieParameters = URLEncodedUtils.parse(
                pctx.getRequestHeaders().get(COOKIE_FIELD), StandardCharsets.UTF_8);
        // When the header holds JSESSIONID more than once, the first entry wins.
        return cookieParameters
                .stream()
                .filter(par -> "JSESSIONID".equals(par.getName()))
                .map(NameValuePair::getValue)
                .findFirst();
    }
}
