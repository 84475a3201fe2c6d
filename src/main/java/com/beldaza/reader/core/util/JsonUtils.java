/*
 * Static helpers around org.json. The getters turn a missing key or JSON null into null, false, 0
 * or a given default. The put overloads box primitives, store dates as their millisecond time and
 * differ in how they treat null. The rest are a deep structural jsonEquals, list join and split,
 * and whole-file reads and writes of one JSON object that wrap failures in AppException.
 */
package com.beldaza.reader.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading and writing of JSON values and files. A missing key or a JSON null reads as null (or as
 * the given default), except in getArray, whose callers take the JSONException for a missing
 * array; dates are stored as epoch milliseconds.
 */
public class JsonUtils {

    public static String getString(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key as well as for JSON null; a present value of another
        // type is coerced to text by getString.
        return json.isNull(key) ? null : json.getString(key);
    }

    public static String getStringOrDefault(JSONObject json, String key, String defaultValue) throws JSONException {
        String value = getString(json, key);
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(JSONObject json, String key) throws JSONException {
        // A missing or null value reads as false; a present value that cannot be read as a boolean
        // throws JSONException.
        return !json.isNull(key) && json.getBoolean(key);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) throws JSONException {
        return json.isNull(key) ? defaultValue : json.getInt(key);
    }

    public static int getIntOrDefault(JSONObject json, String key, int defaultValue) throws JSONException {
        return getInt(json, key, defaultValue);
    }

    public static long getLong(JSONObject json, String key, long defaultValue) throws JSONException {
        return json.isNull(key) ? defaultValue : json.getLong(key);
    }

    public static float getFloat(JSONObject json, String key) throws JSONException {
        // A missing or null value reads as 0f; otherwise the value is read as a double and
        // narrowed to float.
        return json.isNull(key) ? 0f : (float) json.getDouble(key);
    }

    /**
     * Boxed so that a missing value stays distinct from 0.
     */
    public static Double getDouble(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getDouble(key);
    }

    public static Date getDate(JSONObject json, String key) throws JSONException {
        // The stored value is epoch milliseconds, the form that put with a Date writes.
        return json.isNull(key) ? null : new Date(json.getLong(key));
    }

    public static Date getTimestamp(JSONObject json, String key) throws JSONException {
        return getDate(json, key);
    }

    public static JSONObject getObject(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getJSONObject(key);
    }

    public static JSONArray getArray(JSONObject json, String key) throws JSONException {
        return json.getJSONArray(key);
    }

    public static void put(JSONObject json, String key, long value) throws JSONException {
        json.put(key, value);
    }

    public static void put(JSONObject json, String key, int value) throws JSONException {
        json.put(key, value);
    }

    public static void put(JSONObject json, String key, float value) throws JSONException {
        json.put(key, (double) value);
    }

    public static void put(JSONObject json, String key, boolean value) throws JSONException {
        json.put(key, value);
    }

    /**
     * A null value leaves the key out.
     */
    public static void put(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value);
    }

    public static void put(JSONObject json, String key, Date value) throws JSONException {
        // A null date reaches JSONObject.put as null, which removes the key rather than writing
        // JSON null; any other date is stored as its millisecond time.
        json.put(key, value == null ? null : (Object) value.getTime());
    }

    public static void put(JSONObject json, String key, JSONArray value) throws JSONException {
        json.put(key, value);
    }

    public static void put(JSONObject json, String key, JSONObject value) throws JSONException {
        json.put(key, value);
    }

    /**
     * A null value is written as JSON null when allowNull is set, and left out otherwise.
     */
    public static void put(JSONObject json, String key, String value, boolean allowNull) throws JSONException {
        // With allowNull off, a null value reaches put as null and removes any existing mapping
        // for the key.
        json.put(key, value == null && allowNull ? JSONObject.NULL : value);
    }

    /**
     * Unlike put, a null value is written as JSON null.
     */
    public static void putValue(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Same keys and equal values at every level; numbers compare by value.
     */
    public static boolean jsonEquals(Object a, Object b) {
        // Java null and JSONObject.NULL count as the same value, and each is equal only to the
        // other.
        if (a == null || a == JSONObject.NULL || b == null || b == JSONObject.NULL) {
            return (a == null || a == JSONObject.NULL) && (b == null || b == JSONObject.NULL);
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            // Equal sizes, plus every key of x present in y with an equal value, mean the key sets
            // match as well.
            if (x.length() != y.length()) {
                return false;
            }
            Iterator<String> keys = x.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!y.has(key) || !jsonEquals(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            // Arrays must match element by element, in order.
            for (int i = 0; i < x.length(); i++) {
                if (!jsonEquals(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Compared as doubles, so 1 and 1.0, or an Integer and a Long of the same value, are
            // equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Strings and booleans fall through to equals, so "1" and 1 differ.
        return a.equals(b);
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                // The separator goes only between items: [a, b] with ", " gives "a, b", and a null
                // or empty list gives "".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * An empty or null text gives an empty list.
     */
    public static ArrayList<String> split(String text, String regex) {
        ArrayList<String> items = new ArrayList<String>();
        if (text != null && !text.isEmpty()) {
            // String.split drops trailing empty items, so "a,,b," split on "," gives [a, , b].
            for (String item : text.split(regex)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A comma-separated list, each item trimmed: "Ana Gil, Luis Paz" gives [Ana Gil, Luis Paz].
     */
    public static ArrayList<String> splitList(String text) {
        ArrayList<String> items = new ArrayList<String>();
        for (String item : split(text, ",")) {
            // Trimming does not drop empty items: "a, ,b" gives [a, , b].
            items.add(item.trim());
        }
        return items;
    }

    /**
     * A missing or malformed file throws AppException.
     */
    public static JSONObject readFile(File file) {
        try {
            // The whole file is read as text before parsing, so a malformed file fails as a
            // JSONException wrapped in AppException.
            return new JSONObject(IOUtil.readText(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            throw new AppException(e);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    public static void writeFile(File file, JSONObject json) {
        try {
            // Written as UTF-8 bytes; the compiler requires the encoding exception to be caught,
            // though UTF-8 is always supported.
            IOUtil.writeBytes(file, json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AppException(e);
        }
    }
}
