/*
 * Lombok bean with a builder holding an id, a uid string and a creation timestamp; equals and
 * hashCode compare only uid.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode(of = "uid")
public class Uid {
	Long id;
	String uid;
	OffsetDateTime creationDateTimeUtc;
}
