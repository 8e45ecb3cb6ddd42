/*
 * Parses a JSON array of at most 1,048,576 characters, keeping object entries in order and
 * recording every other entry with its original index, so preview() lists exactly what was
 * dropped.
 */
package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecoveryPlan {
    final String raw;
    final JSONArray kept = new JSONArray(), removed = new JSONArray();

    RecoveryPlan(String raw) throws JSONException {
        if (raw == null || raw.length() > 1_048_576) throw new JSONException("Too large to stage safely");
        this.raw = raw;
        JSONArray input = new JSONArray(raw);
        for (int i = 0; i < input.length(); i++) {
            Object value = input.get(i);
            if (value instanceof JSONObject) kept.put(value);
            else removed.put(new JSONObject().put("index", i).put("value", value));
        }
    }

    boolean changed() { return removed.length() > 0; }

    String preview() { return removed.toString(); }
}
