/*
 * Logback message converter that takes the event's formatted message and passes it through the
 * shared combined masker, returning an empty string while the converter is not started.
 */
package com.zendanix.dae.anonymizer.logger;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.zendanix.ssse.pci.api.Masker;

public class AnonymizerLogbackConverter extends MessageConverter {
  private Masker masker;

  public AnonymizerLogbackConverter() {
    this.masker = CombinedMasker.getInstance();
  }

  @Override
  public String convert(ILoggingEvent event) {
    return enhance(super.convert(event));
  }

  protected String enhance(String in) {
    if (started) {
      return masker.mask(in);
    }
    return "";
  }
}
