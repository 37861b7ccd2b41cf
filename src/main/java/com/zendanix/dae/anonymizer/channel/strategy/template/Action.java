/*
 * Contract for turning one field value into a replacement, given the template variables and the
 * shared context.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

public interface Action {
    Object execute(
            String value,
            Variables variables,
            SharedContextReference scr);
}
