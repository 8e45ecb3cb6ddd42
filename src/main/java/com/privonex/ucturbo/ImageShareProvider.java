/*
 * Hands out temporary read-only content URIs for local files. add registers a file under a random
 * id in a shared static map, and the provider callbacks resolve that id back to the file to report
 * its type, name and size or to open it. Grants last 30 minutes from creation. Expired grants are
 * refused at once, but they are only removed, and their files deleted, on the next add.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/** In-memory, expiring, read-only grants for shared image and PDF files. */
public final class ImageShareProvider extends ContentProvider {
    /**
     * Shared by every caller; it is only touched from the synchronized add and resolve.
     */
    static final Map<String, Entry> entries = new HashMap<>();
    static final class Entry { final File file; final long expires = System.currentTimeMillis() + 1_800_000L; Entry(File valueFile) { file = valueFile; } }
    static synchronized Uri add(Context valueContext, File valueFile) {
        long valueNow = System.currentTimeMillis();
        Iterator<Entry> values = entries.values().iterator();
        while (values.hasNext()) { Entry valueEntry = values.next(); if (valueNow > valueEntry.expires) { valueEntry.file.delete(); values.remove(); } }
        String valueId = UUID.randomUUID().toString();
        entries.put(valueId, new Entry(valueFile));
        return Uri.parse("content://" + valueContext.getPackageName() + ".image/" + valueId);
    }
    /**
     * An unknown id, an expired grant and a file that no longer exists all raise the same
     * FileNotFoundException.
     */
    static synchronized File resolve(Uri valueUri) throws FileNotFoundException {
        String valueId = valueUri.getLastPathSegment();
        Entry valueEntry = entries.get(valueId);
        if (valueEntry == null || System.currentTimeMillis() > valueEntry.expires || !valueEntry.file.isFile())
            throw new FileNotFoundException("Image grant expired");
        return valueEntry.file;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri valueUri) {
        // Only a name ending in .pdf reports application/pdf; any other grant is reported as PNG,
        // and a failed lookup as generic binary.
        try { return resolve(valueUri).getName().endsWith(".pdf") ? "application/pdf" : "image/png"; }
        catch (Exception ignored) { return "application/octet-stream"; }
    }
    @Override public ParcelFileDescriptor openFile(Uri valueUri, String valueMode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw".
        if (!"r".equals(valueMode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(valueUri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri valueUri, String[] p, String s, String[] a, String x) {
        // Builds one row with a fixed display name chosen by the extension and the file's current
        // length; returns null when the grant is invalid.
        try { File valueFile = resolve(valueUri); MatrixCursor valueCursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); valueCursor.addRow(new Object[]{valueFile.getName().endsWith(".pdf") ? "Rabex-document.pdf" : "Rabex-image.png", valueFile.length()}); return valueCursor; }
        catch (Exception ignored) { return null; }
    }
    /**
     * Grants are created only through add, so writes through the provider are rejected.
     */
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
