/*
 * Resolves a passenger id by walking the PNR through a chain of lookups and making sure the owner
 * passenger has document data. Each step yields an Optional: the PNR, then a segment id from
 * SegmentFinder, then the name number and the owner name number from NameNumberFinder. When all
 * are found, DocumentBuilder either updates the owner's existing document or builds and adds a new
 * one, and the owner name number is returned. If any step yields nothing, the hint is returned
 * instead.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Map;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode
public class PaxIdSourceWithUpdate implements MapLaterAction.PaxIdSource {

    private static final Logger logger = LoggerFactory.getLogger(PaxIdSourceWithUpdate.class);

    /**
     * Fallback result when any lookup in get finds nothing or a new document cannot be built.
     */
    private final String hint;
    protected final NameNumberFinder nameNumberFinder;
    protected final SegmentFinder segmentFinder;
    protected final DocumentBuilder documentBuilder;

    /**
     * Wires default finder and builder instances; the package-private constructor lets other
     * collaborators be supplied instead.
     */
    public PaxIdSourceWithUpdate(final String hint) {
        this(hint, new NameNumberFinder(), new SegmentFinder(), new DocumentBuilder());
    }

    PaxIdSourceWithUpdate(final String hint,
                          final NameNumberFinder nameNumberFinder,
                          final SegmentFinder segmentFinder,
                          final DocumentBuilder documentBuilder) {
        this.hint = hint;
        this.nameNumberFinder = nameNumberFinder;
        this.segmentFinder = segmentFinder;
        this.documentBuilder = documentBuilder;
    }

    @Override
    public String get(Variables variables, Map<String, DataHolder> holders, SharedContextReference sharedContextReference) {
        return variables.getPnr()

                // None when missing pnr
                .map(pnrData -> segmentFinder.findSegmentId(pnrData, holders)

                        // None when invalid segment id
                        .map(sid -> nameNumberFinder.findNameNumber(pnrData, sid, holders)

                                // None when missing name number
                                .map(nameNumber -> nameNumberFinder.findOwnerNameNumber(pnrData, sid, holders)

                                        // None when missing owner name number
                                        .map(ownerNameNumber -> {
                                            // The anonymizer and the SSR sequential number from
                                            // pnrData are read before the branch, but only the
                                            // build path uses them.
                                            TextAnonymizer anonymizer = sharedContextReference.get().getTextAnonymizer();
                                            int sequentialNumber = pnrData.getNextAvailableSsrSequentialNumber();

                                            // Owners that already have document data are updated
                                            // in place from holders and variables, and their name
                                            // number is returned; build is never called for them.
                                            if (pnrData.hasDocumentData(ownerNameNumber)) {
                                                // update the existing document
                                                documentBuilder.updateDocument(
                                                        pnrData,
                                                        holders,
                                                        ownerNameNumber,
                                                        variables);
                                                return ownerNameNumber;

                                            } else {
                                                // build a new document
                                                return documentBuilder.build(
                                                        pnrData,
                                                        holders,
                                                        anonymizer,
                                                        sid,
                                                        nameNumber,
                                                        ownerNameNumber,
                                                        sequentialNumber)

                                                        // None when invalid document
                                                        .map(ads -> {
                                                            // A built document is added to pnrData along with
                                                            // variables before the owner name number is
                                                            // returned; an empty build result falls through to
                                                            // the hint.
                                                            documentBuilder.addDocument(pnrData, ads, variables);
                                                            return ownerNameNumber;
                                                        })
                                                        .orElse(reportInvalidDocument(hint));
                                            }
                                        }).orElse(reportMissingOwnerNameNumber(hint))
                                ).orElse(reportMissingNameNumber(hint))
                        ).orElse(reportInvalidSegmentId(hint))
                ).orElse(reportMissingPnrData(hint));
    }

    /**
     * Every report method returns hint unchanged; each one names which lookup came up empty.
     */
    private String reportMissingPnrData(String hint) {
        return hint;
    }

    private String reportInvalidDocument(String hint) {
        return hint;
    }

    private String reportInvalidSegmentId(String hint) {
        return hint;
    }

    private String reportMissingOwnerNameNumber(String hint) {
        return hint;
    }

    private String reportMissingNameNumber(String hint) {
        return hint;
    }

}
