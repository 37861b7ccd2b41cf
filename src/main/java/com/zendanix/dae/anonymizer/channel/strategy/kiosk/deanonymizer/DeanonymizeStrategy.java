/*
 * Maps anonymized values found in kiosk content back to their originals by searching the
 * anonymized entries of the PNR record, with one constant for each kind of value. The base method
 * looks up a single field by its lowercased name. The name constants parse a two-part name, find
 * the last name entry, then find the first name entry with the same segment and passenger, and
 * rebuild the name around the original separator. The infant, bar code and boarding pass constants
 * cut a name (for infants, also a date of birth) out of a larger string and delegate to FULL_NAME
 * or LAST_NAME_FIRST_NAME. On any failed lookup a warning is logged and the input comes back
 * unchanged.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

@Getter
@RequiredArgsConstructor
@Slf4j
public enum DeanonymizeStrategy {
    /**
     * FIRST_NAME and LAST_NAME use the base lookup on the field names "firstname" and "lastname".
     */
    FIRST_NAME("firstName"),
    LAST_NAME("lastName"),
    FULL_NAME("fullName") {
        // The separator group keeps the original whitespace, so "AB  CD" is rebuilt with two
        // spaces between the names.
        private final Pattern PATTERN = Pattern.compile("(?<firstName>\\w*)(?<separator>\\s+)(?<lastName>\\w*)");

        @Override
        public String getDeAnonymizeData(final PnrPersonalDataNew pnrPersonalData, final String value, final ProcessingContext pctx) {
            if (Strings.isBlank(value)) {
                return value;
            } else {
                return Optional.of(PATTERN.matcher(value))
                    .filter(Matcher::find)
                    .map(m -> deAnonymizeAndFormat(pnrPersonalData, m, value, pctx))
                    .orElse(value);
            }
        }

        // The result is only the rebuilt name, so any text in value outside the match is not
        // carried over; if either name entry is missing, the whole original value is returned.
        public String deAnonymizeAndFormat(final PnrPersonalDataNew pnrPersonalData, final Matcher m, final String value, final ProcessingContext pctx) {
            return findByAnonymizedValue(pnrPersonalData, LAST_NAME.getName().toLowerCase(), m.group("lastName"))
                .map(lastNameAd ->
                    findFirstNameData(pnrPersonalData, lastNameAd)
                        .map(firstNameAd -> firstNameAd.getData() + m.group("separator") + lastNameAd.getData())
                        .orElseGet(logNoDataFoundWarning(getName(), value, pctx)))
                .orElseGet(logNoDataFoundWarning(getName(), value, pctx));
        }
    },
    LAST_NAME_FIRST_NAME("lastNameFirstName") {
        // Same as FULL_NAME for "LAST/FIRST" values; the output keeps "/" and the last-name-first
        // order.
        private final Pattern PATTERN = Pattern.compile("(?<lastName>\\w*)(?<separator>/)(?<firstName>\\w*)");

        @Override
        public String getDeAnonymizeData(final PnrPersonalDataNew pnrPersonalData, final String value, final ProcessingContext pctx) {
            return Optional.of(PATTERN.matcher(value))
                .filter(Matcher::find)
                .map(m -> deAnonymizeAndFormat(pnrPersonalData, m, value, pctx))
                .orElse(value);
        }

        public String deAnonymizeAndFormat(final PnrPersonalDataNew pnrPersonalData, final Matcher m, final String value, final ProcessingContext pctx) {
            return findByAnonymizedValue(pnrPersonalData, LAST_NAME.getName().toLowerCase(), m.group("lastName"))
                .map(lastNameAd ->
                    findFirstNameData(pnrPersonalData, lastNameAd)
                        .map(firstNameAd -> lastNameAd.getData() + m.group("separator") + firstNameAd.getData())
                        .orElseGet(logNoDataFoundWarning(getName(), value, pctx)))
                .orElseGet(logNoDataFoundWarning(getName(), value, pctx));
        }
    },
    INFANT_WITH_DATE_OF_BIRTH("fullName") {
        // Only the first infant name span in value is handled, because find() is called once.
        private final Pattern FULLNAME_PATTERN = Pattern.compile("<span id=\"infant-\\d-name\"\\s*class=\"infant-name truncate\">\\s*(?<fullName>(?<firstName>\\w*)(?<separator> )(?<lastName>\\w*))", Pattern.MULTILINE);
        private final Pattern DATE_PATTERN = Pattern.compile("data-wl-date=\"(?<dateOfBirth>\\d{4}-\\d{2}-\\d{2}),", Pattern.MULTILINE);
        // Gives the display form of a date: two-digit day, three-letter English month, four-digit
        // year.
        private final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

        @Override
        public String getDeAnonymizeData(final PnrPersonalDataNew pnrPersonalData, final String value, final ProcessingContext pctx) {
            // The date is handled on the text in which the name has already been replaced.
            String deanonymizedValue = deanonymizeName(pnrPersonalData, value, pctx);
            deanonymizedValue = deanonymizeDateOfBirth(pnrPersonalData, deanonymizedValue, pctx);
            return deanonymizedValue;
        }

        private String deanonymizeName(final PnrPersonalDataNew pnrPersonalData, String value, final ProcessingContext pctx) {
            final Matcher matcher = FULLNAME_PATTERN.matcher(value);
            if (matcher.find()) {
                String anonymizedFullName = matcher.group("fullName");
                String deanonymizedFullName = FULL_NAME.getDeAnonymizeData(pnrPersonalData, anonymizedFullName, pctx);
                // String.replace changes every occurrence of the anonymized name in value, not
                // only the matched one.
                value = value.replace(anonymizedFullName, deanonymizedFullName);
            }
            return value;
        }

        private String deanonymizeDateOfBirth(final PnrPersonalDataNew pnrPersonalData, final String value, final ProcessingContext pctx) {
            Matcher matcher = DATE_PATTERN.matcher(value);
            if (matcher.find()) {
                String anonymizedDateOfBirth = matcher.group("dateOfBirth");
                // Searches each document's DATE_OF_BIRTH holder for one whose anonymized value
                // equals the captured date; documents without that field give null and are
                // skipped.
                return pnrPersonalData.getDocuments().stream()
                    .map(doc -> doc.getDocumentsData().get(DocumentDataField.DATE_OF_BIRTH.getValue()))
                    .filter(dob -> dob != null && anonymizedDateOfBirth.equals(dob.getDataAnonymized()))
                    .map(DataHolder::getData)
                    .findFirst()
                    .map(deanonymizedDateOfBirth -> deanonymizeDateOfBirth(value, anonymizedDateOfBirth, deanonymizedDateOfBirth))
                    .orElseGet(() -> {
                        log.warn("|chid:{}|rid:{}|message:No PDS data for {}, value: {}. Passing data `AS IS`",
                            pctx.getChannelUuid(), pctx.getRequestId(), DocumentDataField.DATE_OF_BIRTH.getValue(), anonymizedDateOfBirth);
                        return value;
                    });
            }
            return value;
        }

        // Replaces both the ISO date and its "dd MMM yyyy" display form
        private String deanonymizeDateOfBirth(final String input, final String anonymizedDateOfBirth, final String deanonymizedDateOfBirth) {
            // Both dates must be ISO yyyy-MM-dd, otherwise LocalDate.parse throws.
            return input.replace(anonymizedDateOfBirth, deanonymizedDateOfBirth)
                .replace(LocalDate.parse(anonymizedDateOfBirth).format(DATE_FORMAT), LocalDate.parse(deanonymizedDateOfBirth).format(DATE_FORMAT));
        }
    },
    BAR_CODE("lastNameFirstName") {
        // The name occupies a fixed-width field of NAME_SIZE characters starting at NAME_INDEX
        private static final int NAME_INDEX = 2;
        private static final int NAME_SIZE = 20;

        @Override
        public String getDeAnonymizeData(PnrPersonalDataNew pnrPersonalData, String value, ProcessingContext pctx) {
            // Values shorter than 22 characters (2 + 20) cannot hold the name field and are
            // returned unchanged.
            if (Strings.isBlank(value) || value.length() < (NAME_INDEX + NAME_SIZE)) {
                return value;
            }
            String anonymizedFullname = value.substring(NAME_INDEX, NAME_INDEX + NAME_SIZE);
            // The slice is trimmed for the lookup, but the full 20-character slice is what gets
            // replaced, so the field keeps its position.
            String deanonymizedFullname = LAST_NAME_FIRST_NAME.getDeAnonymizeData(pnrPersonalData, anonymizedFullname.trim(), pctx);
            // Keeps the field at 20 characters: longer names are cut, and shorter ones are
            // right-padded, so a 12-character name gains 8 spaces.
            if (deanonymizedFullname.length() > NAME_SIZE) {
                return value.replaceAll(anonymizedFullname, deanonymizedFullname.substring(0, NAME_SIZE));
            }
            return value.replaceAll(anonymizedFullname, StringUtils.rightPad(deanonymizedFullname, NAME_SIZE));
        }
    },
    BOARDING_PASS("lastNameFirstName") {
        // The surrounding ".*" make the match span the whole entry; the name is a LAST/FIRST pair
        // between two-digit runs after "BOARDING TIME^".
        private final Pattern PATTERN = Pattern.compile(".*BOARDING TIME\\^\\d{2}(?<fullName>\\w+/\\w+)\\^\\d{2}.*");

        @Override
        public String getDeAnonymizeData(PnrPersonalDataNew pnrPersonalData, String value, ProcessingContext pctx) {
            // Each entry is handled on its own and rejoined with "\",\"" with no spaces, so
            // whitespace that was around separators is not kept.
            if (Strings.isBlank(value)) {
                return value;
            }
            // Boarding passes come as a list of quoted, comma-separated entries
            return Arrays.stream(value.split("\"\\s*,\\s*\""))
                .map(bp -> deanonymize(pnrPersonalData, bp, pctx))
                .collect(Collectors.joining("\",\""));
        }

        private String deanonymize(final PnrPersonalDataNew pnrPersonalData, final String bp, final ProcessingContext pctx) {
            Matcher matcher = PATTERN.matcher(bp);
            if (matcher.find()) {
                String anonymizedFullname = matcher.group("fullName");
                String deanonymizedFullname = LAST_NAME_FIRST_NAME.getDeAnonymizeData(pnrPersonalData, anonymizedFullname, pctx);
                // Replaces every occurrence of the name within this entry only.
                return bp.replaceAll(anonymizedFullname, deanonymizedFullname);
            }
            return bp;
        }
    };

    /**
     * Drives the field lookup of the base method and labels warnings; several constants share
     * "fullName" or "lastNameFirstName".
     */
    private final String name;

    /**
     * Blank input is returned as is; otherwise the first entry whose field name and anonymized
     * value both match, ignoring case, gives the original data.
     */
    public String getDeAnonymizeData(final PnrPersonalDataNew pnrPersonalData, final String anonymizeData, final ProcessingContext pctx) {
        if (Strings.isBlank(anonymizeData)) {
            return anonymizeData;
        }
        final String fieldName = getName().toLowerCase();
        return findByAnonymizedValue(pnrPersonalData, fieldName, anonymizeData)
            .map(AnonymizedData::getData)
            .orElseGet(logNoDataFoundWarning(getName(), anonymizeData, pctx));
    }

    /**
     * Matching on segment and passenger name number ensures the first name belongs to the same
     * passenger as the last name found.
     */
    private static Optional<AnonymizedData> findFirstNameData(final PnrPersonalDataNew pnrPersonalData, final AnonymizedData lastNameData) {
        return pnrPersonalData.getAnonymizedData().stream()
            .filter(ad -> ad.getSegmentIdentifier().equals(lastNameData.getSegmentIdentifier()))
            .filter(ad -> ad.getPassengerNameNumber().equals(lastNameData.getPassengerNameNumber()))
            .filter(ad -> ad.getFieldName().equalsIgnoreCase(FIRST_NAME.getName().toLowerCase()))
            .findFirst();
    }

    /**
     * Both comparisons ignore case, so "xkqz" finds an entry stored as "XKQZ".
     */
    private static Optional<AnonymizedData> findByAnonymizedValue(final PnrPersonalDataNew pnrPersonalData, final String fieldName, final String searchPar) {
        return pnrPersonalData.getAnonymizedData().stream()
            .filter(ad -> ad.getFieldName().equalsIgnoreCase(fieldName))
            .filter(ad -> ad.getDataAnonymized().equalsIgnoreCase(searchPar))
            .findFirst();
    }

    /**
     * A supplier, so the warning is logged only when a lookup comes back empty; it then yields the
     * given value unchanged.
     */
    private static Supplier<? extends String> logNoDataFoundWarning(final String key, final String value, final ProcessingContext pctx) {
        return () -> {
            log.warn("|chid:{}|rid:{}|message:No PDS data for {}, value: {}. Passing data `AS IS`",
                pctx.getChannelUuid(), pctx.getRequestId(), key, value);
            return value;
        };
    }
}
