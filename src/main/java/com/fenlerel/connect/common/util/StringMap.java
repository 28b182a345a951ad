/*
 * A String-to-String HashMap whose put override drops null values. It can be built from properties
 * text or a stream, from request parameter arrays, or by merging other maps. Typed getters parse
 * stored text into booleans, ints, longs, dates, enums and lists, treating blank text as missing.
 * toString renders the entries as a URL query string.
 */
package com.fenlerel.connect.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StringMap extends HashMap<String, String> {
    public StringMap() {
        super();
    }

    public StringMap(Map<? extends String, ? extends String> map) {
        super(map);
    }

    /**
     * Parses the text with Properties syntax through readMap; null text gives an empty map.
     */
    public StringMap(String props) {
        super(readMap(props));
    }

    public StringMap(StringMap p) {
        super();
        putAll(p);
    }

    /**
     * Properties.load leaves the stream open, so closing it is the caller's job. An IOException is
     * rethrown unchecked.
     */
    public static StringMap fromProperties(InputStream in) {
        try {
            Properties p = new Properties();
            p.load(in);
            return fromProperties(p);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * getProperty returns null for a key whose value is not a String, and put then skips that
     * entry.
     */
    private static StringMap fromProperties(Properties p) {
        Set<Object> keys = p.keySet();
        StringMap ret = new StringMap();
        for (Object key : keys) {
            String k = String.valueOf(key);
            ret.put(k, p.getProperty(k));
        }
        return ret;
    }

    /**
     * Only the last value of each parameter is kept, so a=[1,2] stores a=2. A parameter with an
     * empty array throws an index exception.
     */
    public static StringMap fromRequest(Map<String, String[]> params) {
        StringMap ret = new StringMap();
        for (String e : params.keySet()) {
            String val = params.get(e)[params.get(e).length - 1];
            ret.put(e, val);
        }
        return ret;
    }

    /**
     * Maps are applied in order, so later ones override earlier ones. For example, merge({a=1},
     * null, {a=2}) gives {a=2}; null arguments are skipped.
     */
    public static StringMap merge(StringMap... all) {
        StringMap ret = new StringMap();
        for (StringMap m : all) {
            if (m == null)
                continue;
            ret.putAll(m);
        }
        return ret;
    }

    /**
     * Uses Properties parsing, so "a=1\nb=2" gives two entries, and escapes and comments follow
     * Properties rules. Any failure is rethrown unchecked.
     */
    public static Map<String, String> readMap(String props) {
        try {
            Map<String, String> ret = new HashMap<>();
            if (props != null) {
                Properties p = new Properties();
                p.load(new StringReader(props));
                Enumeration e = p.keys();
                while (e.hasMoreElements()) {
                    String o = e.nextElement().toString();
                    ret.put(o, p.getProperty(o));
                }
            }
            return ret;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value is ignored rather than removing the key. The map is returned so calls can be
     * chained.
     */
    public StringMap add(String key, String val) {
        if (val == null)
            return this;
        super.put(key, val);
        return this;
    }

    /**
     * Formats in the default zone with seconds precision; a null date leaves the map unchanged.
     */
    public StringMap addDate(String key, Date val) {
        return add(key, val == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(val));
    }

    /**
     * Whitespace-only values count as missing and return def.
     */
    public String get(String key, String def) {
        String ret = get(key);
        if (ret == null || ret.trim().length() == 0) {
            ret = def;
        }
        return ret;
    }

    /**
     * Only the exact lower-case text "true" counts. A missing key or "TRUE" yields false.
     */
    public boolean getBoolean(String key) {
        return containsKey(key) && get(key).equals("true");
    }

    /**
     * Each piece is trimmed, so "a, b ,c" gives [a, b, c]. A missing key gives an empty list, but
     * an empty value gives a list with one empty string.
     */
    public List<String> getCommaSeparatedArray(String key) {
        String values = get(key);
        if (values == null)
            return new ArrayList<String>();
        String[] array = values.split(",");
        List<String> ret = new ArrayList<String>();
        for (String item : array)
            ret.add(item.trim());
        return ret;
    }

    /**
     * DateFormat.parse accepts a matching prefix and ignores trailing text. The longest pattern is
     * therefore tried first, so a full timestamp is not cut down to year and month.
     */
    public Date getDate(String key) {
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};
        String ret = get(key);
        if (ret == null || ret.trim().length() == 0) {
            return null;
        }
        for (int i = 0; i < formats.length; i++) {
            Date d = getDate(ret, formats[i]);
            if (d != null)
                return d;
        }
        return null;
    }

    /**
     * Parses in the default zone with a new formatter, and returns null instead of throwing when
     * the text does not match.
     */
    public Date getDate(String ret, String format) {
        DateFormat f = new SimpleDateFormat(format);
        try {
            return f.parse(ret);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Looks up the enum constant whose name() matches the stored text exactly, using reflection on
     * values(). A missing key, an unknown name or any reflection failure returns null.
     */
    public <T extends Enum> T getEnum(Class<T> type, String key) {
        try {
            String name = get(key);
            if (name == null)
                return null;
            Method m = type.getDeclaredMethod("values", new Class[]{});
            Enum[] values = (Enum[]) m.invoke(null, new Object[]{});
            for (Enum e : values)
                if (e.name().equals(name))
                    return (T) e;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Blank text gives def, but the text is not trimmed, so " 5" or "x" throws
     * NumberFormatException.
     */
    public int getInt(String key, int def) {
        String ret = get(key);
        if (ret == null || ret.trim().length() == 0) {
            return def;
        }
        return Integer.parseInt(ret);
    }

    /**
     * Looks for an attribute with the specified name and returns the value as long
     */
    public long getLong(String key, long def) {
        // As with getInt, blank text gives def, and text that is not a plain number throws
        // NumberFormatException.
        String ret = get(key);
        if (ret == null || ret.trim().length() == 0) {
            return def;
        }
        return Long.parseLong(ret);
    }

    /**
     * Keeps only keys that start with kw followed by a dot, and removes that prefix. For example,
     * submap("db") turns db.url into url and skips dbx.url.
     */
    public StringMap submap(String kw) {
        StringMap ret = new StringMap();
        for (String key : keySet()) {
            if (key.startsWith(kw + ".")) {
                ret.put(key.replaceFirst(kw + "\\.", ""), get(key));
            }
        }
        return ret;
    }

    /**
     * Values are URL-encoded and keys are not, for example {q=a b} becomes "q=a+b". Pair order
     * follows HashMap iteration, not insertion order.
     */
    @Override
    public String toString() {
        try {
            StringBuilder builder = new StringBuilder();
            for (String key : this.keySet())
                builder.append(builder.length() == 0 ? "" : "&")
                        .append(key)
                        .append("=")
                        .append(URLEncoder.encode(get(key), "utf-8"));
            return builder.toString();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value leaves any existing entry in place and returns "" instead of a previous value.
     * Callers cannot use the return value to learn what was mapped before.
     */
    @Override
    public String put(String key, String value) {
        // null values are not stored
        if (value == null) {
            return "";
        }

        return super.put(key, value);
    }
}
