/*
 * Marker interface that adds no methods to Action; MapAction implements it.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

public interface MapLaterCompatible extends Action {
}
