/*
 * Stores part of the current PNR in the personal data store, chosen by the second constructor
 * argument. paxId updates the passenger id from the action's value, and pnr stores the original
 * personal data. document either deletes the dataForDeletion entry or stores the original data,
 * and only after a successful, complete status. Other targets and a missing PNR do nothing, and
 * the value is returned unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Arrays;

public class StoreInPdsAction implements MapLaterCompatible {
    private final String target;
    private final PersonalDataRetriever2 pdr;
    private final boolean hasDocumentStatus;

    public StoreInPdsAction(String[] args, PersonalDataRetriever2 pdr) {
        // With fewer than two arguments the target is empty and falls to the default case, so
        // execute stores nothing.
        this.target = args.length > 1 ? args[1] : "";
        this.pdr = pdr;
        this.hasDocumentStatus = Arrays.asList(args).contains("setStatus=true");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        variables.getPnr().ifPresent(pnrData -> {
            switch (target) {
                case "paxId":
                    pdr.updatePassengerId(pnrData.getPnrLocator(), value);
                    break;
                case "pnr":
                    pdr.putData(pnrData.getOriginalPnrPersonalData());
                    break;
                case "document":
                    if (isStatusSuccess(variables, value)) {
                        if (isToDelete(variables)) variables.get("dataForDeletion", PnrPersonalDataNew.class).ifPresent(pdr::deleteDocumentData);
                        else pdr.putData(pnrData.getOriginalPnrPersonalData());
                    }
                    break;
                default:
                    break;
            }
        });
        return value;
    }

    private boolean isStatusSuccess(Variables variables, String value) {
        // With setStatus=true, the action's value is read as the status instead of the status
        // variable.
        String status = hasDocumentStatus ? value : (String) variables.getOrDefault("status", null);
        String completionStatus = (String) variables.getOrDefault("completionStatus", null);

        return ("Success".equalsIgnoreCase(status) || "OK".equalsIgnoreCase(status)) &&
                ("Complete".equalsIgnoreCase(completionStatus) || "Confirmed".equalsIgnoreCase(completionStatus));
    }

    private boolean isToDelete(Variables variables) {
        // Deletion is chosen when isDeleteDoc is present with any value, or when action equals
        // DELETE exactly, case-sensitive.
        return variables.containsKey("isDeleteDoc") ||
                (variables.get("action", String.class).isPresent() && variables.get("action", String.class).get().equals("DELETE"));
    }

}
