/*
 * Finds all records of one passenger in PNR personal data from a single anonymized field value,
 * and reads one field from such a record set. The PNR data itself is fetched through
 * PersonalDataRetriever2 by a last-name token. Records are grouped into one passenger by name
 * number or sequential number.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PfxProcessingUtils {

  private final PersonalDataRetriever2 personalDataRetriever;

  public PnrPersonalDataNew getPnrPersonalDataByLastNameToken(String anonymizedLastName) {
    return personalDataRetriever.getByUniqueLastNameToken(anonymizedLastName);
  }

  public Optional<List<GeneralPersonalData>> getSinglePassengerData(PnrPersonalDataNew pnrPersonalData,
                                                                    PersonDataField personDataField,
                                                                    String anonymizedDataValue) {
    // A null PNR gives an empty result.
    if (pnrPersonalData == null) {
      return Optional.empty();
    }

    // The anchor entry is the first entry of the given field type with a non-empty holder whose
    // anonymized value equals anonymizedDataValue, which must be non-null.
    Optional<GeneralPersonalData> passengerData = pnrPersonalData.getPersonalData().stream()
                  .filter(gpd -> personDataField.getValue().equals(gpd.getFieldName()))
                  .filter(gpd -> gpd.getDataHolder().isNotEmpty())
                  .filter(gpd -> anonymizedDataValue.equals(gpd.getDataHolder().getDataAnonymized()))
                  .findFirst();

    if (passengerData.isEmpty()) {
      return Optional.empty();
    }

    // A second pass collects every entry belonging to the anchor's passenger, the anchor included,
    // so the returned list is never empty.
    final List<GeneralPersonalData> singlePaxData = pnrPersonalData.getPersonalData()
        .stream().filter(gpd -> isSamePassengerData(passengerData.get(), gpd))
        .collect(Collectors.toList());

    return Optional.of(singlePaxData);
  }

  public DataHolder getFieldDataHolder(List<GeneralPersonalData> singlePaxData, PersonDataField personDataField) {
    return singlePaxData.stream()
                 .filter(gpd -> gpd.getFieldName().equals(personDataField.getValue()))
                 .map(GeneralPersonalData::getDataHolder)
                 .findFirst()
                 .orElse(DataHolder.EMPTY);
  }

  /**
   * Two entries belong together if their name numbers are equal, two nulls counting as equal, or
   * if both sequential numbers are set and equal; for example, an anchor with name number 1.1 and
   * sequence 3 pulls in an entry with no name number and sequence 3.
   */
  private boolean isSamePassengerData(GeneralPersonalData source, GeneralPersonalData data) {
    return Objects.equals(source.getPassengerNameNumber(), data.getPassengerNameNumber())
      || (source.getSequentialNumber() != null && data.getSequentialNumber() != null
          && Objects.equals(source.getSequentialNumber(), data.getSequentialNumber()));
  }
}
