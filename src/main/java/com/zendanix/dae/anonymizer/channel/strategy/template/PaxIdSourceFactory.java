/*
 * Builds the passenger-id source named by a "source=" argument. The first argument whose stripped
 * text starts with "source=" wins. Its right-hand side is split on "|" into expressions, one
 * source is made per expression, and several sources are wrapped in a CompositePaxIdSource. Each
 * expression must fully match one form of the pattern in createPaxIdSource. Lookup-based sources
 * get the inverse of the anonymization strategy.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PaxIdSourceFactory {

    /**
     * Return an instance of requested {@link MapLaterAction.PaxIdSource} class
     * 
     * @param args expected value: {@code source=keys.<value>} or
     *             {@code source=keys.<value_1> | (analogically) keys.<value_n>} or
     *             {@code source=lookup(keys.<value_1> + keys.<value_n>)}
     * @return an instance of expected {@link MapLaterAction.PaxIdSource}.
     *
     * @throws UnsupportedOperationException if no {@code source} option is given
     * @throws IllegalArgumentException if {@code source} option format is incorrect
     */
    static MapLaterAction.PaxIdSource paxIdSource(String[] args, AnonymizationStrategy strategy, Actions actions) {
        for (final String arg : args) {
            if (isPaxIdSourceOption(arg)) {
                // Whitespace around '=' and '|' is trimmed, so "source = keys.a | keys.b" yields
                // ["keys.a", "keys.b"]. Text after a second '=' is dropped.
                final String[] sourceExpressions = arg.split("\\s*=\\s*")[1].strip().split("\\s*\\|\\s*");
                if (sourceExpressions.length == 1) {
                    return createPaxIdSource(sourceExpressions[0], actions, strategy);
                }
                return new CompositePaxIdSource(
                    Arrays.stream(sourceExpressions)
                          .map(s -> createPaxIdSource(s, actions, strategy))
                          .collect(Collectors.toList())
                );
            }
        }

        // Reached when no argument is a source option, including an empty args array.
        throw new UnsupportedOperationException();
    }

    private static MapLaterAction.PaxIdSource createPaxIdSource(String source, Actions actions, AnonymizationStrategy anonymizationStrategy) {
        // Each alternative fills only its own named group, and the chain below picks the class
        // from the first non-null group. matches() requires the whole string, whatever the
        // anchors. "lookup()" with no keys still matches, with lookupSource set to "".
        final Pattern expr = Pattern.compile(
            "^keys\\.(?<directSource>[A-Za-z]+)" +
            "|lookup\\((?<lookupSource>(\\+?keys\\.([A-Za-z]+))*)\\)" +
            "|update\\((?<documentSource>document)\\)" +
            "|add\\((?<addSource>passenger)\\)" +
            "|add\\((?<addFFNSource>frequentFlyerNumber)\\)" +
            "|lookupAndUpdateDocument\\((?<lookupAndUpdateSource>(\\+?keys\\.([A-Za-z]+))*)\\)" +
            "|replace\\((?<replaceSource>text)\\)" +
            "|empty$");
        final Matcher matcher = expr.matcher(source);
        if (matcher.matches()) {
            if (matcher.group("directSource") != null) {
                return new SimplePaxIdSource(matcher.group("directSource"), anonymizationStrategy);
            } else if (matcher.group("lookupSource") != null) {
                return getPaxIdSourceWithLookup(actions, anonymizationStrategy, matcher);
            } else if (matcher.group("documentSource") != null) {
                return new PaxIdSourceWithUpdate(matcher.group("documentSource"));
            } else if (matcher.group("addSource") != null) {
                return new PaxIdSourceWithAddPassenger(matcher.group("addSource"));
            } else if (matcher.group("addFFNSource") != null) {
                return new PaxIdSourceWithAddFrequentFlyerNumber(matcher.group("addFFNSource"));
            } else if (matcher.group("lookupAndUpdateSource") != null) {
                // Keys are extracted as for lookup: "keys.pnr+keys.lastName" splits into ["",
                // "pnr", "lastName"], blanks are removed, and the result is "pnr,lastName". A
                // plain lookup on the same keys is wrapped.
                String result = Arrays.stream(matcher.group("lookupAndUpdateSource").split("\\+?keys\\."))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.joining(","));
                return new PaxIdSourceWithLookupAndUpdateDocument(result, new PaxIdSourceWithLookup(result, actions, anonymizationStrategy.inverse()));
            } else if (matcher.group("replaceSource") != null) {
                return new PaxIdSourceWithReplaceText(matcher.group("replaceSource"));
            }
            // Only "empty" reaches here, since it sets no group; the resulting source always
            // answers "N/A".
            return (variables, holders, scr) ->  "N/A";
        }

        // Any expression outside the pattern fails, e.g. "keys.pax1", because key names allow
        // letters only.
        throw new IllegalArgumentException();
    }

    private static PaxIdSourceWithLookup getPaxIdSourceWithLookup(Actions actions, AnonymizationStrategy anonymizationStrategy, final Matcher matcher) {
        String result = Arrays.stream(matcher.group("lookupSource").split("\\+?keys\\."))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));
        // Only these exact key lists, in this order, select specialised lookups.
        // "lookup(keys.lastName+keys.pnr+keys.firstName)" gives "lastName,pnr,firstName" and falls
        // through to the generic PaxIdSourceWithLookup.
        switch (result) {
            case "pnr,lastName,firstName":
                return new PaxIdSourceWithLookupForPnrAndName(result, actions, anonymizationStrategy.inverse());
            case "ticketNumber":
                return new PaxIdSourceWithLookupForTicketNumber(result, actions, anonymizationStrategy.inverse());
            case "frequentFlyerNumber":
                return new PaxIdSourceWithLookupForFrequentFlyerNumber(result, actions, anonymizationStrategy.inverse());
        }
        return new PaxIdSourceWithLookup(result, actions, anonymizationStrategy.inverse());
    }

    private static boolean isPaxIdSourceOption(String arg) {
        // Leading whitespace is tolerated, but "source =" with a space before '=' is not
        // recognised.
        return arg.strip().startsWith("source=");
    }
}
