/*
 * Runs a fixed chain of built-in maskers and then a replaceable list of extra maskers over a
 * message. Each masker gets the previous one's output. The extra list and the statistics object
 * are static, so every instance shares them. Each call records its elapsed time, whether it threw,
 * and whether the text changed.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.api.Masker;
import com.zendanix.ssse.pci.util.CustomizableMasker;
import com.zendanix.ssse.pci.util.MatcherFactory;
import com.zendanix.ssse.pci.util.RegExpMatcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Main masker, thread safe. Uses a set of maskers based on pre-compiled regular expressions. First, an
 * optimal predicate check is performed to determine if it satisfies a predefined precondition. If it does, then the
 * pre-compiled regular expression is used to detect and replace the flagged area.
 */
public class LogMessageMasker implements Masker {

    /**
     * These are case-insensitive matchers for conversation and message ID fields. They are handed
     * only to the first CreditCardNumberMasker, as exclusion factories for its
     * NumberMatcherFactory.
     */
    public static final List<? extends MatcherFactory> creditCardNumberMaskerExclusionPatterns = Arrays.asList( //
            // <ConversationID>DummyConversationID</ConversationID>
            new RegExpMatcherFactory(Pattern.compile("<(\\w+:)?ConversationID[^>]*>[\\w\\s\\-]+<", Pattern.CASE_INSENSITIVE)), //
            // ConversationID="Sample Client_-100-0000000000"
            // ConversationID:="Sample Client_-100-0000000000"
            // Conversation ID="Sample Client_-100-0000000000"
            // Conversation ID:="Sample Client_-100-0000000000"
            // Conversation ID:"Sample Client_-100-0000000000"
            new RegExpMatcherFactory(Pattern.compile("Conversation\\s?ID\\s?[=:]\\s?[\\-\\w\"]+", Pattern.CASE_INSENSITIVE)), //
            // <MessageID>DummyMessageID</MessageID>
            new RegExpMatcherFactory(Pattern.compile("<(\\w+:)?(RefTo)?MessageID[^>]*>[\\w\\s\\-]+<", Pattern.CASE_INSENSITIVE)), //
            // MessageID="Sample Client_-100-0000000000"
            // MessageID:="Sample Client_-100-0000000000"
            // Message ID="Sample Client_-100-0000000000"
            // Message ID:="Sample Client_-100-0000000000"
            // Message ID:"Sample Client_-100-0000000000"
            new RegExpMatcherFactory(Pattern.compile("Message\\s?ID\\s?[=:]\\s?[\\-\\w\"]+", Pattern.CASE_INSENSITIVE)) //
    );
    private static final LogMessageMaskerStatistics STATISTICS = new LogMessageMaskerStatistics();
    /**
     * List order is application order. The card number maskers run first, and each later masker
     * sees text already changed by the earlier ones.
     */
    private static final List<? extends Masker> MASKERS = Arrays.asList( //
            new CreditCardNumberMasker(LogMessageMasker.creditCardNumberMaskerExclusionPatterns), //
            new SimpleCreditCardNumberMasker(), //
            new SpecialCaseCreditCardNumberMasker(), //
            new RemarkSpecialCaseCreditCardNumberMasker(), //
            new BasicSecurityCodeMasker(), //
            new AdditionalSecurityCodeMasker(), //
            new TravelBankNumberMasker(), //
            new PinCodeMasker(), //
            new AfopDirectDebitMasker(), //
            new GiftCardNumberMasker(), //
            new UATPVoucherNumberMasker(), //
            new UATPVoucherPinCodeMasker(), //
            new TravelBankPasswordMasker());

    /**
     * The AtomicReference lets the setter swap the whole list while mask calls read it. A call
     * keeps the list it fetched for its whole pass.
     */
    private static final AtomicReference<List<? extends Masker>> ADDITIONAL_MASKERS = new AtomicReference<List<? extends Masker>>(Collections.emptyList());

    public List<? extends Masker> getAdditionalMaskers() {
        return Collections.unmodifiableList(ADDITIONAL_MASKERS.get());
    }

    /**
     * Copies the argument, so later edits to the caller's list do not reach masking. A null
     * argument makes Validate.notNull throw NullPointerException.
     */
    public void setAdditionalMaskers(List<? extends Masker> maskers) {
        Validate.notNull(maskers, "maskers cannot be null");
        ADDITIONAL_MASKERS.set(new ArrayList<Masker>(maskers));
    }

    public LogMessageMaskerStatistics getStatistics() {
        return STATISTICS;
    }

    @Override
    public String mask(String content) {
        final long start = System.nanoTime();
        String result = content;
        boolean failed = false;
        try {
            // If a masker throws a RuntimeException, result keeps the last completed stage. A
            // failure in the built-in chain leaves the input, and a failure in the extra list
            // leaves the built-in output.
            result = mask(MASKERS, result);
            result = mask(ADDITIONAL_MASKERS.get(), result);
        } catch (RuntimeException ignore) {
            failed = true;
        }
        // Truncates nanoseconds to whole milliseconds: 2,700,000 ns records 2, and any call
        // shorter than 1 ms records 0.
        final long time = (System.nanoTime() - start) / 1000000l;
        // This is a reference comparison. A new but equal String counts as masked, while null
        // input counts as not masked.
        final boolean masked = content != result;
        STATISTICS.update(time, failed, masked);

        return result;
    }

    String mask(List<? extends Masker> maskers, String content) {
        // Null or empty content, or an empty list, returns the input untouched.
        if ((StringUtils.isEmpty(content)) || (maskers.isEmpty())) {
            return content;
        }

        String result = content;
        for (Masker masker : maskers) {
            result = masker.mask(result);
        }

        return result;
    }

}
