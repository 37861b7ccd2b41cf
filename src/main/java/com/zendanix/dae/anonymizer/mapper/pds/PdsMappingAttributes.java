/*
 * Maps paths to a pair made of a qualified name and a lower-cased database field, built from a
 * flat list of triples. Lookups use the path exactly as given and return null when it is not
 * mapped.
 */
package com.zendanix.dae.anonymizer.mapper.pds;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.NonNull;

public class PdsMappingAttributes {

  private final Map<String, Pair<String, String>> mapping;

  private PdsMappingAttributes(Map<String, Pair<String, String>> mapping) {
    this.mapping = mapping;
  }

  public boolean isMappingPresent(String path) {
    return mapping.containsKey(path);
  }

  public Pair<String, String> getAttributeMapping(String path) {
    return mapping.get(path);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String[] elements;
    private boolean keyAsBody;

    private Builder() {}

    /**
     * The count must be a multiple of three, and of() must be called before create().
     */
    public Builder of(@NonNull String... elements) {
      if (elements.length % 3 != 0) {
        throw new IllegalArgumentException("Attributes entries should come in triples");
      }
      this.elements = elements;
      return this;
    }

    public Builder keyAsBody() {
      this.keyAsBody = true;
      return this;
    }

    /**
     * Example: of("Pax.Doc","ns:type","DOC_TYPE").keyAsBody() maps "envelope.body.pax.doc" to
     * ("ns:type","doc_type"), and the qualified name keeps its case. A later triple with the same
     * key overwrites an earlier one instead of throwing as PdsMapping does.
     */
    public PdsMappingAttributes create() {
      Map<String, Pair<String, String>> mapping = new HashMap<>();

      for (int index = 0; index < elements.length; index += 3) {
        String xmlKey = (keyAsBody ? "envelope.body." : "") + elements[index].toLowerCase();
        String qname = elements[index + 1];
        String dbMapping = elements[index + 2].toLowerCase();

        mapping.put(xmlKey, Pair.of(qname, dbMapping));
      }

      return new PdsMappingAttributes(mapping);
    }
  }
}
