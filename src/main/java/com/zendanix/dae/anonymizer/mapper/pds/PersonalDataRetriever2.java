/*
 * Covers the same PNR lookups, updates and deletes as PersonalDataRetriever, but for
 * PnrPersonalDataNew, with flight numbers passed as Strings rather than ints. It also adds a
 * security-token-to-locator mapping, session-state cleanup, lookups by passport, email token and
 * first name, and conversion from PnrInfo.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;

public interface PersonalDataRetriever2 {
    /**
     * Marked non-null, so callers may use the result without a null check.
     */
    @NonNull PnrPersonalDataNew getData(String pnr);

    PnrPersonalDataNew getByUniqueLastNameToken(String lastNameToken);

    void putData(PnrPersonalDataNew pnrPersonalData);

    int updateTrafficType(String pnr, boolean isDomestic);

    void deleteByPnr(String pnr);

    int replaceLocator(final String oldLocator, final String newLocator);

    void updatePassengerId(final String pnr, final String newPassengerId);

    PnrPersonalDataNew getByFlightDepartureArrivalAndPassengerData(final String firstName, final String lastName, final String departureAirport,
                                                                   final LocalDate departureDate, final String arrivalAirport,
                                                                   final LocalDate arrivalDate);

    List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastName(final String lastName,
                                                                       final String flightNumber,
                                                                       final LocalDate flightDate,
                                                                       final String arrivalAirport,
                                                                       final String departureAirport);

    /**
     * Narrows the last-name flight search above by also matching the first name.
     */
    List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastAndFirstName(final String lastName,
                                                                               final String firstName,
                                                                               final String flightNumber,
                                                                               final LocalDate flightDate,
                                                                               final String arrivalAirport,
                                                                               final String departureAirport);

    /**
     * The flight number is a String here, while the matching method in PersonalDataRetriever takes
     * an int.
     */
    PnrPersonalDataNew getByFlightDepartureTicketNumber(final String ticketNumber, final String flightNumber,
                                                        final String departureAirport, final LocalDate departureDate);

    PnrPersonalDataNew getByPassengerId(String passengerId);

    List<PnrPersonalDataNew> getByLastName(String lastName);

    void deleteDocumentData(PnrPersonalDataNew pnrPersonalData);

    /**
     * Unlike the frequent-flyer lookup in PersonalDataRetriever, this one also takes a last name.
     */
    PnrPersonalDataNew getByFrequentFlyerDepartureDate(String frequentFlyerNumber, LocalDate departureDate, String lastName);

    /**
     * Stores the link that getDataBySecurityToken later reads to reach a PNR from a token.
     */
    void saveSecurityTokenToLocatorMapping(String securityToken, String pnr);

    /**
     * Returns Optional, so a token with no record is signalled as empty rather than by null.
     */
    Optional<PnrPersonalDataNew> getDataBySecurityToken(String securityToken);

    void deleteOldSessionStates();

    PnrPersonalDataNew getByPassengerPassportDate(String passportNumber, LocalDate departureDate);

    PnrPersonalDataNew getByUniqueEmailToken(String emailToken);

    PnrPersonalDataNew getByPassengerIds(List<String> passengerIds);

    /**
     * List overload of putData, so callers pick a variant by argument type.
     */
    void putData(List<PnrPersonalDataNew> pnrPersonalDataList);

    void deleteSSRInftData(PnrPersonalDataNew dataToDelete);

    /**
     * Converts a PnrInfo into this interface's PnrPersonalDataNew form.
     */
    PnrPersonalDataNew toPnrPersonalData(PnrInfo pnrInfo);
}
