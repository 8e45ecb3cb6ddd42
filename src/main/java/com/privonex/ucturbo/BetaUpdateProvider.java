/*
 * Serves the verified update APK read-only through a content URI. openFile and query both resolve
 * the URI through validated, which turns any failure from BetaHandoff.validated into
 * FileNotFoundException; query answers such a URI with null. getType reports the APK MIME type
 * only when BetaHandoff.token finds a token, and all write operations throw.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes one private verified APK to the package installer.
 */
public final class BetaUpdateProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return BetaHandoff.token(uri) != null ? "application/vnd.android.package-archive" : null;
  }

  File validated(Uri uri) throws FileNotFoundException {
    try {
      return BetaHandoff.validated(getContext(), uri);
    } catch (Exception e) {
      throw new FileNotFoundException("Unverified beta update");
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r", such as "rw" or "w", is refused before validation.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read-only beta update");
    }
    return ParcelFileDescriptor.open(validated(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] columns, String selection,
      String[] selectionArgs, String sortOrder) {
    File file;
    try {
      file = validated(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
    // A null projection defaults to display name and size; any other requested column stays null
    // in the row.
    if (columns == null) {
      columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
        row[i] = "app-beta-update.apk";
      } else if (OpenableColumns.SIZE.equals(columns[i])) {
        // The size is read from the file at query time.
        row[i] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
