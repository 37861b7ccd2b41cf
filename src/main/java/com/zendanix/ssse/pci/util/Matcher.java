package com.zendanix.ssse.pci.util;

/**
 * Finds the pieces of a content to be masked, one after the other. After {@link #find()} returned true,
 * {@link #group()}, {@link #start()} and {@link #end()} describe the piece found.
 */
public interface Matcher {

    boolean find();

    String group();

    int start();

    /**
     * In the implementations here, end is one past the last character, as in String.substring.
     */
    int end();
}
