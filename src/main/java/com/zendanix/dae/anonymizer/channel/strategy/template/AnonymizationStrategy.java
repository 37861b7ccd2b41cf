/*
 * Two mirror-image strategies decide which side of an original/anonymized value pair an action
 * reads: ANONYMIZER returns anonymized values, DEANONYMIZER returns original ones, using PnrData,
 * data holders or Variables as the source. inverse() switches to the other constant, so code can
 * flip direction without knowing which one it holds. Only DEANONYMIZER keeps custom mappers,
 * registered per key through setCustomMapper, which take over find, get and the pax id lookup for
 * that key. Because both strategies are static constants, the registered mappers are shared by
 * every caller of DEANONYMIZER.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

interface AnonymizationStrategy extends MapAction.ValueGetter, FindAndMapAction.ValueFinder {

    /**
     * Reads the anonymized side of each pair, for example get returns the anonymized value stored
     * for a pax id and key.
     */
    AnonymizationStrategy ANONYMIZER =
            new AnonymizationStrategy() {

                @Override
                public String find(PnrData pnrData, String value, String key) {
                    return pnrData.findAnonymizedValueByValue(value, key);
                }

                // Finding a pax id from a value is supported only when deanonymizing; this
                // direction always throws.
                @Override
                public Optional<String> findPaxId(PnrData pnrData, String value, String key) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String get(PnrData pnrData, String paxId, String key) {
                    return pnrData.getAnonymizedValueByPaxId(paxId, key);
                }

                @Override
                public String getValue(AnonymizedData holder) {
                    return holder.getDataAnonymized();
                }

                @Override
                public String getValue(DataHolder holder) {
                    return holder.getDataAnonymized();
                }

                @Override
                public String getPaxId(PnrData pnrData, String value, String key) {
                    return pnrData.getPaxIdByValue(value, key);
                }

                // The original value comes straight from the holder; variables are not consulted
                // in this direction.
                @Override
                public String getValueByPaxId(
                        Variables variables, String paxId, DataHolder holder, String key) {
                    return holder.getData();
                }

                // Prefers the anonymized value recorded in variables for this pax and key, falling
                // back to the holder's anonymized data when none is recorded.
                @Override
                public String getAnonymizedValueByPaxId(
                        Variables variables, String paxId, DataHolder holder, String key) {
                    return variables
                            .getAnonymizedValueByPaxId(paxId, key)
                            .orElse(holder.getDataAnonymized());
                }

                @Override
                public void setCustomMapper(String key, CustomMapper mapper) {
                    // Custom mappers are ignored when anonymizing
                }

                @Override
                public AnonymizationStrategy inverse() {
                    return DEANONYMIZER;
                }
            };

    /**
     * Reads the original side of each pair; a custom mapper registered for a key replaces the
     * default PnrData lookup for that key.
     */
    AnonymizationStrategy DEANONYMIZER =
            new AnonymizationStrategy() {
                // Lives as long as the constant itself, and a later registration for the same key
                // replaces the earlier mapper.
                private final Map<String, CustomMapper> customMappers = new HashMap<>();

                @Override
                public void setCustomMapper(String key, CustomMapper mapper) {
                    customMappers.put(key, mapper);
                }

                @Override
                public String find(PnrData pnrData, String value, String key) {
                    if (customMappers.containsKey(key)) {
                        return customMappers.get(key).find(pnrData, value);
                    }
                    return pnrData.findValueByAnonymizedValue(value, key);
                }

                // Without a custom mapper for the key this is always empty; with one, the mapper
                // turns the value into a lookup value (possibly empty) and supplies the key to
                // search under, and PnrData is then searched by anonymized value.
                @Override
                public Optional<String> findPaxId(PnrData pnrData, String value, String key) {
                    Optional<String> lookupValue = getLookupValue(value, key);
                    return lookupValue.map(s -> pnrData.getPaxIdByAnonymizedValue(s, getKey(key)));
                }

                private String getKey(String key) {
                    return customMappers.containsKey(key)
                            ? customMappers.get(key).getKeyForFindingPaxId()
                            : key;
                }

                private Optional<String> getLookupValue(String value, String key) {
                    return customMappers.containsKey(key)
                            ? customMappers.get(key).getValueForFindingPaxId(value)
                            : Optional.empty();
                }

                @Override
                public String get(PnrData pnrData, String paxId, String key) {
                    if (customMappers.containsKey(key)) {
                        return customMappers.get(key).get(pnrData, paxId);
                    }
                    return pnrData.getValueByPaxId(paxId, key);
                }

                @Override
                public String getValue(AnonymizedData holder) {
                    return holder.getData();
                }

                @Override
                public String getValue(DataHolder holder) {
                    return holder.getData();
                }

                @Override
                public String getPaxId(PnrData pnrData, String value, String key) {
                    return pnrData.getPaxIdByAnonymizedValue(value, key);
                }

                // Prefers the original value recorded in variables for this pax and key, falling
                // back to the holder's original data.
                @Override
                public String getValueByPaxId(
                        Variables variables, String paxId, DataHolder holder, String key) {
                    return variables.getValueByPaxId(paxId, key).orElse(holder.getData());
                }

                // Returns the holder's anonymized data without consulting variables.
                @Override
                public String getAnonymizedValueByPaxId(
                        Variables variables, String paxId, DataHolder holder, String key) {
                    return holder.getDataAnonymized();
                }

                @Override
                public AnonymizationStrategy inverse() {
                    return ANONYMIZER;
                }
            };

    String getValue(AnonymizedData holder);

    String getValue(DataHolder holder);

    /**
     * Resolves which passenger a value belongs to, searching the side of the pair this strategy
     * reads from.
     */
    String getPaxId(PnrData pnrData, String value, String key);

    String getValueByPaxId(Variables variables, String paxId, DataHolder holder, String key);

    String getAnonymizedValueByPaxId(
            Variables variables, String paxId, DataHolder holder, String key);

    void setCustomMapper(String key, CustomMapper mapper);

    /**
     * Returns the opposite direction; the two constants point at each other.
     */
    AnonymizationStrategy inverse();
}
