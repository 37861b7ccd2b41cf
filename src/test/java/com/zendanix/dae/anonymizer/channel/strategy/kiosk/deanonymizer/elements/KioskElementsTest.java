/*
 * Checks each kiosk page element on its own. A sample page with tokens goes through a
 * KioskElementDeanonymizer holding only that element, and the result must be the same page with
 * PDS data in place of the tokens. Samples are written once with placeholders. sample() fills them
 * with tokens for the input and with data for the expectation, both from one table, and booking()
 * builds the PDS rows from the same table. Two cases are written out in full: a value that is no
 * token stays, and MovePnrToFormInputSubmit adds a hidden pnr input.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements;

import static org.assertj.core.api.Assertions.assertThat;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.KioskElementDeanonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements.hack.MovePnrToFormInputSubmit;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each kiosk page element finds its piece of markup or JSON and turns the tokens in it back into the PDS data. */
class KioskElementsTest {

    /**
     * Each row is placeholder, token, data. booking() uses rows 0 to 3 for the names of 01.01 and
     * 02.01, row 4 for the infant's birth date and row 6 for the document number. Row 5 has no PDS
     * row of its own: it is row 4 in dd MMM yyyy form, so date elements must also handle the
     * displayed form.
     */
    private static final String[][] TOKENS_TO_DATA = {
            {"{L}", "KQWZXHTRPL", "IVANOVSKIY"}, {"{F}", "ZXCVBNMAS", "ALEXANDRA"},
            {"{IL}", "PLMOKNIJUH", "IVANOVSKAY"}, {"{IF}", "YGVTFCRDXE", "MARIA"},
            {"{DOB}", "2024-03-07", "2024-05-01"},
            {"{DOBD}", date("2024-03-07"), date("2024-05-01")}, {"{DOC}", "AAOSFHMIDX", "4509123456"}};
    /**
     * Arguments are id prefix, translation key, text after the | in data-wl-translate, leading
     * text, and the content of strong. The Title cases put the name in strong and the
     * TitleAttribute cases put it after the |.
     */
    private static final String TITLE = "<span id=\"%s-title\" class=\"translate wasTranslated\" data-wl-translate=\"label.sscikioskdocs.%s.title|%s\">%s<strong>%s</strong></span>";
    private static final String ENTER = "Enter passport information for ";

    static Stream<Arguments> elements() {
        // The seat samples are HTML-escaped, and the seat full name sample holds backslash n as
        // two characters, as inside a JSON string.
        return Stream.of(
                sample(new HtmlAddFrequentFlyerPassengerNameElement(), "<h3><span>Add Frequent Flyer</span> {F} {L}</h3>"),
                sample(new HtmlDivInfantDetails(), "<div id=\"infant-1-details\" class=\"infant-details-section truncate\"><span id=\"infant-1-name\" class=\"infant-name truncate\">{IF} {IL}</span> <span data-wl-date=\"{DOB},dd MMM yyyy\">{DOBD}</span></div>"),
                sample(new HtmlDivItineraryPaxName(), "<div id=\"pax-name-12-1\" class=\"itinerary-pax-name truncate\">{F} {L}</div></div>\n<div class=\"segment\">"),
                sample(new HtmlDivPaxNameElement(), "<div id=\"pax-name-1-1\" class=\"itinerary-pax-name truncate\">\n{F} {L}\n</div>\n</div>\n<div class=\"segment\">"),
                sample(new HtmlDivPassengerReservationFirstName(), "<span class=\"first-name-seatmap truncate\">{F}</span>"),
                sample(new HtmlDivPassengerReservationLastName(), "<span class=\"last-name-seatmap truncate\">{L}</span>"),
                sample(new HtmlDivPassengerReservationFullName(), "<div id=\"passenger-1-1\" class=\"passenger-seat-assignment truncate\"\n    data-passenger-index=\"0\" data-exit-row-eligible=\"false\"\n    name=\"{F} {L}\" data-seat-change-allowed=\"true\">"),
                sample(new HtmlDivPassengerSeatFirstName(), "&lt;span class=&quot;first-name-seatmap truncate&quot;&gt;{F}&lt;/span&gt;"),
                sample(new HtmlDivPassengerSeatLastName(), "&lt;span class=&quot;last-name-seatmap truncate&quot;&gt;{L}&lt;/span&gt;"),
                sample(new HtmlDivPassengerSeatFullName(), "&lt;div id=&quot;passenger-1-1&quot; class=&quot;passenger-seat-assignment truncate&quot;\\n    data-passenger-index=&quot;0&quot; data-exit-row-eligible=&quot;false&quot;\\n    name=&quot;{F} {L}&quot; data-seat-change-allowed=&quot;true&quot;&gt;"),
                sample(new HtmlSpanInfantSeatFullNameElement(), "&lt;span id=&quot;infant-1-name&quot; class=&quot;infant-name truncate&quot;&gt;{IF} {IL}&lt;/span&gt;"),
                sample(new HtmlInputCurrentPassengerWithMissingPassport(), "<input type=\"text\" name=\"currentPassengerWithMissingPassport[0].passenger.infant.documentData.lastName\" class=\"input-field last-name input-accessible\" id=\"infant-last-name\" data-wl-value=\"\" value=\"{IL}\" pattern=\"[A-Z]*\" minlength=1 maxlength=30 speechAccessible='label.sscikioskdocs.inputField.accessibility.lastName'/>"),
                sample(new HtmlInputCurrentPassengerWithMissingPassportFirstName(), "<input type=\"text\" name=\"currentPassengerWithMissingPassport[0].passenger.documentData.firstName\" class=\"input-field first-name default-focus input-accessible\" id=\"first-name\" data-wl-value=\"\" value=\"{F}\" pattern=\"[A-Z]*\" minlength=1 maxlength=30 speechAccessible='label.sscikioskdocs.inputField.accessibility.firstName'/>"),
                sample(new HtmlInputLastnameBack(), "<input type=\"text\" name=\"lastName\" class=\"input-field last-name input-accessible\" id=\"last-name\" data-wl-value=\"\" value=\"{L}\" pattern=\"[A-Z]*\" minlength=1 maxlength=30 speechAccessible='label.kiosk.lookup.accessibility.lastName'/>"),
                sample(new HtmlLabelPassengerNameElement(), "<label id=\"passenger-name-1\" class=\"field-required truncate\"><span>{F} {L}</span></label>"),
                sample(new HtmlSpanPassengerNameElement(), "<span class=\"passenger-name\">{F} {L}</span>"),
                sample(new HtmlSpanPassportExpirationTitle(), String.format(TITLE, "passportexpiration", "passportExpirationDate", "", ENTER, "{F} {L}")),
                sample(new HtmlSpanPassportExpirationTitleAttribute(), String.format(TITLE, "infant-passportexpiration", "passportExpirationDate", "{IF} {IL}", ENTER, "")),
                sample(new HtmlSpanPassportGenderTitle(), String.format(TITLE, "passportgender", "passportGenderDob", "", "Select gender and enter birth date for ", "{F} {L}")),
                sample(new HtmlSpanPassportGenderTitleAttribute(), String.format(TITLE, "passportgender", "passportGenderDob", "{F} {L}", "Select gender and enter birth date for ", "")),
                sample(new HtmlSpanPassportNameTitle(), String.format(TITLE, "passportname", "passportNamePage", "", ENTER, "{F} {L}")),
                sample(new HtmlSpanPassportNameTitleAttribute(), String.format(TITLE, "passportname", "passportNamePage", "{F} {L}", ENTER, "")),
                sample(new HtmlSpanPassportNumberTitle(), String.format(TITLE, "passportnumber", "passportNumberPage", "", ENTER, "{F} {L}")),
                sample(new HtmlSpanPassportNumberTitleAttribute(), String.format(TITLE, "passportnumber", "passportNumberPage", "{F} {L}", ENTER, "")),
                sample(new HtmlSpanPassportNameSelectionHeader(), "<span class=\"translate wasTranslated\" data-wl-translate=\"label.sscikioskdocs.passport.selectionHeader|\">Passport information is needed for <strong>{F} {L}</strong></span>"),
                sample(new HtmlSpanPassportNameSelectionHeaderAttribute(), "<span class=\"translate wasTranslated\" data-wl-translate=\"label.sscikioskdocs.passport.selectionHeader|{F} {L}\">Passport information is needed for</span>"),
                sample(new JsonBarCodeElement(), "{\"barCode\": \"M1{L}/{F}EABCDEF SVOLEDSU 1234\"}"),
                sample(new JsonBoardingPassElement(), "{\"boardingPass\": [\"SEAT^0312A^BOARDING TIME^20{L}/{F}^02G1\",\"BOARDING TIME^20{IL}/{IF}^00\"]}"),
                sample(new JsonFirstNameElement(), "{\"first\": \"{F}\"}"),
                sample(new JsonLastNameElement(), "{\"lastName\":\"{L}\"}"),
                sample(new JsonFullNameElement(), "{\"fullName\": \"{IF} {IL}\"}"),
                sample(new JsonPassengerNameElement(), "{\"passangerName\": \"{F} {L}\"}"),
                sample(new JsonPaxGenderSelectedElement(), "{'PaxGenderSelected': '{L}/{F}|M'}"),
                Arguments.of(new JsonLastNameElement(), "{\"lastName\": \"NOTATOKEN\"}", "{\"lastName\": \"NOTATOKEN\"}"),
                Arguments.of(new MovePnrToFormInputSubmit(),
                        "<input type=\"hidden\" name=\"componentState\" value=\"PASSPORT\"><script>var f = {'LookupPnr' : 'ABCDEF'};</script>",
                        "<input type=\"hidden\" name=\"componentState\" value=\"PASSPORT\">\n<input type=\"hidden\" name=\"pnr\" value=\"ABCDEF\"/><script>var f = {'LookupPnr' : 'ABCDEF'};</script>"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("elements")
    void elementTurnsTokensBackIntoPdsData(IElement element, String page, String expected) {
        // An empty ProcessingContext, so each case depends only on its element and the booking.
        String result = new KioskElementDeanonymizer(List.of(element)).map(page, booking(), ProcessingContext.builder().build());

        assertThat(result).isEqualTo(expected);
    }

    /**
     * Placeholders are replaced in table order. No placeholder lies inside another ({DOB} is not
     * inside {DOBD}, {L} is not inside {IL}), so the order never changes the result.
     */
    private static Arguments sample(IElement element, String page) {
        String anonymized = page;
        String real = page;
        for (String[] row : TOKENS_TO_DATA) {
            anonymized = anonymized.replace(row[0], row[1]);
            real = real.replace(row[0], row[2]);
        }
        return Arguments.of(element, anonymized, real);
    }

    /** An adult 01.01 with a document that has no birth date, and the infant 02.01 on the adult's lap with a document. */
    private static PnrPersonalDataNew booking() {
        List<AnonymizedData> data = new ArrayList<>();
        data.add(ad("01.01", null, "lastname", 0));
        data.add(ad("01.01", null, "firstname", 1));
        data.add(ad("02.01", null, "lastname", 2));
        data.add(ad("02.01", null, "firstname", 3));
        // The infant's birth date row has passenger 02.01 and owner 01.01.
        data.add(ad("02.01", "01.01", "documentdateofbirth", 4));
        // The adult's document row, with row 5 skipped since it is only row 4 in display form.
        data.add(ad("01.01", "01.01", "documentnumber", 6));
        // No segments, passengers or additional rows: the tested elements work from the anonymized
        // rows alone.
        return new PnrPersonalDataNew("ABCDEF", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), data);
    }

    private static AnonymizedData ad(String nameNumber, String owner, String field, int row) {
        // Data and token come from the given TOKENS_TO_DATA row, with segment ALL and sequence 1
        // for every row.
        return AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber(nameNumber).ownerPassengerNameNumber(owner)
                .sequentialNumber(1).fieldName(field).data(TOKENS_TO_DATA[row][2]).dataAnonymized(TOKENS_TO_DATA[row][1]).build();
    }

    private static String date(String isoDate) {
        // Formatted with the month names of the JVM's default locale; in an English locale,
        // 2024-03-07 gives 07 Mar 2024.
        return LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
    }
}
