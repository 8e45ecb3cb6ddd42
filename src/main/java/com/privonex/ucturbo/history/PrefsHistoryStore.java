/*
 * Store backed by one SharedPreferences string, with both reading and writing throwing
 * IllegalStateException. HistoryPolicy catches these as RuntimeException and reports them as store
 * failure.
 */
package com.privonex.ucturbo.history;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/** Keeps the history in one SharedPreferences key, written with commit(). */
public final class PrefsHistoryStore implements Store {
    public static final String KEY="settingsSearchCanonicalV1";
    private final SharedPreferences prefs;
    public PrefsHistoryStore(SharedPreferences prefs){if(prefs==null)throw new IllegalArgumentException();this.prefs=prefs;}

    @Override public byte[] read(int maxBytes){
        Object raw=prefs.getAll().get(KEY);
        // A missing key reads as empty history. A key that is present with a null value is treated
        // as a failure.
        if(raw==null)return prefs.contains(KEY)?fail():new byte[0];
        if(!(raw instanceof String))return fail();
        byte[] b=((String)raw).getBytes(StandardCharsets.UTF_8);
        // Over the limit fails instead of truncating. With HistoryPolicy's limit plus one, 4098
        // bytes or more make the load fail.
        if(b.length>maxBytes)return fail();
        return b;
    }
    @Override public void write(byte[] canonicalBytes){
        // fail throws, so null or oversized bytes never reach the editor.
        if(canonicalBytes==null||canonicalBytes.length>HistoryPolicy.MAX_FILE_BYTES)fail();
        // commit is synchronous and returns false when saving fails, which is turned into a throw.
        if(!prefs.edit().putString(KEY,new String(canonicalBytes,StandardCharsets.UTF_8)).commit())fail();
    }
    private static byte[] fail(){throw new IllegalStateException("History unavailable");}
}
