/*
 * Applies infant SSR deletions and edits to the personal data store after a successful, complete
 * request. For each loaded PNR, the inftSsrDataForDeletion entry under its locator becomes a
 * delete call wrapping that list of anonymized data. The inftSsrDataForEdit entry under the same
 * locator is passed to putData. Both maps are removed from the variables afterwards whether or not
 * the status check passed, so each execution consumes them.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.Map;

public class StoreInfantDataInPdsAction implements MapLaterCompatible {
    private final PersonalDataRetriever2 pdr;

    @BeanAwareConstructor
    public StoreInfantDataInPdsAction(PersonalDataRetriever2 pdr) {
        this.pdr = pdr;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        if (isStatusSuccess(variables, value))  {
            updateInfantDataInPDS(variables);
        }

        // Removal happens even when the status check failed, so a later execution sees these maps
        // only if they are set again.
        variables.get("inftSsrDataForDeletion", Map.class).ifPresent(p->variables.remove("inftSsrDataForDeletion"));
        variables.get("inftSsrDataForEdit", Map.class).ifPresent(p->variables.remove("inftSsrDataForEdit"));

        return value;
    }

    private void updateInfantDataInPDS(Variables variables) {
        variables.getPnrLocators().forEach(pnrLocator ->
                variables.get(pnrLocator, PnrData.class).ifPresent(pnrData -> {
                    variables.get("inftSsrDataForDeletion", Map.class).ifPresent(infantSsrDataDeletionMap -> {
                        if (infantSsrDataDeletionMap.containsKey(pnrData.getPnrLocator())) {
                            // Only the locator and the anonymized data list are filled; the other
                            // three fields are null. The map value is cast unchecked, so its
                            // element type is not verified here.
                            pdr.deleteSSRInftData(new PnrPersonalDataNew(pnrData.getPnrLocator(),
                                    null, null, null, (List<AnonymizedData>) infantSsrDataDeletionMap.get(pnrData.getPnrLocator())));
                        }
                    });

                    variables.get("inftSsrDataForEdit", Map.class).ifPresent(infantSsrDataEditMap -> {
                        if (infantSsrDataEditMap.containsKey(pnrData.getPnrLocator())) {
                            pdr.putData((List<PnrPersonalDataNew>) infantSsrDataEditMap.get(pnrData.getPnrLocator()));
                        }
                    });
                }));
    }

    private boolean isStatusSuccess(Variables variables, String value) {
        // Absent status variables default to the action's value. So a value of Complete alone
        // passes both checks, while OK passes the status check but fails completionStatus.
        String status = variables.getOrDefault("status", value);
        String completionStatus = variables.getOrDefault("completionStatus", value);

        return isSuccessful(status) && "Complete".equalsIgnoreCase(completionStatus);
    }

    private boolean isSuccessful(String status) {
        return "Success".equalsIgnoreCase(status) || "OK".equalsIgnoreCase(status) || "Complete".equalsIgnoreCase(status);
    }
}
