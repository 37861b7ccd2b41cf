/*
 * Unchecked exception with a message only and no cause.
 */
package com.zendanix.dae.anonymizer.exceptions;

public class QueueOverflowException extends RuntimeException {

  public QueueOverflowException(String message) {
    super(message);
  }
}
