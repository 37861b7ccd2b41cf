/*
 * Marks the constructor that Actions picks for custom actions; runtime retention lets reflection
 * detect it.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface BeanAwareConstructor {
}
