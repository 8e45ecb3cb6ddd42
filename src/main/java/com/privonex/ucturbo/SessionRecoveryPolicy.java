/*
 * Pure decision and filter rules for session recovery, working only on JSON arrays and flags.
 * offer decides whether to prompt. normal and select drop incognito and local document tabs, and
 * bound strips navigation state from oversized arrays.
 */
package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionRecoveryPolicy {
    static boolean offer(boolean launch, boolean assessed, long previousStart,
                         boolean previousClean, boolean pending, boolean resolved, int normal) {
        return !launch && normal > 0 &&
            ((pending && !resolved) || (!assessed && previousStart > 0 && !previousClean));
    }

    static JSONArray normal(JSONArray tabs) {
        JSONArray out = new JSONArray();
        if (tabs == null) return out;
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab != null && !tab.optBoolean("incognito", false) && !tab.optBoolean("localDocument", false))
                out.put(tab);
        }
        return out;
    }

    /**
     * Keeps normal tabs that are selected and maps cur to its new position. A null selection keeps
     * all, and indices past its end are excluded. For example, A, incognito B, C with cur 2 give
     * [A, C] and cur 1. If the current tab is dropped, cur becomes 0.
     */
    static JSONObject select(JSONArray tabs, int cur, boolean[] selection) throws JSONException {
        JSONArray restored = new JSONArray();
        int mapped = 0;
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab == null || tab.optBoolean("incognito", false) ||
                    tab.optBoolean("localDocument", false) ||
                    (selection != null && (i >= selection.length || !selection[i]))) continue;
            if (i == cur) mapped = restored.length();
            restored.put(tab);
        }
        return new JSONObject().put("tabs", restored).put("cur", mapped);
    }

    static void bound(JSONArray tabs, int max) {
        if (tabs.toString().length() <= max) return;
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab != null) tab.remove("nav");
        }
    }
}
