/*
 * Shared string constants for the SOAP strategy code; there is no logic here. They fall into a few
 * groups. Short attribute-style names come first. Next are dotted element paths into a
 * GetReservationRS envelope, each naming elements from the root down to a passenger, segment,
 * contact or special-request field. Then come names of named regex groups. Last are lowercase
 * field-name keys and metadata keys used to label personal data items.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap;

public class SoapConstants {
  public static final String LOCATOR_ATTR = "locator";
  public static final String REQUEST_TYPE_ATTR = "requestType";
  public static final String HOST_COMMAND_ATTR = "hostCommand";
  public static final String SECURITY_TOKEN = "securityToken";
  public static final String PAX_ID_ATTR = "passengerID";
  public static final String INFANT = "INFT";


  /**
   * A fixed starting value, written as two dot-separated parts.
   */
  public static final String STARTING_NAME_NUMBER = "01.01";

  public static final String GETRESERVATIONRS_PASSENGER = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger";

  /**
   * Same path as the one above but without the leading "Envelope.Body." segments, for paths
   * expressed relative to the body.
   */
  public static final String GETRESERVATIONRS_PASSENGER_SHORT = "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger";

  public static final String GETRESERVATIONRS_PASSENGER_DOCTYPE = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.DocumentType";

  public static final String GETRESERVATIONRS_PASSENGER_CODE = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.GenericSpecialRequest.Code";

  /**
   * Also written in the shorter form without "Envelope.Body.", unlike the neighbouring full paths.
   */
  public static final String GETRESERVATIONRS_PASSENGER_GENDER = "GetReservationRS.Reservation.PassengerReservation.Passengers.Passenger.SpecialRequests.APISRequest.DOCSEntry.Gender";

  public static final String GETRESERVATIONRS_PASSENGER_EMAIL = "Envelope.Body.GetReservationRS.Reservation.EmailAddresses.EmailAddress";

  public static final String GETRESERVATIONRS_PASSENGER_PHONE = "Envelope.Body.GetReservationRS.Reservation.PhoneNumbers.PhoneNumber";

  public static final String GETRESERVATIONRS_SEGMENT = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Segments.Segment";

  /**
   * The three segment special-request paths share one prefix and differ only in the final element:
   * Code, FreeText or FullText.
   */
  public static final String GETRESERVATIONRS_SEGMENT_AIR_CODE = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Segments.Segment.Air.SegmentSpecialRequests.GenericSpecialRequest.Code";

  public static final String GETRESERVATIONRS_SEGMENT_AIR_FREE_TEXT = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Segments.Segment.Air.SegmentSpecialRequests.GenericSpecialRequest.FreeText";

  public static final String GETRESERVATIONRS_SEGMENT_AIR_FULL_TEXT = "Envelope.Body.GetReservationRS.Reservation.PassengerReservation.Segments.Segment.Air.SegmentSpecialRequests.GenericSpecialRequest.FullText";


  // Names of regexp groups:

  public static final String DATE_OF_BIRTH_REGEXP_GROUP = "dateOfBirth";
  /**
   * These values must equal the group names declared as (?<name>...) in any pattern they are used
   * with; Matcher.group throws IllegalArgumentException for a name the pattern does not declare.
   */
  public static final String GENDER_REGEXP_GROUP = "gender";
  public static final String SURNAME_REGEXP_GROUP = "surname";
  public static final String FORENAME_REGEXP_GROUP = "forename";
  public static final String ISSUE_COUNTRY_REGEXP_GROUP = "issueCountry";
  public static final String DOCUMENT_NUMBER_REGEXP_GROUP = "documentNumber";
  public static final String NATIONALITY_COUNTRY_REGEXP_GROUP = "nationalityCountry";
  public static final String EXPIRATION_DATE_REGEXP_GROUP = "expirationDate";
  public static final String PHONE_NUMBER_REGEXP_GROUP = "phoneNumber";

  /**
   * The eight keys starting with "document" are listed in ReplacementLogger's documents section,
   * because it splits entries on that prefix; the keys from "lastname" on go into its personal
   * data section.
   */
  public static final String FORENAME = "documentforename";
  public static final String SURNAME = "documentsurname";
  public static final String DATE_OF_BIRTH = "documentdateofbirth";
  public static final String DOCUMENT_NUMBER = "documentnumber";
  public static final String EXPIRATION_DATE = "documentexpirationdate";
  public static final String COUNTRY_OF_ISSUE = "documentcountryofissue";
  public static final String DOCUMENT_NATIONALITY_COUNTRY = "documentnationalitycountry";
  public static final String GENDER = "documentgender";
  public static final String LAST_NAME = "lastname";
  public static final String FIRST_NAME = "firstname";
  public static final String NAME = "name";
  public static final String PHONE = "phonenumber";
  /**
   * These two are written in camelCase, unlike the lowercase field keys around them; string
   * comparisons on them are case-sensitive.
   */
  public static final String PASSENGER_DOCUMENTS = "passengerDocuments";
  public static final String SSR_SERVICES = "ssrServices";
  public static final String EMAIL = "email";
  //SSR CTCE
  public static final String SSR_CTCE = "ssrctce";
  //SSR UMNR
  public static final String SSR_UMNR = "ssrumnr";
  // OSISMS INFO
  public static final String OSI_SMS_INFO = "osismsinfo";
  //OSI CTCE
  public static final String OSI_CTCE = "osictce";
  //OSI CTCM
  public static final String OSI_CTCM = "osictcm";
  //SSR OTHS with special key
  public static final String SSR_OTHS = "ssrothssuresidence";
  // Metadata key for PNR personal data
  public static final String PNR_PERSONAL_DATA = "PnrPersonalData";

  /**
   * Lowercase key in the same style as the special-request keys above.
   */
  public static final String REMARK_5H = "remark5h";

  public static final String SSR_INFT = "ssrInft";

}
