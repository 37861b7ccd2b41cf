/*
 * Matches a string against each constant's full name or abbreviation, ignoring case. For example,
 * "f" and "female" both give FEMALE. Unmatched input yields an empty Optional, and so does null,
 * because equalsIgnoreCase(null) is false.
 */
package com.zendanix.dae.anonymizer.model;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum Gender {
    MALE("MALE", "M"),
    FEMALE("FEMALE", "F");

    @Getter
    private final String name;
    @Getter
    private final String abbreviation;

    public static Optional<Gender> detect(String value) {
        return Arrays.stream(Gender.values()).filter(
                gender -> gender.getAbbreviation().equalsIgnoreCase(value) || gender.getName().equalsIgnoreCase(value)
        ).findFirst();
    }
}
