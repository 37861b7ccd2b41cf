/*
 * Builds a Matcher that finds the maskable pieces of one content.
 */
package com.zendanix.ssse.pci.util;

public interface MatcherFactory {

    Matcher createMatcher(String content);
}
