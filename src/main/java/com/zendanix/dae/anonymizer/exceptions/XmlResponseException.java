/*
 * Unchecked exception that carries, alongside its message, a classpath path to an XML body;
 * ChannelHelper.respondWithXmlError accepts such a path.
 */
package com.zendanix.dae.anonymizer.exceptions;

public class XmlResponseException extends RuntimeException {

  private final String responsePath;

  public XmlResponseException(String message, String responsePath) {
    super(message);
    this.responsePath = responsePath;
  }

  public String getResponsePath() {
    return responsePath;
  }
}
