/*
 * Holds one PNR's personal data as a flat list of AnonymizedData entries, alongside its segments,
 * passengers and additional passengers. The get methods rebuild views from that list by field-name
 * prefix: SSR/OSI entries, general personal data, and documents grouped by name number, owner,
 * segment and sequential number. The put, add and remove methods write those views back as
 * entries, changing the lists in place. Those lists must therefore be mutable, as the ones made by
 * empty, nonDomestic and copyForUpdate are.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.data.annotation.Transient;

@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
@Getter
public final class PnrPersonalDataNew {

  /**
   * Prefixes are matched with a case-sensitive startsWith on the field name, so each entry falls
   * into exactly one view: SSR/OSI, documents, or general personal data.
   */
  public static final String SSR_PREFIX = "ssr";
  public static final String OSI_PREFIX = "osi";
  public static final String DOCUMENT_PREFIX = "document";

  public PnrPersonalDataNew(String pnr, List<Segment> segments, List<Passenger> passengers, List<PassengerAdditional> passengersAdditional, List<AnonymizedData> anonymizedData) {
    this(pnr, segments, passengers, passengersAdditional, anonymizedData, true);
  }

  private final String pnr;
  private final List<Segment> segments;
  private final List<Passenger> passengers;
  private final List<PassengerAdditional> passengersAdditional;
  /**
   * The source of truth for every derived view; entries are expected to carry a non-null field
   * name, because every filter calls startsWith on it.
   */
  private final List<AnonymizedData> anonymizedData;
  private final boolean domesticTraffic;

  public static PnrPersonalDataNew empty() {
    return new PnrPersonalDataNew("", Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList());
  }

  /**
   * The only factory here that sets domesticTraffic to false; the result has no data, so isEmpty
   * is true.
   */
  public static PnrPersonalDataNew nonDomestic(String pnr) {
    return new PnrPersonalDataNew(pnr, Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(), false);
  }

  /**
   * Gives the copy its own ArrayLists so in-place mutators leave this instance's lists untouched;
   * the elements themselves are shared, and the four lists must be non-null here.
   */
  public PnrPersonalDataNew copyForUpdate() {
    return this.toBuilder()
        .segments(Lists.newArrayList(segments))
        .passengers(Lists.newArrayList(passengers))
        .passengersAdditional(Lists.newArrayList(passengersAdditional))
        .anonymizedData(Lists.newArrayList(anonymizedData))
        .build();
  }

  @Transient
  public boolean isEmpty() {
    // Null lists count as empty, and pnr and domesticTraffic play no part, so a nonDomestic
    // instance is still empty.
    return ((segments == null || segments.isEmpty()) &&
        (passengers == null || passengers.isEmpty()) &&
        (passengersAdditional == null || passengersAdditional.isEmpty()) &&
        (anonymizedData == null || anonymizedData.isEmpty()));
  }

  @Transient
  public boolean isPresent() {
    return !isEmpty();
  }

  /**
   * Entries keep their list order (no sorting, unlike the other views) and keep their own segment
   * identifier.
   */
  public List<Ssr> getSsrs() {
    List<AnonymizedData> ssrsData = anonymizedData.stream()
        .filter(ad -> ad.fieldName.startsWith(SSR_PREFIX) || ad.fieldName.startsWith(OSI_PREFIX))
        .collect(Collectors.toList());

    List<Ssr> finalSsrs = new ArrayList<>();
    ssrsData.forEach(data -> {
      var ssr = Ssr.builder()
          .ssrName(data.getFieldName())
          .ssrData(buildDataHolder(data))
          .segmentIdentifier(data.getSegmentIdentifier())
          .sequentialNumber(data.getSequentialNumber())
          .passengerNameNumber(data.getPassengerNameNumber())
          .build();
      finalSsrs.add(ssr);
    });

    return finalSsrs;
  }

  public List<GeneralPersonalData> getPersonalData() {
    List<GeneralPersonalData> result = new ArrayList<>();

    // Excludes all three prefixes, so an entry such as "ssrX" or "documentY" never shows up here;
    // the segment identifier is dropped.
    var generalPersonalData = anonymizedData.stream()
        .filter(ad -> ((!ad.fieldName.startsWith(SSR_PREFIX)) && (!ad.fieldName.startsWith(OSI_PREFIX)) && (!ad.getFieldName().startsWith(DOCUMENT_PREFIX))))
        .collect(Collectors.toList());
    generalPersonalData.forEach(gpd -> {
      var item = GeneralPersonalData.builder()
          .passengerNameNumber(gpd.getPassengerNameNumber())
          .sequentialNumber(gpd.getSequentialNumber())
          .fieldName(gpd.getFieldName())
          .dataHolder(buildDataHolder(gpd))
          .build();

      result.add(item);
    });

    // Sorted by GeneralPersonalData's natural ordering so callers get a stable order regardless of
    // insertion order.
    Collections.sort(result);

    return result;
  }

  /**
   * An upsert of general personal data. It adds an "ALL" segment when none exists, adds a bare
   * Passenger for each new name number, then replaces any entry equal to the new one. Every
   * dataHolder must be non-null.
   */
  public void putPersonalData(List<GeneralPersonalData> personalData) {

    if (getSegments().isEmpty()) {
      Segment newSegmentAll = Segment.builder()
          .segmentIdentifier("ALL")
          .build();
      getSegments().add(newSegmentAll);
    }

    // Example: name numbers ["1.1", "1.1", "2.1", ""] with an existing passenger "1.1" give
    // ["1.1", "2.1"] here and delete {"1.1"}, so only a passenger "2.1" is added.
    List<String> nameNumbersToVerify = personalData.stream()
        .map(GeneralPersonalData::getPassengerNameNumber)
        .filter(StringUtils::isNotBlank)
        .distinct()
        .collect(Collectors.toList());

    Set<String> nameNumbersToDelete = new TreeSet<>();
    nameNumbersToVerify.forEach(nn -> getPassengers().forEach(passenger -> {
      // Existing passengers need a non-null name number, since equals is called on it.
      if (passenger.getPassengerNameNumber().equals(nn)) {
        nameNumbersToDelete.add(nn);
      }
    }));

    // One remove call per name is enough because the list was made distinct above.
    nameNumbersToDelete.forEach(nameNumbersToVerify::remove);
    nameNumbersToVerify.forEach(nn -> {
      Passenger newPassenger = Passenger.builder()
          .passengerNameNumber(nn)
          .build();
      getPassengers().add(newPassenger);
    });

    personalData.forEach(pd -> {
      String passengerNameNumber = pd.getPassengerNameNumber();
      Integer sequentialNumber = pd.getSequentialNumber();
      String fieldName = pd.getFieldName();
      DataHolder dataHolder = pd.getDataHolder();
      var ad = AnonymizedData.builder()
          .fieldName(fieldName)
          .passengerNameNumber(passengerNameNumber)
          .sequentialNumber(sequentialNumber)
          .data(dataHolder.getData())
          .dataAnonymized(dataHolder.getDataAnonymized())
          .segmentIdentifier("ALL")
          .build();
      // Removing before adding keeps an equal entry, as AnonymizedData defines equality, from
      // appearing twice; the new entry always lands at the end.
      getAnonymizedData().remove(ad);
      getAnonymizedData().add(ad);
    });
  }

  public void removePersonalData(List<GeneralPersonalData> personalData) {
    personalData.forEach(pd -> {
      String passengerNameNumber = pd.getPassengerNameNumber();
      Integer sequentialNumber = pd.getSequentialNumber();
      String fieldName = pd.getFieldName();
      // The key carries no data values, so removal depends on how AnonymizedData equality treats
      // data and dataAnonymized.
      var ad = AnonymizedData.builder()
          .fieldName(fieldName)
          .passengerNameNumber(passengerNameNumber)
          .sequentialNumber(sequentialNumber)
          .segmentIdentifier("ALL")
          .build();
      getAnonymizedData().remove(ad);
    });
    // Once no anonymized data remains, the other lists are cleared too, which leaves isEmpty true.
    if (getAnonymizedData().isEmpty()) {
      getPassengers().clear();
      getSegments().clear();
      getPassengersAdditional().clear();
    }
  }

  /**
   * Groups entries with the "document" prefix into documents keyed by (name number, owner,
   * segment, sequential number). Entries with a null owner never form a document. Example: entries
   * (1.1, 1.1, S1, 1, fieldA), (1.1, 1.1, S1, 1, fieldB) and (1.1, 1.1, S1, 2, fieldA) yield the
   * pair (1.1, 1.1), segments [S1] and sequences [1, 2]. That gives two mappings, so two
   * documents, the first holding fieldA and fieldB.
   */
  public List<DocumentNew> getDocuments() {
    List<AnonymizedData> documentsData = anonymizedData.stream()
        .filter(ad -> ad.getFieldName().startsWith(DOCUMENT_PREFIX))
        .collect(Collectors.toList());

    List<String> uniqueDocumentNameNumbers = documentsData.stream()
        .map(AnonymizedData::getPassengerNameNumber)
        .distinct()
        .collect(Collectors.toList());

    List<ImmutablePair<String, String>> passengerNameNumberOwnerPassengerNameNumberDocumentsMapping = mapPassengerNameNumberToOwnerPassengerNameNumberForDocuments(documentsData,
        uniqueDocumentNameNumbers);

    List<String> uniqueSegments = documentsData.stream()
        .map(AnonymizedData::getSegmentIdentifier)
        .distinct()
        .collect(Collectors.toList());

    List<Integer> uniqueSequentialNumbers = documentsData.stream()
        .map(AnonymizedData::getSequentialNumber)
        .distinct()
        .collect(Collectors.toList());

    Set<DocumentMapping> documentMappings = getDocumentMappings(documentsData, passengerNameNumberOwnerPassengerNameNumberDocumentsMapping, uniqueSegments, uniqueSequentialNumbers);
    List<DocumentNew> finalDocuments = transformDocuments(documentsData, documentMappings);

    // The mappings come from a HashSet, so this sort by DocumentNew's natural ordering is what
    // makes the output order deterministic.
    Collections.sort(finalDocuments);
    return finalDocuments;
  }

  /**
   * Writes one entry per field of each document and appends it without any duplicate check, unlike
   * putPersonalData.
   */
  public void addDocuments(List<DocumentNew> documentList) {
    documentList.forEach(doc -> doc.getDocumentsData().forEach((docFieldName, dataHolder) -> {
          AnonymizedData anonymizedDocData = AnonymizedData.builder()
              .fieldName(docFieldName)
              .data(dataHolder.getData())
              .dataAnonymized(dataHolder.getDataAnonymized())
              .passengerNameNumber(doc.getPassengerNameNumber())
              .ownerPassengerNameNumber(doc.getOwnerPassengerNameNumber())
              .sequentialNumber(doc.getSequentialNumber())
              .segmentIdentifier(doc.getSegmentIdentifier())
              .build();
          getAnonymizedData().add(anonymizedDocData);
        }
    ));
  }

  /**
   * Builds the same entries as addDocuments, data included, so a document read from getDocuments
   * and passed back removes entries that compare equal to those built here.
   */
  public void removeDocuments(List<DocumentNew> documentList) {
    documentList.forEach(doc -> doc.getDocumentsData().forEach((docFieldName, dataHolder) -> {
          AnonymizedData anonymizedDocData = AnonymizedData.builder()
              .fieldName(docFieldName)
              .data(dataHolder.getData())
              .dataAnonymized(dataHolder.getDataAnonymized())
              .passengerNameNumber(doc.getPassengerNameNumber())
              .ownerPassengerNameNumber(doc.getOwnerPassengerNameNumber())
              .sequentialNumber(doc.getSequentialNumber())
              .segmentIdentifier(doc.getSegmentIdentifier())
              .build();
          getAnonymizedData().remove(anonymizedDocData);
        }
    ));
  }

  /**
   * Walks pairs × segments × sequences × entries and keeps only tuples that an actual entry
   * carries; the HashSet collapses repeats found through several entries.
   */
  private Set<DocumentMapping> getDocumentMappings(List<AnonymizedData> documentsData, List<ImmutablePair<String, String>> passengerNameNumberOwnerPassengerNameNumberDocumentsMapping, List<String> uniqueSegments, List<Integer> uniqueSequentialNumbers) {
    Set<DocumentMapping> documentMappings = new HashSet<>();
    passengerNameNumberOwnerPassengerNameNumberDocumentsMapping.forEach(key -> {
      String ownerPassengerNameNumber = key.getRight();
      String passengerNameNumber = key.getLeft();
      uniqueSegments.forEach(segment ->
          uniqueSequentialNumbers.forEach(uniqueSequentialNumber ->
              documentsData.forEach(document -> {
                if (uniqueSequentialNumber.equals(document.getSequentialNumber()) &&
                    segment.equals(document.getSegmentIdentifier()) &&
                    passengerNameNumber.equals(document.getPassengerNameNumber()) &&
                    ownerPassengerNameNumber.equals(document.getOwnerPassengerNameNumber())) {
                  documentMappings.add(new DocumentMapping(passengerNameNumber, ownerPassengerNameNumber, segment, uniqueSequentialNumber));
                }
              })));
    });
    return documentMappings;
  }

  /**
   * Pairs each name number with every distinct non-null owner seen for it. Example: 1.1 owned by
   * 1.1 and by 2.1 gives (1.1, 1.1) and (1.1, 2.1), in HashSet order.
   */
  private List<ImmutablePair<String, String>> mapPassengerNameNumberToOwnerPassengerNameNumberForDocuments(List<AnonymizedData> documentsData, List<String> passengerNameNumbers) {
    List<ImmutablePair<String, String>> passengerNameNumberOwnerPassengerNameNumberDocumentsMapping = new ArrayList<>();
    passengerNameNumbers.forEach(nameNumber -> {
      Set<String> ownerPassengerNameNumbers = new HashSet<>();
      documentsData.forEach(documentData -> {
        if (nameNumber.equals(documentData.getPassengerNameNumber()) && (documentData.getOwnerPassengerNameNumber() != null)) {
          ownerPassengerNameNumbers.add(documentData.getOwnerPassengerNameNumber());
        }
      });
      ownerPassengerNameNumbers.forEach(ownerPassengerNameNumber ->
          passengerNameNumberOwnerPassengerNameNumberDocumentsMapping.add(new ImmutablePair<>(nameNumber, ownerPassengerNameNumber))
      );
    });
    return passengerNameNumberOwnerPassengerNameNumberDocumentsMapping;
  }

  /**
   * For each mapping, scans all document entries and collects the matching ones into one field
   * map. The builder's key fields are set once per match, always to the same values. If two
   * matching entries share a field name, the later one overwrites the earlier in the map.
   */
  private List<DocumentNew> transformDocuments(List<AnonymizedData> documentsData, Set<DocumentMapping> documentMappings) {
    List<DocumentNew> finalDocuments = new ArrayList<>();
    documentMappings.forEach(documentMapping -> {
      Map<String, DataHolder> currentDocumentData = new HashMap<>();
      DocumentNew.DocumentNewBuilder currentDocument = DocumentNew.builder();
      documentsData.forEach(documentData -> {
        if (documentMapping.getNameNumber().equals(documentData.getPassengerNameNumber()) &&
            documentMapping.getOwnerNameNumber().equals(documentData.getOwnerPassengerNameNumber()) &&
            documentMapping.getSegmentIdentifier().equals(documentData.getSegmentIdentifier()) &&
            documentMapping.getSequentialNumber().equals(documentData.sequentialNumber)) {
          currentDocument
              .ownerPassengerNameNumber(documentMapping.getOwnerNameNumber())
              .passengerNameNumber(documentMapping.getNameNumber())
              .sequentialNumber(documentMapping.getSequentialNumber())
              .segmentIdentifier(documentMapping.getSegmentIdentifier());
          currentDocument.sequentialNumber(documentData.getSequentialNumber());
          currentDocumentData.put(documentData.getFieldName(), buildDataHolder(documentData));
        }
      });
      DocumentNew documentNew = currentDocument.documentsData(currentDocumentData).build();
      finalDocuments.add(documentNew);
    });
    return finalDocuments;
  }

  /**
   * Shared by all three views; copies only the data and anonymized pair, leaving key fields
   * behind.
   */
  private GenericDataHolder buildDataHolder(AnonymizedData documentData) {
    return GenericDataHolder.builder()
        .data(documentData.getData())
        .dataAnonymized(documentData.getDataAnonymized())
        .build();
  }

  /**
   * Returns 1 when there is no data at all or no email entry with a sequential number. Otherwise
   * it returns the highest email sequence plus one, skipping nulls: email sequences 1 and 3 give
   * 4.
   */
  public int getNextEmailSequentialNumber() {
    return getAnonymizedData().isEmpty()
        ? 1
        : getAnonymizedData().stream()
        .filter(data -> PersonDataField.EMAIL.getValue().equals(data.getFieldName()))
        .map(AnonymizedData::getSequentialNumber)
        .filter(ObjectUtils::isNotEmpty)
        .max(Integer::compareTo)
        .orElse(0)
        + 1;
  }

  /**
   * Same rule as the email counter, applied to phone-number entries only.
   */
  public int getNextPhoneSequentialNumber() {
    return getAnonymizedData().isEmpty()
        ? 1
        : getAnonymizedData().stream()
        .filter(data -> PersonDataField.PHONE_NUMBER.getValue().equals(data.getFieldName()))
        .map(AnonymizedData::getSequentialNumber)
        .filter(ObjectUtils::isNotEmpty)
        .max(Integer::compareTo)
        .orElse(0)
        + 1;
  }

  /**
   * Counts every non-email, non-phone entry, SSR/OSI and document entries included. Example: other
   * sequences 2 and 5 give 6, whatever the email numbers are.
   */
  public int getNextSequentialOther() {
    return getAnonymizedData().isEmpty()
        ? 1
        : getAnonymizedData().stream()
        .filter(data -> !PersonDataField.EMAIL.getValue().equals(data.getFieldName()))
        .filter(data -> !PersonDataField.PHONE_NUMBER.getValue().equals(data.getFieldName()))
        .map(AnonymizedData::getSequentialNumber)
        .filter(ObjectUtils::isNotEmpty)
        .max(Integer::compareTo)
        .orElse(0)
        + 1;
  }

  @AllArgsConstructor
  @Getter
  @EqualsAndHashCode
  private static class DocumentMapping {
    String nameNumber;
    String ownerNameNumber;
    String segmentIdentifier;
    Integer sequentialNumber;
  }
}
