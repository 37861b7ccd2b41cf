/*
 * Enum mapping person-related fields to their string keys; Lombok's getter supplies getValue for
 * DataField.
 */
package com.zendanix.dae.anonymizer.mapper.pds.field;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PersonDataField implements DataField {
	EMAIL("email"),
	/**
	 * The firstname and lastname keys are the ones PersonalDataTransliterator converts; flightNum
	 * is the only key with an uppercase letter.
	 */
	FIRSTNAME("firstname"),
	FLIGHT_NUMBER("flightNum"),
	LASTNAME("lastname"),
	NAME("name"),
	OSI_CTCE("osictce"),
	OSI_CTCM("osictcm"),
	OSI_SMS("osismsinfo"),
	PHONE_NUMBER("phonenumber"),
	REMARK_HISTORY("remark5h"),
	REMARK_SPLIT_FIRSTNAME("remarksplitfirstname"),
	REMARK_SPLIT_LASTNAME("remarksplitlastname"),
	SSR_CTCE("ssrctce"),
	SSR_CTCM("ssrctcm"),
	SSR_OTHS("ssroths"),
	SSR_OTHS_RESIDENCE("ssrothssuresidence"),
	SSR_UMNR("ssrumnr");

	private final String value;

}
