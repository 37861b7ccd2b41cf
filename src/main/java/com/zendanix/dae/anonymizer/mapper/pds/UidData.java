/*
 * Immutable Lombok value wrapping a single uid string, with equality, hashing and toString over
 * it.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public final class UidData {
	private final String uid;
}
