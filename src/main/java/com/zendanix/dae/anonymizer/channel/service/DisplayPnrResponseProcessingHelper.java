/*
 * Entry point for restoring personal data in a displayed PNR response. It walks the message lines
 * with one shared ProcessingContext that holds the data and collects the output lines. Each
 * recognised section header hands control to its helper, which consumes that section and returns
 * the index to continue from. The first line and record-locator lines go to the names helper, and
 * all other lines are copied. When there is no personal data, nothing is built and an empty result
 * is returned.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DisplayPnrResponseProcessingHelper {

    /**
     * Passed into the ProcessingContext that every section helper receives.
     */
    public static final int MAX_LINE_LENGTH = 63;

    private static final String TICKETS_HEADER = "TKT/TIME LIMIT";
    private static final String PHONES_HEADER = "PHONES";
    private static final String SU_FACTS_HEADER = "SU FACTS";
    private static final String FREQUENT_TRAVELER_HEADER = "FREQUENT TRAVELER";
    private static final String REMARKS_HEADER = "REMARKS";
    private static final String SEATS_BOARDING_PASS_HEADER = "SEATS/BOARDING PASS";

    private final DisplayPnrNamesHelper displayPnrNamesHelper;
    private final DisplayPnrTicketsHelper displayPnrTicketsHelper;
    private final DisplayPnrPhonesHelper displayPnrPhonesHelper;
    private final DisplayPnrDocumentsHelper displayPnrDocumentsHelper;
    private final DisplayPnrRemarksHelper displayPnrRemarksHelper;

    public Optional<String> deanonymizeResponse(PnrPersonalDataNew data, String[] messageLines) {
        if (data.isEmpty()) {
            return Optional.empty();
        }
        ProcessingContext context = ProcessingContext.of(MAX_LINE_LENGTH, data, messageLines);

        int lineIndex = 0;  //always start on first line
        while (!context.isIndexOutOfBound(lineIndex)) {
            String line = context.getLine(lineIndex);
            if (lineIndex != 0 && !line.startsWith(data.getPnr().split("_")[0])) {
                // Headers are tested with startsWith, so a line is dispatched when it merely
                // begins with the header text.
                if (line.startsWith(TICKETS_HEADER)) {
                    lineIndex = displayPnrTicketsHelper.deanonymizeTicketNames(context, lineIndex);
                } else if (line.startsWith(PHONES_HEADER)) {
                    lineIndex = displayPnrPhonesHelper.deanonymizePhone(context, lineIndex);
                } else if (line.startsWith(SU_FACTS_HEADER)) {
                    lineIndex = displayPnrDocumentsHelper.deanonymizeFacts(context, lineIndex);
                } else if (line.startsWith(FREQUENT_TRAVELER_HEADER)) {
                    lineIndex = displayPnrNamesHelper.deanonymizeFrequentFlyerNames(context, lineIndex);
                } else if (line.startsWith(REMARKS_HEADER)) {
                    lineIndex = displayPnrRemarksHelper.deanonymizeRemark(context, lineIndex);
                } else if (line.startsWith(SEATS_BOARDING_PASS_HEADER)) {
                    lineIndex = displayPnrNamesHelper.deanonymizePassengerNamesForSeats(context, lineIndex);
                } else {
                    // Lines outside known sections advance by one. Every helper must return an
                    // index greater than the one it received, or this loop would never finish.
                    context.appendLine(line);
                    lineIndex++;
                }
            } else {
                lineIndex = displayPnrNamesHelper.deanonymizePassengerNames(context, lineIndex);
            }
        }
        return Optional.of(context.getDeanonymizedMessage());
    }
}
