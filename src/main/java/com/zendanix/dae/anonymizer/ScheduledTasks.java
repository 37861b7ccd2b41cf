/*
 * Every 360000 ms (six minutes), Spring's scheduler asks the personal data retriever to delete old
 * session states.
 */
package com.zendanix.dae.anonymizer;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduledTasks {

    private final PersonalDataRetriever2 pdr;

    public ScheduledTasks(PersonalDataRetriever2 pdr) {
        this.pdr = pdr;
    }

    /**
     * fixedRate measures the interval from the start of each run, not from its end.
     */
    @Scheduled(fixedRate = 360000)
    public void deleteOldSessionStates() {
        pdr.deleteOldSessionStates();
    }

}
