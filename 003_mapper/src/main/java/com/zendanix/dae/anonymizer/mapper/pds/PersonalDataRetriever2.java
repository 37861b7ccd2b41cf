package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;

public interface PersonalDataRetriever2 {
    @NonNull PnrPersonalDataNew getData(String pnr);

    PnrPersonalDataNew getByUniqueLastNameToken(String lastNameToken);

    void putData(PnrPersonalDataNew pnrPersonalData);

    int updateTrafficType(String pnr, boolean isDomestic);

    void deleteByPnr(String pnr);

    int replaceLocator(final String oldLocator, final String newLocator);

    void updatePassengerId(final String oldPassengerId, final String newPassengerId);

    PnrPersonalDataNew getByFlightDepartureArrivalAndPassengerData(final String airline, final String origin, final String destination,
                                                                   final LocalDate departureDate, final String lastName,
                                                                   final LocalDate birthDate);

    List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastName(final String airline,
                                                                       final String flightNumber,
                                                                       final LocalDate flightDate,
                                                                       final String lastName,
                                                                       final String pnr);

    List<PnrPersonalDataNew> getByFlightNumberAndFlightDateAndLastAndFirstName(final String airline,
                                                                               final String flightNumber,
                                                                               final String origin,
                                                                               final LocalDate flightDate,
                                                                               final String lastName,
                                                                               final String firstName);

    PnrPersonalDataNew getByFlightDepartureTicketNumber(final String airline, final String flightNumber,
                                                        final String ticketNumber, final LocalDate departureDate);

    PnrPersonalDataNew getByPassengerId(String passengerId);

    List<PnrPersonalDataNew> getByLastName(String lastName);

    void deleteDocumentData(PnrPersonalDataNew pnrPersonalData);

    PnrPersonalDataNew getByFrequentFlyerDepartureDate(String frequentFlyerNumber, LocalDate departureDate, String airline);

    void saveSecurityTokenToLocatorMapping(String securityToken, String pnr);

    Optional<PnrPersonalDataNew> getDataBySecurityToken(String securityToken);

    void deleteOldSessionStates();

    PnrPersonalDataNew getByPassengerPassportDate(String passportNumber, LocalDate expirationDate);

    PnrPersonalDataNew getByUniqueEmailToken(String emailToken);

    PnrPersonalDataNew getByPassengerIds(List<String> passengerIds);

    void putData(List<PnrPersonalDataNew> pnrPersonalDataList);

    void deleteSSRInftData(PnrPersonalDataNew dataToDelete);

    PnrPersonalDataNew toPnrPersonalData(PnrInfo pnrInfo);
}
