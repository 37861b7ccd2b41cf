/*
 * Unchecked exception that carries a message and, optionally, the cause that led to it.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

public class LookupException extends RuntimeException {
    public LookupException(String message) {
        super(message);
    }

    public LookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
