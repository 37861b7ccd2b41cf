/*
 * Puts original personal data back into the fields of a reservation response, one field at a time,
 * chosen by the field's dotted path. mapPersonalData merges the document entries into the
 * personal-data map and looks the path up in PDS_MAPPING. If the path is mapped, it returns the
 * mapped value, with ticket-name and date reformatting where needed. Otherwise it rewrites
 * free-text passport or infant strings by regex, or returns the value untouched.
 * mapSsrInfantFreeText uses the same infant pattern, but picks the document by matching the
 * anonymized surname across all passengers. The class keeps no per-call state; it only shares the
 * static patterns and PDS_MAPPING.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.HostCommandReplacement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GetReservationRSPdMapper {
    /**
     * Lowercase keys that the static rewriters read from the personal-data map. Whenever a pattern
     * matches, every key it uses must be present, because getData is called on the result of get
     * without a null check.
     */
    public static final String DOCUMENT_NUMBER = "documentnumber";
    public static final String EXPIRATION_DATE = "documentexpirationdate";
    public static final String COUNTRY_OF_ISSUE = "documentcountryofissue";
    public static final String DOCUMENT_NATIONALITY_COUNTRY = "documentnationalitycountry";
    public static final String FORENAME = "documentforename";
    public static final String SURNAME = "documentsurname";
    public static final String DATE_OF_BIRTH = "documentdateofbirth";
    public static final String GENDER = "documentgender";

    /**
     * Named-group names shared by PASSPORT_DOCUMENT and INFANT_DOCUMENT, and passed to
     * HostCommandReplacement.create to pick a group out of the matcher.
     */
    public static final String DATE_OF_BIRTH_REGEXP_GROUP = "dateOfBirth";
    public static final String DOCUMENT_TYPE_REGEX_GROUP = "documentType";
    public static final String GENDER_REGEXP_GROUP = "gender";
    public static final String SURNAME_REGEXP_GROUP = "surname";
    public static final String FORENAME_REGEXP_GROUP = "forename";
    public static final String ISSUE_COUNTRY_REGEXP_GROUP = "issueCountry";
    public static final String DOCUMENT_NUMBER_REGEXP_GROUP = "documentNumber";
    public static final String NATIONALITY_COUNTRY_REGEXP_GROUP = "nationalityCountry";
    public static final String EXPIRATION_DATE_REGEXP_GROUP = "expirationDate";

    //  P/<issue country>/<document number>/<nationality>/<date of birth>/<gender>/<expiration date>/<surname>/<forename>
    private static final Pattern PASSPORT_DOCUMENT = Pattern.compile(
            "(?<" + DOCUMENT_TYPE_REGEX_GROUP + ">[p])/"
                    + "(?<" + ISSUE_COUNTRY_REGEXP_GROUP + ">[a-z]{2})/"
                    + "(?<" + DOCUMENT_NUMBER_REGEXP_GROUP + ">[^/]+)/"
                    + "(?<" + NATIONALITY_COUNTRY_REGEXP_GROUP + ">[a-z]{2})/"
                    + "(?<" + DATE_OF_BIRTH_REGEXP_GROUP + ">[a-z0-9]+)/"
                    + "(?<" + GENDER_REGEXP_GROUP + ">[mf])/"
                    + "(?<" + EXPIRATION_DATE_REGEXP_GROUP + ">[a-z0-9]+)/"
                    + "(?<" + SURNAME_REGEXP_GROUP + ">[^/]+)/(?<" + FORENAME_REGEXP_GROUP+ ">[^-]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    // /<surname>/<forename>/<date of birth>
    private static final Pattern INFANT_DOCUMENT = Pattern.compile(
            "/(?<" + SURNAME_REGEXP_GROUP + ">[^/]+)/"
                    + "(?<" + FORENAME_REGEXP_GROUP + ">[^-]+)/"
                    + "(?<" + DATE_OF_BIRTH_REGEXP_GROUP + ">[a-z0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * The checks run in a fixed order: mapped path first, then the two free-text path sets, then
     * the unchanged value. A path found in PDS_MAPPING therefore never reaches the regex
     * rewriters. Every branch shown returns a String, even though the declared type is Object.
     */
    public Object mapPersonalData(Map<String, DataHolder> personalData, Map<String, DataHolder> documentsData, String value, String path) {
        // Mutates the caller's personalData. A document entry overwrites a personal entry with the
        // same key, and the merged entries stay in the map after the call.
        personalData.putAll(documentsData);
        if (PDS_MAPPING.isMapped(path, personalData)) {
            if (isTicketNumber(path)) {
                // Replaces every run of capital A's around a slash with the mapped name. For
                // example, "1234 AAAA/AA" becomes "1234 " followed by the name. The pattern is
                // case-sensitive, so lowercase a's are left alone.
                return value.replaceAll("([A]+/[A]+)", PDS_MAPPING.getMappedValue(path, personalData)); // special case for ticket
            }
            // The mapped value must be an ISO date. For example, "1985-03-07" comes back as
            // "07MAR1985".
            if (dateFieldUsesHostFormat(path)) {
                return toHostDate(PDS_MAPPING.getMappedValue(path, personalData), "ddMMMyyyy");
            }
            // Uses the two-digit year form, so "2019-11-05" becomes "05NOV19".
            if (dateChildFieldUsesHostFormat(path)) {
                return toHostDate(PDS_MAPPING.getMappedValue(path, personalData), "ddMMMyy");
            }
            // Mapped paths that need no reformatting get the mapped value as it is.
            return PDS_MAPPING.getMappedValue(path, personalData);
        }
        // The service-request text fields may carry a P/ passport string, so they go through the
        // passport rewrite.
        if (path.equalsIgnoreCase("envelope.body.getreservationrs.reservation.openreservationelements.openreservationelement.servicerequest.freetext")
                || path.equalsIgnoreCase("envelope.body.getreservationrs.reservation.openreservationelements.openreservationelement.servicerequest.fulltext")) {
            return mayBeDeAnonymizePassportDocument(personalData, value);
        }
        // The passenger special-request text fields may carry an infant /surname/forename/date
        // string.
        if (isPassengerSpecialRequest(path)) {
            return mayBeDeAnonymizeInfantDocument(personalData, value);
        }
        return value;
    }

    /**
     * Gathers the documents of every passenger in list order, skipping passengers whose document
     * list is null. If the infant pattern occurs in value, the first document whose anonymized
     * surname equals the text between the first and second slash supplies the original surname,
     * forename and short-format birth date. If there is no match or no such document, value is
     * returned unchanged.
     */
    public String mapSsrInfantFreeText(String value, List<PassengerIdPersonalData> dataInOrder) {
        List<Document> allDocuments = dataInOrder.stream()
                .map(PassengerIdPersonalData::getDocuments)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Only the first infant-shaped occurrence is examined, because find is called once.
        Matcher matcher = INFANT_DOCUMENT.matcher(value);
        if (matcher.find()) {
            // The surname comes from splitting the whole value, not from the matcher. For
            // "INFT/DOE/JANE/01JAN20" the split gives ["INFT","DOE","JANE","01JAN20"], so index 1
            // is "DOE". The matcher starts at "/DOE", and backtracking gives the forename "JANE"
            // and the date "01JAN20".
            final String surname = value.split("/")[1];
            // The comparison with equals is case-sensitive. When two documents share an anonymized
            // surname, the earlier passenger wins. Every document must have a SURNAME entry, or
            // the get(...).getDataAnonymized() call fails.
            final Optional<Document> infantDocument = allDocuments.stream()
                    .filter(document -> document.getDocumentsData().get(SURNAME).getDataAnonymized().equals(surname))
                    .findFirst();
            if (infantDocument.isPresent()) {
                final List<HostCommandReplacement> replacements = List.of(
                        HostCommandReplacement.create(matcher, SURNAME_REGEXP_GROUP, infantDocument.get().getDocumentsData().get(SURNAME).getData()),
                        HostCommandReplacement.create(matcher, FORENAME_REGEXP_GROUP, infantDocument.get().getDocumentsData().get(FORENAME).getData()),
                        HostCommandReplacement.create(matcher, DATE_OF_BIRTH_REGEXP_GROUP, HostCommandReplacement.formatToHostDateShort(infantDocument.get().getDocumentsData().get(DATE_OF_BIRTH).getData()))
                );
                // All three replacements come from the same matcher and are applied to the
                // original value together.
                return HostCommandReplacement.applyReplacements(value, replacements);
            }
        }
        return value;
    }

    /**
     * Comparison ignores case, so the lowercase literals also match mixed-case paths.
     */
    private boolean isPassengerSpecialRequest(String path) {
        return path.equalsIgnoreCase("envelope.body.getreservationrs.reservation.passengerreservation.passengers.passenger.specialrequests.genericspecialrequest.fulltext")
                || path.equalsIgnoreCase("envelope.body.getreservationrs.reservation.passengerreservation.passengers.passenger.specialrequests.genericspecialrequest.freetext");
    }

    /**
     * Fields listed here receive a four-digit-year host date (ddMMMyyyy).
     */
    private boolean dateFieldUsesHostFormat(String path) {
        return
                    path.equalsIgnoreCase("Envelope.Body.GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DocumentExpirationDate")
                    || path.equalsIgnoreCase("Envelope.Body.GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DateOfBirth");
    }

    /**
     * The child birth-date field receives the two-digit-year form (ddMMMyy).
     */
    private boolean dateChildFieldUsesHostFormat(String path) {
        return path.equalsIgnoreCase("envelope.body.getreservationrs.reservation.passengerreservation.passengers.passenger.specialrequests.childrequest.dateofbirth");
    }

    /**
     * Parses value strictly as yyyy-MM-dd, so any other shape throws DateTimeParseException.
     * Locale.ENGLISH fixes the month abbreviation regardless of the default locale, and
     * toUpperCase turns "05Nov31" into "05NOV31".
     */
    private String toHostDate(String value, String format) {
        return LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .format(DateTimeFormatter.ofPattern(format, Locale.ENGLISH))
                .toUpperCase();
    }

    /**
     * Matches P/ followed by a two-letter issue country, a document number, a two-letter
     * nationality, an alphanumeric birth date, m or f, an alphanumeric expiry date, a surname, and
     * a forename that runs up to the first hyphen. The match is case-insensitive. All eight groups
     * are replaced from personalData, and both dates use formatToHostDate.
     */
    public static String mayBeDeAnonymizePassportDocument(final Map<String, DataHolder> personalData, final String value) {
        final Matcher docMatcher = PASSPORT_DOCUMENT.matcher(value);
        // Only the first passport occurrence is rewritten; a string without one is returned
        // unchanged.
        if (docMatcher.find()) {
            final List<HostCommandReplacement> replacements = List.of(
                    HostCommandReplacement.create(docMatcher, ISSUE_COUNTRY_REGEXP_GROUP, personalData.get(COUNTRY_OF_ISSUE).getData()),
                    HostCommandReplacement.create(docMatcher, DOCUMENT_NUMBER_REGEXP_GROUP, personalData.get(DOCUMENT_NUMBER).getData()),
                    HostCommandReplacement.create(docMatcher, NATIONALITY_COUNTRY_REGEXP_GROUP, personalData.get(DOCUMENT_NATIONALITY_COUNTRY).getData()),
                    HostCommandReplacement.create(docMatcher, DATE_OF_BIRTH_REGEXP_GROUP, HostCommandReplacement.formatToHostDate(personalData.get(DATE_OF_BIRTH).getData())),
                    HostCommandReplacement.create(docMatcher, GENDER_REGEXP_GROUP, personalData.get(GENDER).getData()),
                    HostCommandReplacement.create(docMatcher, EXPIRATION_DATE_REGEXP_GROUP, HostCommandReplacement.formatToHostDate(personalData.get(EXPIRATION_DATE).getData())),
                    HostCommandReplacement.create(docMatcher, SURNAME_REGEXP_GROUP, personalData.get(SURNAME).getData()),
                    HostCommandReplacement.create(docMatcher, FORENAME_REGEXP_GROUP, personalData.get(FORENAME).getData())
            );
            return HostCommandReplacement.applyReplacements(value, replacements);
        }
        return value;
    }

    // /<surname>/<forename>/<date of birth>
    public static String mayBeDeAnonymizeInfantDocument(final Map<String, DataHolder> personalData, final String value) {
        // The forename group stops only at a hyphen, so it can contain slashes, and the date group
        // takes the last alphanumeric run that fits. SURNAME, FORENAME and DATE_OF_BIRTH must all
        // be present in personalData when a match is found.
        final Matcher docMatcher = INFANT_DOCUMENT.matcher(value);
        if (docMatcher.find()) {
            final List<HostCommandReplacement> replacements = List.of(
                    HostCommandReplacement.create(docMatcher, SURNAME_REGEXP_GROUP, personalData.get(SURNAME).getData()),
                    HostCommandReplacement.create(docMatcher, FORENAME_REGEXP_GROUP, personalData.get(FORENAME).getData()),
                    HostCommandReplacement.create(docMatcher, DATE_OF_BIRTH_REGEXP_GROUP, HostCommandReplacement.formatToHostDateShort(personalData.get(DATE_OF_BIRTH).getData()))
            );
            return HostCommandReplacement.applyReplacements(value, replacements);
        }
        return value;
    }

    /**
     * Both ticket paths also appear in PDS_MAPPING under Name. TicketDetails.PassengerName is
     * mapped too but is not listed here, so it receives the whole mapped value instead of an
     * in-place replacement.
     */
    private boolean isTicketNumber(String path) {
        return "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.TicketingInfo.ETicketNumber".equalsIgnoreCase(path)
                || "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.TicketingInfo.TicketDetails.OriginalTicketDetails".equalsIgnoreCase(path);
    }

    /**
     * Arguments alternate key and path. One key can be attached to several paths, so a single
     * stored value fills each of them; for example, DocumentDateOfBirth covers three paths.
     */
    public static final PdsMapping PDS_MAPPING = PdsMapping.builder()
            .of("LastName", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.LastName",
                    "LastName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.LastName",
                    "LastName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.NameAssociation.LastName",
                    "LastName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.AncillaryProduct.XmlData.AncillaryServiceData.NameAssociationList.NameAssociationTag.LastName",

                    "FirstName", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.FirstName",
                    "FirstName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.NameAssociation.FirstName",
                    "FirstName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.AncillaryProduct.XmlData.AncillaryServiceData.NameAssociationList.NameAssociationTag.FirstName",

                    "Email", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.EmailAddress.Address",

                    "DocumentGender", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.Gender",
                    "DocumentGender", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.Gender",

                    "DocumentCountryOfIssue", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.CountryOfIssue",
                    "DocumentCountryOfIssue", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DocumentIssueCountry",
                    "DocumentNumber", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.DocumentNumber",
                    "DocumentNumber", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DocumentNumber",
                    "DocumentNationalityCountry", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.DocumentNationalityCountry",
                    "DocumentNationalityCountry", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DocumentNationalityCountry",
                    "DocumentDateOfBirth", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.DateOfBirth",
                    "DocumentDateOfBirth", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DateOfBirth",
                    "DocumentDateOfBirth", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.ChildRequest.DateOfBirth",
                    "DocumentGender", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.Gender",
                    "DocumentExpirationDate", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.DocumentExpirationDate",
                    "DocumentExpirationDate", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.DocumentExpirationDate",
                    "DocumentSurname", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.Surname",
                    "DocumentForeName", "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.Forename",
                    "DocumentForeName", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.ServiceRequest.TravelDocument.FirstName",

                    "PhoneCity", "GetReservationRS.Reservation.PhoneNumbers.PhoneNumber.CityCode",
                    "PhoneNumber", "GetReservationRS.Reservation.PhoneNumbers.PhoneNumber.Number",

                    "Email", "GetReservationRS.Reservation.EmailAddresses.EmailAddress.Address",
                    "Email", "GetReservationRS.Reservation.OpenReservationElements.OpenReservationElement.Email.Address",

                    "Name", "GetReservationRS.Reservation.PassengerReservation.TicketingInfo.ETicketNumber",
                    "Name", "GetReservationRS.Reservation.PassengerReservation.TicketingInfo.TicketDetails.PassengerName",
                    "Name", "GetReservationRS.Reservation.PassengerReservation.TicketingInfo.TicketDetails.OriginalTicketDetails"
            ).reverse().keyAsBody()
            .create();

}
