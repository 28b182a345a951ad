/*
 * Kept at run time, so reflection can read it while the documentation is built from the annotated
 * code.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API documentation of a command, argument, bean or field.
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    // Each array entry holds one piece of text; empty by default.
    String[] value() default {};

    boolean unused() default false;
}
