package com.meta.mm.model.reporting.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of an event class annotated with {@link MetaEventTypeName} whose value the meta manager app should report.
 * The annotation value is the name under which the property is reported.  If the value is left as
 * {@link com.meta.mm.model.reporting.annotations.MetaEventProperty#USE_DEFAULT_NAME}, no name is given explicitly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetaEventProperty {

    /**
     * Default for value(), marking a property that has no explicit reported name.
     */
    String USE_DEFAULT_NAME = "";

    /**
     * The name of the reported event property.
     */
    String value() default USE_DEFAULT_NAME;
}
