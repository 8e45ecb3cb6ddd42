/*
 * Inserts a MediaStore row and streams content into it through the caller's Writer. On API 29 and
 * later the row stays pending during the write and is then published by clearing the flag. If any
 * step throws, or that update does not change exactly one row, the finally block asks
 * MediaStorePublishPolicy whether to delete the created row and deletes it.
 */
package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/** Publishes a MediaStore row transactionally, removing it if writing fails. */
final class MediaStorePublish {
    interface Writer {
        void write(OutputStream output) throws IOException;
    }

    static Uri publish(ContentResolver resolver, Uri collection,
                        ContentValues values, Writer writer)
            throws IOException {
        if (resolver == null || collection == null || values == null
                || writer == null) {
            throw new IOException("Invalid publication request");
        }
        Uri row = null;
        boolean complete = false;
        try {
            // Pending rows stay hidden from other apps until cleared; note this writes into the
            // caller's values.
            if (Build.VERSION.SDK_INT >= 29)
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            row = resolver.insert(collection, values);
            if (row == null)
                throw new IOException("Could not create media row");
            // The stream is closed before the pending flag is cleared, so the data is finished
            // before the row becomes visible.
            try (OutputStream output = resolver.openOutputStream(row)) {
                if (output == null)
                    throw new IOException("Could not open media row");
                writer.write(output);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
                if (resolver.update(row, done, null, null) != 1)
                    throw new IOException("Could not publish media row");
            }
            complete = true;
            return row;
        } finally {
            if (MediaStorePublishPolicy.deleteCreatedRow(
                    row != null, complete)) {
                // Delete failures are swallowed so the write or publish error keeps propagating.
                try { resolver.delete(row, null, null); }
                catch (Throwable ignored) {
                }
            }
        }
    }
}
