/*
 * Parses the FREQUENT TRAVELER section of a text response so that a reference number can be turned
 * into a passenger name number.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FrequentTravelers {

    private static final String SECTION_HEADER = "FREQUENT TRAVELER";
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^\\s+\\d+\\.SU.+$"); // e.g. 1.SU SQ55453
    private static final Pattern NAME_NUMBER_PATTERN = Pattern.compile("\\d+\\.\\d+"); // e.g. 1.1
    private final List<String> entries = new ArrayList<>();

    public FrequentTravelers(String content) {
        List<String> lines = Arrays.asList(content.split("\\r?\\n"));
        // Entries are the matching lines after the first header line up to the end of the content;
        // without a header there are none.
        lines.stream().filter(s -> s.startsWith(SECTION_HEADER)).findFirst().ifPresent(s -> entries.addAll(
                lines.subList(lines.indexOf(s) + 1, lines.size()).stream().filter(e -> PREFIX_PATTERN.matcher(e).matches()).collect(Collectors.toList()))
        );
    }

    public Optional<String> getNameNumberByRPH(int rph) {
        // The "%d." prefix stops rph 1 from matching an entry starting "11."; the first
        // digits.digits group, such as 1.1, is taken, since 1.SU has no digit after its dot.
        return entries.stream().filter(s -> s.strip().startsWith(String.format("%d.", rph))).findFirst()
                .flatMap(s -> NAME_NUMBER_PATTERN.matcher(s).results().findFirst().map(mr -> SetAction.convertToCanonicalFormat(mr.group(0))));
    }
}
