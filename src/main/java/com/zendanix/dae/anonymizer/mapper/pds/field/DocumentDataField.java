/*
 * Enum of document-related field keys; Lombok generates the constructor and the getValue that
 * satisfies DataField.
 */
package com.zendanix.dae.anonymizer.mapper.pds.field;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DocumentDataField implements DataField {
	LASTNAME("documentsurname"),
	FIRSTNAME("documentforename"),
	GENDER("documentgender"),
	COUNTRY_OF_ISSUE("documentcountryofissue"),
	NUMBER("documentnumber"),
	NATIONALITY("documentnationalitycountry"),
	DATE_OF_BIRTH("documentdateofbirth"),
	EXPIRATION_DATE("documentexpirationdate");

	private final String value;

	/**
	 * Exact, case-sensitive match against each constant's key, not its enum name; null input gives
	 * false.
	 */
	public static boolean contain(String value) {
		return Arrays.stream(values()).anyMatch(field -> field.value.equals(value));
	}
}
