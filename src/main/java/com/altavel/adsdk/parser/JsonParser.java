/*
 * Base type for the JSON parsers, plus static lookup helpers that return a fallback instead of
 * throwing when a key is absent or mistyped. The helpers catch only JSONException, so a null
 * JSONObject still throws.
 */
package com.altavel.adsdk.parser;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser<T> implements ParseInfo {

    /**
     * Returns false when the key is absent or its value cannot be read as a boolean.
     */
    public static boolean getBooleanValue(JSONObject jsonObject, String name) {
        boolean ret = false;
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getBoolean(name);
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Returns the value trimmed, or an empty string when the key is absent or unreadable as a
     * string.
     */
    public static String getStringValue(JSONObject jsonObject, String name) {
        String ret = "";
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getString(name).trim();
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Uses -1 as the fallback, so a real -1 in the JSON cannot be told apart from a missing key;
     * the overload below lets the caller pick another value.
     */
    public static int getIntegerValue(JSONObject jsonObject, String name) {
        int ret = -1;
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getInt(name);
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Same lookup with a caller-chosen fallback; for example noadnum reads use 5.
     */
    public static int getIntegerValue(JSONObject jsonObject, String name, int defaultvalue) {
        int ret = defaultvalue;
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getInt(name);
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Long counterpart of the -1 fallback read.
     */
    public static long getLongValue(JSONObject jsonObject, String name) {
        long ret = -1;
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getLong(name);
        } catch (JSONException e) {
        }
        return ret;
    }

    public static long getLongValue(JSONObject jsonObject, String name, long defaultvalue) {
        long ret = defaultvalue;
        try {
            if (jsonObject.has(name))
                ret = jsonObject.getLong(name);
        } catch (JSONException e) {
        }
        return ret;
    }

}
