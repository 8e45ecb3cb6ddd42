/*
 * Writes report screenshots as PNG files under a cache subdirectory and serves them read-only
 * through content URIs. Each file gets a random UUID name and lives for at most 24 hours, and no
 * more than 16 are kept, with pruning before and after every save. Incoming URIs are checked
 * against the name pattern, the directory and the age limit before any file is opened or
 * described, and insert, delete and update are refused.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public final class ReportProvider extends ContentProvider {
    static final long TTL = 24L * 60 * 60 * 1000;
    static final int MAX_FILES = 16;

    static File dir(Context context) {
        File result = new File(context.getCacheDir(), "report-shares");
        result.mkdirs();
        return result;
    }

    /**
     * Files are sorted oldest first, so expired ones go, and then the oldest beyond the cap; with
     * 18 fresh files the two oldest are deleted. A failed delete leaves the count unchanged.
     */
    static synchronized void cleanup(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long now = System.currentTimeMillis();
        int remaining = files.length;
        for (File file : files) {
            if ((now - file.lastModified() > TTL || remaining > MAX_FILES) && file.delete()) remaining--;
        }
    }

    static synchronized Uri save(Context context, Bitmap bitmap) throws IOException {
        cleanup(context);
        File directory = dir(context), file = new File(directory, UUID.randomUUID() + ".png");
        boolean complete = false;
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("Could not prepare report image");
            // The data is synced before the write is marked complete; any failure deletes the
            // partial file in finally.
            stream.getFD().sync();
            complete = true;
        } finally {
            if (!complete) file.delete();
        }
        // The second pass restores the cap after the new file is added.
        cleanup(context);
        return Uri.parse("content://com.privonex.ucturbo.report/" + file.getName());
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/png"; }

    File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Accepts only a single path segment of 36 lowercase hex or hyphen characters plus .png,
        // the shape of the names save() produces, so other paths and nested segments are rejected.
        if (name == null || !name.matches("[0-9a-f-]{36}\\.png") || !uri.getPath().equals('/' + name))
            throw new FileNotFoundException();
        File directory = dir(getContext()), file = new File(directory, name);
        try {
            // The canonical parent check keeps the name inside the share directory, and a file
            // older than TTL is refused even before cleanup removes it.
            if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    || !file.isFile() || System.currentTimeMillis() - file.lastModified() > TTL)
                throw new FileNotFoundException();
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is allowed.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // Without a projection, the name and size columns are returned; requested columns
            // other than these two come back null, and an unresolvable URI yields a null cursor.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "RABEX-report.png"
                        : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
