/*
 * Pairs an original string with its anonymized form; EMPTY is a shared sentinel whose getters
 * throw, so callers check emptiness before reading.
 */
package com.zendanix.dae.anonymizer.mapper;

import java.util.Arrays;

public interface DataHolder {
    static final DataHolder EMPTY = new DataHolder() {
        @Override
        public String getData() {
            throw new UnsupportedOperationException("This DataHolder shouldn't be used.");
        }

        @Override
        public String getDataAnonymized() {
            throw new UnsupportedOperationException("This DataHolder shouldn't be used.");
        }

    };

    String getData();

    default boolean isEmpty() {
        // Emptiness is identity with EMPTY, not null or blank data.
        return this == EMPTY;
    }
    
    default boolean isNotEmpty() {
        return !isEmpty();
    }

    static boolean areNotEmpty(DataHolder... dataholders) {
        // With no arguments this returns true.
        return Arrays.stream(dataholders).allMatch(DataHolder::isNotEmpty);
    }

    String getDataAnonymized();
}
