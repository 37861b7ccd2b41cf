/*
 * Turns one found piece of content into its replacement text.
 */
package com.zendanix.ssse.pci.util;

public interface Transformer {

    String transform(String content);
}
