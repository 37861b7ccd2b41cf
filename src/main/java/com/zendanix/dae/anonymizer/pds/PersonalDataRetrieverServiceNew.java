/*
 * Reads and writes a PNR's personal data across five tables, with segments, passengers, passenger
 * extras and field-level personal data rows, all tied to one PnrInfo row by its database id. Reads
 * find a PnrInfo by one of several keys and pass it to toPnrPersonalData, which loads child rows
 * only for domestic traffic and turns their numeric ids back into segment identifiers and
 * passenger name numbers. Writes go the other way: putData stores segments and passengers first,
 * then re-reads them to turn identifiers into ids for the extras and personal data rows. Each
 * child write matches incoming rows to stored ones, updating matches and inserting the rest. A
 * session table links security tokens to locators so that getDataBySecurityToken can resolve a PNR
 * without being given one.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditionalInfo;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerInfo;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrInfo;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;
import com.zendanix.dae.anonymizer.mapper.pds.SegmentInfo;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Slf4j
public class PersonalDataRetrieverServiceNew implements PersonalDataRetriever2 {

    /**
     * Attribute name under which saveSecurityTokenToLocatorMapping stores a locator and
     * getDataBySecurityToken reads it back; both must use the same key.
     */
    private static final String SESSION_KEY = "pnr";

    /**
     * One repository per table, plus a helper that decides which stored row an incoming row
     * matches.
     */
    private final PnrInfoRepository pnrInfoRepository;
    private final PersonalDataRepository personalDataRepository;
    private final PassengerInfoRepository passengerInfoRepository;
    private final PassengerAdditionalInfoRepository passengerAdditionalInfoRepository;
    private final PersonalDataRetrieverServiceUtils personalDataRetrieverServiceUtils;
    private final SegmentInfoRepository segmentInfoRepository;
    private final SessionStateRepository sessionStateRepository;


    @Transactional
    @NonNull
    @Override
    public PnrPersonalDataNew getData(String pnr) {
        // A missing locator gives PnrPersonalDataNew.empty() instead of null, which the @NonNull
        // return relies on.
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPnr(pnr);
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());

    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByUniqueLastNameToken(String lastNameToken) {
        // Same lookup and conversion as getData, keyed on a last-name token instead of the
        // locator.
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByUniqueLastNameToken(lastNameToken);
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());
    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByUniqueEmailToken(String emailToken) {
        // Same lookup and conversion as getData, keyed on an email token.
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByUniqueEmailToken(emailToken);
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());
    }

    @Override
    public PnrPersonalDataNew toPnrPersonalData(PnrInfo pnrInfo) {
        // Only domestic PNRs have their child rows loaded; any other PNR comes back carrying just
        // its locator, with no segment, passenger or personal data queries made.
        if (pnrInfo.isDomesticTraffic()) {
            return getDataCommon(pnrInfo);
        } else {
            return PnrPersonalDataNew.nonDomestic(pnrInfo.getPnr());
        }
    }

    private PnrPersonalDataNew getDataCommon(PnrInfo existingPnrInfo) {
        // All four child tables are read by the PnrInfo id, not by the locator string.
        List<SegmentInfo> segmentsDaoData = segmentInfoRepository.findByPnrId(existingPnrInfo.getId());
        List<PassengerInfo> passengersDaoData = passengerInfoRepository.findByPnrId(existingPnrInfo.getId());
        List<PassengerAdditionalInfo> additionalsDaoData = passengerAdditionalInfoRepository.findByPnrId(existingPnrInfo.getId());
        List<PersonalData> personalDataDao = personalDataRepository.findByPnrId(existingPnrInfo.getId());

        // Logs every loaded row through its toString at info level.
        log.info("Found data for pnr: {} \n Segments: {}\n Passengers {}\n PassengersAdditional {}\n PersonalData: {}",
              existingPnrInfo.getPnr(), segmentsDaoData, passengersDaoData, additionalsDaoData, personalDataDao);

        List<Segment> segments = transformSegmentsFromDaoToDomain(segmentsDaoData);
        List<Passenger> passengers = transformPassengerFromDaoToDomain(passengersDaoData);

        // Child rows point to segments and passengers by database id, while the domain model uses
        // segment identifiers and name numbers, so these maps translate one into the other.
        // Collectors.toMap throws IllegalStateException if two rows of the PNR share an id, and
        // NullPointerException if an identifier is null.
        Map<Long, String> segmentIdSegmentIdentifierMapping = segmentsDaoData.stream()
                                                                             .collect(Collectors.toMap(SegmentInfo::getId, SegmentInfo::getSegmentIdentifier));

        Map<Long, String> passengerIdPassengerNameNumberMapping = passengersDaoData.stream()
                                                                                   .collect(Collectors.toMap(PassengerInfo::getId, PassengerInfo::getPassengerNameNumber));

        // A row whose segment or passenger id is not in the maps gets null for that key, since
        // Map.get returns null for a missing entry.
        List<PassengerAdditional> additionals = transformAdditionalsFromDaoToDomain(additionalsDaoData, segmentIdSegmentIdentifierMapping, passengerIdPassengerNameNumberMapping);
        List<AnonymizedData> anonymizedData = transformPersonalDataFromDaoToDomain(personalDataDao, segmentIdSegmentIdentifierMapping, passengerIdPassengerNameNumberMapping);

        return new PnrPersonalDataNew(existingPnrInfo.getPnr(), segments, passengers, additionals, anonymizedData);
    }

    @Transactional
    @Override
    public void putData(PnrPersonalDataNew dataToInsert) {
        // One UTC timestamp is shared by every row created or updated in this call, so all rows
        // from one putData carry the same creation time.
        OffsetDateTime creationDateTime = OffsetDateTime.now(ZoneId.of("UTC"));

        // Creates the PnrInfo row on first sight of the locator so the child rows have an id to
        // point to.
        PnrInfo pnrInfo = getPnrInfo(creationDateTime, dataToInsert.getPnr());

        // Segments and passengers must be stored before the maps below are built, or the ids of
        // newly inserted rows would be missing from them.
        persistSegments(dataToInsert, creationDateTime, pnrInfo);
        persistPassengers(dataToInsert, creationDateTime, pnrInfo);

        // Re-read after persisting so that rows inserted just now also appear with their generated
        // ids; a duplicate segment identifier in the table makes toMap throw.
        Map<String, Long> segmentIdentifierSegmentIdMapping = segmentInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                   .stream()
                                                                                   .collect(Collectors.toMap(SegmentInfo::getSegmentIdentifier, SegmentInfo::getId));

        Map<String, Long> passengerNameNumberPassengerIdMapping = passengerInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                         .stream()
                                                                                         .collect(Collectors.toMap(PassengerInfo::getPassengerNameNumber, PassengerInfo::getId));

        // Extras and personal data only reference segments and passengers, so they go last;
        // persistPersonalData takes no timestamp.
        persistAdditionals(dataToInsert, creationDateTime, pnrInfo, segmentIdentifierSegmentIdMapping, passengerNameNumberPassengerIdMapping);
        persistPersonalData(dataToInsert, pnrInfo, segmentIdentifierSegmentIdMapping, passengerNameNumberPassengerIdMapping);
    }

    @Transactional
    @Override
    public void putData(List<PnrPersonalDataNew> dataToInsert) {
        // Each item goes through this::putData, a self-call that bypasses the Spring proxy, so all
        // items share the transaction of this method and a failure on one rolls back the whole
        // list.
        dataToInsert.forEach(this::putData);
    }

    @Transactional
    @Override
    public int updateTrafficType(String pnrLocator, boolean domesticTraffic) {
        // Returns the repository's count, which callers can read as how many PNR rows changed.
        return pnrInfoRepository.updateTrafficType(pnrLocator, domesticTraffic);
    }

    @Transactional
    @Override
    public void deleteByPnr(String pnr) {
        // Tables that reference others are cleared first and PnrInfo last, so no child row is left
        // pointing to a removed PNR row during the delete.
        personalDataRepository.deleteByPnr(pnr);
        passengerAdditionalInfoRepository.deleteByPnr(pnr);
        passengerInfoRepository.deleteByPnr(pnr);
        segmentInfoRepository.deleteByPnr(pnr);
        pnrInfoRepository.deleteByPnr(pnr);
    }

    @Transactional
    @Override
    public int replaceLocator(String sessionLocator, String pnrLocator) {
        // Rewrites a locator held under a session value to the real PNR locator and returns the
        // repository's count.
        return pnrInfoRepository.replaceLocator(sessionLocator, pnrLocator);
    }

    @Transactional
    @Override
    public void updatePassengerId(String pnrLocator, String passengerFullId) {
        //Name number is derived from the last character of the full id
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPnr(pnrLocator);
        // An unknown locator does nothing. The full id must be non-empty, or substring throws
        // StringIndexOutOfBoundsException.
        pnrInfo.ifPresent(info -> {
            // For example, a full id ending in "3" gives sequence "3" and name number "03.01"; an
            // id ending in a letter gives "0X.01", which matches no stored name number that uses
            // only digits.
            String passengerSequenceNumber = passengerFullId.substring(passengerFullId.length() - 1);
            String nameNumber = "0" + passengerSequenceNumber + ".01";
            // Every passenger of the PNR is passed to updateAll, including those whose id did not
            // change.
            List<PassengerInfo> passengersForPnr = passengerInfoRepository.findByPnrId(pnrInfo.get()
                                                                                              .getId());
            passengersForPnr.forEach(p -> {
                // Passengers whose stored name number is null would throw here, since equals is
                // called on the stored value.
                if (p.getPassengerNameNumber()
                     .equals(nameNumber)) {
                    p.setPassengerFullId(passengerFullId);
                }
            });
            passengerInfoRepository.updateAll(passengersForPnr);
        });
    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByFlightDepartureArrivalAndPassengerData(String firstName, String lastName, String departureAirport,
                                                                          LocalDate departureDate, String arrivalAirport, LocalDate arrivalDate) {
        List<PnrInfo> result = pnrInfoRepository.findByFlightDepartureArrivalAndPassengerData(lastName, firstName, departureAirport, departureDate, arrivalAirport, arrivalDate);
        // Only the first of several matches is used, so the result depends on the order in which
        // the repository returns them.
        Optional<PnrInfo> pnrInfo = result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());
    }

    @Transactional
    @Override
    public List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastName(String lastName, String flightNumber, LocalDate departureDate, String arrivalAirport, String departureAirport) {

        // Delegates with a null first name, leaving it to the repository query to treat null as
        // "any first name".
        return this.getByFlightNumberAndFlightDateAndLastAndFirstName(lastName, null, flightNumber, departureDate, arrivalAirport, departureAirport);
    }

    @Transactional
    @Override
    public List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastAndFirstName(String lastName, String firstName, String flightNumber, LocalDate departureDate, String arrivalAirport, String departureAirport) {

        // A PNR can match several times, for example once per matching passenger, so duplicates
        // are removed by id below.
        List<PnrInfo> pnrInfos = pnrInfoRepository.findByFlightNumberLastNameFirstNameDepartureDate(flightNumber, lastName, firstName, departureDate, arrivalAirport, departureAirport);
        List<PnrPersonalDataNew> result = new ArrayList<>();
        // distinctByKey keeps the first row for each id and drops later ones, keeping the
        // repository order. Every element is wrapped with Optional.of, so the empty fallback below
        // never applies and each distinct PNR gives one converted result.
        List<Optional<PnrInfo>> pnrInfosFinal = pnrInfos.stream()
                                                        .filter(distinctByKey(PnrInfo::getId))
                                                        .map(Optional::of)
                                                        .collect(Collectors.toList());
        pnrInfosFinal.forEach(pnrInfo -> result.add(pnrInfo.map(this::toPnrPersonalData)
                                                           .orElse(PnrPersonalDataNew.empty())));

        return result;
    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByFlightDepartureTicketNumber(String ticketNumber, String flightNumber, String departureAirport,
                                                               LocalDate departureDate) {
        // Matches on ticket number, flight number, departure airport and date in one repository
        // query.
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByFlightDepartureTicketNumber(ticketNumber, flightNumber, departureAirport, departureDate);
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());
    }

    @Override
    public PnrPersonalDataNew getByFrequentFlyerDepartureDate(String ffNumber, LocalDate departureDate, String lastName) {
        // Flight number and departure airport are passed as null, so only the frequent flyer
        // number, departure date and last name narrow the search.
        return pnrInfoRepository.findByFlightDepartureFrequentFlyerNumber(ffNumber, null, null, departureDate, lastName)
                                .map(this::toPnrPersonalData)
                                .orElse(PnrPersonalDataNew.empty());
    }

    @Override
    public PnrPersonalDataNew getByPassengerPassportDate(String documentNumber, LocalDate departureDate) {
        // Matches a travel document number against a PNR with a segment on the given departure
        // date, as far as the repository query defines it.
        return pnrInfoRepository.findByPassportDocumentDate(documentNumber, departureDate)
                                .map(this::toPnrPersonalData)
                                .orElse(PnrPersonalDataNew.empty());
    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByPassengerId(String passengerFullId) {
        // Same lookup and conversion as getData, keyed on a passenger's full id.
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPassengerFullId(passengerFullId);
        return pnrInfo.map(this::toPnrPersonalData)
                      .orElse(PnrPersonalDataNew.empty());
    }

    @Transactional
    @Override
    public PnrPersonalDataNew getByPassengerIds(List<String> passengerFullIds) {
        // Only the first id of the list is used; an empty list throws IndexOutOfBoundsException.
        return getByPassengerId(passengerFullIds.get(0));
    }

    @Transactional
    @Override
    public List<PnrPersonalDataNew> getByLastName(String lastName) {
        // At most one match is supported: two or more throw UnsupportedOperationException, none
        // gives a one-element list holding the empty result.
        List<PnrInfo> result = pnrInfoRepository.findByLastName(lastName);
        if (result.size() > 1) {
            throw new UnsupportedOperationException("To be implemented");
        }
        Optional<PnrInfo> pnrInfo = result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
        return List.of(pnrInfo.map(this::toPnrPersonalData)
                              .orElse(PnrPersonalDataNew.empty()));
    }

    @Transactional
    @Override
    public void deleteDocumentData(PnrPersonalDataNew dataToDelete) {

        // Deletes only those stored personal data rows that match an incoming row whose field name
        // starts with "document"; an unknown locator does nothing.
        String pnr = dataToDelete.getPnr();
        Optional<PnrInfo> optional = pnrInfoRepository.findByPnr(pnr);
        optional.ifPresent(pnrInfo -> {
            List<AnonymizedData> anonymizedData = dataToDelete.getAnonymizedData();
            List<PersonalData> existingData = personalDataRepository.findByPnr(pnrInfo.getPnr());

            List<Long> toDelete = new ArrayList<>();

            // The same translation maps putData builds, needed to turn incoming identifiers into
            // the ids that findMatchingData compares against stored rows.
            Map<String, Long> segmentIdentifierSegmentIdMapping = segmentInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                       .stream()
                                                                                       .collect(Collectors.toMap(SegmentInfo::getSegmentIdentifier, SegmentInfo::getId));

            Map<String, Long> passengerNameNumberPassengerIdMapping = passengerInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                             .stream()
                                                                                             .collect(Collectors.toMap(PassengerInfo::getPassengerNameNumber, PassengerInfo::getId));
            // A null anonymized data list is treated as empty, leaving toDelete empty.
            Optional.ofNullable(anonymizedData).orElse(Collections.emptyList()).forEach(pa -> {
                // Built with the same fields as in persistPersonalData so that matching behaves
                // identically for writes and deletes.
                PersonalData row = PersonalData.builder()
                                               .pnrId(pnrInfo.getId())
                                               .segmentId(segmentIdentifierSegmentIdMapping.get(pa.getSegmentIdentifier()))
                                               .passengerId(passengerNameNumberPassengerIdMapping.get(pa.getPassengerNameNumber()))
                                               .ownerPassengerId(passengerNameNumberPassengerIdMapping.get(pa.getOwnerPassengerNameNumber()))
                                               .sequentialNumber(pa.getSequentialNumber())
                                               .fieldName(pa.getFieldName())
                                               .data(pa.getData())
                                               .dataAnonymized(pa.getDataAnonymized())
                                               .build();

                Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);

                // The prefix test looks at the incoming row's field name; for example an incoming
                // "documentNumber" that matches a stored row puts that row's id into toDelete,
                // while a matching "email" row is kept.
                if (existingFieldChance.isPresent() && row.getFieldName().startsWith("document")) {
                    toDelete.add(existingFieldChance.get().getId());
                }
            });

            // All matches are removed in one call after the loop, so the stored list read above
            // stays the one used for every comparison.
            personalDataRepository.deleteByIds(toDelete);
        });
    }

    @Override
    public void deleteSSRInftData(PnrPersonalDataNew dataToDelete) {
        // Works like deleteDocumentData but removes matches whose field name starts with
        // "ssrInft", "lastname", "firstname" or "name".
        String pnr = dataToDelete.getPnr();
        Optional<PnrInfo> optional = pnrInfoRepository.findByPnr(pnr);
        optional.ifPresent(pnrInfo -> {
            List<AnonymizedData> anonymizedData = dataToDelete.getAnonymizedData();
            List<PersonalData> existingData = personalDataRepository.findByPnr(pnrInfo.getPnr());

            List<Long> toDelete = new ArrayList<>();

            Map<String, Long> segmentIdentifierSegmentIdMapping = segmentInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                       .stream()
                                                                                       .collect(Collectors.toMap(SegmentInfo::getSegmentIdentifier, SegmentInfo::getId));

            Map<String, Long> passengerNameNumberPassengerIdMapping = passengerInfoRepository.findByPnrId(pnrInfo.getId())
                                                                                             .stream()
                                                                                             .collect(Collectors.toMap(PassengerInfo::getPassengerNameNumber, PassengerInfo::getId));
            Optional.ofNullable(anonymizedData).orElse(Collections.emptyList()).forEach(pa -> {
                PersonalData row = PersonalData.builder()
                                               .pnrId(pnrInfo.getId())
                                               .segmentId(segmentIdentifierSegmentIdMapping.get(pa.getSegmentIdentifier()))
                                               .passengerId(passengerNameNumberPassengerIdMapping.get(pa.getPassengerNameNumber()))
                                               .ownerPassengerId(passengerNameNumberPassengerIdMapping.get(pa.getOwnerPassengerNameNumber()))
                                               .sequentialNumber(pa.getSequentialNumber())
                                               .fieldName(pa.getFieldName())
                                               .data(pa.getData())
                                               .dataAnonymized(pa.getDataAnonymized())
                                               .build();

                Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);

                // startsWith is case sensitive, so for example "lastName" passes only through the
                // "lastname" check if spelled in lower case, while "nameNumber" passes through the
                // "name" prefix.
                if (existingFieldChance.isPresent() && (row.getFieldName().startsWith("ssrInft") || row.getFieldName().startsWith("lastname") || row.getFieldName().startsWith("firstname") || row.getFieldName().startsWith("name"))) {
                    toDelete.add(existingFieldChance.get().getId());
                }
            });

            personalDataRepository.deleteByIds(toDelete);
        });
    }

    /**
     * Returns a stateful filter: add returns false for a key already seen, so only the first
     * element per key passes. A new set is made for each call, so each stream gets its own memory,
     * and a concurrent set keeps it usable in parallel streams.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Turns stored ids back into segment identifiers and name numbers; the owner passenger uses
     * the same passenger map, so an owner id from another PNR becomes null.
     */
    private List<AnonymizedData> transformPersonalDataFromDaoToDomain(List<PersonalData> personalDataDao, Map<Long, String> segmentIdSegmentIdentifierMapping, Map<Long, String> passengerIdPassengerNameNumberMapping) {
        return personalDataDao.stream()
                              .map(p -> AnonymizedData.builder()
                                                      .segmentIdentifier(segmentIdSegmentIdentifierMapping.get(p.getSegmentId()))
                                                      .passengerNameNumber(passengerIdPassengerNameNumberMapping.get(p.getPassengerId()))
                                                      .ownerPassengerNameNumber(passengerIdPassengerNameNumberMapping.get(p.getOwnerPassengerId()))
                                                      .sequentialNumber(p.getSequentialNumber())
                                                      .fieldName(p.getFieldName())
                                                      .data(p.getData())
                                                      .dataAnonymized(p.getDataAnonymized())
                                                      .build())
                              .collect(Collectors.toList());
    }

    /**
     * Maps extras rows to the domain model, turning segment and passenger ids into identifiers and
     * name numbers; the database spelling "Flyer" becomes the domain spelling "Flier".
     */
    private List<PassengerAdditional> transformAdditionalsFromDaoToDomain(List<PassengerAdditionalInfo> additionalsDaoData, Map<Long, String> segmentIdSegmentIdentifierMapping, Map<Long, String> passengerIdPassengerNameNumberMapping) {
        return additionalsDaoData.stream()
                                 .map(a -> PassengerAdditional.builder()
                                                              .segmentIdentifier(segmentIdSegmentIdentifierMapping.get(a.getSegmentId()))
                                                              .passengerNameNumber(passengerIdPassengerNameNumberMapping.get(a.getPassengerId()))
                                                              .bagTagNumber(a.getBagTagNumber())
                                                              .frequentFlierNumber(a.getFrequentFlyerNumber())
                                                              .seatNumber(a.getSeatNumber())
                                                              .ticketNumber(a.getTicketNumber())
                                                              .build())
                                 .collect(Collectors.toList());
    }

    /**
     * Passengers need no id translation; only the name number and full id reach the domain model.
     */
    private List<Passenger> transformPassengerFromDaoToDomain(List<PassengerInfo> passengersDaoData) {
        return passengersDaoData.stream()
                                .map(p -> Passenger.builder()
                                                   .passengerNameNumber(p.getPassengerNameNumber())
                                                   .passengerFullId(p.getPassengerFullId())
                                                   .build())
                                .collect(Collectors.toList());
    }

    /**
     * Copies each segment's flight and airport fields, dropping the database id and creation time.
     */
    private List<Segment> transformSegmentsFromDaoToDomain(List<SegmentInfo> segmentsDaoData) {
        return segmentsDaoData.stream()
                              .map(s -> Segment.builder()
                                               .segmentIdentifier(s.getSegmentIdentifier())
                                               .departureAirport(s.getDepartureAirport())
                                               .departureDate(s.getDepartureDate())
                                               .arrivalAirport(s.getArrivalAirport())
                                               .arrivalDate(s.getArrivalDate())
                                               .flightNumber(s.getFlightNumber())
                                               .build())
                              .collect(Collectors.toList());
    }

    /**
     * Stored rows are read by locator string here, where the other persist methods read by PnrInfo
     * id.
     */
    private void persistPersonalData(PnrPersonalDataNew dataToInsert, PnrInfo pnrInfo, Map<String, Long> segmentIdentifierSegmentIdMapping, Map<String, Long> passengerNameNumberPassengerIdMapping) {
        List<AnonymizedData> anonymizedData = dataToInsert.getAnonymizedData();
        List<PersonalData> existingData = personalDataRepository.findByPnr(pnrInfo.getPnr());

        List<PersonalData> toInsert = new ArrayList<>();
        List<PersonalData> toUpdate = new ArrayList<>();

        // For example, three incoming rows where findMatchingData finds a stored match for one
        // give one update that keeps the stored id and two inserts. Two incoming rows that match
        // nothing stored are both inserted, since stored rows are read once before the loop.
        Optional.ofNullable(anonymizedData).orElse(Collections.emptyList()).forEach(pa -> {
            PersonalData row = PersonalData.builder()
                                           .pnrId(pnrInfo.getId())
                                           .segmentId(segmentIdentifierSegmentIdMapping.get(pa.getSegmentIdentifier()))
                                           .passengerId(passengerNameNumberPassengerIdMapping.get(pa.getPassengerNameNumber()))
                                           .ownerPassengerId(passengerNameNumberPassengerIdMapping.get(pa.getOwnerPassengerNameNumber()))
                                           .sequentialNumber(pa.getSequentialNumber())
                                           .fieldName(pa.getFieldName())
                                           .data(pa.getData())
                                           .dataAnonymized(pa.getDataAnonymized())
                                           .build();

            Optional<PersonalData> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingData, row);

            if (existingFieldChance.isPresent()) {
                // Copying the stored id onto the new row makes updateAll overwrite that row with
                // every incoming value.
                PersonalData rowWithId = row.toBuilder()
                                            .id(existingFieldChance.get().getId())
                                            .build();
                toUpdate.add(rowWithId);
            } else {
                toInsert.add(row);
            }
        });

        // Inserts run before updates; both get the lists built above and may receive empty lists.
        personalDataRepository.saveAll(toInsert);
        personalDataRepository.updateAll(toUpdate);
    }

    /**
     * Each extras row stores the shared creation time, and updated rows take that new time as
     * well, since the whole row is rebuilt.
     */
    private void persistAdditionals(PnrPersonalDataNew dataToInsert, OffsetDateTime creationDateTime, PnrInfo pnrInfo, Map<String, Long> segmentIdentifierSegmentIdMapping, Map<String, Long> passengerNameNumberPassengerIdMapping) {
        List<PassengerAdditional> additionals = dataToInsert.getPassengersAdditional();
        List<PassengerAdditionalInfo> existingAdditionals = passengerAdditionalInfoRepository.findByPnrId(pnrInfo.getId());

        List<PassengerAdditionalInfo> additionalsToInsert = new ArrayList<>();
        List<PassengerAdditionalInfo> additionalsToUpdate = new ArrayList<>();

        Optional.ofNullable(additionals).orElse(Collections.emptyList()).forEach(pa -> {
            PassengerAdditionalInfo row = PassengerAdditionalInfo.builder()
                                                                 .pnrId(pnrInfo.getId())
                                                                 .segmentId(segmentIdentifierSegmentIdMapping.get(pa.getSegmentIdentifier()))
                                                                 .passengerId(passengerNameNumberPassengerIdMapping.get(pa.getPassengerNameNumber()))
                                                                 .seatNumber(pa.getSeatNumber())
                                                                 .frequentFlyerNumber(pa.getFrequentFlierNumber())
                                                                 .bagTagNumber(pa.getBagTagNumber())
                                                                 .ticketNumber(pa.getTicketNumber())
                                                                 .creationDateTimeUtc(creationDateTime)
                                                                 .build();

            // findMatchingData decides identity; the extras fields stored here are the ones
            // compared or overwritten depending on its rules.
            Optional<PassengerAdditionalInfo> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingAdditionals, row);

            if (existingFieldChance.isPresent()) {
                PassengerAdditionalInfo rowWithId = row.toBuilder()
                                                       .id(existingFieldChance.get().getId())
                                                       .build();
                additionalsToUpdate.add(rowWithId);
            } else {
                additionalsToInsert.add(row);
            }
        });

        passengerAdditionalInfoRepository.saveAll(additionalsToInsert);
        passengerAdditionalInfoRepository.updateAll(additionalsToUpdate);
    }

    /**
     * Passenger rows are matched and then updated or inserted in the same way as personal data
     * rows; updated passengers also receive the new creation time.
     */
    private void persistPassengers(PnrPersonalDataNew dataToInsert, OffsetDateTime creationDateTime, PnrInfo pnrInfo) {
        List<Passenger> passengers = dataToInsert.getPassengers();
        List<PassengerInfo> existingPassengers = passengerInfoRepository.findByPnrId(pnrInfo.getId());

        List<PassengerInfo> passengerstoInsert = new ArrayList<>();
        List<PassengerInfo> passengerstoUpdate = new ArrayList<>();

        Optional.ofNullable(passengers).orElse(Collections.emptyList()).forEach(p -> {
            PassengerInfo row = PassengerInfo.builder()
                                             .pnrId(pnrInfo.getId())
                                             .passengerNameNumber(p.getPassengerNameNumber())
                                             .passengerFullId(p.getPassengerFullId())
                                             .creationDateTimeUtc(creationDateTime)
                                             .build();

            // If the helper matched a passenger with a changed full id, the update replaces the
            // stored full id with the incoming one, which may be null.
            Optional<PassengerInfo> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingPassengers, row);

            if (existingFieldChance.isPresent()) {
                PassengerInfo rowWithId = row.toBuilder()
                                             .id(existingFieldChance.get().getId())
                                             .build();
                passengerstoUpdate.add(rowWithId);
            } else {
                passengerstoInsert.add(row);
            }
        });

        passengerInfoRepository.saveAll(passengerstoInsert);
        passengerInfoRepository.updateAll(passengerstoUpdate);
    }

    /**
     * Segments are matched and then updated or inserted the same way; they must be stored before
     * putData builds its identifier to id map.
     */
    private void persistSegments(PnrPersonalDataNew dataToInsert, OffsetDateTime creationDateTime, PnrInfo pnrInfo) {
        List<Segment> segments = dataToInsert.getSegments();
        List<SegmentInfo> existingSegments = segmentInfoRepository.findByPnrId(pnrInfo.getId());

        List<SegmentInfo> segmentstoInsert = new ArrayList<>();
        List<SegmentInfo> segmentstoUpdate = new ArrayList<>();

        Optional.ofNullable(segments).orElse(Collections.emptyList()).forEach(s -> {
            SegmentInfo row = SegmentInfo.builder()
                                         .pnrId(pnrInfo.getId())
                                         .segmentIdentifier(s.getSegmentIdentifier())
                                         .flightNumber(s.getFlightNumber())
                                         .arrivalAirport(s.getArrivalAirport())
                                         .arrivalDate(s.getArrivalDate())
                                         .departureAirport(s.getDepartureAirport())
                                         .departureDate(s.getDepartureDate())
                                         .creationDateTimeUtc(creationDateTime)
                                         .build();

            // A segment whose identifier matches none stored is inserted, so a changed identifier
            // leaves the old segment row in place.
            Optional<SegmentInfo> existingFieldChance = personalDataRetrieverServiceUtils.findMatchingData(existingSegments, row);

            if (existingFieldChance.isPresent()) {
                SegmentInfo rowWithId = row.toBuilder()
                                           .id(existingFieldChance.get().getId())
                                           .build();
                segmentstoUpdate.add(rowWithId);
            } else {
                segmentstoInsert.add(row);
            }
        });

        segmentInfoRepository.saveAll(segmentstoInsert);
        segmentInfoRepository.updateAll(segmentstoUpdate);
    }

    /**
     * New PnrInfo rows start as domestic traffic, so toPnrPersonalData loads their data until
     * updateTrafficType changes the flag.
     */
    private PnrInfo getPnrInfo(OffsetDateTime now, String pnr) {
        Optional<PnrInfo> pnrInfo = pnrInfoRepository.findByPnr(pnr);
        if (pnrInfo.isEmpty()) {
            PnrInfo newPnrInfo = PnrInfo.builder()
                                        .pnr(pnr)
                                        .domesticTraffic(true)
                                        .creationDateTimeUtc(now)
                                        .build();
            // The saved entity is used because it carries the generated id that the child rows
            // need.
            pnrInfo = Optional.of(pnrInfoRepository.save(newPnrInfo));
        }
        return pnrInfo.get();
    }

    @Override
    public void saveSecurityTokenToLocatorMapping(String securityToken, String locator) {
        // Stores the locator under the token with a UTC timestamp, which deleteOldSessionStates
        // later uses to age out entries.
        sessionStateRepository.save(securityToken, SESSION_KEY, locator, OffsetDateTime.now(ZoneId.of("UTC")));
    }

    @Override
    public Optional<PnrPersonalDataNew> getDataBySecurityToken(String securityToken) {
        // The token is stripped of surrounding whitespace before the lookup. An unknown token
        // gives Optional.empty(), but a token whose locator has no PnrInfo gives a present
        // Optional holding the empty result from getData.
        return sessionStateRepository.get(securityToken.strip(), SESSION_KEY)
                                     .map(this::getData);
    }

    @Override
    public void deleteOldSessionStates() {
        // Passes a cutoff of 24 hours before now in UTC; for example a run at noon UTC passes noon
        // of the previous day, and the repository removes sessions older than that.
        sessionStateRepository.deleteOldSessions(OffsetDateTime.now(ZoneId.of("UTC"))
                                                               .minusDays(1L));
    }
}
