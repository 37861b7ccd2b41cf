/*
 * Serves and stores per-passenger personal data attached to a PNR. Read methods that load data
 * first resolve a PnrInfo through PnrInfoRepository. Only when that record is marked domestic
 * traffic are the field rows loaded from PersonalDataRepository, regrouped into
 * PassengerIdPersonalData objects by transform, and sorted; otherwise an empty passenger list
 * comes back. Writes flatten each passenger's fields and documents into PersonalData rows and
 * split them into insert and update lists by searching for an equal existing row through
 * PersonalDataRetrieverServiceUtils, then save inserts before updates. Deletion either removes
 * matched document rows by id or drops a PNR's rows before the PNR record itself.
 */
package com.zendanix.dae.anonymizer.pds;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.Document;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerIdPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever;
import com.zendanix.dae.anonymizer.mapper.pds.PnrInfo;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPassengerInfo;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalData;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-based scoped proxy means callers hold a generated subclass of this service, so the
 * class and its transactional methods must stay proxyable (non-final).
 */
@Slf4j
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PersonalDataRetrieverService implements PersonalDataRetriever {

    /**
     * Read paths resolve a PnrInfo here first and check its domestic-traffic flag before they
     * touch personal data.
     */
    private final PnrInfoRepository pnrInfoRepository;
    private final PersonalDataRepository personalDataRepository;
    /**
     * Supplies the equals-based search that decides whether an incoming row updates an existing
     * one or is inserted as new.
     */
    private final PersonalDataRetrieverServiceUtils personalDataRetrieverServiceUtils;

    public PersonalDataRetrieverService(PnrInfoRepository pnrInfoRepository, PersonalDataRepository personalDataRepository, PersonalDataRetrieverServiceUtils personalDataRetrieverServiceUtils) {
        this.pnrInfoRepository = pnrInfoRepository;
        this.personalDataRepository = personalDataRepository;
        this.personalDataRetrieverServiceUtils = personalDataRetrieverServiceUtils;
    }

    /**
     * Resolves at most one PNR from passenger name plus departure and arrival airports and dates,
     * then builds its payload through getPnrPersonalData.
     */
    @Override
    @Transactional
    public PnrPersonalData getByFlightDepartureArrivalAndPassengerData(String firstName, String lastName,
                                                                       String departureAirport, LocalDate departureDate, String arrivalAirport,
                                                                       LocalDate arrivalDate) {
        // The repository takes lastName before firstName, the reverse of this method's parameter
        // order.
        List<PnrInfo> result = pnrInfoRepository.findByFlightDepartureArrivalAndPassengerData(lastName,
                firstName, departureAirport, departureDate, arrivalAirport, arrivalDate);

        // Only the first match counts; when several PNRs match, the rest are ignored and which one
        // comes first is up to the repository.
        Optional<PnrInfo> pnrInfo = result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));

        return getPnrPersonalData(pnrInfo);
    }

    @Override
    @Transactional
    public List<PnrPersonalData> getByFlightNumberAndFlightDateAndLastName(String lastNameValue, String flightNumber, LocalDate departureDate, String arrivalAirPort, String departureAirport) {
        // Passes null for the first name, so only last name, flight number, date and airports
        // narrow the search; arrival airport precedes departure airport in the repository's
        // parameter order.
        List<PnrInfo> pnrInfos = pnrInfoRepository.findByFlightNumberLastNameFirstNameDepartureDate(
                flightNumber, lastNameValue, null, departureDate, arrivalAirPort, departureAirport);
        // PnrInfo entries repeating an id are dropped, keeping the first, so ids 7, 7, 9 yield two
        // payloads, for 7 and then 9.
        return pnrInfos.stream()
                .filter(distinctByKey(PnrInfo::getId))
                .map(Optional::of)
                .map(this::getPnrPersonalData)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void putPnrPassengerInfo(PnrPassengerInfo pnrPassengerInfo) {
    }

    @Override
    @Transactional
    public PnrPersonalData getByFlightDepartureTicketNumber(String ticketNumber,
                                                            int flightNumber, String departureAirport,
                                                            LocalDate departureDate) {
        return getPnrPersonalData(Optional.empty());
    }

    public PnrPersonalData getByFlightDepartureTicketNumber(String ticketNumber,
                                                            int flightNumber, String departureAirport,
                                                            final int departureDay, final int departureMonth) {
        return null;
    }

    @Override
    public Optional<PassengerIdPersonalData> getByTicketNumber(String ticketNumber) {
        return Optional.empty();
    }

    /**
     * Unlike the flight lookups, an unknown PNR here still yields a payload carrying the requested
     * locator with an empty passenger list, as does a PNR that exists but is not domestic.
     */
    @Override
    @NonNull
    @Transactional
    public PnrPersonalData getData(String pnr) {
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPnr(pnr);
        // map plus orElse(true) folds both "no record" and "record not domestic" into the empty
        // branch; only a present, domestic PnrInfo reaches the data load.
        if (pnrInfo.map(pi -> !pi.isDomesticTraffic()).orElse(true)) {
            return new PnrPersonalData(pnr, Collections.emptyList());
        } else {
            List<PersonalData> personalData = personalDataRepository.findByPnr(pnr);

            log.info("Found PnrPersonalData: {}", personalData);

            List<PassengerIdPersonalData> result = transform(personalData);
            // Documents are sorted inside each passenger before the passengers themselves are
            // sorted; both use the element types' natural ordering, and a null document list is
            // left untouched.
            result.forEach(
                    passengerIdPersonalData -> {
                        if (passengerIdPersonalData.getDocuments() != null) {
                            Collections.sort(passengerIdPersonalData.getDocuments());
                        }
                    }
            );
            // Collections.sort works in place, so transform must hand back a mutable list, which
            // its ArrayList is.
            Collections.sort(result);
            return new PnrPersonalData(pnr, result);
        }
    }

    /**
     * Same flow as getData, but the PNR is found through a last-name token, and a miss or
     * non-domestic PNR returns PnrPersonalData.empty() instead of a payload carrying the token.
     */
    @Override
    @Transactional
    public PnrPersonalData getByUniqueLastNameToken(String lastNameToken) {
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByUniqueLastNameToken(lastNameToken);
        if (pnrInfo.map(pi -> !pi.isDomesticTraffic()).orElse(true)) {
            return PnrPersonalData.empty();
        } else {
            // get() cannot throw here because the guard above sends an empty Optional to the other
            // branch.
            PnrInfo existingPnrInfo = pnrInfo.get();
            // Personal data is fetched by the locator read from the found record, not by the
            // token.
            List<PersonalData> personalData = personalDataRepository.findByPnr(existingPnrInfo.getPnr());

            log.info("Found PnrPersonalData: {}", personalData);

            List<PassengerIdPersonalData> result = transform(personalData);
            result.forEach(
                    passengerIdPersonalData -> {
                        if (passengerIdPersonalData.getDocuments() != null) {
                            Collections.sort(passengerIdPersonalData.getDocuments());
                        }
                    }
            );
            Collections.sort(result);
            return new PnrPersonalData(existingPnrInfo.getPnr(), result);
        }
    }

    @Override
    @Transactional
    public PnrPersonalData getByPassengerId(String passengerId) {
        return filterDataByPaxIds(Collections.emptyList());
    }

    @Override
    @Transactional
    public PnrPersonalData getByPassengerIds(List<String> passengerIds) {
        return filterDataByPaxIds(Collections.emptyList());
    }

    @Override
    @Transactional
    public List<PnrPersonalData> getByLastName(String lastName) {
        return null;
    }

    @Override
    public PnrPersonalData getByFrequentFlyerDepartureDate(String ffNumber, LocalDate departureDate) {
        return PnrPersonalData.empty();
    }

    private Set<Long> getUniquePnrIds(List<PersonalData> pds) {
        return pds.stream().map(PersonalData::getPnrId)
                .collect(Collectors.toSet());
    }

    /**
     * Builds a payload from rows already selected by passenger id. The PNR is taken from the first
     * row's pnrId, so all rows are assumed to share one PNR. Empty input, or a pnrId with no
     * PnrInfo, gives PnrPersonalData.empty().
     */
    private PnrPersonalData filterDataByPaxIds(List<PersonalData> byPaxId) {
        if (byPaxId.isEmpty()) {
            return PnrPersonalData.empty();
        } else {
            Optional<PnrInfo> pnrInfo = pnrInfoRepository.findById(byPaxId.get(0).getPnrId());

            List<PassengerIdPersonalData> result = transform(byPaxId);

            if (pnrInfo.isEmpty()) {
                return PnrPersonalData.empty();
            }

            return new PnrPersonalData(pnrInfo.get().getPnr(), result);
        }
    }

    /**
     * Persists a PnrInfo directly and returns whatever the repository's save returns.
     */
    @Transactional
    public PnrInfo putPnrData(PnrInfo pnrInfo) {
        return pnrInfoRepository.save(pnrInfo);
    }

    /**
     * Each PNR goes through putData(PnrPersonalData) in list order inside the one transaction
     * opened here, so a runtime exception on a later PNR also rolls back the earlier ones.
     */
    @Override
    @Transactional
    public void putData(List<PnrPersonalData> dataToInsert) {
        dataToInsert.forEach(this::putData);
    }

    /**
     * Upserts one PNR's data. It creates the PNR record when the locator is unknown, then turns
     * every passenger field and document field into a PersonalData row and classifies that row
     * against the PNR's stored rows.
     */
    @Override
    @Transactional
    public void putData(PnrPersonalData dataToInsert) {
        String pnr = dataToInsert.getPnr();
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPnr(pnr);

        // A newly created PNR is marked domestic so the read methods will return its data; the
        // instance returned by save is kept because its getId() supplies the pnrId of each row
        // built below.
        if (pnrInfo.isEmpty()) {
            OffsetDateTime now = OffsetDateTime.now(ZoneId.of("UTC"));
            PnrInfo newPnrInfo = PnrInfo.builder().pnr(pnr).domesticTraffic(true).creationDateTimeUtc(now).build();
            pnrInfo = Optional.of(pnrInfoRepository.save(newPnrInfo));
        }

        PnrInfo finalPnrInfo = pnrInfo.get();
        // Stored rows are loaded once and reused to match every incoming field. Rows built in this
        // call are not added to the list, so two equal incoming rows with no stored match both
        // land in toInsert.
        List<PersonalData> existingData = personalDataRepository.findByPnr(pnr);

        List<PersonalData> toInsert = new ArrayList<>();
        List<PersonalData> toUpdate = new ArrayList<>();

        dataToInsert.getPassengerIdPersonalData().forEach(
                data -> {
                    // Passenger fields are processed before documents, and both feed the same two
                    // lists.
                    putPersonalData(finalPnrInfo, existingData, toInsert, toUpdate, data);
                    putDocuments(finalPnrInfo, existingData, toInsert, toUpdate, data);
                }
        );

        // Inserts are written before updates; the lists never overlap because each built row goes
        // to exactly one of them.
        personalDataRepository.saveAll(toInsert);
        personalDataRepository.updateAll(toUpdate);
    }

    @Override
    @Transactional
    public void deleteDocumentData(PnrPersonalData dataToDelete) {
        String pnr = dataToDelete.getPnr();
        // Optional.get() throws NoSuchElementException when the locator has no PnrInfo, so the PNR
        // must already exist.
        PnrInfo pnrInfo = pnrInfoRepository.findByPnr(pnr).get();

        List<PersonalData> existingData = personalDataRepository.findByPnr(pnr);

        List<Long> toDelete = new ArrayList<>();

        dataToDelete.getPassengerIdPersonalData().forEach(
                data -> {
                    if (data.isDocumentsToBeDeleted()) {
                        putDocumentsForDeletion(pnrInfo, existingData, toDelete, data);
                    }
                }
        );

        // All matched ids are deleted in one batch call, which is made even when the list is
        // empty.
        personalDataRepository.deleteByIds(toDelete);
    }

    /**
     * Builds a probe row for each document field with passengerId and ownerPassengerId set to 0.
     * Whether it matches a stored row therefore depends on which fields PersonalData.equals
     * compares. Each match adds its stored id to toDelete.
     */
    private void putDocumentsForDeletion(PnrInfo pnrInfo, List<PersonalData> existingData, List<Long> toDelete, PassengerIdPersonalData data) {
        // A passenger with null documents contributes nothing; each document's field map is
        // iterated as given.
        Optional.ofNullable(data.getDocuments()).orElse(Collections.emptyList()).forEach(
                document -> document.getDocumentsData().forEach(
                        (fieldName, dataHolder) -> {
                            PersonalData row =
                                    PersonalData.builder().passengerId(0L)
                                            .fieldName(fieldName)
                                            .ownerPassengerId(0L)
                                            .data(dataHolder.getData())
                                            .dataAnonymized(dataHolder.getDataAnonymized())
                                            .pnrId(pnrInfo.getId())
                                            .build();
                            Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);
                            if (existingFieldChance.isPresent()) {
                                toDelete.add(existingFieldChance.get().getId());
                            }
                        }
                )
        );
    }

    @Override
    @Transactional
    public int replaceLocator(String sessionLocator, String pnrLocator) {
        return pnrInfoRepository.replaceLocator(sessionLocator, pnrLocator);
    }

    @Override
    @Transactional
    public void updatePassengerId(String pnrLocator, String passengerId) {
        pnrInfoRepository.findByPnr(pnrLocator);
        String passengerSequenceNumber = passengerId.substring(passengerId.length() - 1);
        String nameNumber = "0" + passengerSequenceNumber + ".01";
    }

    @Override
    @Transactional
    public int updateTrafficType(String pnrLocator, boolean domesticTraffic) {
        return pnrInfoRepository.updateTrafficType(pnrLocator, domesticTraffic);
    }

    @Transactional
    @Override
    public void deleteByPnr(String pnr) {
        personalDataRepository.deleteByPnr(pnr);
        pnrInfoRepository.deleteByPnr(pnr);
    }

    /**
     * Flattens each document's field map into rows tagged with the passenger id and the document's
     * owner passenger id. Both ids are parsed with Long.valueOf, so a non-numeric id throws
     * NumberFormatException and aborts the whole putData call.
     */
    private void putDocuments(PnrInfo finalPnrInfo, List<PersonalData> existingData, List<PersonalData> toInsert, List<PersonalData> toUpdate, PassengerIdPersonalData data) {
        Optional.ofNullable(data.getDocuments()).orElse(Collections.emptyList()).forEach(
                document -> document.getDocumentsData().forEach(
                        (fieldName, dataHolder) -> {
                            PersonalData row =
                                    PersonalData.builder().passengerId(Long.valueOf(data.getPassengerId()))
                                            .fieldName(fieldName)
                                            .ownerPassengerId(Long.valueOf(document.getOwnerPassengerId()))
                                            .data(dataHolder.getData())
                                            .dataAnonymized(dataHolder.getDataAnonymized())
                                            .pnrId(finalPnrInfo.getId())
                                            .build();
                            Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);
                            if (existingFieldChance.isPresent()) {
                                // toBuilder copies every field and only the id changes, so an
                                // incoming field equal to stored row 42 is queued as row 42 in
                                // toUpdate.
                                PersonalData rowWithId = row.toBuilder().id(existingFieldChance.get().getId()).build();
                                toUpdate.add(rowWithId);
                            } else {
                                toInsert.add(row);
                            }
                        }
                )
        );
    }

    /**
     * Applies the same insert/update split as putDocuments to the passenger's own fields.
     * ownerPassengerId is not set here, and transformPassengersPersonalData later picks plain
     * fields by a null owner id.
     */
    private void putPersonalData(PnrInfo finalPnrInfo, List<PersonalData> existingData, List<PersonalData> toInsert, List<PersonalData> toUpdate, PassengerIdPersonalData data) {
        Optional.ofNullable(data.getPassengerPersonalData()).orElse(Collections.emptyMap()).forEach(
                (fieldName, dataHolder) -> {
                    PersonalData row =
                            PersonalData.builder().passengerId(Long.valueOf(data.getPassengerId()))
                                    .fieldName(fieldName)
                                    .data(dataHolder.getData())
                                    .dataAnonymized(dataHolder.getDataAnonymized())
                                    .pnrId(finalPnrInfo.getId())
                                    .build();
                    Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);
                    if (existingFieldChance.isPresent()) {
                        PersonalData rowWithId = row.toBuilder().id(existingFieldChance.get().getId()).build();
                        toUpdate.add(rowWithId);
                    } else {
                        toInsert.add(row);
                    }
                }
        );
    }

    /**
     * Rebuilds per-passenger objects from flat rows in two passes: first the plain fields for each
     * id in passengerIds, then documents for each (passenger id, owner id) pair. passengerIds goes
     * to the mapping step before the passenger pass reads it.
     */
    private List<PassengerIdPersonalData> transform(List<PersonalData> personalData) {
        List<PassengerIdPersonalData> result = new ArrayList<>();
        List<String> passengerIds = new ArrayList<>();
        List<ImmutablePair<String, String>> passengerIdOwnerPassengerIdDocumentsMapping =
                mapPassengerIdToOwnerPassengerIdForDocuments(personalData, passengerIds);

        transformPassengersPersonalData(personalData, result, passengerIds);
        // Documents are handled after plain fields so they attach to a passenger entry already
        // created, rather than adding a second entry for the same id.
        transformDocuments(personalData, result, passengerIdOwnerPassengerIdDocumentsMapping);

        return result;
    }

    /**
     * For each (passengerId, ownerPassengerId) pair, gathers every row matching both ids, compared
     * as strings, into one Document keyed by field name. A later row with the same field name
     * overwrites an earlier one in the HashMap.
     */
    private void transformDocuments(List<PersonalData> personalData, List<PassengerIdPersonalData> result, List<ImmutablePair<String, String>> passengerIdOwnerPassengerIdDocumentsMapping) {
        // ArrayListMultimap allows several documents per passenger and keeps them in pair order.
        Multimap<String, Document> passengerIdDocumentsMultimap = ArrayListMultimap.create();
        passengerIdOwnerPassengerIdDocumentsMapping.forEach(
                key -> {
                    Document.DocumentBuilder currentDocument = Document.builder()
                            .ownerPassengerId(key.getRight());
                    Map<String, DataHolder> currentDocumentData = new HashMap<>();
                    personalData.forEach(
                            row -> {
                                if (key.getLeft().equals(String.valueOf(row.getPassengerId())) &&
                                        key.getRight().equals(String.valueOf(row.getOwnerPassengerId()))) {
                                    GenericDataHolder genericDataHolder =
                                            new GenericDataHolder(row.getData(), row.getDataAnonymized());
                                    currentDocumentData.put(row.getFieldName(), genericDataHolder);
                                }
                            }
                    );
                    Document document = currentDocument.documentsData(currentDocumentData).build();
                    passengerIdDocumentsMultimap.put(key.getLeft(), document);
                }
        );
        // An existing passenger entry gets its document list replaced, not extended. A passenger
        // with documents but no plain fields gets a new entry.
        passengerIdDocumentsMultimap.asMap().forEach(
                (passengerId, documents) -> {
                    Optional<PassengerIdPersonalData> passengerIdPersonalDataOptional =
                            result.stream().filter(
                                    passengerIdPersonalData ->
                                            passengerId.equals(passengerIdPersonalData.getPassengerId())).findFirst();
                    if (passengerIdPersonalDataOptional.isEmpty()) {
                        // asMap values are live views of the multimap; copying gives the payload
                        // its own mutable list, which callers then sort in place.
                        result.add(PassengerIdPersonalData.builder().passengerId(passengerId).documents(new ArrayList<>(documents)).build());
                    } else {
                        PassengerIdPersonalData passengerIdPersonalData = passengerIdPersonalDataOptional.get();
                        passengerIdPersonalData.setDocuments(new ArrayList<>(documents));
                    }
                }
        );
    }

    /**
     * For each passenger id, gathers rows with that id and no owner into a field map. Because the
     * row id is compared through String.valueOf, a stored 3 matches "3" but not "03". A passenger
     * with no plain fields gets no entry here.
     */
    private void transformPassengersPersonalData(List<PersonalData> personalData, List<PassengerIdPersonalData> result, List<String> passengerIds) {
        passengerIds.forEach(
                passengerId -> {
                    Map<String, DataHolder> passengerPersonalData = new HashMap<>();
                    personalData.forEach(
                            row -> {
                                if (passengerId.equals(String.valueOf(row.getPassengerId())) && row.getOwnerPassengerId() == null) {
                                    GenericDataHolder genericDataHolder = new GenericDataHolder(row.getData(), row.getDataAnonymized());
                                    passengerPersonalData.put(row.getFieldName(), genericDataHolder);
                                }
                            }
                    );
                    if (!passengerPersonalData.isEmpty()) {
                        result.add(
                                PassengerIdPersonalData.builder()
                                        .passengerId(passengerId)
                                        .passengerPersonalData(passengerPersonalData)
                                        .build()
                        );
                    }
                }
        );
    }

    private List<ImmutablePair<String, String>> mapPassengerIdToOwnerPassengerIdForDocuments(List<PersonalData> personalData, List<String> passengerIds) {
        return new ArrayList<>();
    }

    /**
     * Shared by the flight lookups. No PnrInfo yields a payload with a null locator, a
     * non-domestic PNR yields its locator with no passengers, and a domestic PNR yields its sorted
     * passengers.
     */
    private PnrPersonalData getPnrPersonalData(Optional<PnrInfo> pnrInfo) {
        if (pnrInfo.isEmpty()) {
            return new PnrPersonalData(null, Collections.emptyList());
        }
        if (pnrInfo.get().isDomesticTraffic()) {
            List<PersonalData> personalData = personalDataRepository.findByPnr(pnrInfo.get().getPnr());

            log.info("Found PnrPersonalData: {}", personalData);

            List<PassengerIdPersonalData> result = transform(personalData);

            result.forEach(
                    passengerIdPersonalData -> {
                        if (passengerIdPersonalData.getDocuments() != null) {
                            Collections.sort(passengerIdPersonalData.getDocuments());
                        }
                    }
            );
            Collections.sort(result);

            return new PnrPersonalData(pnrInfo.get().getPnr(), result);
        }
        return new PnrPersonalData(pnrInfo.get().getPnr(), Collections.emptyList());
    }

    /**
     * Returns a stateful predicate that remembers every key it has seen. Set.add returns false for
     * repeats, so only the first element per key passes. Each call creates a fresh set, so one
     * predicate serves one stream; the concurrent set tolerates parallel streams, but which
     * duplicate survives is then not fixed.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
