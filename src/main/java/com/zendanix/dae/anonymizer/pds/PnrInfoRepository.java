/*
 * Declares transactional access to PNR header records. Lookups by locator, token, id, ticket,
 * frequent-flyer or passport data return an Optional, while flight and name searches return lists.
 * It also covers save, locator replacement, traffic-type update and deletion by locator.
 */
package com.zendanix.dae.anonymizer.pds;

import com.zendanix.dae.anonymizer.mapper.pds.PnrInfo;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.transaction.annotation.Transactional;

public interface PnrInfoRepository {
    @Transactional
    Optional<PnrInfo> findByPnr(@NonNull String pnr);

    @Transactional
    Optional<PnrInfo> findByUniqueLastNameToken(@NonNull String lastNameToken);

    @Transactional
    Optional<PnrInfo> findByUniqueEmailToken(@NonNull String emailToken);

    @Transactional
    Optional<PnrInfo> findById(long id);

    @Transactional
    List<PnrInfo> findAll();

    /**
     * Parameter order puts last name before first name and arrival airport before departure
     * airport. Callers must follow it; the retriever service passes null for firstName.
     */
    @Transactional
    List<PnrInfo> findByFlightNumberLastNameFirstNameDepartureDate(String flightNumber, String lastName,
                                                                   String firstName,
                                                                   LocalDate departureDate,
                                                                   String arrivalAirport, String departureAirport);

    /**
     * Takes last name first. Several PNRs may come back, and the retriever service keeps only the
     * first.
     */
    @Transactional
    List<PnrInfo> findByFlightDepartureArrivalAndPassengerData(String lastName, String firstName,
                                                               String departureAirport, LocalDate departureDate, String arrivalAirport,
                                                               LocalDate arrivalDate);

    @Transactional
    Optional<PnrInfo> findByFlightDepartureTicketNumber(String ticketNumber, String flightNumber,
                                                        String departureAirport,
                                                        LocalDate departureDate);

    @Transactional
    Optional<PnrInfo> findByFlightDepartureFrequentFlyerNumber(String ffNumber, String flightNumber, String departureAirport, LocalDate departureDate, String lastName);

    @Transactional
    Optional<PnrInfo> findByPassengerFullId(final String passengerFullId);

    @Transactional
    List<PnrInfo> findByLastName(String lastName);

    @Transactional
    Optional<PnrInfo> findByPassportDocumentDate(String passportNumber, LocalDate departureDate);

    /**
     * The retriever service uses the returned instance, not the argument, to get the record's id.
     */
    @Transactional
    PnrInfo save(PnrInfo pnrInfo);

    /**
     * Returns an int that the retriever service passes through unchanged.
     */
    @Transactional
    int replaceLocator(String sessionLocator, String pnrLocator);

    /**
     * The domestic flag set here decides whether the retriever service returns personal data for
     * the PNR.
     */
    @Transactional
    int updateTrafficType(String pnrLocator, boolean domesticTraffic);

    @Transactional
    void deleteByPnr(String pnr);
}
