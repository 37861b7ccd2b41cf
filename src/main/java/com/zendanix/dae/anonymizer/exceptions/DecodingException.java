/*
 * Unchecked exception that keeps a message together with the underlying cause.
 */
package com.zendanix.dae.anonymizer.exceptions;

public class DecodingException extends RuntimeException {

  public DecodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
