/*
 * Runtime-kept field marker carrying a view id; BaseFragment.autoInjectAllField reads it by
 * reflection and ignores ids of zero or less.
 */
package com.norlador.microhealth.ui.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ViewInject {
	int value() default 0;
}
