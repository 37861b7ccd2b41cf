/*
 * Finds the first element of existingData that equals row, and returns Optional.empty() when
 * nothing matches or the list is empty.
 */
package com.zendanix.dae.anonymizer.pds;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class PersonalDataRetrieverServiceUtils {

    public <T> Optional<T> findMatchingData(List<T> existingData, T row) {
        return existingData.stream().filter(field -> field.equals(row)).findFirst();
    }

}
