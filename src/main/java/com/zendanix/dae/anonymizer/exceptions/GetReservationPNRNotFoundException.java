/*
 * XmlResponseException that always points at the fixed classpath resource
 * static-response/get-reservation-rs-missing-pnr.xml.
 */
package com.zendanix.dae.anonymizer.exceptions;

public class GetReservationPNRNotFoundException extends XmlResponseException {

  public GetReservationPNRNotFoundException(String message) {
    super(message, "static-response/get-reservation-rs-missing-pnr.xml");
  }
}
