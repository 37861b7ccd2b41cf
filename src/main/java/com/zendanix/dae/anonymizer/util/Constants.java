/*
 * Header names shared across the proxy: a request correlation ID and the forwarded client address.
 */
package com.zendanix.dae.anonymizer.util;

public class Constants {

  public static final String X_REQUEST_ID = "X-Request-ID";
  public static final String X_FORWARDED_FOR = "X-Forwarded-For";
}
