/*
 * Cuts the message into passenger blocks and runs each block through a fixed sequence of name,
 * document, SSR and OSI helpers that share one PfxProcessingContext. Each rewritten block is then
 * spliced back into the message in its original place. Text outside the blocks, including the END
 * marker and anything after it, is copied unchanged.
 */
package com.zendanix.dae.anonymizer.channel.service;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Responsible for deanonymization {@code DISPLAY_PFX} output.
 */
@Component
@AllArgsConstructor
public class DisplayPfxResponseProcessingHelper {

    public static final int LINE_MAX_LENGTH = 77;

    /**
     * A block starts with "01" at the start of the message or of a line. DOTALL lets it run lazily
     * across line breaks up to the next line starting with "01" or the first "END", and neither
     * terminator is consumed. Trailing text with no terminator after it is not matched.
     */
    private static final Pattern PASSENGER_BLOCK_PATTERN = Pattern.compile("(?<=^|\r?\n)01.*?(?=\r?\n01|END)", Pattern.DOTALL);

    private final PfxStrategyNamesHelper pfxNamesHelper;
    private final PfxStrategyDocumentsHelper pfxDocumentHelper;
    private final PfxStrategySsrsAndOsiHelper pfxStrategySsrsAndOsiHelper;

    public Optional<String> deanonymize(String message, boolean useFallbackInfantPattern, boolean truncateNames) {
        Matcher blockMatcher = PASSENGER_BLOCK_PATTERN.matcher(message);
        StringBuilder result = new StringBuilder();

        while (blockMatcher.find()) {
            final String matchedBlock = blockMatcher.group();
            // Each block gets its own context, and the text written back is whatever that
            // context's message holds after all eleven helper calls have run in order.
            PfxProcessingContext processingContext = PfxProcessingContext.of(Optional.empty(), matchedBlock, useFallbackInfantPattern, truncateNames);

            pfxNamesHelper.deanonymizePassengerNames(processingContext);
            pfxDocumentHelper.deanonymizePassengerDocuments(processingContext);
            pfxDocumentHelper.deanonymizeInfantPassengerSsrs(processingContext);
            pfxDocumentHelper.deanonymizeChildPassengerSsrs(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeUmnrSsr(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeCtceSsr(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeCtcmSsr(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeOthsSsr(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeSmsOsi(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeCtceOsi(processingContext);
            pfxStrategySsrsAndOsiHelper.deanonymizeCtcmOsi(processingContext);

            // quoteReplacement stops a "$" or "\" in restored data from being read as a group
            // reference.
            blockMatcher.appendReplacement(result, Matcher.quoteReplacement(processingContext.getMessage()));
        }
        blockMatcher.appendTail(result);

        // The result is always present; when no block matches, it is the input message unchanged.
        return Optional.of(result.toString());
    }
}
