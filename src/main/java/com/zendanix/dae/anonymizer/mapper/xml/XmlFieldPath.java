/*
 * Tracks the dot-joined local names of the currently open elements, such as envelope.body.order,
 * and matches them against search strings ignoring case.
 */
package com.zendanix.dae.anonymizer.mapper.xml;

import java.util.Stack;

import lombok.Getter;

public class XmlFieldPath {
    private final Stack<Integer> elementPosition = new Stack<>();
    @Getter private String path;

    void add(String elementName) {
        if (this.path == null) {
            this.path = elementName;
            elementPosition.push(0);
            return;
        }
        // Pushes the length before appending so remove cuts back exactly: "a.b" saves 3, becomes
        // "a.b.c", and remove restores "a.b".
        elementPosition.push(this.path.length());
        this.path = this.path + "." + elementName;
    }

    void remove() {
        this.path = this.path.substring(0, elementPosition.pop());
    }

    public boolean matchesPath(String search) {
        return search.equalsIgnoreCase(this.path);
    }

    public boolean matchesBody(String search) {
        // The search is given relative to the envelope.body prefix.
        return ("envelope.body." + search).equalsIgnoreCase(this.path);
    }

    @Override
    public String toString() {
        return this.path;
    }
}
