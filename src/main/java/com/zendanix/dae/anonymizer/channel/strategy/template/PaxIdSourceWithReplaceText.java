/*
 * Prepares queue text lines held in Variables and returns a fixed hint as the passenger id. Lines
 * that contain none of the section header strings get an indent. Then, when the PNR and its
 * original personal data are available, all lines go to the response processing helper together,
 * and the deanonymized text is split back onto the same keys by position. The updated map is
 * stored again under queueTextLines and isFirstPass is set to false.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.DisplayPnrDocumentsHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrNamesHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrPhonesHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrRemarksHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrResponseProcessingHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrTicketsHelper;
import com.zendanix.dae.anonymizer.channel.service.PassengerDataRetriever;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class PaxIdSourceWithReplaceText implements MapLaterAction.PaxIdSource {

    /**
     * Returned unchanged from every get call, whatever happens to the text lines.
     */
    private final String hint;
    private final DisplayPnrResponseProcessingHelper displayPnrResponseProcessingHelper;

    private static final String PHONES_HEADER = "PHONES";
    private static final String SU_FACTS_HEADER = "SU FACTS";
    private static final String FREQUENT_TRAVELER_HEADER = "FREQUENT TRAVELER";
    private static final String REMARKS_HEADER = "REMARKS";
    private static final String TICKETS_HEADER = "TKT/TIME LIMIT";

    /**
     * Substrings that mark a header line; matching uses contains, so a line with any of these
     * anywhere in it keeps no added indent.
     */
    Set<String> textHeaders = Set.of(PHONES_HEADER, SU_FACTS_HEADER, FREQUENT_TRAVELER_HEADER, REMARKS_HEADER, TICKETS_HEADER);


    /**
     * Builds the default helper graph, giving each helper its own new PassengerDataRetriever
     * instance.
     */
    PaxIdSourceWithReplaceText(final String hint) {
        this(hint, new DisplayPnrResponseProcessingHelper(
                new DisplayPnrNamesHelper(new PassengerDataRetriever()),
                new DisplayPnrTicketsHelper(new PassengerDataRetriever()),
                new DisplayPnrPhonesHelper(new PassengerDataRetriever()),
                new DisplayPnrDocumentsHelper(new DisplayPnrNamesHelper(new PassengerDataRetriever()),
                        new PassengerDataRetriever()),
                new DisplayPnrRemarksHelper(new PassengerDataRetriever())
        ));
    }

    PaxIdSourceWithReplaceText(final String hint,
                               final DisplayPnrResponseProcessingHelper displayPnrResponseProcessingHelper) {
        this.hint = hint;
        this.displayPnrResponseProcessingHelper = displayPnrResponseProcessingHelper;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference sharedContextReference) {
        // The LinkedHashMap default keeps insertion order, which replaceText relies on to pair
        // output lines with keys by position; with no stored lines the loops below do nothing.
        Map<String, String> queueTextLines = variables.getOrDefault("queueTextLines", new LinkedHashMap<String, String>());
        addIndentToQueueTextLines(queueTextLines);

        replaceQueueTextLinesWithDeanonymizedValue(variables, queueTextLines);

        variables.put("queueTextLines", queueTextLines);
        // Later reads of isFirstPass from these variables see false once this call has run.
        variables.put("isFirstPass", false);
        return hint;
    }

    private void replaceQueueTextLinesWithDeanonymizedValue(Variables variables, Map<String, String> queueTextLines) {
        // Without a PNR, or with empty original personal data, the lines keep only the indent
        // added in get.
        variables.getPnr().ifPresent(pnrData -> {
            PnrPersonalDataNew pnrPersonalData = variables.getPnr().get().getOriginalPnrPersonalData();
            if (!pnrPersonalData.isEmpty()) {
                replaceText(queueTextLines, pnrPersonalData);
            }
        });
    }

    private boolean isNotTextHeader(Map.Entry<String, String> entry) {
        return !textHeaders.stream().anyMatch(entry.getValue()::contains);
    }

    /**
     * Example: "SMITH/JOHN" becomes "  SMITH/JOHN", "/1234" becomes "    /1234", and a line
     * holding "REMARKS" is left as is. Only values of existing keys are replaced, so the map's
     * structure does not change while it is being iterated.
     */
    private void addIndentToQueueTextLines(Map<String, String> queueTextLines) {
        for (Map.Entry<String, String> entry : queueTextLines.entrySet()) {
            String currentLine = entry.getValue();
            String currentKey = entry.getKey();
            if (isNotTextHeader(entry)) {
                if (!currentLine.startsWith("/")) {
                    queueTextLines.put(currentKey, String.format("  %s", currentLine));
                } else {
                    queueTextLines.put(currentKey, String.format("    %s", currentLine));
                }
            }
        }
    }

    private void replaceText(Map<String, String> queueTextLines, PnrPersonalDataNew pnrPersonalData) {
        // All values go to the helper in one call, in map order, so it sees the whole text at once
        // rather than one line at a time.
        Optional<String> deanonymizedText = displayPnrResponseProcessingHelper.deanonymizeResponse(pnrPersonalData,
                queueTextLines.values().toArray(new String[0]));
        if (deanonymizedText.isPresent()) {
            // Each entry takes the next output line by position, so the result needs at least as
            // many newline-separated lines as the map has entries; trimming drops leading and
            // trailing spaces, including any indent added earlier.
            final String[] textLines = deanonymizedText.get().split("\n");
            int i = 0;
            for (Map.Entry<String, String> entry: queueTextLines.entrySet()) {
                queueTextLines.put(entry.getKey(), textLines[i++].trim());
            }
        }
    }



}
