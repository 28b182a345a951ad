// Stand-in for Jackson's @JsonProperty under the obfuscated name the code uses: names the JSON
// property of a getter, setter or field. The served jackson-databind reads it through
// ObfuscatedAnnotations.
package com.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface w_2 {
    String value();
}
