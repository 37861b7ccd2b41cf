/*
 * Runs first and last name values through Transliterator.toRussian, either inside a PNR record's
 * anonymized-data list or in a key-to-holder map. Both entry points return their input unchanged
 * when apply is false, and otherwise build new objects, passing other entries through untouched.
 */
package com.zendanix.dae.anonymizer.mapper.transliterate;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PersonalDataTransliterator {

	private final Transliterator transliterator;
	/**
	 * Exact, case-sensitive keys, so "firstName" or "LASTNAME" would not be transliterated.
	 */
	private final Set<String> keysToTransliterate = Set.of("lastname", "firstname");

	public PersonalDataTransliterator(Transliterator transliterator) {
		this.transliterator = transliterator;
	}

	public PnrPersonalDataNew transliterateForPnr(final PnrPersonalDataNew data, final boolean apply) {
		if (!apply) {
			return data;
		}
		List<AnonymizedData> transliteratedData = data.getAnonymizedData().stream()
				.map(anonymizedData -> {
					// Matched entries are rebuilt via toBuilder so their other attributes survive;
					// unmatched ones stay the same instance.
					if (keysToTransliterate.contains(anonymizedData.getFieldName())) {
						return anonymizedData.toBuilder()
								.data(transliterator.toRussian(anonymizedData.getData()))
								.build();
					}
					return anonymizedData;
				})
				.collect(Collectors.toList());
		return data.toBuilder().anonymizedData(transliteratedData).build();
	}

	public Map<String, DataHolder> transliterate(final Map<String, DataHolder> personalData, final boolean apply) {
		// Collectors.toMap builds a new map and throws on a null holder value.
		return !apply ? personalData
				: personalData.entrySet().stream()
						.collect(Collectors.toMap(
								Map.Entry::getKey,
								e -> keysToTransliterate.contains(e.getKey()) ?
										transliterate(e.getValue()) : e.getValue()));
	}

	private DataHolder transliterate(DataHolder holder) {
		// Only data is converted; dataAnonymized is copied, and the result is always a
		// GenericDataHolder whatever the input's type.
		return GenericDataHolder.builder()
				.data(transliterator.toRussian(holder.getData()))
				.dataAnonymized(holder.getDataAnonymized())
				.build();
	}

}
