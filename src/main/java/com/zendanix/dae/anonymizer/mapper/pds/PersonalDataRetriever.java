/*
 * Declares how PnrPersonalData records are found, stored, changed and deleted, keyed by PNR
 * locator, ticket, passenger ids, names, flights or frequent-flyer number. Only the contracts are
 * fixed here: getData is marked non-null and getByTicketNumber wraps its result in Optional, while
 * the other single-record lookups return the type directly.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;

public interface PersonalDataRetriever {
    /**
     * This overload takes departure day and month as separate ints with no year; the overload
     * below takes a full LocalDate instead.
     */
    PnrPersonalData getByFlightDepartureTicketNumber(String ticketNumber, int flightNumber, String departureAirport, int departureDay, int departureMonth);
    Optional<PassengerIdPersonalData> getByTicketNumber(String ticketNumber);
    /**
     * Marked non-null, so callers may use the result without a null check.
     */
    @NonNull PnrPersonalData getData(String pnr);
    PnrPersonalData getByUniqueLastNameToken(String lastNameToken);
    PnrPersonalData getByFlightDepartureTicketNumber(final String ticketNumber, final int flightNumber, final String departureAirport, final LocalDate departureDate);
    PnrPersonalData getByPassengerId(String passengerId);
    PnrPersonalData getByPassengerIds(List<String> passengerIds);
    List<PnrPersonalData> getByLastName(String lastName);
    /**
     * The single-record and list overloads of putData share a name, so callers pick one by
     * argument type.
     */
    void putData(PnrPersonalData pnrPersonalData);
    void putData(List<PnrPersonalData> pnrPersonalDataList);
    int replaceLocator(final String oldLocator, final String newLocator);
    void updatePassengerId(final String pnr, final String newPassengerId);
    int updateTrafficType(String pnr, boolean isDomestic);
    void deleteByPnr(String pnr);
    PnrPersonalData getByFlightDepartureArrivalAndPassengerData(final String firstName, final String lastName, final String departureAirport,
                                                                final LocalDate departureDate, final String arrivalAirport,
                                                                final LocalDate arrivalDate);
    /**
     * Unlike putData, this store returns a PnrInfo to the caller.
     */
    PnrInfo putPnrData(PnrInfo pnrInfo);

    List<PnrPersonalData> getByFlightNumberAndFlightDateAndLastName(final String lastName,
                                                                    final String flightNumber,
                                                                    final LocalDate flightDate,
                                                                    final String arrivalAirport,
                                                                    final String departureAirport);

    void putPnrPassengerInfo(PnrPassengerInfo pnrPassengerInfo);

    void deleteDocumentData(PnrPersonalData pnrPersonalData);

    PnrPersonalData getByFrequentFlyerDepartureDate(String frequentFlyerNumber, LocalDate departureDate);
}
