/*
 * Records a frequent flyer number change for the current passenger as a side effect and always
 * returns the input value unchanged. It needs a PNR and pax id in Variables, a name number for
 * that pax and a segment accepted by PaiHelper.isAllSegment; if any of these is missing, nothing
 * is recorded. The frequentFlyerAction variable and the useValue flag choose the number, and
 * deleteOnly limits the mapper to DELETE actions.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Arrays;

class FrequentFlyerNumberMapper implements Action {

    private final boolean useValue;
    private final boolean deleteOnly;
    FrequentFlyerNumberMapper(final String... args) {
        // Only the exact arguments useValue=true and deleteOnly=true set the flags.
        this.useValue = Arrays.asList(args).contains("useValue=true");
        this.deleteOnly = Arrays.asList(args).contains("deleteOnly=true");
    }

    @Override
    public Object execute(final String value, final Variables variables, final SharedContextReference scr) {
        if (deleteOnly && !isDeleteAction(variables)) {
            return value;
        }
        return variables.getPnr()
                .map(pnrData -> variables.getPaxId()
                        .map(paxId -> pnrData.getNameNumber(paxId)
                                .map(nameNumber -> {
                                    final PnrPersonalDataNew data = pnrData.getOriginalPnrPersonalData();
                                    return data.getSegments().stream()
                                            .filter(PaiHelper::isAllSegment).findFirst()
                                            .map(segment -> {
                                                final String frequentFlyerNumber = getFrequentFlyerNumberValue(value, variables);
                                                PaiHelper.addOrUpdateFrequentFlyerNumber(variables, frequentFlyerNumber, nameNumber, data, segment);
                                                return value;
                                            }).orElse(value);
                                }).orElse(value)
                        ).orElse(value)
                ).orElse(value);
    }

    public String getFrequentFlyerNumberValue(final String value, final Variables variables) {
        // ADD or EDIT uses the mapped value when useValue is set, otherwise the
        // frequentFlyerNumber variable or an empty string; DELETE, any other action and no action
        // give null.
        if (isEditAction(variables) || isAddAction(variables)) {
            return useValue ? value : variables.getOrDefault("frequentFlyerNumber", "");
        } else if (isDeleteAction(variables)) {
            return null;
        }
        return null;
    }

    private boolean isEditAction(final Variables variables) {
        return isActionOf(variables, "EDIT");
    }

    private boolean isAddAction(final Variables variables) {
        return isActionOf(variables, "ADD");
    }

    private boolean isDeleteAction(final Variables variables) {
        return isActionOf(variables, "DELETE");
    }

    private Boolean isActionOf(final Variables variables, final String actionName) {
        // Compared ignoring case, so "add" counts as ADD; an absent variable never matches.
        return variables.get("frequentFlyerAction", String.class).map(s -> s.equalsIgnoreCase(actionName)).orElse(false);
    }

}
