/*
 * Keeps a capped JSON array of app events in the app's private files directory, newest first, with
 * at most MAX entries. The public log, list, clear and remove methods are synchronized on the
 * class. Each rewrite reads the whole file, rebuilds the array and commits it through write().
 * Failures are swallowed, and an unreadable file reads as an empty log.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventLog {
    /**
     * Kind tags stored under "k"; kindLabel turns them into section names.
     */
    static final String DOWNLOAD = "download", UPDATE = "update", PERMISSION = "permission",
                        SITE = "site";
    static final int MAX = 150;

    static File file(Context c) { return new File(c.getFilesDir(), "event_log.json"); }

    // Prepend one event. A repeat of the newest entry (same kind+title+detail
    // within a minute) is dropped. Never throws.
    static synchronized void log(Context c, String kind, String title, String detail) {
        try {
            JSONArray old = read(c);
            JSONObject head = old.length() > 0 ? old.optJSONObject(0) : null;
            // The head is compared using clipped values because entries are stored clipped.
            if (head != null && kind.equals(head.optString("k"))
                && clip(title, 80).equals(head.optString("t"))
                && clip(detail, 200).equals(head.optString("d"))
                && System.currentTimeMillis() - head.optLong("ts", 0) < 60_000) return;
            JSONObject e = new JSONObject();
            e.put("k", kind);
            e.put("t", clip(title, 80));
            e.put("d", clip(detail, 200));
            e.put("ts", System.currentTimeMillis());
            JSONArray n = new JSONArray();
            n.put(e);
            // Older entries are copied until MAX is reached: with 150 stored, the new entry plus
            // the newest 149 are kept.
            for (int i = 0; i < old.length() && n.length() < MAX; i++) n.put(old.get(i));
            write(c, n);
        } catch (Exception bad) {}
    }

    // Newest first.
    static synchronized JSONArray list(Context c) { return read(c); }

    static synchronized void clear(Context c) {
        try { file(c).delete(); } catch (Exception bad) {}
    }

    // Drop the first entry with the given timestamp.
    static synchronized void remove(Context c, long ts) {
        try {
            // Only the first entry with a matching timestamp is dropped. The file is rewritten
            // even when none matches.
            JSONArray old = read(c), n = new JSONArray();
            boolean dropped = false;
            for (int i = 0; i < old.length(); i++) {
                JSONObject e = old.optJSONObject(i);
                if (!dropped && e != null && e.optLong("ts", 0) == ts) { dropped = true; continue; }
                n.put(old.get(i));
            }
            write(c, n);
        } catch (Exception bad) {}
    }

    /**
     * Null becomes "". Text longer than max is cut to max-1 characters plus an ellipsis, so 100
     * characters with a max of 80 become 80.
     */
    static String clip(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    static String kindLabel(String k) {
        if (DOWNLOAD.equals(k)) return "Downloads";
        if (UPDATE.equals(k)) return "Updates";
        if (PERMISSION.equals(k)) return "Permissions";
        if (SITE.equals(k)) return "Sites";
        return "Other";
    }

    /**
     * A missing, empty or unparseable file yields an empty array. At most 1 MiB is read, using a
     * single read call.
     */
    static JSONArray read(Context c) {
        try {
            File f = file(c);
            if (!f.exists()) return new JSONArray();
            byte[] b = new byte[(int) Math.min(f.length(), 1024 * 1024)];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(b);
            in.close();
            if (n <= 0) return new JSONArray();
            return new JSONArray(new String(b, 0, n, StandardCharsets.UTF_8));
        } catch (Exception bad) { return new JSONArray(); }
    }

    /**
     * The array is written to a ".new" file, synced, and then renamed over the log. If the rename
     * fails, the temporary file is deleted and an IOException reaches the caller.
     */
    static void write(Context c, JSONArray a) throws Exception {
        File f = file(c);
        File tmp = new File(f.getPath() + ".new");
        FileOutputStream o = new FileOutputStream(tmp);
        try {
            o.write(a.toString().getBytes(StandardCharsets.UTF_8));
            o.getFD().sync();
        } finally {
            o.close();
        }
        if (!tmp.renameTo(f)) { tmp.delete(); throw new IOException("log commit failed"); }
    }
}
