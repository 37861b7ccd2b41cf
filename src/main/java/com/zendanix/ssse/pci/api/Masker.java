/*
 * Declares a one-method contract that maps an input string to a result string; implementations
 * define the mapping and how null input is handled.
 */
package com.zendanix.ssse.pci.api;

public interface Masker {

    String mask(String input);
}
