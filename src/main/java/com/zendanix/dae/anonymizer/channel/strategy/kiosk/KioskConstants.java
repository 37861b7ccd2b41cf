/*
 * Shared values for the kiosk strategies: date-part names, delimiters for session values and
 * passport lists, the UTC zone for session timestamps, and session keys.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk;

import java.time.ZoneId;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class KioskConstants {
    /**
     * Compared case-insensitively with the last segment of a parameter name, and also used as
     * placeholders in the session date template.
     */
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    public static final String SEPARATOR = ";";
    public static final String EQUAL_DELIMITER = "=";
    public static final String COMMON_DELIMITER = ",";
    public static final ZoneId ZONE_ID = ZoneId.of("UTC");
    public static final String TOKEN_FIELD = "JSESSIONID";
    public static final String PNR = "pnr";
    public static final String FF_PASSENGER_ID = "ffPassengerId";
    public static final String FF_NUMBER = "loyaltyNumber";
}
