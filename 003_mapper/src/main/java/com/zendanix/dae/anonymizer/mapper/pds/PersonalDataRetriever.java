package com.zendanix.dae.anonymizer.mapper.pds;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;

public interface PersonalDataRetriever {
    PnrPersonalData getByFlightDepartureTicketNumber(String aoCode, int flightDay, String ffNumber, int monthIndex, int dayIndex);
    Optional<PassengerIdPersonalData> getByTicketNumber(String ticketNumber);
    @NonNull PnrPersonalData getData(String pnr);
    PnrPersonalData getByUniqueLastNameToken(String lastNameToken);
    PnrPersonalData getByFlightDepartureTicketNumber(final String airline, final int flightNumber, final String ticketNumber, final LocalDate departureTime);
    PnrPersonalData getByPassengerId(String passengerId);
    PnrPersonalData getByPassengerIds(List<String> passengerIds);
    List<PnrPersonalData> getByLastName(String lastName);
    void putData(PnrPersonalData pnrPersonalData);
    void putData(List<PnrPersonalData> pnrPersonalDataList);
    int replaceLocator(final String oldLocator, final String newLocator);
    void updatePassengerId(final String pnr, final String newPassengerId);
    int updateTrafficType(String pnr, boolean isDomestic);
    void deleteByPnr(String pnr);
    PnrPersonalData getByFlightDepartureArrivalAndPassengerData(final String airline, final String origin, final String destination,
                                                                final LocalDate departureDate, final String lastName,
                                                                final LocalDate birthDate);
    PnrInfo putPnrData(PnrInfo pnrInfo);

    List<PnrPersonalData> getByFlightNumberAndFlightDateAndLastName(final String flightNumber,
                                                                    final String airline,
                                                                    final LocalDate flightDate,
                                                                    final String lastName,
                                                                    final String pnr);

    void putPnrPassengerInfo(PnrPassengerInfo pnrPassengerInfo);

    void deleteDocumentData(PnrPersonalData pnrPersonalData);

    PnrPersonalData getByFrequentFlyerDepartureDate(String frequentFlyerNumber, LocalDate departureDate);
}
