/*
 * Holds per-exchange state in one string-keyed map that template actions read and write. PNR data
 * is stored in two steps: a label such as pnr or paxId maps to a locator or id string, and that
 * string in turn keys the PnrData. Lookups therefore read the label first and then its value.
 * Locators stored through putPnrData are also collected in a separate set. Pax-based lookups
 * prefer the pnr entry and fall back to the paxId entry.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class Variables {
  private final Map<String, Object> variables = new HashMap<>();
  /**
   * This set lives outside the map, so copyAllTo does not carry it over.
   */
  private Set<String> pnrLocators = new HashSet<>();

  public Variables() {}

  public Variables(final Map<String, Object> variables) {
    this();
    this.variables.putAll(variables);
  }

  Optional<PnrData> getPnr() {
    return getPnrDataByKey("pnr");
  }

  Optional<PnrData> getPaxIdData() {
    return getPnrDataByKey("paxId");
  }

  private Optional<PnrData> getPnrDataByKey(String label) {
    // The cast throws ClassCastException if the label holds a non-string value.
    String pnrLocator = (String) variables.get(label);

    if (pnrLocator == null) {
      return Optional.empty();
    }

    // Empty when the label is unset or the locator key is missing or null; a non-PnrData value
    // would fail the cast.
    return Optional.ofNullable((PnrData) variables.get(pnrLocator));
  }

  public void remove(String key) {
    variables.remove(key);
  }

  @SuppressWarnings("unchecked")
  <T> T getOrDefault(String key, T defaultVal) {
    // The cast is unchecked, so a wrong T only fails where the caller uses the value.
    return (T) variables.getOrDefault(key, defaultVal);
  }

  public boolean containsKey(String key) {
    return variables.containsKey(key);
  }

  public <T> Optional<T> get(String key, Class<T> tClass) {
    if (!variables.containsKey(key)) {
      return Optional.empty();
    }

    final Object value = variables.get(key);
    // A present key whose value is null or of another type yields empty rather than throwing.
    return tClass.isInstance(value) ? Optional.of(tClass.cast(value)) : Optional.empty();
  }

  Optional<String> getPaxId() {
    return Optional.ofNullable((String) variables.get("paxId"));
  }

  public void put(String key, Object val) {
    variables.put(key, val);
  }

  public void copyAllTo(Variables variables) {
    // Entries overwrite equal keys in the target map; the target's locator set is left as it was.
    variables.variables.putAll(this.variables);
  }

  Optional<String> getValueByPaxId(String paxId, String key) {
    return getByPaxId(paxId, key, PnrData::getValueByPaxId);
  }

  Optional<String> getAnonymizedValueByPaxId(String paxId, String plainDataCategory) {
    return getByPaxId(paxId, plainDataCategory, PnrData::getAnonymizedValueByPaxId);
  }

  /**
   * For example, with both pnr and paxId set, only the pnr data is consulted, even when it returns
   * null for this passenger.
   */
  private Optional<String> getByPaxId(String paxId, String key, ValueGetter valueGetter) {
    Optional<PnrData> optional = getPnr();

    if (optional.isPresent()) {
      return Optional.ofNullable(valueGetter.getByPaxId(optional.get(), paxId, key));
    }

    optional = getPaxIdData();
    if (optional.isPresent()) {
      return Optional.ofNullable(valueGetter.getByPaxId(optional.get(), paxId, key));
    }
    return Optional.empty();
  }

  private interface ValueGetter {
    String getByPaxId(final PnrData pnrData, String paxId, String key);
  }

  void putPnrData(String pnr, PnrData pnrData) {
    putData("pnr", pnr, pnrData);
    pnrLocators.add(pnr);
  }

  void putPaxIdData(String paxId, PnrData pnrData) {
    putData("paxId", paxId, pnrData);
  }

  void putLastNameData(String lastName, List<PnrData> dataList) {
    putData("lastName", lastName, dataList);
  }

  private void putData(String label, String value, PnrData pnrData) {
    // The value string doubles as a key, so it shares the map's key space with the labels and all
    // other variables.
    variables.put(label, value);
    variables.put(value, pnrData);
  }

  private void putData(String label, String value, List<PnrData> dataList) {
    variables.put(label, value);
    variables.put(value, dataList);
  }

  public Set<String> getPnrLocators() {
    // Returns the live set, so changes made by callers affect this instance.
    return pnrLocators;
  }

}
