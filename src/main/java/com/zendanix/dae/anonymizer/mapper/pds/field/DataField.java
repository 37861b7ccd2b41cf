/*
 * Common accessor for the string key each field enum constant carries.
 */
package com.zendanix.dae.anonymizer.mapper.pds.field;

public interface DataField {
	String getValue();
}
