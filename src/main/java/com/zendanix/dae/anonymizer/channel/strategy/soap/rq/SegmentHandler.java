/*
 * Builds a list of flight segments from a booking request while its XML passes through unchanged.
 * The list starts with segments from retrieved data, or with a single "ALL" placeholder when there
 * are none. replaceAttributes appends a segment for each FlightSegment tag and fills it from that
 * tag and its OriginLocation and DestinationLocation children. replace, called with the
 * FlightSegment path, then drops the segment if it is incomplete or a duplicate. Every edit
 * targets the last entry, so a segment's attribute callbacks must come before its replace call.
 * getData wraps the final list with the rest of the retrieved data.
 */
package com.zendanix.dae.anonymizer.channel.strategy.soap.rq;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Segment;
import com.zendanix.dae.anonymizer.mapper.xml.AnonymizingFunctions;
import com.zendanix.dae.anonymizer.mapper.xml.XmlFieldPath;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.xml.sax.Attributes;

final class SegmentHandler implements AnonymizingFunctions {

    /**
     * Element paths are compared with equalsIgnoreCase against this prefix plus a FlightSegment
     * suffix.
     */
    static final String SEGMENT_PATH_PREFIX = "Envelope.Body.OTA_AirBookRQ.OriginDestinationInformation";
    // a date, with or without a time and a zone offset: 2027-01-10, 2027-01-10T10:00, 2027-01-10T10:00+03:00
    private static final DateTimeFormatter DATE_WITH_OPTIONAL_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_TIME)
            .toFormatter().withResolverStyle(ResolverStyle.STRICT);
    private final PnrPersonalDataNew data;
    /**
     * Every edit and removal works on the last entry.
     */
    private final List<Segment> segments = new ArrayList<>();

    public SegmentHandler(PnrPersonalDataNew data) {
        this.data = data;
        segments.addAll(data.getSegments());
        if (segments.isEmpty()) {
            addAllSegment();
        }
    }

    public void addAllSegment() {
        segments.add(Segment.builder().segmentIdentifier("ALL").build());
    }

    @Override
    public Object replace(XmlFieldPath fp, String value) {
        // The isEmpty check keeps getActiveSegment from indexing an empty list, which can happen
        // once the placeholder or every segment has been removed.
        if (fp.getPath().equalsIgnoreCase(String.format("%s.FlightSegment", SEGMENT_PATH_PREFIX))
                && !segments.isEmpty()) {
            if (isIncompleteSegment(getActiveSegment())) {
                removeActiveSegment();
            }
            else {
                // The arrival date is defaulted before the duplicate check. So a segment without
                // one compares equal to an earlier segment whose arrival date equals this one's
                // departure date.
                handleMissingArrivalDateTime();
                if (activeSegmentHasDuplicates()) {
                    removeActiveSegment();
                }
            }
        }
        return value;
    }

    private boolean activeSegmentHasDuplicates() {
        var as = getActiveSegment();
        // Compares the last entry against all earlier ones, including segments from the retrieved
        // data.
        return segments.subList(0, segments.size() - 1).stream()
                .anyMatch(s -> objectsAreEqual(as, s));
    }

    /**
     * The segment identifier is left out, so segments with different ids but the same flight,
     * airports and dates count as duplicates.
     */
    private boolean objectsAreEqual(Segment as, Segment s) {
        return Objects.equals(as.getFlightNumber(), s.getFlightNumber()) &&
                Objects.equals(as.getDepartureAirport(), s.getDepartureAirport()) &&
                Objects.equals(as.getDepartureDate(), s.getDepartureDate()) && // year, month, day
                Objects.equals(as.getArrivalAirport(), s.getArrivalAirport()) &&
                Objects.equals(as.getArrivalDate(), s.getArrivalDate()) // year, month, day
        ;

    }

    public void removeActiveSegment() {
        segments.remove(segments.size() - 1);
    }

    public Segment getActiveSegment() {
        return segments.get(segments.size() - 1);
    }

    /**
     * The arrival date is not required because handleMissingArrivalDateTime fills it. A departure
     * date that failed to parse is null, so it also makes the segment incomplete.
     */
    public boolean isIncompleteSegment(Segment segment) {
        return (Objects.isNull(segment.getDepartureDate())
                || Objects.isNull(segment.getDepartureAirport())
                || Objects.isNull(segment.getArrivalAirport())
                || Objects.isNull(segment.getFlightNumber()));
    }

    public void handleMissingArrivalDateTime() {
        replaceLastSegment(segment -> {
            if (segment.getArrivalDate() == null) {
                return segment.toBuilder().arrivalDate(segment.getDepartureDate()).build();
            }
            else {
                return segment;
            }
        });
    }

    public Attributes replaceAttributes(XmlFieldPath fp, Attributes attr) {
        String path = fp.getPath();

        if (path.equalsIgnoreCase(String.format("%s.FlightSegment", SEGMENT_PATH_PREFIX))) {
            handleFlightSegmentElement(attr);
        }
        else if (path.equalsIgnoreCase(String.format("%s.FlightSegment.OriginLocation", SEGMENT_PATH_PREFIX))) {
            handleOriginLocationElement(attr);
        }
        else if (path.equalsIgnoreCase(String.format("%s.FlightSegment.DestinationLocation", SEGMENT_PATH_PREFIX))) {
            handleDestinationLocationElement(attr);
        }
        return attr;
    }

    public void handleDestinationLocationElement(Attributes attr) {
        getAttributeValue(attr, "LocationCode")
            .ifPresent(destination -> replaceLastSegment(
                segment -> segment.toBuilder().arrivalAirport(destination).build()));
    }

    public void handleOriginLocationElement(Attributes attr) {
        getAttributeValue(attr, "LocationCode")
            .ifPresent(origin -> replaceLastSegment(segment -> segment.toBuilder().departureAirport(origin).build()));
    }

    public void handleFlightSegmentElement(Attributes attr) {
        // A new segment is appended before the attribute handlers run, because each of them edits
        // the last entry.
        segments.add(Segment.builder().segmentIdentifier(getNextSegmentId()).build());

        handleArrivalDateTimeAttribute(attr);
        handleDepartureDateTimeAttribute(attr);
        handleFlightNumberAttribute(attr);
    }

    public void handleFlightNumberAttribute(Attributes attr) {
        getAttributeValue(attr, "FlightNumber")
            .ifPresent(flightNumber -> replaceLastSegment(
                segment -> segment.toBuilder().flightNumber(flightNumber).build()));
    }

    public void handleDepartureDateTimeAttribute(Attributes attr) {
        getAttributeValue(attr, "DepartureDateTime").ifPresent(dateTimeString -> {
            LocalDate departureDate = parseDateTime(dateTimeString);
            replaceLastSegment(segment -> segment.toBuilder().departureDate(departureDate).build());
        });
    }

    public void handleArrivalDateTimeAttribute(Attributes attr) {
        getAttributeValue(attr, "ArrivalDateTime").ifPresent(dataTimeString -> {
            LocalDate arrival = parseDateTime(dataTimeString);
            replaceLastSegment(segment -> segment.toBuilder().arrivalDate(arrival).build());
        });
    }

    private LocalDate parseDateTime(String dateTimeString) {
        try {
            // The time and offset are parsed but dropped: 2027-01-10T23:30+03:00 yields 2027-01-10
            // as written, with no shift to another zone. Strict resolving rejects impossible dates
            // such as 2027-02-30, and any failure returns null.
            return LocalDate.parse(dateTimeString, DATE_WITH_OPTIONAL_TIME);
        }
        catch (Exception e) {
            return null;
        }
    }

    private String getNextSegmentId() {
        List<Integer> existingIds = getExistingSegmentIds();

        // Example: identifiers "1", "3" and "ALL" give "4". With no numeric identifier the next
        // one is "1".
        return existingIds.isEmpty() ? "1" : Integer.toString(Collections.max(existingIds) + 1);
    }

    private List<Integer> getExistingSegmentIds() {
        return segments.stream()
                .map(Segment::getSegmentIdentifier)
                .map(sid -> {
                    try {
                        return Integer.parseInt(sid);
                    }
                    catch (NumberFormatException e) {
                        // Non-numeric identifiers such as the "ALL" placeholder become null and
                        // are filtered out.
                        return null;
                    }
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private void replaceLastSegment(Function<Segment, Segment> segmentFunction) {
        // Segments are replaced by modified copies from toBuilder rather than changed in place,
        // and the list must not be empty.
        segments.set(segments.size() - 1, segmentFunction.apply(segments.get(segments.size() - 1)));
    }

    private Optional<String> getAttributeValue(Attributes attr, String name) {
        int length = attr.getLength();

        for (int i = 0; i < length; ++i) {
            // Attribute names are matched case-insensitively and the first match wins. An
            // attribute whose value is null gives an empty Optional.
            if (attr.getLocalName(i).equalsIgnoreCase(name)) {
                return Optional.ofNullable(attr.getValue(i));
            }
        }
        return Optional.empty();
    }

    public PnrPersonalDataNew getData(String locator) {
        // The collected list, not the original data's segments, is passed along with the rest of
        // the retrieved data.
        return new PnrPersonalDataNew(
                locator,
                segments,
                data.getPassengers(),
                data.getPassengersAdditional(),
                data.getAnonymizedData());
    }
}
