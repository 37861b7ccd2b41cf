/*
 * Empty Spring component with no fields or methods.
 */
package com.zendanix.dae.anonymizer.mapper.transliterate;

import org.springframework.stereotype.Component;

@Component
public class PersonalDataTransliterator2 {
}
