/*
 * Callback giving replacement content for each element's text and, by default unchanged, its
 * attributes.
 */
package com.zendanix.dae.anonymizer.mapper.xml;

import org.xml.sax.Attributes;

@FunctionalInterface
public interface AnonymizingFunctions {
    Object replace(XmlFieldPath fieldPath, String value);

    default Attributes replaceAttributes(XmlFieldPath fp, Attributes attr) {
        return attr;
    }
}
