package com.zendanix.dae.anonymizer.mapper.pds.field;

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
}
