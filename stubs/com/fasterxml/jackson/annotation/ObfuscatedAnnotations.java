// Part of the stand-ins w_2 and c_2: hands them on to the served jackson-databind, which reads w_2
// as @JsonProperty (the property's name) and c_2 as @JsonAlias (names also accepted on reading).
// All other annotations are read as Jackson reads them.
package com.fasterxml.jackson.annotation;

import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.util.ArrayList;
import java.util.List;

public class ObfuscatedAnnotations extends JacksonAnnotationIntrospector {

    @Override
    public PropertyName findNameForSerialization(Annotated a) {
        w_2 property = _findAnnotation(a, w_2.class);
        return property != null ? PropertyName.construct(property.value()) : super.findNameForSerialization(a);
    }

    @Override
    public PropertyName findNameForDeserialization(Annotated a) {
        w_2 property = _findAnnotation(a, w_2.class);
        return property != null ? PropertyName.construct(property.value()) : super.findNameForDeserialization(a);
    }

    @Override
    public List<PropertyName> findPropertyAliases(Annotated a) {
        c_2 alias = _findAnnotation(a, c_2.class);
        if (alias == null) {
            return super.findPropertyAliases(a);
        }
        List<PropertyName> names = new ArrayList<>();
        for (String name : alias.value()) {
            names.add(PropertyName.construct(name));
        }
        return names;
    }
}
