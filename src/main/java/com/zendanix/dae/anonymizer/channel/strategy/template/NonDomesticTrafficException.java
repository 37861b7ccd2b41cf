/*
 * A LookupException subtype; both constructors pass the message and optional cause straight to the
 * parent.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

public class NonDomesticTrafficException extends LookupException {

    public NonDomesticTrafficException(String message) {
        super(message);
    }

    public NonDomesticTrafficException(String message, Throwable cause) {
        super(message, cause);
    }
}
