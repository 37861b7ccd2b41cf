/*
 * Writes frequent flyer changes to the personal data store and always returns the input value
 * unchanged. With the setLoyaltyAccNum=true argument and a status variable equal to Success, the
 * value is first run through FrequentFlyerNumberMapper and the current PNR's original personal
 * data is then stored. Otherwise the original personal data of each loaded PNR is collected and
 * stored in one putData call, but only when a frequentFlyerAction variable is set and the status
 * checks pass.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreFrequentFlyerNumberInPdsAction implements MapLaterCompatible {
    private final PersonalDataRetriever2 pdr;
    private final Boolean isLoyaltyAccNum;

    @BeanAwareConstructor
    public StoreFrequentFlyerNumberInPdsAction(String[] args, PersonalDataRetriever2 pdr) {
        this.pdr = pdr;
        // The flag is set only when one argument equals the whole string exactly; a differently
        // cased or spaced argument leaves it false.
        this.isLoyaltyAccNum = Arrays.asList(args).contains("setLoyaltyAccNum=true");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        List<PnrPersonalDataNew> pnrPersonalDataList = new ArrayList<>();
        // A missing status defaults to NONE, which fails this check and sends control to the
        // per-locator branch.
        if (isLoyaltyAccNum && variables.getOrDefault("status", "NONE").toString().equalsIgnoreCase("Success")) {
            processFreqFlyerLoyaltyAccNum(value, variables, scr);
        } else {
            processFreqFlyerNumAction(value, variables, pnrPersonalDataList);
        }
        return value;
    }

    private void processFreqFlyerNumAction(String value, Variables variables, List<PnrPersonalDataNew> pnrPersonalDataList) {
        variables.getPnrLocators().forEach(pnrLocator ->
                variables.get(pnrLocator, PnrData.class).ifPresent(pnrData -> {
                    if (variables.get("frequentFlyerAction", String.class).isPresent() && isStatusSuccess(variables, value)) {
                        pnrPersonalDataList.add(pnrData.getOriginalPnrPersonalData());
                    }
                })
        );
        // Skipping an empty list avoids a store call when no locator qualified.
        if (!pnrPersonalDataList.isEmpty()) pdr.putData(pnrPersonalDataList);
    }

    private void processFreqFlyerLoyaltyAccNum(String value, Variables variables, SharedContextReference scr) {
        variables.getPnr()
                .ifPresent(pnrData -> {
                    FrequentFlyerNumberMapper frequentFlyerNumberMapper = new FrequentFlyerNumberMapper();
                    frequentFlyerNumberMapper.execute(value, variables, scr);
                    pdr.putData(variables.getPnr().get().getOriginalPnrPersonalData());
                });
    }

    private boolean isStatusSuccess(Variables variables, String value) {
        // When status or completionStatus is absent, the action's value is used instead. So a
        // value of Complete alone passes both checks, while OK passes the status check but fails
        // completionStatus.
        String status = variables.getOrDefault("status", value);
        String completionStatus = variables.getOrDefault("completionStatus", value);

        return isSuccessful(status) && "Complete".equalsIgnoreCase(completionStatus);
    }

    private boolean isSuccessful(String status) {
        return "Success".equalsIgnoreCase(status) || "OK".equalsIgnoreCase(status) || "Complete".equalsIgnoreCase(status);
    }
}
