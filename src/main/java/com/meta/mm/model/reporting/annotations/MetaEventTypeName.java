package com.meta.mm.model.reporting.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an event type that the meta manager app should report.  A class that uses this annotation can
 * have its getters reported by using {@link com.meta.mm.model.reporting.annotations.MetaEventProperty}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetaEventTypeName {

    /**
     * Default for value(), marking an event type that has no explicit reported name.
     */
    String USE_DEFAULT_NAME = "";

    /**
     * The name of the event type.
     */
    String value() default USE_DEFAULT_NAME;

}
