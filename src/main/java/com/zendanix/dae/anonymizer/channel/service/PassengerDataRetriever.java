/*
 * Looks up one passenger's records and related items inside PNR personal data by matching
 * anonymized values, holding no state of its own. Passenger lookups first resolve a passenger name
 * number, from a last-name token or a ticket number, and then gather every GeneralPersonalData
 * entry carrying that number. Document lookups match an anonymized surname or date of birth in
 * each document's field map. Phone and remark lookups pair the original value with its anonymized
 * value. Single-item lookups keep the first match in list order, and misses come back as
 * Optional.empty or DataHolder.EMPTY rather than null.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.DocumentNew;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;
import com.zendanix.dae.anonymizer.util.DateUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class PassengerDataRetriever {

  /* GeneralPersonalData methods */

  public Optional<List<GeneralPersonalData>> filterGeneralPassengerDataByLastName(
      PnrPersonalDataNew pnrPersonalData,
      @NonNull String anonymizedLastName) {
    // Stops early when the PNR data reports itself empty, so no personal-data list is streamed.
    if (pnrPersonalData.isEmpty()) {
      return Optional.empty();
    }

    // Entries with an empty holder are dropped before getDataAnonymized is read; if two passengers
    // share the same last-name token, only the first one's name number is used.
    final Optional<String> nameNumber = pnrPersonalData.getPersonalData().stream()
        .filter(gpd -> PersonDataField.LASTNAME.getValue().equals(gpd.getFieldName()))
        .filter(gpd -> gpd.getDataHolder().isNotEmpty())
        .filter(gpd -> anonymizedLastName.equals(gpd.getDataHolder().getDataAnonymized()))
        .map(GeneralPersonalData::getPassengerNameNumber)
        .findFirst();

    if (nameNumber.isEmpty()) {
      return Optional.empty();
    }

    // Reusing the name-number lookup means the result holds every field of that passenger, not
    // only the last-name entry.
    return filterPassengerDataPassengerByNameNumber(pnrPersonalData, nameNumber.get());
  }

  /**
   * Entries must have a non-null field name, since equals is called on it; a missing field yields
   * DataHolder.EMPTY instead of null.
   */
  public DataHolder getFieldDataHolder(@NonNull List<GeneralPersonalData> singlePaxData,
      @NonNull PersonDataField personDataField) {
    return singlePaxData.stream()
        .filter(gpd -> gpd.getFieldName().equals(personDataField.getValue()))
        .map(GeneralPersonalData::getDataHolder)
        .findFirst()
        .orElse(DataHolder.EMPTY);
  }

  /**
   * Unlike the other lookups there is no isEmpty check here; an additional-passenger entry with a
   * null ticket number never matches, because the ticket argument is non-null.
   */
  public Optional<List<GeneralPersonalData>> filterPassengerDataByTicketNumber(
      PnrPersonalDataNew personalData,
      @NonNull String ticketNumber) {
    Optional<String> nameNumber = personalData.getPassengersAdditional().stream()
        .filter(pax -> Objects.equals(ticketNumber, pax.getTicketNumber()))
        .map(PassengerAdditional::getPassengerNameNumber)
        .findFirst();

    if (nameNumber.isEmpty()) {
      return Optional.empty();
    }

    return filterPassengerDataPassengerByNameNumber(personalData, nameNumber.get());
  }

  public Optional<List<GeneralPersonalData>> filterPassengerDataPassengerByNameNumber(
      PnrPersonalDataNew personalData,
      @NonNull String passengerNameNumber) {
    if (personalData.isEmpty()) {
      return Optional.empty();
    }

    // Keeps every entry with that name number, in list order.
    List<GeneralPersonalData> generalPersonalData = personalData.getPersonalData().stream()
        .filter(gpd -> Objects.equals(passengerNameNumber, gpd.getPassengerNameNumber()))
        .collect(Collectors.toList());

    // An empty list becomes Optional.empty, so a present result always has at least one entry.
    return generalPersonalData.isEmpty() ? Optional.empty() : Optional.of(generalPersonalData);
  }

  /* AnonymizedData methods */

  Optional<AnonymizedData> findByTypeAndAnonymizedValue(PnrPersonalDataNew personalData,
      PersonDataField type, String anonymizedValue) {
    if (personalData.isEmpty()) {
      return Optional.empty();
    }

    // Both field type and anonymized value must match; because Objects.equals is used, a null
    // anonymizedValue matches entries whose anonymized value is also null.
    return personalData.getAnonymizedData().stream()
        .filter(ad -> type.getValue().equals(ad.getFieldName()))
        .filter(ad -> Objects.equals(anonymizedValue, ad.getDataAnonymized()))
        .findFirst();
  }

  /* GeneralPersonalData methods */

  Optional<GeneralPersonalData> findByType(List<GeneralPersonalData> personalDataList,
      PersonDataField type) {
    // A null list gives an empty result rather than a NullPointerException.
    if (Objects.isNull(personalDataList)) {
      return Optional.empty();
    }

    return personalDataList.stream()
        .filter(gp -> type.getValue().equals(gp.getFieldName()))
        .findFirst();
  }

  /* DocumentNew methods */

  public Optional<DocumentNew> retrieveDocumentByDocumentSurname(PnrPersonalDataNew personalData,
      String passengerSurname) {
    if (personalData.isEmpty()) {
      return Optional.empty();
    }

    return personalData.getDocuments().stream()
        .filter(doc -> documentSurnameMatches(doc, passengerSurname))
        .findFirst();
  }

  Optional<DocumentNew> findDocumentByDocumentBirthDate(PnrPersonalDataNew personalData,
      String passengerDateOfBirth) {
    if (personalData.isEmpty()) {
      return Optional.empty();
    }

    return personalData.getDocuments().stream()
        .filter(doc -> documentDateOfBirthMatches(doc, passengerDateOfBirth))
        .findFirst();
  }

  /**
   * A document without a date-of-birth key falls back to DataHolder.EMPTY and so never matches.
   */
  private boolean documentDateOfBirthMatches(DocumentNew document, String passengerDateOfBirth) {
    DataHolder dateOfBirthDh = document.getDocumentsData()
        .getOrDefault(DocumentDataField.DATE_OF_BIRTH.getValue(), DataHolder.EMPTY);

    if (dateOfBirthDh.isEmpty()) {
      return false;
    }

    // The stored value is parsed as an ISO date and reformatted and upper-cased into the short
    // textual form used in messages; a stored value that does not parse throws
    // DateTimeParseException.
    String documentDateOfBirth = DateUtils.DATE_FORMATTER_SHORT
        .format(LocalDate.parse(dateOfBirthDh.getDataAnonymized())).toUpperCase();

    return documentDateOfBirth.equals(passengerDateOfBirth);
  }

  private boolean documentSurnameMatches(DocumentNew document, String passengerSurname) {
    DataHolder surnameDh = document.getDocumentsData()
        .getOrDefault(DocumentDataField.LASTNAME.getValue(), DataHolder.EMPTY);

    if (surnameDh.isEmpty()) {
      return false;
    }

    // passengerSurname must be non-null, since equals is called on it.
    return passengerSurname.equals(surnameDh.getDataAnonymized());
  }

  /* DataHolders methods */

  public DataHolder findPhoneByAnonymizedNumber(PnrPersonalDataNew data, String phoneNumber) {
    if (data.isEmpty()) {
      return DataHolder.EMPTY;
    }

    // The cast widens the stream's element type to DataHolder so that orElse(DataHolder.EMPTY)
    // type-checks.
    return data.getAnonymizedData().stream()
        .filter(ad -> PersonDataField.PHONE_NUMBER.getValue().equals(ad.getFieldName()))
        .filter(ad -> Objects.equals(phoneNumber, ad.getDataAnonymized()))
        .map(ad -> new GenericDataHolder(ad.getData(), ad.getDataAnonymized()))
        .map(DataHolder.class::cast)
        .findFirst()
        .orElse(DataHolder.EMPTY);
  }

  public DataHolder findRemarkByAnonymizedToken(PnrPersonalDataNew data, String remarkToken) {
    if (data.isEmpty()) {
      return DataHolder.EMPTY;
    }

    // Same pairing as the phone lookup, restricted to remark-history entries.
    return data.getAnonymizedData().stream()
        .filter(ad -> PersonDataField.REMARK_HISTORY.getValue().equals(ad.getFieldName()))
        .filter(ad -> Objects.equals(remarkToken, ad.getDataAnonymized()))
        .map(ad -> new GenericDataHolder(ad.getData(), ad.getDataAnonymized()))
        .map(DataHolder.class::cast)
        .findFirst()
        .orElse(DataHolder.EMPTY);
  }
}
