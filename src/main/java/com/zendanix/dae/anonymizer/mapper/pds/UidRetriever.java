/*
 * Contract for picking a random uid for a given length and listing all uid data.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

public interface UidRetriever {
	String getRandomUid(int nameLength);

	@VisibleForTesting
	List<UidData> findAll();
}
