/*
 * Test on a whole content that decides whether a masker processes it.
 */
package com.zendanix.ssse.pci.util;

public interface Precondition {

    boolean satisfied(String content);
}
