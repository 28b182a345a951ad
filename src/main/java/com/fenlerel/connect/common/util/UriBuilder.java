/*
 * Collects query parameters and appends them, URL-encoded, to a base string. setParam returns the
 * builder for chaining. build adds "?" and the query only when at least one parameter exists.
 */
package com.fenlerel.connect.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UriBuilder {
    /**
     * Values are kept as Object and turned to text with String.valueOf, so a null value becomes
     * "null". Setting the same key again replaces the old value.
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    private String base;

    public UriBuilder(String base) {
        this.base = base;
    }

    /**
     * For example, base "/search" with q set to "a b" gives "/search?q=a+b". If the encoding is
     * unsupported, build prints the error and returns null.
     */
    public String build() {
        try {
            String query = buildQuery();
            if (query == null)
                return base;
            return base + "?" + query;
        } catch (UnsupportedEncodingException e) {
            System.out.println("error building uri");
            e.printStackTrace();
        }
        return null;
    }

    // we do this extra to avoid putting the base prefix in case we have nothing to append.
    public String buildQuery() throws UnsupportedEncodingException {
        if (values == null || values.isEmpty())
            return null;
        StringBuilder builder = new StringBuilder();
        for (String key : values.keySet()) {
            builder.append(builder.length() == 0 ? "" : "&");
            String value = String.valueOf(values.get(key));
            value = URLEncoder.encode(value, "UTF-8");
            builder.append(key).append("=").append(value);
        }
        return builder.toString();
    }

    public UriBuilder setParam(String key, Object val) {
        values.put(key, val);
        return this;
    }
}
