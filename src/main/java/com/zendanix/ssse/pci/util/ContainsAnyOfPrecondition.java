/*
 * Precondition met when the content contains at least one candidate substring; an empty candidate
 * list is never met, and a null content throws once a candidate is checked.
 */
package com.zendanix.ssse.pci.util;

import java.util.List;

public class ContainsAnyOfPrecondition implements Precondition {

    private final List<String> candidates;

    public ContainsAnyOfPrecondition(List<String> candidates) {
        this.candidates = List.copyOf(candidates);
    }

    @Override
    public boolean satisfied(String content) {
        for (String candidate : candidates) {
            if (content.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
