package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A sample value for the API documentation: given as text, which a bean's (String) constructor
 * turns into a sample, or made by a Builder.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Example {
    String[] value() default {};

    Class<? extends Builder> builder() default NoBuilder.class;

    interface Builder {
        Object build();
    }

    /**
     * The default: the sample comes from value().
     */
    class NoBuilder implements Builder {
        @Override
        public Object build() {
            return null;
        }
    }
}
