/*
 * Indexes a PNR's anonymized data records so that templates can translate between original and
 * anonymized values for each passenger. The constructor builds two lookups: one groups records by
 * passenger name number and then by lower-cased field name, and the other maps full passenger ids
 * to name numbers. Getters accept either kind of id and resolve it through both lookups. Search
 * methods scan every passenger's records to find a value, its counterpart or the owning name
 * number. The sequential-number helpers work over the raw record list to pick the lowest free
 * number. All state is built once in the constructor and is only read afterwards.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Equality and hash code use only the two lookup maps, because the source PNR object is excluded.
 */
@EqualsAndHashCode
@Slf4j
public class PnrData {
    /**
     * Maps name number to lower-cased field name to record; a later record with the same name
     * number and field name replaces the earlier one.
     */
    private final Map<String, Map<String, AnonymizedData>> dataByNameNumber = new HashMap<>();
    /**
     * Maps full passenger id to name number, only for passengers whose full id is non-null and
     * non-empty.
     */
    private final Map<String, String> nameNumberByPaxId;

    @Getter
    @EqualsAndHashCode.Exclude
    private final PnrPersonalDataNew originalPnrPersonalData;

    /**
     * The two lookups are independent, and both read lists from data without null checks, so data,
     * its record list and its passenger list must be non-null.
     */
    public PnrData(PnrPersonalDataNew data) {
        originalPnrPersonalData = data;
        nameNumberByPaxId = buildNameNumberByPaxId(data);
        buildDataByNameNumberMap(data);
    }

    private void buildDataByNameNumberMap(PnrPersonalDataNew data) {
        data.getAnonymizedData().forEach(ad -> {  // List<AnonymizedData> -> Map<PaxNameNumber, Map<FieldName, Data>>
            String nameNumber = getPassengerNameNumber(ad);

            // A fresh map comes back empty only when the name number is new, so the put below
            // registers it once and later records reuse the stored map.
            Map<String, AnonymizedData> dataByFieldName = dataByNameNumber.getOrDefault(nameNumber, new HashMap<>());
            if (dataByFieldName.isEmpty()) {
                dataByNameNumber.put(nameNumber, dataByFieldName);
            }
            // Field names are lower-cased here, which is why getByPaxId, findBy, getPaxIdBy and
            // the criteria search lower-case their keys too.
            dataByFieldName.put(ad.getFieldName().toLowerCase(), ad);
        });
    }

    private String getPassengerNameNumber(AnonymizedData ad) {
        // A record that has an owner name number is grouped under that owner; otherwise it is
        // grouped under its own passenger name number.
        return ad.getOwnerPassengerNameNumber() != null ? ad.getOwnerPassengerNameNumber() : ad.getPassengerNameNumber();
    }

    private Map<String, String> buildNameNumberByPaxId(PnrPersonalDataNew data) {
        // Collectors.toMap throws IllegalStateException if two passengers share a full id, and
        // NullPointerException if a kept passenger has a null name number.
        return data.getPassengers().stream()
                .filter(pax -> Objects.nonNull(pax.getPassengerFullId()) && !pax.getPassengerFullId().isEmpty())
                .collect(Collectors.toMap(Passenger::getPassengerFullId,Passenger::getPassengerNameNumber));
    }

    String getPnrLocator() {
        return originalPnrPersonalData.getPnr();
    }

    String getAnonymizedValueByPaxId(String paxId, String key) {
        return getByPaxId(paxId, key, AnonymizedData::getDataAnonymized);
    }

    String getValueByPaxId(String paxId, String key) {
        return getByPaxId(paxId, key, AnonymizedData::getData);
    }

    /**
     * Returns null when either the passenger or the field is unknown; the case of the key does not
     * matter.
     */
    private String getByPaxId(String paxId, String key, Function<AnonymizedData, String> getter) {
        String label = key.toLowerCase();
        Map<String, AnonymizedData> holders = getDataByFieldNameMap(paxId);
        if (holders.containsKey(label)) {
            AnonymizedData holder = holders.get(label);
            return getter.apply(holder);
        }
        return null;
    }

    private Map<String, AnonymizedData> getDataByFieldNameMap(String paxId) {
        // The id is first tried as a name number, then as a full passenger id, and an unknown id
        // stays as it is and ends up with the empty map. For example, "2.1" is used directly if it
        // has records, while a full id is swapped for its mapped name number.
        String effectivePaxId = dataByNameNumber.containsKey(paxId)
                ? paxId
                : nameNumberByPaxId.getOrDefault(paxId, paxId);
        return dataByNameNumber.getOrDefault(effectivePaxId, Collections.emptyMap());
    }

    @SuppressWarnings("java:S1452")
    private Map<String, Map<String, AnonymizedData>> getMap() {
        return dataByNameNumber;
    }

    String findValueByAnonymizedValue(String anonymizedValue, String key) {
        return findBy(anonymizedValue, key, AnonymizedData::getData, AnonymizedData::getDataAnonymized);
    }

    String findAnonymizedValueByValue(String value, String key) {
        return findBy(value, key, AnonymizedData::getDataAnonymized, AnonymizedData::getData);
    }

    /**
     * Scans passengers in HashMap order and returns the getter side of the first record whose
     * matcher side equals value. With no match the input value itself is returned, so a miss looks
     * like an identity mapping. The value must be non-null.
     */
    private String findBy(String value, String key,
                          Function<AnonymizedData, String> getter,
                          Function<AnonymizedData, String> matcher) {
        String label = key.toLowerCase();
        for (Map<String, AnonymizedData> data : getMap().values()) {
            if (data.containsKey(label)) {
                AnonymizedData holder = data.get(label);
                if (value.equals(matcher.apply(holder))) {
                    return getter.apply(holder);
                }
            }
        }
        return value;
    }

    String getPaxIdByAnonymizedValue(String anonymizedValue, String key) {
        return getPaxIdBy(anonymizedValue, key, AnonymizedData::getDataAnonymized);
    }

    String getPaxIdByAnonymizedFirstAndLastNamePrefix(String anonymizedLastNamePrefix, String lastNameKey, String anonymizedFirstNamePrefix, String firstNameKey) {
        return getPaxIdByLastAndFirstNamePrefix(anonymizedLastNamePrefix, lastNameKey, anonymizedFirstNamePrefix, firstNameKey, AnonymizedData::getDataAnonymized);
    }

    /**
     * Returns the first collected name number, or null if none was collected; when several
     * passengers match, which one comes first depends on HashMap order and is only logged.
     */
    private String getPaxIdByLastAndFirstNamePrefix(String anonymizedLastNamePrefix, String lastNameKey, String anonymizedFirstNamePrefix, String firstNameKey, Function<AnonymizedData, String> getter) {
        List<String> paxIds = new ArrayList<>();
        populatePaxIdsInListForWhichLastAndFirstNamePrefixMatch(anonymizedLastNamePrefix, lastNameKey, anonymizedFirstNamePrefix, firstNameKey, getter, paxIds);
        if (!paxIds.isEmpty()) {
            if (paxIds.size() > 1) {
                log.info("Multiple paxIds match with the last and first name prefix. Returning the first matched paxId - {}", paxIds.get(0));
            }
            return paxIds.get(0);
        }
        return null;
    }

    private void populatePaxIdsInListForWhichLastAndFirstNamePrefixMatch(String anonymizedLastNamePrefix, String lastNameKey, String anonymizedFirstNamePrefix, String firstNameKey, Function<AnonymizedData, String> getter, List<String> paxIds) {
        for (Map.Entry<String, Map<String, AnonymizedData>> data : getMap().entrySet()) {
            // Keys are used as given, not lower-cased, so they must already match the stored
            // lower-case field names. Both fields must be present and both prefixes must match.
            if (data.getValue().containsKey(lastNameKey)
                    && data.getValue().containsKey(firstNameKey)
                    && getter.apply(data.getValue().get(lastNameKey)).startsWith(anonymizedLastNamePrefix)
                    && getter.apply(data.getValue().get(firstNameKey)).startsWith(anonymizedFirstNamePrefix)) {
                paxIds.add(data.getKey());
            }
        }
    }

    String getPaxIdByValue(String value, String key) {
        return getPaxIdBy(value, key, AnonymizedData::getData);
    }

    /**
     * Returns the name number of the first passenger whose field exactly equals value, in HashMap
     * order, or null when none does.
     */
    private String getPaxIdBy(String value, String key, Function<AnonymizedData, String> getter) {
        String label = key.toLowerCase();
        for (Map.Entry<String, Map<String, AnonymizedData>> data : dataByNameNumber.entrySet()) {
            if (data.getValue().containsKey(label)) {
                AnonymizedData holder = data.getValue().get(label);
                if (value.equals(getter.apply(holder))) {
                    return data.getKey();
                }
            }
        }
        return null;
    }

    /**
     * True for a name number that has records or for a known full passenger id, even if that id's
     * name number has no records.
     */
    public boolean containsPaxId(String paxId) {
        return dataByNameNumber.containsKey(paxId)
                || nameNumberByPaxId.containsKey(paxId);
    }

    public String getPaxIdByCriteria(List<Pair<String, String>> keyValues) {
        return getPaxIdByCriteria(keyValues, AnonymizedData::getData);
    }

    String getPaxIdByCriteria(List<Pair<String, String>> searchCriteria,
                              Function<AnonymizedData, String> getter) {
        return findMatchingPaxId(searchCriteria, getter, dataByNameNumber)
                .orElse(null);
    }

    /**
     * A passenger matches only if every criterion's field exists and passes valueMatches. An empty
     * criteria list matches the first passenger in iteration order.
     */
    private Optional<String> findMatchingPaxId(List<Pair<String, String>> searchCriteria,
                                               Function<AnonymizedData, String> getter,
                                               Map<String, Map<String, AnonymizedData>> dataMapsByPaxId) {
        return dataMapsByPaxId.entrySet().stream()
                .filter(e -> searchCriteria.stream()
                        .allMatch(pair -> {
                            String propertyName = pair.getKey().toLowerCase();
                            if (!e.getValue().containsKey(propertyName)) {
                                return false;
                            }
                            AnonymizedData holder = e.getValue().get(propertyName);
                            String getterValue = getter.apply(holder);
                            return valueMatches(getterValue, pair.getValue());
                        })
                )
                .findFirst()
                .map(Map.Entry::getKey);
    }

    /**
     * Accepts an exact or prefix match, so stored "SMITHSON" matches search "SMITH"; a null stored
     * value never matches.
     */
    private boolean valueMatches(String getterValue, String searchValue) {
        return searchValue.equals(getterValue)
                || Optional.ofNullable(getterValue).map(g -> g.startsWith(searchValue)).orElse(false);
    }

    int getNextAvailableSsrSequentialNumber() {
        return getNextAvailableSequentialNumber(getUniqueSsrSequentialNumbers());
    }

    int getNextAvailableRemarkSequentialNumber() {
        return getNextAvailableSequentialNumber(getUniqueRemarkSequentialNumbers());
    }

    /**
     * Builds the range 1..n+1 for n existing numbers and removes the existing ones, so at least
     * one number remains and the smallest is the lowest gap. With {1, 2, 4} the range {1, 2, 3, 4}
     * leaves {3}, giving 3. With {1, 2, 3} it leaves {4}, and with no numbers it gives 1.
     */
    private int getNextAvailableSequentialNumber(Set<Integer> existingSsrNumbers) {
        final Set<Integer> fullRangeForSsrNumbers = IntStream.rangeClosed(1, existingSsrNumbers.size() + 1)
                .boxed().collect(Collectors.toSet());

        fullRangeForSsrNumbers.removeAll(existingSsrNumbers);
        return fullRangeForSsrNumbers.isEmpty() ? 1 : Collections.min(fullRangeForSsrNumbers);
    }

    private Set<Integer> getUniqueSsrSequentialNumbers() {
        // Reads the raw record list rather than the grouped map, so records replaced during
        // grouping still count.
        return originalPnrPersonalData.getAnonymizedData()
                .stream()
                .filter(a -> a.getSequentialNumber() != null)
                .filter(this::isSsr)
                .map(AnonymizedData::getSequentialNumber)
                .collect(Collectors.toSet());
    }

    /**
     * Counts only records whose field name is exactly "remark5h", compared case-sensitively
     * against the raw field name.
     */
    private Set<Integer> getUniqueRemarkSequentialNumbers() {
        return originalPnrPersonalData.getAnonymizedData()
                .stream()
                .filter(a -> a.getSequentialNumber() != null)
                .filter(a -> Objects.equals(a.getFieldName(), "remark5h"))
                .map(AnonymizedData::getSequentialNumber)
                .collect(Collectors.toSet());
    }

    /**
     * Takes the part of each name number before the first dot as the passenger number, so "3.1"
     * gives 3, and returns the lowest unused number from 1 upward. Null keys are skipped.
     */
    int getNextAvailablePaxNameNumbers() {
        Set<Integer> paxNumbers = new HashSet<>();
        dataByNameNumber.keySet().stream().filter(Objects::nonNull).forEach(k -> {
            String nameNumberFirstPart = k.substring(0, k.indexOf('.'));
            paxNumbers.add(Integer.parseInt(nameNumberFirstPart));
        });
        return getNextAvailableSequentialNumber(paxNumbers);
    }

    /**
     * The prefixes are compared case-sensitively against the raw field name, not the lower-cased
     * one.
     */
    private boolean isSsr(AnonymizedData a) {
        String fieldName = a.getFieldName();
        return fieldName.startsWith("ssr") || fieldName.startsWith("osi") || fieldName.startsWith("document");
    }

    /**
     * Resolves the id the same way as getDataByFieldNameMap, except that an unknown id gives an
     * empty Optional instead of falling back to itself.
     */
    public Optional<String> getNameNumber(String paxId) {
        return Optional.ofNullable(dataByNameNumber.containsKey(paxId)
                ? paxId
                : nameNumberByPaxId.get(paxId));
    }

    /**
     * Matches on the record's own passenger name number, not the owner's, and compares the field
     * name without regard to case.
     */
    public boolean containsNameNumber(String nameNumber, String segmentId) {
        return originalPnrPersonalData.getAnonymizedData()
                .stream()
                .anyMatch(ad -> ad.getFieldName().equalsIgnoreCase("lastname")
                && ad.getPassengerNameNumber().equals(nameNumber)
                && ad.getSegmentIdentifier().equals(segmentId));
    }

    public boolean containsSegmentId(String segmentId) {
        return originalPnrPersonalData.getSegments()
                .stream()
                .anyMatch(segment -> segment.getSegmentIdentifier().equals(segmentId));
    }

    public boolean isDomesticTraffic() {
        return originalPnrPersonalData.isDomesticTraffic();
    }

    public boolean hasDocumentData(String ownerNameNumber) {
        return originalPnrPersonalData.getAnonymizedData()
                .stream()
                .anyMatch(ad -> isDocumentData(ad, ownerNameNumber));
    }

    public boolean isDocumentData(AnonymizedData ad, String ownerNameNumber) {
        // Objects.equals lets a null owner match a null ownerNameNumber.
        return ad.getFieldName().startsWith("document") && Objects.equals(ad.getOwnerPassengerNameNumber(), ownerNameNumber);
    }
}
