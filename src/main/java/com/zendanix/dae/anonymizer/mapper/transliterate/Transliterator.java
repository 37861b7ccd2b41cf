/*
 * Spring component that turns Latin text into Cyrillic with ICU's Latin-Cyrillic transform; a null
 * input gives null back.
 */
package com.zendanix.dae.anonymizer.mapper.transliterate;

import org.springframework.stereotype.Component;

@Component
public class Transliterator {

	private final com.ibm.icu.text.Transliterator latinToCyrillic = com.ibm.icu.text.Transliterator.getInstance("Latin-Cyrillic");

	public String toRussian(String latin) {
		return latin == null ? null : latinToCyrillic.transliterate(latin);
	}
}
