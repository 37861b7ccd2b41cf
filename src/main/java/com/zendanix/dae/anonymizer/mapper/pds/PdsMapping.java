/*
 * Translates paths into personal-data field names and reads the matching plain or anonymized value
 * from a field map or a PnrPersonalDataNew. The builder takes a flat list of alternating keys and
 * values. It can swap their roles, prefix either side with "envelope.body.", and lower-cases both.
 * Lookups use the path exactly as given, so callers must pass it in lower case.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import com.zendanix.dae.anonymizer.mapper.DataHolder;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.NonNull;

public class PdsMapping {
  /**
   * This evaluates to "traffictype", matching the lower-cased keys the builder produces.
   */
  public static final String TRAFFIC_TYPE = "TrafficType".toLowerCase();

  private final Map<String, String> mapping;

  private PdsMapping(Map<String, String> mapping) {
    this.mapping = mapping;
  }

  public boolean isMapped(String path, Map<String, DataHolder> personalData) {
    // The field map is searched with the exact mapped name, whereas the PnrPersonalDataNew
    // overload compares names ignoring case.
    return mapping.containsKey(path) && personalData.containsKey(mapping.get(path));
  }

  public boolean isMapped(String path, PnrPersonalDataNew personalData) {
    return mapping.containsKey(path) &&
        personalData.getAnonymizedData().stream().anyMatch(anonymizedData -> anonymizedData.getFieldName().equalsIgnoreCase(mapping.get(path)));
  }

  public String getMappedValue(String path, Map<String, DataHolder> personalData) {
    if (!isMapped(path, personalData)) {
      return null;
    }

    // Example: with "pax.name" mapped to "name" and a holder under "name", this returns that
    // holder's getData().
    return personalData.get(mapping.get(path)).getData();
  }

  public String getMappedValue(String path, PnrPersonalDataNew personalData) {
    // Only the path is checked here; if no anonymized entry has the mapped name, orElse returns
    // null, and when several entries match ignoring case, the first one wins.
    if (!mapping.containsKey(path)) {
      return null;
    }

    return personalData.getAnonymizedData().stream()
        .filter(anonymizedData -> anonymizedData.getFieldName().equalsIgnoreCase(mapping.get(path)))
        .findFirst()
        .map(AnonymizedData::getData)
        .orElse(null);
  }

  public String getAnonymizedValue(String path, Map<String, DataHolder> personalData) {
    if (!isMapped(path, personalData)) {
      return null;
    }

    return personalData.get(mapping.get(path)).getDataAnonymized();
  }

  public boolean isMappingPresent(String path) {
    return mapping.containsKey(path);
  }

  public String getMapping(String path) {
    return mapping.get(path);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String[] mapElements;
    private boolean reverse;
    private boolean keyAsBody;
    private boolean valueAsBody;

    private Builder() {}

    /**
     * The varargs array is stored as is, so changes to it before create() show up in the mapping;
     * of() must be called before create().
     */
    public Builder of(@NonNull String... elements) {
      if (elements.length % 2 != 0) {
        throw new IllegalArgumentException("Map entries should come in pairs");
      }
      this.mapElements = elements;
      return this;
    }

    /**
     * Example: of("A","B").reverse() yields key "b" mapped to value "a".
     */
    public Builder reverse() {
      this.reverse = true;
      return this;
    }

    public Builder keyAsBody() {
      this.keyAsBody = true;
      return this;
    }

    public Builder valueAsBody() {
      this.valueAsBody = true;
      return this;
    }

    /**
     * Example: of("Pax.Name","FIRST_NAME").keyAsBody() gives "envelope.body.pax.name" mapped to
     * "first_name". Collectors.toMap throws IllegalStateException if two entries end up with the
     * same key after lower-casing, such as "A" and "a".
     */
    public PdsMapping create() {
      return new PdsMapping(
          IntStream.range(0, mapElements.length / 2)
              .mapToObj(i -> ImmutablePair.of(mapElements[2 * i].toLowerCase(), mapElements[2 * i + 1].toLowerCase()))
              .collect(Collectors.toMap(this::getKey, this::getValue))
      );
    }

    private String getKey(Pair<String, String> entry) {
      return (keyAsBody ? "envelope.body." : "") + (reverse ? entry.getRight() : entry.getLeft());
    }

    private String getValue(Pair<String, String> entry) {
      return (valueAsBody ? "envelope.body." : "") + (reverse ? entry.getLeft() : entry.getRight());
    }

  }
}
