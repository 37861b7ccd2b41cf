/*
 * pnr() gathers all rows in one growable list and lets document() append the document rows. It
 * then wraps them with one ALL segment, two passengers and one ticket row. row() fills in the
 * fields that every row shares, and each row pairs real data with the token shown in its place.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PassengerAdditional;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;

import java.util.ArrayList;
import java.util.List;

/** PDS data of PNR ABCDEF for the host screen rule tests: real data and the tokens that Sabre shows instead. */
final class ScreenData {

    private ScreenData() {
    }

    static PnrPersonalDataNew pnr() {
        // The list is an ArrayList so document() can append to it. Remark rows carry no name
        // number. The two split-name rows share sequence 2, while the 01.01 contact rows are told
        // apart by sequences 1 to 7.
        List<AnonymizedData> rows = new ArrayList<>(List.of(
                row("01.01", null, null, "lastname", "PETROV", "LTOK"), row("01.01", null, null, "firstname", "IVAN", "FTOK"),
                row("02.01", null, null, "lastname", "KONSTANTINOPOLSKAYA", "KTOK"), row("02.01", null, null, "firstname", "ALEKSANDRA", "ATOK"),
                row("01.01", null, 1, "phonenumber", "9165550101", "11111111111"),
                row("01.01", null, 1, "ssrctce", "IVAN//MAIL.RU", "CTOK//ANONYMIZED.INVALID"),
                row("01.01", null, 2, "ssrctcm", "79165550101", "70000000001"),
                row("01.01", null, 3, "ssrothssuresidence", "MOSCOW", "OTOK"), row("01.01", null, 4, "ssrumnr", "MAMA", "UTOK"),
                row("01.01", null, 5, "osictce", "IVAN//MAIL.RU", "OCTOK"), row("01.01", null, 6, "osictcm", "79165550101", "OMTOK"),
                row("01.01", null, 7, "osismsinfo", "79165550102", "OSTOK"),
                row(null, null, 1, "remark5h", "DO NOT CALL", "RTOK"),
                row(null, null, 2, "remarksplitlastname", "SIDOROV", "STOK"), row(null, null, 2, "remarksplitfirstname", "PETR", "XTOK")));
        // Date pairs are ISO here, but the screen tests expect ddMMMyy. For example, the token
        // 1979-11-02 shows as 02NOV79 and the real 1980-05-17 as 17MAY80.
        document(rows, "01.01", "PETROV/LTOK", "IVAN/FTOK", "1980-05-17/1979-11-02", "4509123456/DTOK", "RU/DE", "RU/FR", "M/F",
                "2031-01-01/2033-06-30");
        // Only surname, forename and birth date are given, owned by 01.01. 03.01 is not in the
        // passenger list, so the infant exists only through these rows.
        document(rows, "03.01", "SMIRNOV/ITOK", "MISHA/IFTOK", "2025-01-15/2025-03-01");
        // The single PassengerAdditional row ties ticket 5552100000001 to 01.01.
        return new PnrPersonalDataNew("ABCDEF", List.of(Segment.builder().segmentIdentifier("ALL").build()),
                List.of(Passenger.builder().passengerNameNumber("01.01").build(), Passenger.builder().passengerNameNumber("02.01").build()),
                List.of(PassengerAdditional.builder().passengerNameNumber("01.01").segmentIdentifier("ALL").ticketNumber("5552100000001").build()),
                rows);
    }

    /** Document fields of the passenger, each "real/token": surname, forename, date of birth, number, issue country, nationality, gender, expiration. */
    private static void document(List<AnonymizedData> rows, String nameNumber, String... fields) {
        // The order must match the order of the fields passed to document(). A ninth field would
        // index past this array.
        String[] names = {"documentsurname", "documentforename", "documentdateofbirth", "documentnumber", "documentcountryofissue",
                "documentnationalitycountry", "documentgender", "documentexpirationdate"};
        for (int i = 0; i < fields.length; i++) {
            // The part before the slash is the real value and the part after it the token. ISO
            // dates use hyphens, so they split only at the slash. A field without a slash throws
            // ArrayIndexOutOfBoundsException.
            String[] pair = fields[i].split("/");
            // The owner is always 01.01 and the sequence always 1, including for the infant's
            // rows.
            rows.add(row(nameNumber, "01.01", 1, names[i], pair[0], pair[1]));
        }
    }

    private static AnonymizedData row(String nameNumber, String owner, Integer sequence, String field, String data, String token) {
        // Every row is under segment ALL, the identifier of the only segment that pnr() builds.
        return AnonymizedData.builder().segmentIdentifier("ALL").passengerNameNumber(nameNumber).ownerPassengerNameNumber(owner)
                .sequentialNumber(sequence).fieldName(field).data(data).dataAnonymized(token).build();
    }
}
