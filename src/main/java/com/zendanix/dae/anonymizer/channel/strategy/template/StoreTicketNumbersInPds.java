/*
 * Parses a ticketing confirmation value and assigns the resulting consecutive ticket numbers to
 * passengers in the personal data store. When the value matches the pattern and completionStatus
 * is complete, the data is fetched by the securityToken variable and the first segment accepted by
 * PaiHelper.isAllSegment is taken. Passengers sorted by name number then each receive the next
 * ticket from a queue. The updated passenger additional list is stored afterwards; passengers left
 * over once the tickets run out keep their data.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class StoreTicketNumbersInPds implements Action {

    /**
     * The stripped value must start with OK, then non-digits, a number, a slash, and digit groups
     * of 2, 4 and 4 digits. An optional dash with four more digits ends the range, and a final
     * coupon count closes the value.
     */
    private static final Pattern PATTERN = Pattern
            .compile("^OK[^\\d]+\\d+\\s+/\\s+(?<start>\\d{2})\\s+(?<middle>\\d{4})\\s+(?<end>\\d{4})(?:-(?<span>\\d{4}))?\\s+(?<coupons>\\d+)$");

    private final PersonalDataRetriever2 pdr;

    @BeanAwareConstructor
    public StoreTicketNumbersInPds(PersonalDataRetriever2 pdr) {
        this.pdr = pdr;
    }


    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        if (Objects.nonNull(value)) {
            Matcher m = PATTERN.matcher(value.strip());

            if (m.matches() && wasRequestSuccessfullyProcessed(variables)) {
                variables.get("securityToken", String.class)
                        .flatMap(pdr::getDataBySecurityToken)
                        .ifPresent(data -> {
                            // Ticket assignment removes and re-adds entries in this copy, which is
                            // passed with data to getUpdatedData.
                            List<PassengerAdditional> pais = new ArrayList<>(data.getPassengersAdditional());
                            data.getSegments().stream()
                                    .filter(PaiHelper::isAllSegment)
                                    .findFirst()
                                    .ifPresent(segment -> {
                                        Queue<Long> tickets = generateTickets(m);
                                        data.getPassengers().stream()
                                                .sorted(Comparator.comparing(Passenger::getPassengerNameNumber))
                                                .forEach(pax -> assignTicketToPai(tickets, pais, segment, pax));
                                    });
                            // putData runs even when no segment matched, so the data is then
                            // stored with the unchanged copy.
                            pdr.putData(PaiHelper.getUpdatedData(data, pais));
                        });
            }
        }
        return value;
    }

    public boolean wasRequestSuccessfullyProcessed(Variables variables) {
        String completionStatus = variables.get("completionStatus", String.class).orElse("");
        // A missing completionStatus becomes empty and fails the check; the comparison ignores
        // case.
        return completionStatus.equalsIgnoreCase("complete");
    }

    public void assignTicketToPai(Queue<Long> tickets, List<PassengerAdditional> pais, Segment segment, Passenger pax) {
        // An exhausted queue leaves the remaining passengers unchanged.
        if (!tickets.isEmpty()) {
            PassengerAdditional paiToUpdate = PaiHelper.getPaiToUpdate(
                    pais, pax.getPassengerNameNumber(), segment);
            // Rebuilding through toBuilder keeps the entry's other fields, but the updated entry
            // moves to the end of the list.
            pais.remove(paiToUpdate);
            pais.add(paiToUpdate.toBuilder()
                    .ticketNumber(Long.toString(tickets.remove()))
                    .build());
        }
    }

    // Consecutive ticket numbers from the first to the last one of the matched range
    private Queue<Long> generateTickets(Matcher m) {
        String start = m.group("start");
        String middle = m.group("middle");
        long lastTicket = getLastTicket(m, start, middle);
        // Example: start 12, middle 3456 and end 7890 give 5551234567890. With span 7892 the last
        // ticket is 5551234567892, so the queue holds three tickets ending 7890, 7891 and 7892.
        long ticket = Long.parseLong(String.format("555%s%s%s", start, middle, m.group("end")));
        return LongStream.range(ticket, lastTicket + 1)
                .boxed()
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * The span replaces only the last four digits. A span lower than end yields an empty range,
     * and then no ticket is assigned.
     */
    public long getLastTicket(Matcher m, String start, String middle) {
        return Long.parseLong(String.format("555%s%s%s", start, middle,
                m.group("span") != null ? m.group("span") : m.group("end")));
    }
}
