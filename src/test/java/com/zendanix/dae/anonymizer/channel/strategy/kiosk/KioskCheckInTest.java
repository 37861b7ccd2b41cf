/*
 * Runs kiosk check-in end to end against the shared proxy. Each test stores a booking in the PDS,
 * opens a session on the kiosk page, then posts forms and loads pages with that session's
 * JSESSIONID. It checks three places: the session_state rows of the session, the PDS through
 * PersonalDataRetriever2, and the request bodies the upstream stub recorded for that session. The
 * lookup post puts the locator in the session and the document and frequent flyer posts add
 * real;token pairs. A later page load shows real names and moves the pairs into the PDS. Random
 * bookings keep the tests apart on the shared proxy and PDS.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendanix.dae.anonymizer.ProxyTestSupport;
import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.jdbc.core.JdbcTemplate;

/** Kiosk check-in through the program: posts and page loads against the stand-in's kiosk pages (stubs/sabre_kiosk.py). */
class KioskCheckInTest {

    /**
     * Every post and page load goes to this one URL, and page loads add only a query string.
     */
    private static final String PAGE = "/SSW2010/XXX0/kioskBoot.html";
    /**
     * Prefix of the document fields of the first passenger missing a passport. The session stores
     * them under PDS field names such as documentnumber.
     */
    private static final String DOCS = "currentPassengerWithMissingPassport[0].passenger.documentData.";
    /**
     * One proxy for all tests, whose Spring context supplies the beans read below.
     */
    private static final ProxyTestSupport.Proxy proxy = ProxyTestSupport.sharedProxy();

    @Test
    void postSendsNamesDocumentsDatesAndGenderAsTokensAndKeepsThePairsInTheSession() throws Exception {
        Booking b = book();
        String session = newSession();
        // The lookup with the real locator and surname is answered with a redirect, 302.
        assertThat(post(session, "pnr=" + b.pnr + "&lastName=" + b.last).statusCode()).isEqualTo(302);
        post(session, documentForm(b, false));
        // Form index 0 names the first passenger, and the session stores it as name number 01.01.
        post(session, "ffPassengerId=0");

        Map<String, String> state = sessionState(session);
        // Each pair is stored as real;token, and the names reuse the tokens the booking already
        // has rather than new ones.
        assertThat(state).containsEntry("pnr", b.pnr)
                .containsEntry("documentsurname", b.last + ";" + b.lastToken)
                .containsEntry("documentforename", b.first + ";" + b.firstToken)
                .containsEntry("ffPassengerId", "01.01")
                .containsKeys("documentnumber", "documentnationalitycountry", "documentcountryofissue", "documentgender", "documentdateofbirth");
        String[] number = state.get("documentnumber").split(";");
        String[] birth = state.get("documentdateofbirth").split(";");
        String[] gender = state.get("documentgender").split(";");
        assertThat(number[0]).isEqualTo(b.documentNumber);
        // The real birth date is rebuilt as ISO from the separate day, month and year fields.
        assertThat(birth[0]).isEqualTo("1955-02-17");
        // Exactly two parts: the real M and its fake.
        assertThat(gender).hasSize(2);
        assertThat(gender[0]).isEqualTo("M");
        // The fake birth date is parsed so its parts can be found in the sent form below.
        LocalDate fakeBirth = LocalDate.parse(birth[1]);

        String sent = stubBodies(session);
        // Upstream received only tokens and fake values, with month and day padded to two digits.
        // No real name, document number or 1955 year reached it.
        assertThat(sent).contains("lastName=" + b.lastToken, "documentData.firstName=" + b.firstToken,
                "documentData.lastName=" + b.lastToken, "documentData.documentNumber=" + number[1],
                "documentData.gender=" + gender[1], "documentData.dateOfBirth.year=" + fakeBirth.getYear(),
                String.format("documentData.dateOfBirth.month=%02d", fakeBirth.getMonthValue()),
                String.format("documentData.dateOfBirth.day=%02d", fakeBirth.getDayOfMonth()))
                .doesNotContain(b.last, b.first, b.documentNumber, "year=1955");
    }

    @Test
    void pageLoadShowsRealNamesFoundBySessionPnrAndStoresSessionDocumentsAndFrequentFlyerInPds() throws Exception {
        Booking b = book();
        String session = newSession();
        post(session, "pnr=" + b.pnr + "&lastName=" + b.last);
        // withExpiration is true, so the PDS must later hold all eight document fields.
        post(session, documentForm(b, true));
        post(session, "ffPassengerId=0");
        // Frequent flyer number for the passenger chosen by ffPassengerId=0.
        post(session, "loyaltyNumber=" + b.ffNumber);

        // This page load is where the names turn real and the session's data moves to the PDS.
        HttpResponse<String> page = get(session);
        assertThat(page.statusCode()).isEqualTo(200);
        String fullName = b.first + " " + b.last;
        // Real names must appear in every kind of element: HTML, JSON, boarding pass text and the
        // hidden pnr input, with no token left. The bar code holds only the first 20 characters of
        // last/first. That is 11 + 1 + 11 = 23 characters, so the forename loses its last three
        // letters.
        assertThat(page.body()).contains(
                        "<span class=\"passenger-name\">" + fullName + "</span>",
                        "class=\"itinerary-pax-name truncate\">" + fullName + "</div>",
                        "<span class=\"first-name-seatmap truncate\">" + b.first + "</span>",
                        "<span class=\"last-name-seatmap truncate\">" + b.last + "</span>",
                        "passportNamePage.title|" + fullName + "\">Enter passport information for <strong>" + fullName + "</strong>",
                        "\"lastName\": \"" + b.last + "\"", "\"firstName\": \"" + b.first + "\"",
                        "\"fullName\": \"" + fullName + "\"", "\"passengerName\": \"" + fullName + "\"",
                        "BOARDING TIME^21" + b.last + "/" + b.first + "^",
                        "\"barCode\": \"M1" + (b.last + "/" + b.first).substring(0, 20) + "E" + b.pnr,
                        "<input type=\"hidden\" name=\"pnr\" value=\"" + b.pnr + "\"/>")
                .doesNotContain(b.lastToken, b.firstToken);
        // Even after the page load, upstream never received the real names or the document number.
        assertThat(stubBodies(session)).doesNotContain(b.last, b.first, b.documentNumber);

        // The page load has written the session's documents and frequent flyer number into the
        // booking's PDS record.
        PnrPersonalDataNew stored = pds().getData(b.pnr);
        assertThat(stored.getPassengersAdditional()).extracting(PassengerAdditional::getFrequentFlierNumber).contains(b.ffNumber);
        // toMap throws IllegalStateException on a duplicate field name, so each document field
        // must be stored only once.
        Map<String, AnonymizedData> documents = stored.getAnonymizedData().stream()
                .filter(ad -> ad.getFieldName().startsWith("document"))
                .collect(Collectors.toMap(AnonymizedData::getFieldName, ad -> ad));
        // All eight document fields are present, from surname to expiration date, because the form
        // carried an expiration date.
        assertThat(documents).hasSize(8);
        assertThat(documents.get("documentnumber").getData()).isEqualTo(b.documentNumber);
        assertThat(documents.get("documentdateofbirth").getData()).isEqualTo("1955-02-17");
        assertThat(documents.get("documentexpirationdate").getData()).isEqualTo("2031-11-05");
        // The expiration fake lies in the future, unlike the birth date fake, which lies before
        // the real date.
        assertThat(LocalDate.parse(documents.get("documentexpirationdate").getDataAnonymized())).isAfter(LocalDate.now());
        // The document surname reuses the lastname token rather than a new one.
        assertThat(documents.get("documentsurname").getDataAnonymized()).isEqualTo(b.lastToken);
        // Only the locator stays in the session; the document pairs and ffPassengerId are gone
        // after the page load.
        assertThat(sessionState(session)).containsOnlyKeys("pnr");
    }

    @Test
    void pageLoadWithoutPnrInSessionFindsPdsDataByLastNameToken() throws Exception {
        Booking b = book();
        // This lookup is sent without a cookie, so its answer sets a new JSESSIONID, and that
        // becomes the session.
        HttpResponse<String> lookup = ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri(PAGE))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("pnr=" + b.pnr + "&lastName=" + b.last)));
        String session = jsessionId(lookup);
        // This session holds no locator, so the page load below cannot find the booking by
        // locator.
        assertThat(sessionState(session)).isEmpty();

        // The real surname shows and no token remains, so the booking was found from the surname
        // token on the page.
        String body = get(session).body();
        assertThat(body).contains("\"lastName\": \"" + b.last + "\"", "<span class=\"last-name-seatmap truncate\">" + b.last + "</span>")
                .doesNotContain(b.lastToken);
    }

    /** A date field that holds the whole date leaves as a whole fake date: a new one, then the one the PDS keeps for it. */
    @Test
    void postOfAWholeDateSendsTheWholeFakeDate() throws Exception {
        Booking b = book();
        String session = newSession();
        post(session, "pnr=" + b.pnr + "&lastName=" + b.last);
        // A whole ISO date in one field rather than separate day, month and year fields.
        post(session, DOCS + "dateOfBirth=1955-02-17");

        String[] birth = sessionState(session).get("documentdateofbirth").split(";");
        assertThat(birth[0]).isEqualTo("1955-02-17");
        // The fake lies before the real date.
        assertThat(LocalDate.parse(birth[1])).isBefore(LocalDate.parse(birth[0]));
        assertThat(stubBodies(session)).contains("documentData.dateOfBirth=" + birth[1]).doesNotContain(birth[0]);

        // Adds a row for the same real date with a fixed fake. The next post must send this fake
        // instead of making a new one.
        PnrPersonalDataNew data = pds().getData(b.pnr);
        data.getAnonymizedData().add(AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01")
                .ownerPassengerNameNumber("01.01").sequentialNumber(1).fieldName("documentdateofbirth")
                .data("1955-02-17").dataAnonymized("1954-11-03").build());
        // putData stores the changed record, which the next post reads.
        pds().putData(data);
        post(session, DOCS + "dateOfBirth=1955-02-17");
        // stubBodies joins every body of the session, so it must now also hold the second post's
        // 1954-11-03.
        assertThat(stubBodies(session)).contains("documentData.dateOfBirth=1954-11-03").doesNotContain(birth[0]);
    }

    /** Each lookup form finds the booking, whose locator the session then keeps. */
    @ParameterizedTest
    @ValueSource(strings = {"pnr=%PNR", "vcrNumber=%TICKET", "ffNumber=%FF", "passengerPassport=DOCUMENT_NUMBER%3D%DOC",
            "passengerPassport=DOCUMENT_NUMBER%3D%DOC%2CEXPIRATION%3D"})
    void lookupFormFindsTheBooking(String form) throws Exception {
        Booking b = book();
        PnrPersonalDataNew data = pds().getData(b.pnr);
        // Ticket and frequent flyer number for 01.01 on segment 1, which the ticket and frequent
        // flyer lookups match against.
        data.getPassengersAdditional().add(PassengerAdditional.builder().passengerNameNumber("01.01").segmentIdentifier("1")
                .ticketNumber(b.ticketNumber).frequentFlierNumber(b.ffNumber).build());
        // Document number row whose token comes from the application's own TextAnonymizer, for the
        // passport lookup to match.
        data.getAnonymizedData().add(AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01")
                .ownerPassengerNameNumber("01.01").sequentialNumber(1).fieldName("documentnumber")
                .data(b.documentNumber).dataAnonymized(text().anonymize(b.documentNumber, 1)).build());
        pds().putData(data);
        String session = newSession();

        // %3D and %2C are URL-encoded = and comma, so the passport form reads
        // DOCUMENT_NUMBER=<number>, with an optional empty EXPIRATION.
        post(session, form.replace("%PNR", b.pnr).replace("%TICKET", b.ticketNumber).replace("%FF", b.ffNumber)
                .replace("%DOC", b.documentNumber));

        assertThat(sessionState(session)).containsEntry("pnr", b.pnr);
        // Whatever the lookup form, upstream never receives the real document number.
        assertThat(stubBodies(session)).doesNotContain(b.documentNumber);
    }

    /**
     * Real document fields: names, number, RUS as nationality and issuing country, gender M, and
     * birth date 1955-02-17 as three fields. With withExpiration the expiration 2031-11-05 is
     * added as three fields too.
     */
    private static String documentForm(Booking b, boolean withExpiration) {
        String form = DOCS + "firstName=" + b.first + "&" + DOCS + "lastName=" + b.last + "&" + DOCS + "documentNumber=" + b.documentNumber
                + "&" + DOCS + "nationality=RUS&" + DOCS + "issuingCountry=RUS&" + DOCS + "gender=M"
                + "&" + DOCS + "dateOfBirth.day=17&" + DOCS + "dateOfBirth.month=02&" + DOCS + "dateOfBirth.year=1955";
        return withExpiration
                ? form + "&" + DOCS + "expirationDate.day=05&" + DOCS + "expirationDate.month=11&" + DOCS + "expirationDate.year=2031"
                : form;
    }

    /** A PNR as the SOAP booking stores it: one adult whose names left as tokens, a flight departing today. */
    private static Booking book() {
        Booking b = new Booking();
        // Segment ALL for booking-wide rows, plus segment 1, an SVO to LED flight leaving today.
        List<Segment> segments = new ArrayList<>(List.of(Segment.builder().segmentIdentifier("ALL").build(),
                Segment.builder().segmentIdentifier("1").departureDate(LocalDate.now()).arrivalDate(LocalDate.now())
                        .departureAirport("SVO").arrivalAirport("LED").flightNumber("1234").build()));
        List<AnonymizedData> names = new ArrayList<>(List.of(name("lastname", b.last, b.lastToken), name("firstname", b.first, b.firstToken)));
        // The passenger and additional lists are ArrayLists rather than List.of, so rows can be
        // added to them.
        pds().putData(new PnrPersonalDataNew(b.pnr, segments,
                new ArrayList<>(List.of(Passenger.builder().passengerNameNumber("01.01").build())), new ArrayList<>(), names));
        return b;
    }

    /**
     * A name row of 01.01 under segment ALL, with no owner or sequence number.
     */
    private static AnonymizedData name(String field, String data, String token) {
        return AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber("01.01").fieldName(field)
                .data(data).dataAnonymized(token).build();
    }

    private static final class Booking {
        /**
         * Six random letters, so each test's booking has its own locator on the shared proxy and
         * PDS.
         */
        final String pnr = RandomStringUtils.randomAlphabetic(6).toUpperCase();
        final String last = "PETROV" + RandomStringUtils.randomAlphabetic(5).toUpperCase();
        final String first = "ALEXEI" + RandomStringUtils.randomAlphabetic(5).toUpperCase();
        /**
         * Both name tokens come from the application's own TextAnonymizer, so they have its token
         * format.
         */
        final String lastToken = text().getLastNameUniqueToken();
        final String firstToken = text().getLastNameUniqueToken();
        /**
         * Ten random digits. The ticket number is 555 plus ten digits and the frequent flyer
         * number SU plus nine.
         */
        final String documentNumber = RandomStringUtils.randomNumeric(10);
        final String ticketNumber = "555" + RandomStringUtils.randomNumeric(10);
        final String ffNumber = "SU" + RandomStringUtils.randomNumeric(9);
    }

    private static TextAnonymizer text() {
        return proxy.context.getBean(TextAnonymizer.class);
    }

    private static PersonalDataRetriever2 pds() {
        return proxy.context.getBean(PersonalDataRetriever2.class);
    }

    private static Map<String, String> sessionState(String session) {
        // Session rows are selected by security_token, which holds the JSESSIONID, and a duplicate
        // key would make toMap throw.
        return proxy.context.getBean(JdbcTemplate.class)
                .queryForList("SELECT key, value FROM session_state WHERE security_token = ?", session).stream()
                .collect(Collectors.toMap(row -> (String) row.get("key"), row -> String.valueOf(row.get("value"))));
    }

    /** A kiosk session: the first page load gets its JSESSIONID from Sabre. */
    private static String newSession() throws Exception {
        // A GET without a cookie, whose Set-Cookie answer names the session.
        return jsessionId(ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri(PAGE))));
    }

    private static String jsessionId(HttpResponse<String> response) {
        // Keeps the cookie value up to the first semicolon; for example, JSESSIONID=abc; Path=/
        // gives abc. A missing Set-Cookie header throws NoSuchElementException.
        return response.headers().firstValue("Set-Cookie").orElseThrow().replaceAll("^JSESSIONID=([^;]*).*$", "$1");
    }

    private static HttpResponse<String> post(String session, String form) throws Exception {
        return ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri(PAGE)).header("Cookie", "JSESSIONID=" + session)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private static HttpResponse<String> get(String session) throws Exception {
        // A GET with the session cookie and execution=e1s1 in the query.
        return ProxyTestSupport.send(HttpRequest.newBuilder(proxy.uri(PAGE + "?execution=e1s1")).header("Cookie", "JSESSIONID=" + session));
    }

    /** The bodies the stand-in received in the session, form-decoded. */
    private static String stubBodies(String session) throws Exception {
        // stubReceived returns a JSON array of the recorded requests, and only those whose headers
        // carry this session's cookie are kept.
        JsonNode received = new ObjectMapper().readTree(ProxyTestSupport.stubReceived());
        // Bodies are URL-decoded as UTF-8, so %3D reads as = and + as a space, then joined with
        // newlines.
        return StreamSupport.stream(received.spliterator(), false)
                .filter(rq -> rq.get("headers").toString().contains("JSESSIONID=" + session))
                .map(rq -> java.net.URLDecoder.decode(rq.get("body").asText(), java.nio.charset.StandardCharsets.UTF_8))
                .collect(Collectors.joining("\n"));
    }
}
