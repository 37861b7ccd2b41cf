/*
 * Anonymizes form-encoded POST bodies sent to kioskBoot.html once the aggregating base class holds
 * the complete body. processRequest parses the body into parameters and looks up the PNR's
 * personal data. It then replaces each value, reusing stored anonymized data where one matches and
 * otherwise generating values through TextAnonymizer, and re-encodes the body. When a session
 * token is found, it also saves the PNR, frequent-flyer values and original/anonymized document
 * values in the session repository. Finally, it sets KioskResponseStrategy in the shared context.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.AbstractAggregatingRequestStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.ProxyTargetResolver;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.lookup.PnrPersonalDataFinder;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.utils.TokenUtils;
import com.zendanix.dae.anonymizer.channel.strategy.template.PnrData;
import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;
import com.zendanix.dae.anonymizer.model.Gender;
import com.zendanix.dae.anonymizer.pds.SessionStateRepository;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.handler.codec.http.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KioskPostRequestStrategy extends AbstractAggregatingRequestStrategy {

    /**
     * prepareDateForSession fills the "year", "month" and "day" placeholders; the left half gets
     * the original date and the right half the anonymized one.
     */
    private static final String DATE_PATTERN = "year-month-day;year-month-day";
    private static final Pattern SPLIT_BY_EQUAL = Pattern.compile("=");
    private static final Pattern SPLIT_BY_COMMON = Pattern.compile(",");
    /**
     * Parameter names and gender values are split on "." or "_", and the last segment is used,
     * e.g. "passenger.documentData.dateOfBirth.day" gives "day".
     */
    private static final Pattern SPLIT_PARAMETER_NAME = Pattern.compile("[\\._]");

    private final PnrPersonalDataFinder pnrPersonalDataFinder;
    private final SessionStateRepository sessionStateRepository;
    private final TextAnonymizer textAnonymizer;
    /**
     * Returns the first non-blank value whose name equals the field exactly; a blank first
     * occurrence falls through to a later one.
     */
    private final BiFunction<List<NameValuePair>, String, Optional<String>> findParameter = (parameters, field) ->
            parameters
                    .stream()
                    .filter(par -> field.equals(par.getName()))
                    .map(NameValuePair::getValue)
                    .filter(StringUtils::isNotBlank)
                    .findFirst();

    protected KioskPostRequestStrategy(final AnonymizerProxyConfig anonymizerProxyConfig, final BeanFactory beanFactory, final ChannelHelper channelHelper, final ProcessingStrategyHelper processingStrategyHelper, final ProxyTargetResolver proxyTargetResolver, PnrPersonalDataFinder pnrPersonalDataFinder, final SessionStateRepository sessionStateRepository, final TextAnonymizer textAnonymizer) {
        super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
        this.pnrPersonalDataFinder = pnrPersonalDataFinder;
        this.sessionStateRepository = sessionStateRepository;
        this.textAnonymizer = textAnonymizer;
    }

    /**
     * The name number restricts anonymized-data lookups to one passenger, but only when both a
     * lastName and a firstName field are present. sessionValueToAdd starts with the PNR and is
     * filled with document values as a side effect of the mapping below. The returned Optional is
     * always present.
     */
    private Optional<String> processContent(final String content, final ProcessingContext pctx) {
        final List<NameValuePair> parameters = URLEncodedUtils.parse(content, StandardCharsets.UTF_8);
        final PnrPersonalDataNew pnrPersonalData = pnrPersonalDataFinder.find(parameters, pctx);
        final Optional<String> nameNumber = findNameNumber(pnrPersonalData, parameters);
        final Map<String, String> sessionValueToAdd = new HashMap<>();
        sessionValueToAdd.put(KioskConstants.PNR, pnrPersonalData.getPnr());
        // Names and order are kept and only values change; the session map is complete only after
        // collect, which is why the session writes come after it.
        final List<NameValuePair> anonymizedParameters = parameters
                .stream()
                .map(par -> new BasicNameValuePair(par.getName(), anonymize(pnrPersonalData, par, nameNumber, sessionValueToAdd)))
                .collect(Collectors.toList());
        // Without a detected token the body is still anonymized, but nothing is saved to the
        // session.
        TokenUtils.detectToken(pctx).ifPresent(token -> {
            addToSession(token, pnrPersonalData, parameters);
            addToSession(token, sessionValueToAdd);
        });
        return Optional.of(URLEncodedUtils.format(anonymizedParameters, StandardCharsets.UTF_8));
    }

    private void addToSession(final String token, final Map<String, String> addToSession) {
        // Each entry is saved under its key with the current UTC time.
        addToSession.forEach((k, v) -> sessionStateRepository.save(token, k, v, OffsetDateTime.now(KioskConstants.ZONE_ID)));
    }

    //save ffPassengerID and FF
    private void addToSession(final String token, final PnrPersonalDataNew pnrPersonalData, final List<NameValuePair> parameters) {
        addPaxIdToSession(token, parameters, KioskConstants.FF_PASSENGER_ID, pnrPersonalData);
        addAttrToSession(token, parameters, KioskConstants.FF_NUMBER);
    }

    /**
     * The ffPassengerId value is a zero-based index into the PNR's last-name entries, and that
     * entry's passenger name number is what gets stored. For example, "1" picks the second
     * last-name entry. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    private void addPaxIdToSession(final String token, final List<NameValuePair> parameters, final String parameterName, PnrPersonalDataNew pnrPersonalData) {
        findParameter.apply(parameters, parameterName)
                .map(Integer::valueOf)
                .flatMap(index -> getPaxID(pnrPersonalData, index))
                .ifPresent(paxId -> sessionStateRepository.save(token, KioskConstants.FF_PASSENGER_ID, paxId, OffsetDateTime.now(KioskConstants.ZONE_ID)));
    }

    private void addAttrToSession(final String token, final List<NameValuePair> parameters, final String parameterName) {
        findParameter.apply(parameters, parameterName)
                .ifPresent(val -> sessionStateRepository.save(token, parameterName, val, OffsetDateTime.now(KioskConstants.ZONE_ID)));
    }

    /**
     * The list follows the order of the personal data; an out-of-range index yields empty instead
     * of throwing.
     */
    private Optional<String> getPaxID(final PnrPersonalDataNew pnrPersonalData, final Integer index) {
        final List<String> passengerNameNumbers = pnrPersonalData
                .getPersonalData()
                .stream()
                .filter(gpd -> PersonDataField.LASTNAME.getValue().equals(gpd.getFieldName()))
                .map(GeneralPersonalData::getPassengerNameNumber)
                .collect(Collectors.toList());
        if (index < 0 || index >= passengerNameNumbers.size()) {
            return Optional.empty();
        } else {
            return Optional.of(passengerNameNumbers.get(index));
        }
    }

    /**
     * Uses the first parameter whose name ends with "lastName" and the first ending with
     * "firstName". Only when both exist is the passenger looked up by the two values together;
     * otherwise the result is empty and lookups cover all passengers.
     */
    private Optional<String> findNameNumber(PnrPersonalDataNew data, List<NameValuePair> parameters) {
        return parameters
                .stream()
                .filter(pair -> pair.getName().endsWith("lastName")).findFirst()
                .flatMap(lastNamePair -> parameters
                        .stream()
                        .filter(pair -> pair.getName().endsWith("firstName"))
                        .findFirst()
                        .map(firstNamePair -> new PnrData(data).getPaxIdByCriteria(List.of(
                                Pair.of(PersonDataField.LASTNAME.getValue(), lastNamePair.getValue()),
                                Pair.of(PersonDataField.FIRSTNAME.getValue(), firstNamePair.getValue())
                        ))));
    }

    /**
     * "passengerPassport" holds comma-separated key=value pairs; each value is anonymized as if it
     * were its own parameter, and the list is rebuilt with commas.
     */
    private String anonymize(final PnrPersonalDataNew pnrPersonalData, final NameValuePair property, final Optional<String> nameNumber, final Map<String, String> sessionValueMap) {
        if ("passengerPassport".equals(property.getName()) && !StringUtils.isEmpty(property.getValue())) {
            return SPLIT_BY_COMMON
                    .splitAsStream(property.getValue())
                    .map(SPLIT_BY_EQUAL::split)
                    .map(v -> new BasicNameValuePair(v[0], v.length > 1 ? v[1] : ""))
                    .map(p -> String.join("=", p.getName(), anonymizeParameter(pnrPersonalData, p, nameNumber, sessionValueMap)))
                    .collect(Collectors.joining(KioskConstants.COMMON_DELIMITER));
        } else {
            return anonymizeParameter(pnrPersonalData, property, nameNumber, sessionValueMap);
        }
    }

    /**
     * Stored anonymized data for the mapped field wins. Otherwise only document fields get a fresh
     * value, and each original/new pair is recorded in sessionValueMap under the field name; other
     * fields pass through unchanged.
     */
    private String anonymizeParameter(final PnrPersonalDataNew pnrPersonalData, final NameValuePair property, final Optional<String> nameNumber, final Map<String, String> sessionValueMap) {
        final var field = getPropertyName(property);
        return findAnonymizedData(pnrPersonalData, nameNumber, field)
                .map(ad -> getAnonymizedData(ad, property))
                .orElseGet(() -> {
                    String anonymizedValue = property.getValue();
                    if (DocumentDataField.contain(field)) {
                        anonymizedValue = anonymizeDocumentData(pnrPersonalData, property, nameNumber, field);
                        sessionValueMap.put(
                                field,
                                prepareDateForSession(sessionValueMap.get(field), anonymizedValue, property, DATE_PATTERN)
                        );
                    }
                    // The fresh date is a full ISO date, so only the part named by the parameter
                    // is returned, e.g. "1985-07-04" for "…dateOfBirth.month" gives "07".
                    if (DocumentDataField.DATE_OF_BIRTH.getValue().equals(field) || DocumentDataField.EXPIRATION_DATE.getValue().equals(field)) {
                        return getDateElement(anonymizedValue, detectDatePartName(property));
                    } else {
                        return anonymizedValue;
                    }
                });
    }

    /**
     * The sequence number is fetched before branching, even for gender and names, which do not use
     * it. Gender keeps every segment but the last, swaps in the anonymized gender in the original
     * form (one character gives the abbreviation), and rejoins with "_", so "." separators come
     * back as "_". Names reuse stored anonymized person data and fall back to the submitted value.
     */
    private String anonymizeDocumentData(final PnrPersonalDataNew pnrPersonalData, final NameValuePair property, final Optional<String> nameNumber, final String field) {
        var sequenceNumber = pnrPersonalData.getNextSequentialOther();
        if (DocumentDataField.DATE_OF_BIRTH.getValue().equals(field)) {
            return textAnonymizer.anonymizeDate(property.getValue(), sequenceNumber);
        } else if (DocumentDataField.EXPIRATION_DATE.getValue().equals(field)) {
            return textAnonymizer.anonymizeFutureDate(sequenceNumber);
        } else if (DocumentDataField.GENDER.getValue().equals(field)) {
            final String[] elements = SPLIT_PARAMETER_NAME.split(property.getValue());
            final String orgGender = elements[elements.length - 1];
            Gender.detect(textAnonymizer.anonymizeGender(orgGender))
                    .map(g -> orgGender.length() == 1 ? g.getAbbreviation() : g.getName())
                    .ifPresent(g -> elements[elements.length - 1] = g);
            return String.join("_", elements);
        } else if (DocumentDataField.LASTNAME.getValue().equals(field)) {
            return findAnonymizedData(pnrPersonalData, nameNumber, PersonDataField.LASTNAME.getValue()).map(AnonymizedData::getDataAnonymized)
                    .orElse(property.getValue());
        } else if (DocumentDataField.FIRSTNAME.getValue().equals(field)) {
            return findAnonymizedData(pnrPersonalData, nameNumber, PersonDataField.FIRSTNAME.getValue()).map(AnonymizedData::getDataAnonymized)
                    .orElse(property.getValue());
        } else {
            return textAnonymizer.anonymize(property.getValue(), sequenceNumber);
        }
    }

    /**
     * Field names match case-insensitively. With no known passenger, every passenger's entry
     * qualifies, and the lowest passenger name number in string order is chosen.
     */
    private Optional<AnonymizedData> findAnonymizedData(final PnrPersonalDataNew pnrPersonalData, final Optional<String> nameNumber, final String field) {
        return pnrPersonalData
                .getAnonymizedData()
                .stream()
                .filter(ad -> ad.getFieldName().equalsIgnoreCase(field))
                .filter(ad -> nameNumber.map(nn -> ad.getPassengerNameNumber().equals(nn)).orElse(true))
                .min(Comparator.comparing(AnonymizedData::getPassengerNameNumber));
    }

    /**
     * Parameters without a date-part name store "original;anonymized". For date parts, the
     * template (or the value already stored for this field) has its first remaining placeholder
     * for that part replaced by the original, then the next one by the anonymized part. For
     * example, "day" with original "04" and anonymized "2001-03-09" turns
     * "year-month-day;year-month-day" into "year-month-04;year-month-09".
     */
    private String prepareDateForSession(final String data, final String newValue, final NameValuePair property, final String datePattern) {
        if (!property.getName().toLowerCase().contains(KioskConstants.DAY)
                && !property.getName().toLowerCase().contains(KioskConstants.MONTH)
                && !property.getName().toLowerCase().contains(KioskConstants.YEAR)) {
            return property.getValue() + KioskConstants.SEPARATOR + newValue;
        }
        final String datePartName = detectDatePartName(property);
        final var result = StringUtils.isNotEmpty(data) ? data : datePattern;
        return result
                .replaceFirst(datePartName, property.getValue())
                .replaceFirst(datePartName, getDateElement(newValue, datePartName));
    }

    private String detectDatePartName(final NameValuePair property) {
        final String[] propertyElements = SPLIT_PARAMETER_NAME.split(property.getName());
        return propertyElements[propertyElements.length - 1];
    }

    /**
     * For dates, only a submitted part equal to the same part of the stored original is replaced.
     * Gender always takes the stored anonymized gender in the submitted form. Other fields are
     * replaced only when the value equals the stored original exactly; everything else is returned
     * as submitted.
     */
    private String getAnonymizedData(final AnonymizedData anonymizedData, final NameValuePair property) {
        if (anonymizedData.getFieldName().equals(DocumentDataField.DATE_OF_BIRTH.getValue()) || anonymizedData.getFieldName().equals(DocumentDataField.EXPIRATION_DATE.getValue())) {
            final String[] fieldNameElements = SPLIT_PARAMETER_NAME.split(property.getName());
            if (property.getValue().equals(getDateElement(anonymizedData.getData(), fieldNameElements[fieldNameElements.length - 1]))) {
                return getDateElement(anonymizedData.getDataAnonymized(), fieldNameElements[fieldNameElements.length - 1]);
            }
        } else if (anonymizedData.getFieldName().equals(DocumentDataField.GENDER.getValue())) {
            return Gender.detect(anonymizedData.getDataAnonymized())
                    .map(g -> property.getValue().length() == 1 ? g.getAbbreviation() : g.getName())
                    .orElse(property.getValue());
        } else if (property.getValue().equals(anonymizedData.getData())) {
            return anonymizedData.getDataAnonymized();
        }
        return property.getValue();
    }

    /**
     * LocalDate.parse expects ISO yyyy-MM-dd and throws otherwise. Day and month are zero-padded
     * to two digits, the year is not, and any other element name returns the input unchanged.
     */
    private String getDateElement(final String date, final String dateElement) {
        if (dateElement.equalsIgnoreCase(KioskConstants.DAY)) {
            return String.format("%02d", LocalDate.parse(date).getDayOfMonth());
        } else if (dateElement.equalsIgnoreCase(KioskConstants.MONTH)) {
            return String.format("%02d", LocalDate.parse(date).getMonthValue());
        } else if (dateElement.equalsIgnoreCase(KioskConstants.YEAR)) {
            return String.valueOf(LocalDate.parse(date).getYear());
        }

        return date;
    }

    /**
     * Checks run in order and the first substring match wins. Gender also matches
     * case-insensitively, e.g. "passenger.gender". Names matching nothing are returned as-is, so
     * stored field names can still be matched directly.
     */
    private String getPropertyName(final NameValuePair property) {
        if (property.getName().contains("passenger.documentData.firstName") || property.getName().contains("FIRST_NAME")) {
            return DocumentDataField.FIRSTNAME.getValue();
        } else if (property.getName().contains("passenger.documentData.lastName") || property.getName().contains("LAST_NAME")) {
            return DocumentDataField.LASTNAME.getValue();
        } else if (property.getName().contains("passenger.documentData.nationality") || property.getName().contains("NATIONALITY")) {
            return DocumentDataField.NATIONALITY.getValue();
        } else if (property.getName().contains("passenger.documentData.documentNumber") || property.getName().contains("DOCUMENT_NUMBER")) {
            return DocumentDataField.NUMBER.getValue();
        } else if (property.getName().contains("passenger.documentData.issuingCountry") || property.getName().contains("ISSUING_COUNTRY")) {
            return DocumentDataField.COUNTRY_OF_ISSUE.getValue();
        } else if (property.getName().toLowerCase().contains("gender") || property.getName().contains("GENDER")) {
            return DocumentDataField.GENDER.getValue();
        } else if (property.getName().contains("passenger.documentData.dateOfBirth") || property.getName().contains("DOB")) {
            return DocumentDataField.DATE_OF_BIRTH.getValue();
        } else if (property.getName().contains("passenger.documentData.expirationDate") || property.getName().contains("EXPIRATION")) {
            return DocumentDataField.EXPIRATION_DATE.getValue();
        }
        return property.getName();
    }

    /**
     * Called with the fully aggregated body. The anonymized text replaces the aggregated content
     * before the context copy naming KioskResponseStrategy is set.
     */
    @Override
    protected void processRequest(final Object request, final SharedContextReference sharedContextReference) {

        final String content = sharedContextReference.get().getRequestAggregator().getCompleteContent();
        final Optional<String> anonymizedContent = processContent(content, sharedContextReference.get());
        anonymizedContent.ifPresent(s -> sharedContextReference.get().getRequestAggregator().replaceContent(s));
        sharedContextReference.set(
                sharedContextReference.get().toBuilder().responseStrategyClass(KioskResponseStrategy.class).build()
        );
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public boolean isApplicable(final String url, final HttpHeaders headers) {
        // The content type is lowercased and matched by containment, so
        // "application/x-www-form-urlencoded; charset=UTF-8" qualifies; null headers or a missing
        // content type yield false.
        final Optional<String> formContentType = Optional.ofNullable(headers)
                .map(header -> header.get("content-type"))
                .map(String::toLowerCase)
                .filter(ct -> ct.contains("application/x-www-form-urlencoded"))
                ;
        return formContentType.isPresent()
                && url.matches("^/SSW2010/(([A-Z]{3}\\d/)?)kioskBoot.html.*");
    }

}
