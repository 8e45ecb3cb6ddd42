/*
 * Keeps a full-text search index of bookmarked and visited pages in a SQLite virtual table,
 * reached through one shared instance. Rows are written by index, called directly or queued by
 * indexAsync on a single background thread, and deleted by remove and the clear methods; search
 * turns free text into a prefix MATCH expression and returns the newest rows first. Any schema
 * version change drops and rebuilds both tables and sets a needsReindex flag in the meta table,
 * which needsReindex reports and clearNeedsReindex resets. Preferences in the "uct" file can
 * switch indexing off or exclude a kind, on both write and read.
 */
package com.privonex.ucturbo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class KnowledgeDb extends SQLiteOpenHelper {

    static final String DB_NAME = "knowledge.db";
    static final int DB_VERSION = 2;
    static final String KIND_BOOKMARK = "bookmark";
    static final String KIND_HISTORY = "history";
    private static final String TABLE = "knowledge_fts";

    private static KnowledgeDb instance;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;

    static synchronized KnowledgeDb get(Context ctx) {
        // Holding the application context keeps the single instance from retaining a shorter-lived
        // context.
        if (instance == null) instance = new KnowledgeDb(ctx.getApplicationContext());
        return instance;
    }

    private KnowledgeDb(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        prefs = ctx.getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Indexed rows are discarded, not migrated, on both upgrade and downgrade; createSchema
        // must run before markNeedsReindex because the meta table was just dropped.
        dropSchema(db);
        createSchema(db);
        markNeedsReindex(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
        dropSchema(db);
        createSchema(db);
        markNeedsReindex(db);
    }

    /**
     * A failed write leaves no flag row, which needsReindex reads as false.
     */
    private static void markNeedsReindex(SQLiteDatabase db) {
        try {
            db.execSQL("INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('needsReindex','1')");
        } catch (SQLiteException ignored) {
        }
    }

    synchronized boolean needsReindex() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery(
                    "SELECT v FROM knowledge_meta WHERE k='needsReindex'", null);
            try {
                return c.moveToFirst() && "1".equals(c.getString(0));
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // Any failure, such as the database not opening, is reported as needing a rebuild.
            return true;
        }
    }

    synchronized void clearNeedsReindex() {
        try {
            getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('needsReindex','0')");
        } catch (Exception ignored) {
        }
    }

    private static void dropSchema(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS knowledge_meta");
    }

    private static void createSchema(SQLiteDatabase db) {
        // FTS5 is tried first and FTS4 is the fallback; both get the same columns, so the rest of
        // the class works either way, and the 'fts' meta row records which one was made.
        boolean fts5 = false;
        try {
            db.execSQL(
                    "CREATE VIRTUAL TABLE " + TABLE + " USING fts5("
                            + "kind, title, url, body, "
                            + "saved_at"
                            + ")");
            fts5 = true;
        } catch (SQLiteException e) {
            db.execSQL(
                    "CREATE VIRTUAL TABLE " + TABLE + " USING fts4("
                            + "kind, title, url, body, "
                            + "saved_at"
                            + ")");
        }
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS knowledge_meta("
                        + "k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL(
                "INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('fts','" + (fts5 ? "5" : "4") + "')");
    }

    void indexAsync(final String kind, final String title, final String url,
                    final String body, final long savedAt) {
        // Tasks run one at a time in submit order, and any error is swallowed, so the caller never
        // learns of a failure.
        io.execute(() -> {
            try {
                index(kind, title, url, body, savedAt);
            } catch (Throwable ignored) {
            }
        });
    }

    synchronized void index(String kind, String title, String url, String body, long savedAt) {
        // The pair (kind, url) acts as the row key, so rows without a usable url are skipped.
        if (kind == null || url == null || url.isEmpty()) return;
        if (!prefs.getBoolean("kIndexOn", true)) return;
        // Only "history" maps to kEx_History; "bookmark" and any other kind map to kEx_Bookmark.
        String exKey = "kEx_"
                + (KIND_HISTORY.equals(kind) ? "History" : "Bookmark");
        if (prefs.getBoolean(exKey, false)) return;

        SQLiteDatabase db = getWritableDatabase();
        // FTS tables have no unique constraint, so a duplicate (kind, url) is replaced by deleting
        // then inserting inside one transaction; if the insert fails, the old row is kept.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE + " WHERE kind=? AND url=?",
                    new Object[]{kind, url});
            ContentValues cv = new ContentValues();
            cv.put("kind", kind);
            cv.put("title", title == null ? "" : title);
            cv.put("url", url);
            cv.put("body", body == null ? "" : body);
            // Stored as text, so search casts it to INTEGER to order it; as text, "9" would sort
            // above "10".
            cv.put("saved_at", Long.toString(savedAt));
            db.insert(TABLE, null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike index, this ignores the indexing and exclusion preferences.
     */
    synchronized void remove(String kind, String url) {
        if (kind == null || url == null) return;
        getWritableDatabase().execSQL(
                "DELETE FROM " + TABLE + " WHERE kind=? AND url=?", new Object[]{kind, url});
    }

    synchronized void clearKind(String kind) {
        getWritableDatabase().execSQL(
                "DELETE FROM " + TABLE + " WHERE kind=?", new Object[]{kind});
    }

    synchronized void clearAll() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE);
    }

    synchronized int count() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    synchronized List<Result> search(String query, int limit) {
        List<Result> out = new ArrayList<>();
        if (!prefs.getBoolean("kIndexOn", true)) return out;
        String match = buildMatch(query);
        if (match == null) return out;
        String sql = "SELECT kind, title, url, saved_at FROM " + TABLE
                + " WHERE " + TABLE + " MATCH ?"
                + " ORDER BY CAST(saved_at AS INTEGER) DESC LIMIT ?";
        Cursor c;
        try {
            // The limit is clamped, so 0 or a negative value still allows one row.
            c = getReadableDatabase().rawQuery(sql, new String[]{match, Integer.toString(Math.max(1, limit))});
        } catch (SQLiteException e) {
            return out;
        }
        try {
            while (c.moveToNext()) {
                Result r = new Result();
                r.kind = c.getString(0);

                String exKey = "kEx_"
                        + (KIND_HISTORY.equals(r.kind) ? "History" : "Bookmark");
                // Excluded kinds are dropped after LIMIT is applied, so fewer than limit rows may
                // come back.
                if (prefs.getBoolean(exKey, false)) continue;
                r.title = c.getString(1);
                r.url = c.getString(2);
                try {
                    r.savedAt = Long.parseLong(c.getString(3));
                } catch (Exception e) {
                    r.savedAt = 0;
                }
                out.add(r);
            }
        } catch (SQLiteException e) {
            // An error mid-iteration discards any partial results.
            out.clear();
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Strips every character but letters, digits and underscore from each word, so FTS operators
     * and quotes never reach MATCH, and makes each word a prefix term joined by spaces, which both
     * FTS versions read as AND. For example, "  Foo-bar baz! " becomes "Foobar* baz*"; null input
     * or only punctuation gives null, so search returns nothing.
     */
    static String buildMatch(String query) {
        if (query == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String term : query.trim().split("\\s+")) {
            String t = term.replaceAll("[^\\p{L}\\p{N}_]", "");
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t).append('*');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * One matched row; savedAt is 0 when the stored text is not a number.
     */
    static final class Result {
        String kind;
        String title;
        String url;
        long savedAt;
    }
}
