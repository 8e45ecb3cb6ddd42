package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/** Parses stored or imported JSON array text; anything else is refused with a JSONException. */
final class JsonBoundary {
    /** Same cap as BackupGuard's allowance for ws2Sessions. */
    static final int MAX_CHARS = 2097152;
    private JsonBoundary() {}

    /**
     * Null, text over MAX_CHARS, text whose value is not an array and text with anything but
     * whitespace after the array are refused.
     */
    static JSONArray array(String s) throws JSONException {
        if (s == null || s.length() > MAX_CHARS) throw new JSONException("JSON text refused");
        JSONTokener t = new JSONTokener(s); Object v = t.nextValue();
        if (!(v instanceof JSONArray) || t.nextClean() != 0) throw new JSONException("Not a JSON array");
        return (JSONArray) v;
    }
}
