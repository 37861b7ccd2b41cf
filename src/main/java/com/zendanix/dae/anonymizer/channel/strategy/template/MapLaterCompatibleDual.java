/*
 * Marker interface extending Action without adding any methods.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

public interface MapLaterCompatibleDual extends Action {
}
