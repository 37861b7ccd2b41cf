/*
 * List of strings, each written as its own CDATA section when returned as a replacement.
 */
package com.zendanix.dae.anonymizer.mapper.xml;

import java.util.ArrayList;
import java.util.Arrays;

public class CDataContent extends ArrayList<String> {
    public CDataContent(String... content) {
        super(Arrays.asList(content));
    }
}
