// Stand-in for Jackson's @JsonAlias under the obfuscated name the code uses: other JSON names a
// property is also read from. The served jackson-databind reads it through ObfuscatedAnnotations.
package com.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface c_2 {
    String[] value();
}
