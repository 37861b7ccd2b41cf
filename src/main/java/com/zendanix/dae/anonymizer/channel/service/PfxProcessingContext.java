/*
 * Mutable carrier for one message being processed: the PNR data, which may be absent, the message
 * text that helpers replace through setMessage, and two flags. Lombok generates getters, setters
 * and a static of factory that takes all four fields in declaration order.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PUBLIC, staticName = "of")
public class PfxProcessingContext {

  private Optional<PnrPersonalDataNew> pnrPassengerData;
  private String message;
  private boolean useFallbackInfantPattern;
  private boolean truncateNames;

  /**
   * Plain-named accessor kept alongside the Lombok-generated boolean getter.
   */
  public boolean useFallbackInfantPattern() {
    return useFallbackInfantPattern;
  }

  public boolean truncateNames() {
    return truncateNames;
  }
}
