package com.privonex.ucturbo;

/** The crash-fact store policy, pure (no Android classes): at most five
 *  records, each at most 4096 UTF-8 bytes, 16384 bytes in total, and
 *  none older than 30 days. */
final class CrashRecordPolicy {
    static final int MAX_RECORDS = 5;
    static final int MAX_RECORD_BYTES = 4096;   // UTF-8 bytes
    static final int MAX_BYTES = 16384;
    /**
     * 30 days = 2,592,000,000 ms.
     */
    static final long TTL_MILLIS = 30L * 86_400_000L;

    static int bytes(String value) {
        try {
            return value.getBytes("UTF-8").length;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);   // UTF-8 is mandatory
        }
    }

    static boolean fresh(long timestamp, long now) {
        // Zero, future and expired timestamps all count as stale.
        return timestamp > 0 && timestamp <= now
                && now - timestamp < TTL_MILLIS;
    }

    static void add(org.json.JSONArray out, org.json.JSONObject fact,
            long now) {
        // Once five records are held, further facts are dropped silently.
        if (out.length() >= MAX_RECORDS) return;
        try {
            Object value = fact.get("minute");
            if (!(value instanceof Number)) return;
            double minute = ((Number) value).doubleValue();
            // Only whole minutes pass; for example, 1.5 is rejected.
            if (Double.isNaN(minute) || Double.isInfinite(minute)
                    || minute != Math.rint(minute)) return;
            // the minute must be positive and fit a long once in millis
            if (minute <= 0 || minute > 1.53722867280912E14) return;
            long timestamp = ((Number) value).longValue() * 60_000L;
            if (!fresh(timestamp, now)) return;
            String item = fact.toString();
            // The char length is a cheap first check: UTF-8 never needs fewer bytes than chars, so
            // a longer string cannot fit.
            if (item.length() > MAX_RECORD_BYTES
                    || bytes(item) > MAX_RECORD_BYTES) return;
            // Trial copy: out changes only if the whole array still fits MAX_BYTES.
            org.json.JSONArray next = new org.json.JSONArray(
                    out.toString());
            next.put(fact);
            if (bytes(next.toString()) > MAX_BYTES) return;
            out.put(fact);
        } catch (org.json.JSONException ignored) {}
    }

    /** Returns a fresh replacement array: the new fact first, if valid,
     *  then the valid, fresh stored records that still fit the bounds.
     *  Null, unparsable or oversized stored input is dropped. */
    static org.json.JSONArray retain(String stored, org.json.JSONObject fact,
            long now) {
        org.json.JSONArray out = new org.json.JSONArray();
        if (fact != null) add(out, fact, now);
        // Oversized stored input is dropped whole, not partly read.
        if (stored == null || stored.length() > MAX_BYTES
                || bytes(stored) > MAX_BYTES) return out;
        try {
            org.json.JSONArray existing = new org.json.JSONArray(stored);
            // Stored order is kept; records beyond the cap are dropped.
            for (int i = 0; i < existing.length() && out.length() < MAX_RECORDS;
                    i++) {
                Object item = existing.opt(i);
                if (!(item instanceof org.json.JSONObject)) continue;
                add(out, (org.json.JSONObject) item, now);
            }
        } catch (org.json.JSONException ignored) {}
        return out;
    }
}
