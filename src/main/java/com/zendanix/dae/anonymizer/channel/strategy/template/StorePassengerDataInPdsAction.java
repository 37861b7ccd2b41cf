/*
 * Dispatches passenger data updates to two delegate actions that share one personal data store.
 * The frequent flyer delegate runs only when frequentFlyerAction is EDIT or DELETE,
 * case-sensitive. The infant delegate runs only when INFANT_ACTION is EDIT or DELETE in any case.
 * Frequent flyer handling always runs before infant handling, and the value is returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;

public class StorePassengerDataInPdsAction implements MapLaterCompatible {
    private final StoreInfantDataInPdsAction storeInfantDataInPdsAction;
    private final StoreFrequentFlyerNumberInPdsAction storeFrequentFlyerNumberInPdsAction;

    @BeanAwareConstructor
    public StorePassengerDataInPdsAction(PersonalDataRetriever2 pdr, String... args) {
        // The args go only to the frequent flyer delegate, where setLoyaltyAccNum=true switches it
        // to loyalty account handling; the infant delegate takes none.
        this(new StoreInfantDataInPdsAction(pdr),
                new StoreFrequentFlyerNumberInPdsAction(args, pdr));
    }

    /**
     * Accepts ready-made delegates instead of building them from pdr and args.
     */
    StorePassengerDataInPdsAction(StoreInfantDataInPdsAction storeInfantDataInPdsAction,
                                  StoreFrequentFlyerNumberInPdsAction storeFrequentFlyerNumberInPdsAction) {
        this.storeInfantDataInPdsAction = storeInfantDataInPdsAction;
        this.storeFrequentFlyerNumberInPdsAction = storeFrequentFlyerNumberInPdsAction;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        processFrequentFlyerAction(value, variables, scr);
        processInfantAction(value, variables, scr);
        return value;
    }

    public void processFrequentFlyerAction(String value, Variables variables, SharedContextReference scr) {
        variables.get("frequentFlyerAction", String.class)
                .ifPresent(frequentFlyerAction -> {
                    if ("EDIT".equals(frequentFlyerAction) || "DELETE".equals(frequentFlyerAction)) {
                        storeFrequentFlyerNumberInPdsAction.execute(value, variables, scr);
                    }
                });
    }

    public void processInfantAction(String value, Variables variables, SharedContextReference scr) {
        if (isInfantAction(variables)) {
            storeInfantDataInPdsAction.execute(value, variables, scr);
        }
    }

    private boolean isInfantAction(Variables variables) {
        // A missing INFANT_ACTION yields false and skips the infant delegate.
        return variables.get("INFANT_ACTION", String.class)
                .map(s -> s.equalsIgnoreCase("DELETE") || s.equalsIgnoreCase("EDIT"))
                .orElse(false);
    }
}
