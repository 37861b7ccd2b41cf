/*
 * Singleton masker that loads every Masker implementation through ServiceLoader when the enum
 * constant is created and applies them in turn, each receiving the previous one's output.
 */
package com.zendanix.dae.anonymizer.logger;

import com.google.common.collect.ImmutableList;
import com.zendanix.ssse.pci.api.Masker;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public enum CombinedMasker implements Masker {
  INSTANCE;

  private final ImmutableList<Masker> maskers;

  CombinedMasker() {
    List<Masker> loaded = new ArrayList<>();
    for (Masker delegate : ServiceLoader.load(Masker.class)) {
      loaded.add(delegate);
    }
    // Throwing here fails enum initialisation, so every later use of CombinedMasker fails as well.
    if (loaded.isEmpty()) {
      throw new IllegalStateException("No masker service available");
    }
    maskers = ImmutableList.copyOf(loaded);
  }

  public static CombinedMasker getInstance() {
    return INSTANCE;
  }

  @Override
  public String mask(String in) {
    String result = in;
    for (Masker masker : maskers) {
      result = masker.mask(result);
    }
    return result;
  }
}
