/*
 * Holds one shared Jackson ObjectMapper, created through Initializer. It ignores unknown JSON
 * properties, indents output, and allows beans with no properties. The read helpers build generic
 * List or Map types so elements get the requested classes, and they rethrow IOException as
 * RuntimeException. The two writers differ only in how they treat null input and failure.
 */
package com.fenlerel.connect.common.util;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ObjectMapperUtil {
    /**
     * Public and not final, so assigning a different mapper changes every helper here. If setup
     * fails, Initializer returns null and the field is null.
     */
    public static ObjectMapper mapper = init();

    private static ObjectMapper init() {
        return Initializer.init("ObjectMapperUtil", () -> {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            return objectMapper;
        });
    }

    /**
     * Passing the element class through constructCollectionType makes Jackson build instances of
     * t. Without it, elements would come back as plain maps.
     */
    public static <T> List<T> readList(Class<T> t, File f) {
        CollectionType listType = mapper.getTypeFactory().constructCollectionType(List.class, t);
        try {
            return mapper.readValue(f, listType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys are converted by Jackson's key handling. For example, readMap(Integer.class,
     * String.class, "{\"1\":\"a\"}") yields a map from 1 to "a".
     */
    public static <K,V> Map<K, V> readMap(Class<K> tKey, Class<V> tValue, String s) {
        MapType mapType = mapper.getTypeFactory().constructMapType(Map.class, tKey, tValue);
        try {
            return mapper.readValue(s, mapType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null and prints the stack trace when serialization fails. A null argument is written
     * as the JSON text null.
     */
    @Nullable
    public static String tryWriteValueAsString(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike tryWriteValueAsString, a null object gives an empty string, and a failure throws a
     * RuntimeException.
     */
    public static String writeValueAsStringSafe(Object o) {
        try {
            if (o == null)
                return "";

            return mapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> readList(Class<T> t, String s) {
        CollectionType listType = mapper.getTypeFactory().constructCollectionType(List.class, t);
        try {
            return mapper.readValue(s, listType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Keys and values are both read as type t.
     */
    public static <T> Map<T, T> readMap(Class<T> t, String s) {
        return readMap(t, t, s);
    }

}
