/*
 * Builds the confirmation text for discarding a download and measures the bytes that would
 * actually be deleted. Partial bytes come from the temporary file on disk and completed bytes from
 * the final URI. Any size that cannot be read is reported as unknown rather than zero.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/** Describes how many bytes a discard action would remove. */
final class DownloadDiscard {
    static class Size {
        /**
         * known is false whenever the size could not be read; bytes is then 0 and is not shown.
         */
        final long bytes; final boolean known;
        Size(long bytes, boolean known) { this.bytes = bytes; this.known = known; }
        String text() { return known ? DlEngine.size(bytes) : "unknown size"; }
    }

    static Size partial(DlCore.Item item) {
        if (item == null || item.tmp == null || item.tmp.isEmpty()) return new Size(0L, false);
        File f = new File(item.tmp);
        // A missing temp file, or a path that is a directory, counts as unknown.
        return f.isFile() ? new Size(f.length(), true) : new Size(0L, false);
    }

    static Size finalFile(Context context, DlCore.Item item) {
        if (context == null || item == null || item.finalUri == null || item.finalUri.isEmpty())
            return new Size(0L, false);
        try {
            Uri uri = Uri.parse(item.finalUri);
            // file: URIs are measured directly; other schemes go through the content resolver's
            // SIZE column.
            if ("file".equals(uri.getScheme())) {
                File f = new File(uri.getPath());
                return f.isFile() ? new Size(f.length(), true) : new Size(0L, false);
            }
            try (Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return new Size(cursor.getLong(0), true);
            }
        } catch (Throwable ignored) {}
        return new Size(0L, false);
    }

    static String discardText(Context context, DlCore.Item item, boolean includingFile) {
        if (item == null) return "Bytes to discard: unknown";
        // Checks run in order: a converted MP3 item first, then stream items, then status 3, and
        // otherwise partial bytes. For example, an MP3 item with status 3, an empty stream plan
        // and includingFile reports the published file's size while still keeping the source and
        // work files.
        if ("mp3".equals(item.desiredOutput) && item.conversionSourceReady)
            return includingFile && item.status == 3 && item.streamPlan.isEmpty()
                    ? "Original conversion source and work files are retained with an independent "
                    + "catalog; they are not discarded. Published MP3 to discard: "
                    + finalFile(context, item).text() + "."
                    : "Original conversion source and work files are retained with an independent "
                    + "catalog; they are not discarded.";
        if (!item.streamPlan.isEmpty()) return "Stream working bytes are retained; no stream bytes are discarded.";
        if (item.status == 3) return includingFile
                ? "Completed file to discard: " + finalFile(context, item).text() + "."
                : "No completed file bytes are discarded; the row is removed only.";
        return "Partial/resume bytes to discard: " + partial(item).text() + ".";
    }
}
