/*
 * Unchecked exception for routing failures that carries only a message.
 */
package com.zendanix.dae.anonymizer.channel.strategy.routing;

public class RoutingException extends RuntimeException {
    public RoutingException(final String message) {
        super(message);
    }
}
