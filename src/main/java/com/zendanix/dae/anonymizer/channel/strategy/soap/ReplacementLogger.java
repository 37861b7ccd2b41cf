/*
 * Static helpers that write anonymization details to a dedicated logger, with each line prefixed
 * by the channel and request ids read from the shared context. Every helper first checks whether
 * debug is enabled on that logger. When it is not, nothing is formatted, including the streamed
 * string joins, so callers can invoke them without guarding. The three logPersonalData overloads
 * render different personal-data containers as tab-indented "field=anonymized[...] original[...]"
 * entries joined by newlines.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ReplacementLogger {
    /**
     * Looked up by a fixed name rather than a class, so its level can be configured separately
     * from the class loggers.
     */
    static final Logger REPLACEMENT_LOGGER = LoggerFactory.getLogger("anonymizer.replacement");

    /**
     * Argument order matters: the message reads field name, then path, then the original value and
     * its replacement.
     */
    static void logReplacement(final SharedContextReference ctx, final String path, final String fieldName, final String original, final String replacement) {
        if (REPLACEMENT_LOGGER.isDebugEnabled())
            REPLACEMENT_LOGGER.debug("|chid:{}|rid:{}|message: Replacing {} in path {} from {} to {}",
                    ctx.get().getChannelUuid(), ctx.get().getRequestId(), fieldName, path, original, replacement);
    }

    static void logPersonalData(final SharedContextReference ctx, final List<GeneralPersonalData> generalPersonalData) {
        if (REPLACEMENT_LOGGER.isDebugEnabled()) {
            final String message = "|chid:{}|rid:{}|Passenger data content: {}";
            // Each list entry also shows the passenger name number that the item belongs to.
            REPLACEMENT_LOGGER.info(message, ctx.get().getChannelUuid(), ctx.get().getRequestId(), generalPersonalData.stream()
                    .map(e -> "\t" + e.getFieldName() + "=" + "anonymized[" + e.getDataHolder().getDataAnonymized() + "] " +
                            "original[" + e.getDataHolder().getData() + "] " +
                            "nameNumber [" + e.getPassengerNameNumber() + "]").collect(Collectors.joining("\n")));
        }
    }

    static void logPersonalData(final SharedContextReference ctx, final Map<String, DataHolder> personalData) {
        if (REPLACEMENT_LOGGER.isDebugEnabled()) {
            final String message = "|chid:{}|rid:{}|Passenger data content: {}";
            // The map key serves as the field name, and entries appear in the map's iteration
            // order.
            REPLACEMENT_LOGGER.info(message, ctx.get().getChannelUuid(), ctx.get().getRequestId(), personalData.entrySet().stream()
                    .map(e -> "\t" + e.getKey() + "=" + "anonymized[" + e.getValue().getDataAnonymized() + "] " +
                            "original[" + e.getValue().getData() + "]").collect(Collectors.joining("\n")));
        }
    }

    static void logPersonalData(final SharedContextReference ctx, final PnrPersonalDataNew pnrPersonalData) {
        if (REPLACEMENT_LOGGER.isDebugEnabled()) {

            AtomicReference<String> documentsValue = new AtomicReference<>("");
            // Items whose field name starts with "document" are split into the documents section,
            // for example "documentforename", while "lastname" stays in the personal data section.
            String documentValue = pnrPersonalData.getAnonymizedData().stream()
                    .filter(ad -> ad.getFieldName().startsWith("document"))
                    .map(pd -> "\t" + pd.getFieldName() + "=" + "anonymized[" + pd.getDataAnonymized() + "] " +
                            "original[" + pd.getData() + "]").collect(Collectors.joining("\n"));
            // The reference starts as an empty string, so after this line it holds exactly the
            // joined document entries.
            documentsValue.set(documentsValue.get() + documentValue);
            final String message = "|chid:{}|rid:{}|Passenger data content for passenger id {}: " +
                    "personal data {} ; " +
                    "documents {}";
            // An empty anonymized-data list yields empty text in both sections rather than an
            // error.
            REPLACEMENT_LOGGER.info(message, ctx.get().getChannelUuid(), ctx.get().getRequestId(),
                    pnrPersonalData.getAnonymizedData().stream()
                            .filter(ad -> !ad.getFieldName().startsWith("document"))
                            .map(ad -> "\t" + ad.getFieldName() + "=" + "anonymized[" + ad.getDataAnonymized() + "] " +
                            "original[" + ad.getData() + "]").collect(Collectors.joining("\n")),
                    documentsValue.get());
        }
    }
}
