/*
 * Chooses and runs the search used to find passenger personal data for a template key. Each key,
 * matched case-insensitively, maps to an ordered list of Lookup strategies. get returns the first
 * strategy whose isApplicable accepts the current variables, and the caller then invokes its
 * lookup with a PersonalDataRetriever2 and the key's value. Strategies read extra criteria such as
 * names, dates, airports and flight numbers from the same variables, through the static helpers at
 * the bottom.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Component;

@Component
@EqualsAndHashCode
public class Lookups {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String ATTRIBUTE_EXACT = "EXACT";
    private static final String ATTRIBUTE_START = "START";

    /**
     * Keys are lowercased here and in get, so a key like "LastName" still finds the lastName list.
     * List order is priority. For lastName, a flight number plus departureDate wins first, then
     * the full set of four airport and date variables, and byLastName, which is always applicable,
     * is the fallback. Map.of rejects duplicate keys when the component is built.
     */
    private final Map<String, List<Lookup>> lookupMap = Map.of(
            "uniqueLastNameToken".toLowerCase(), List.of(new byUniqueLastNameToken()),
            "lastName".toLowerCase(), List.of(new byFlightNumberAndLastName(), new byDepartureArrivalAndFirstLastName(), new byLastName()),
            "ticketNumber".toLowerCase(), List.of(new byTicketNumber()),
            "pnr".toLowerCase(), List.of(new byPnrLocator()),
            "securityToken".toLowerCase(), List.of(new bySecurityToken()),
            "paxId".toLowerCase(), List.of(new byPaxId()),
            "frequentFlyerNumber".toLowerCase(), List.of(new byFrequentFlyerNumberAndDepartureDate(), new byFrequentFlyerNumber())
    );

    /**
     * Returns an empty Optional when the key is unknown or no strategy in its list is applicable,
     * e.g. the frequentFlyerNumber key with no frequentFlyerNumber variable set.
     */
    Optional<Lookup> get(String key, Variables variables) {
        return lookupMap
                .getOrDefault(key.toLowerCase(), Collections.emptyList())
                .stream().filter(l -> l.isApplicable(variables)).findFirst();
    }

    /**
     * isApplicable defaults to true, so strategies without preconditions act as the last resort in
     * their list.
     */
    interface Lookup {
        default boolean isApplicable(Variables variables) {
            return true;
        }

        List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables);
    }

    private static class byPnrLocator implements Lookup {
        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return List.of(pdr.getData(value));
        }
    }

    private static class byPaxId implements Lookup {

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return List.of(pdr.getByPassengerIds(List.of(value)));
        }
    }

    private static class byLastName implements Lookup {

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return pdr.getByLastName(value);
        }
    }

    private static class byUniqueLastNameToken implements Lookup {

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return List.of(pdr.getByUniqueLastNameToken(value));
        }
    }

    private static class byDepartureArrivalAndFirstLastName implements Lookup {

        @Override
        public boolean isApplicable(Variables variables) {
            // All four route variables must be present. A blank date still passes this check, and
            // getDate then turns it into today's date.
            return var("departureAirport", variables) != null && var("departureDate", variables) != null
                    && var("arrivalAirport", variables) != null && var("arrivalDate", variables) != null;
        }

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            // Match modes apply to the names: EXACT strips whitespace and START appends %.
            // firstNameValue is null when the firstName variable is absent.
            String lastNameValue = getLastName(value, variables, "matchModeForLastName");
            String firstNameValue = getFirstName(variables);
            return List.of(pdr.getByFlightDepartureArrivalAndPassengerData(
                    firstNameValue, lastNameValue,
                    var("departureAirport", variables), getDate(var("departureDate", variables)),
                    var("arrivalAirport", variables), getDate(var("arrivalDate", variables))));
        }

    }

    private static class byTicketNumber implements Lookup {

        private final static Pattern PATTERN = Pattern.compile("(?<ticketNumber>\\d{13})");

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            // An optional IATA accounting code is prefixed before matching, so a 3-digit code plus
            // a 10-digit value forms the 13 digits the pattern needs.
            String iataAccountingCode = var("iataAccountingCode", variables);
            String ticketNumber = (iataAccountingCode != null ? iataAccountingCode : "") + value;
            Matcher matcher = PATTERN.matcher(ticketNumber);
            // With fewer than 13 consecutive digits, an empty result is returned without querying.
            // With more, find takes the first 13.
            if (!matcher.find()) {
                return List.of(PnrPersonalDataNew.empty());
            }
            return List.of(pdr.getByFlightDepartureTicketNumber(matcher.group("ticketNumber"), null, null, null));
        }
    }

    private static class byFlightNumberAndLastName implements Lookup {

        @Override
        public boolean isApplicable(Variables variables) {
            // Any one of the three flight number variables, plus departureDate, enables this
            // strategy. The airports are optional and are passed on as they are, possibly null.
            return getFlightNumber(variables) != null && var("departureDate", variables) != null;
        }

        @Override
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            String lastNameValue = getLastName(value, variables, "matchModeForLastName");
            String firstNameValue = getFirstName(variables);
            String flightNumber = getFlightNumber(variables);
            LocalDate departureDate = getDate(var("departureDate", variables));
            String departureAirport = var("departureAirport", variables);
            String arrivalAirPort = var("arrivalAirport", variables);

            return pdr.getByFlightNumberAndFlightDateAndLastAndFirstName(lastNameValue, firstNameValue, flightNumber, departureDate, arrivalAirPort, departureAirport);
        }

        /**
         * The operating flight number takes precedence over the marketing one, then the generic
         * flightNumber. The result is null when none of them is set.
         */
        private String getFlightNumber(Variables variables) {
            if (var("operatingFlightNumber", variables) != null) {
                return var("operatingFlightNumber", variables);
            }
            if (var("marketingFlightNumber", variables) != null) {
                return var("marketingFlightNumber", variables);
            }
            return var("flightNumber", variables);
        }

    }

    private static class bySecurityToken implements Lookup {
        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            // Tries the value as a security token first. If that yields nothing, it falls back to
            // treating the value as a PNR locator, like byPnrLocator.
            return pdr.getDataBySecurityToken(value).map(List::of).orElseGet(() -> List.of(pdr.getData(value)));
        }
    }

    private static class byFrequentFlyerNumber implements Lookup {

        @Override
        public boolean isApplicable(Variables variables) {
            // Only checks that the variable exists. The lookup itself searches by the key's value,
            // with the other two criteria left null.
            return var("frequentFlyerNumber", variables) != null;
        }

        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return List.of(pdr.getByFrequentFlyerDepartureDate(value, null, null));
        }
    }

    /**
     * Wins over byFrequentFlyerNumber because it comes first in the list. It additionally requires
     * departureDateTime, which getDate parses.
     */
    private class byFrequentFlyerNumberAndDepartureDate implements Lookup {

        @Override
        public boolean isApplicable(Variables variables) {
            return var("frequentFlyerNumber", variables) != null && var("departureDateTime", variables) != null;
        }

        public List<PnrPersonalDataNew> lookup(PersonalDataRetriever2 pdr, String value, Variables variables) {
            return List.of(pdr.getByFrequentFlyerDepartureDate(value, getDate(var("departureDateTime", variables)), null));
        }
    }


    /**
     * Applies the match mode found under the variable named by the third argument. Both checks
     * compare the same variable, so at most one of them changes the value: "A B" becomes "AB" with
     * EXACT and "A B%" with START.
     */
    private static String getLastName(String value, Variables variables, String matchModeForLastName) {
        String lastNameValue = value;
        if (ATTRIBUTE_EXACT.equalsIgnoreCase(var(matchModeForLastName, variables))) {
            lastNameValue = lastNameValue.replaceAll("\\s", "");
        }
        if (ATTRIBUTE_START.equalsIgnoreCase(var(matchModeForLastName, variables))) {
            lastNameValue += "%";
        }
        return lastNameValue;
    }

    /**
     * Uses the same modes as getLastName but is null-safe, returning null when firstName is not
     * set.
     */
    public static String getFirstName(Variables variables) {
        String firstNameValue = var("firstName", variables);
        if (firstNameValue != null && ATTRIBUTE_EXACT.equalsIgnoreCase(var("matchModeForFirstName", variables))) {
            firstNameValue = firstNameValue.replaceAll("\\s", "");
        }
        if (firstNameValue != null && ATTRIBUTE_START.equalsIgnoreCase(var("matchModeForFirstName", variables))) {
            firstNameValue += "%";
        }
        return firstNameValue;
    }

    /**
     * Parses yyyy-MM-dd. A null or blank input yields today's date, and a malformed one makes
     * LocalDate.parse throw DateTimeParseException.
     */
    private static LocalDate getDate(String date) {
        if (Strings.isNotBlank(date) && Strings.isNotBlank(DATE_PATTERN)) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
            return LocalDate.parse(date, formatter);
        }
        return LocalDate.now();
    }

    /**
     * Yields null for a missing key, which the isApplicable checks rely on.
     */
    private static String var(String key, Variables variables) {
        return variables.getOrDefault(key, null);
    }


}
